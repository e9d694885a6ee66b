package com.hs.frmwk.dm;

import java.io.File;

/**
 * Keeps publications, their subscriptions and the published documents. The server's
 * document-publish commands work through it.
 */
public interface PublishManager {

	/**
	 * @param connectionInfo who connects
	 * @return a new session key
	 * @throws DocumentPublishException when no session can be opened
	 */
	public String createSession(String connectionInfo) throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @return a new file to receive a document before it is published
	 * @throws DocumentPublishException when the file cannot be made
	 */
	public File getTempPublishFile(String sessionKey, String publishName)
			throws DocumentPublishException;

	/**
	 * Publishes a received file.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param file the received file
	 * @param options the options
	 * @param chksum the document's checksum
	 * @return the published document's information
	 * @throws DocumentPublishException when it cannot be published
	 */
	public DocumentInfo publishFile(String sessionKey, String publishName, File file, int options,
			long chksum) throws DocumentPublishException;

	/**
	 * Publishes a document again, with the bytes from an offset taken from a file.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param documentId the document's id
	 * @param file the received bytes
	 * @param options the options
	 * @param offset where the received bytes start in the document
	 * @param chksum the document's checksum
	 * @return the document's information
	 * @throws DocumentPublishException when it cannot be published
	 */
	public DocumentInfo republishFile(String sessionKey, String publishName, String documentId,
			File file, int options, long offset, long chksum) throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @return the names of the publications
	 * @throws DocumentPublishException when they cannot be listed
	 */
	public String[] getPublishNames(String sessionKey) throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @return the names of its subscriptions
	 * @throws DocumentPublishException when they cannot be listed
	 */
	public String[] getSubscriptionNames(String sessionKey, String publishName)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the new publication
	 * @throws DocumentPublishException when it cannot be made
	 */
	public void createPublish(String sessionKey, String publishName)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param cascade true to remove its subscriptions and documents too
	 * @throws DocumentPublishException when it cannot be removed
	 */
	public void removePublish(String sessionKey, String publishName, boolean cascade)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscriptionName the new subscription
	 * @throws DocumentPublishException when it cannot be made
	 */
	public void createSubscription(String sessionKey, String publishName, String subscriptionName)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscriptionName the subscription
	 * @param cascade true to drop its pending documents too
	 * @throws DocumentPublishException when it cannot be removed
	 */
	public void removeSubscription(String sessionKey, String publishName,
			String subscriptionName, boolean cascade) throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param documentId the document's id
	 * @return the document's checksum
	 * @throws DocumentPublishException when the document is not found
	 */
	public long getDocumentChecksum(String sessionKey, String publishName, String documentId)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @return the information of its documents
	 * @throws DocumentPublishException when they cannot be listed
	 */
	public DocumentInfo[] getPublishedDocuments(String sessionKey, String publishName)
			throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param documentId the document's id
	 * @param cascade true to drop it from the subscriptions too
	 * @throws DocumentPublishException when it cannot be removed
	 */
	public void removePublishedDocument(String sessionKey, String publishName, String documentId,
			boolean cascade) throws DocumentPublishException;

	/**
	 * Tells that a subscription has received a document.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscriptionName the subscription
	 * @param documentId the document's id
	 * @throws DocumentPublishException when it cannot be acknowledged
	 */
	public void acknowledgeSubscription(String sessionKey, String publishName,
			String subscriptionName, String documentId) throws DocumentPublishException;

	/**
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscription the subscription
	 * @param documentId the document's id
	 * @return the file of a document that the subscription has not acknowledged
	 * @throws DocumentPublishException when there is none
	 */
	public File getSubscriptionFile(String sessionKey, String publishName, String subscription,
			String documentId) throws DocumentPublishException;
}
