package com.hs.frmwk.dm;

/**
 * Makes document publish agents from a publication URL
 * (<code>hrmi:jdms://host:port/publication[/subscription]</code>).
 */
public interface DocumentPublishAgentFactory {

	/**
	 * @param pubUrl the publication URL
	 * @return the agent, or null when the URL is not valid
	 */
	public DocumentPublishAgent getAgent(String pubUrl);

	/**
	 * @param pubUrl the publication URL
	 * @param subscriptionName the subscription
	 * @return the agent, or null when the URL is not valid
	 */
	public DocumentPublishAgent getAgent(String pubUrl, String subscriptionName);
}
