package com.hs.frmwk.server;

import com.hs.frmwk.server.commands.CommandServiceSelector;

import java.net.Socket;

/**
 * Serves the commands that arrive on a connection.
 */
public interface CommandProcessor {

	/**
	 * @param connectionTimeout the read timeout of a connection, in milliseconds
	 */
	public void setConnectionTimeout(int connectionTimeout);

	/**
	 * @return the read timeout of a connection, in milliseconds
	 */
	public int getConnectionTimeout();

	/**
	 * @param connectionTimeoutForHeader the read timeout for a request header, in milliseconds
	 */
	public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader);

	/**
	 * @return the read timeout for a request header, in milliseconds
	 */
	public int getConnectionTimeoutForHeader();

	/**
	 * @param value true when the reply header leaves out the requested command id
	 */
	public void setHeaderWithoutRequestedCommandId(boolean value);

	/**
	 * @return true when the reply header leaves out the requested command id
	 */
	public boolean getHeaderWithoutRequestedCommandId();

	/**
	 * @param accessMonitoring true to log each access
	 */
	public void setAccessMonitoring(boolean accessMonitoring);

	/**
	 * @return true when each access is logged
	 */
	public boolean getAccessMonitoring();

	/**
	 * Serves the commands of one connection.
	 * 
	 * @param soc the accepted socket
	 */
	public void process(Socket soc);

	/**
	 * @param selector the selector that maps command ids to services
	 */
	public void setCommandServiceSelector(CommandServiceSelector selector);
}
