package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

/**
 * The document-publish commands (ids 101 to 108): the server serves them with
 * {@link com.hs.frmwk.dm.impl.DocumentPublishImpl}, a client calls them with
 * {@link com.hs.frmwk.dm.stub.DocumentPublishStub}. Each answers in its {@link ReturnCode}.
 */
public interface DocumentPublish {

	/**
	 * Opens a session.
	 * 
	 * @param connectionInfo who connects
	 * @param rc the return code
	 * @param sessionKey receives the session key
	 */
	public void openSession(String connectionInfo, ReturnCode rc, StringHolder sessionKey);

	/**
	 * Publishes a document.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param checksum the document's checksum
	 * @param document the document
	 * @param rc the return code
	 * @param documentInfo receives the published document's information
	 */
	public void publish(String sessionKey, String publishName, long checksum, HNetFile document,
			ReturnCode rc, DocumentInfo documentInfo);

	/**
	 * Publishes a document again, from an offset.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param documentId the document's id
	 * @param options the options
	 * @param offset where the sent bytes start
	 * @param checksum the document's checksum
	 * @param document the document
	 * @param rc the return code
	 * @param updatedDocumentInfo receives the document's information
	 */
	public void republish(String sessionKey, String publishName, String documentId, int options,
			long offset, long checksum, HNetFile document, ReturnCode rc,
			DocumentInfo updatedDocumentInfo);

	/**
	 * Lists the publications.
	 * 
	 * @param sessionKey the session key
	 * @param rc the return code
	 * @param publishNames receives the names
	 */
	public void getPublishNames(String sessionKey, ReturnCode rc, HNetMarshalArrayList publishNames);

	/**
	 * Lists the subscriptions of a publication.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param rc the return code
	 * @param subscriptionNames receives the names
	 */
	public void getSubscriptionNames(String sessionKey, String publishName, ReturnCode rc,
			HNetMarshalArrayList subscriptionNames);

	/**
	 * Lists the documents of a publication.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param rc the return code
	 * @param documentInfos receives the documents' information
	 */
	public void getPublishedDocumentInfos(String sessionKey, String publishName, ReturnCode rc,
			HNetMarshalArrayList documentInfos);

	/**
	 * Receives a published document for a subscription.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscriptionName the subscription
	 * @param documentId the document's id
	 * @param options the options
	 * @param offset where the received bytes start
	 * @param rc the return code
	 * @param checksum receives the document's checksum
	 * @param document receives the document
	 */
	public void subscribeDocument(String sessionKey, String publishName, String subscriptionName,
			String documentId, int options, long offset, ReturnCode rc, LongHolder checksum,
			HNetFile document);

	/**
	 * Tells that a subscription has received a document.
	 * 
	 * @param sessionKey the session key
	 * @param publishName the publication
	 * @param subscriptionName the subscription
	 * @param documentId the document's id
	 * @param rc the return code
	 */
	public void acknowledgeSubscription(String sessionKey, String publishName,
			String subscriptionName, String documentId, ReturnCode rc);
}
