package com.hs.frmwk.adapters.asr;

/**
 * Client of a network-switch (ASR) device that puts a machine on the intranet or the extranet.
 */
public interface ASRController {

	/** The intranet. */
	public static final int STATUS_INTRANET = 0;

	/** The extranet. */
	public static final int STATUS_EXTRANET = 1;

	/**
	 * @param applicationId the application id sent with each command
	 */
	public void setApplicationId(String applicationId);

	/**
	 * @return the application id sent with each command
	 */
	public String getApplicationId();

	/**
	 * @param server the device's host
	 */
	public void setServer(String server);

	/**
	 * @return the device's host
	 */
	public String getServer();

	/**
	 * @param port the device's port
	 */
	public void setPort(int port);

	/**
	 * @return the device's port
	 */
	public int getPort();

	/**
	 * Switches to a network.
	 * 
	 * @param expectedStatus {@link #STATUS_INTRANET} or {@link #STATUS_EXTRANET}
	 * @return the status on success, a negative code otherwise
	 */
	public int open(int expectedStatus);

	/**
	 * Leaves a network.
	 * 
	 * @param statusToClose {@link #STATUS_INTRANET} or {@link #STATUS_EXTRANET}
	 * @return the status on success, a negative code otherwise
	 */
	public int close(int statusToClose);

	/**
	 * @return the current network, or a negative code
	 */
	public int getStatus();
}
