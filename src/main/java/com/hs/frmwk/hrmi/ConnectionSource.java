package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.io.Serializable;
import java.net.Socket;

/**
 * Where a stub's calls go: a server over TCP, a multicast target, a queue, a pooled TCP socket or
 * the server in the same JVM. Sources may be chained to name fallbacks.
 */
public interface ConnectionSource extends Serializable {

	/**
	 * @return the kind of source: 1 tcp, 2 multicast, 3 queue, 4 pooled tcp, 5 in memory
	 */
	public int getType();

	/**
	 * @return true when calls go over a TCP socket
	 */
	public boolean isViaTcp();

	/**
	 * @return a connected socket, for the TCP sources
	 */
	public Socket getSocket();

	/**
	 * @return the id of the source
	 */
	public int getId();

	/**
	 * @return the following source in the chain, or null
	 */
	public ConnectionSource getNext();

	/**
	 * @param next the following source in the chain
	 */
	public void setNext(ConnectionSource next);

	/**
	 * @return true when a following source is set
	 */
	public boolean hasNext();

	/**
	 * @return the object behind the source (a socket, a queue source ...)
	 */
	public Object getSource();

	/**
	 * @return the queue source, for the queue sources
	 */
	public QueueSource getQueueSource();

	/**
	 * @return a copy of this source with no open connection
	 */
	public ConnectionSource cloneSource();

	/**
	 * Closes what the source opened.
	 */
	public void close();
}
