/*
 * Adapts a message queue to the connection-source contract so a stub can talk over a queue instead
 * of a socket. It never opens a socket, reports itself as not TCP, and its type code tells
 * multicast queues from singlecast ones.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

import org.apache.log4j.Logger;

public class QueueConnectionSource implements ConnectionSource {

	static Logger logger = Logger.getLogger( TcpConnectionSource.class );

	private QueueSource qs = null;
	private int type = 2;
	private ConnectionSource next = null;
	
	public QueueConnectionSource() {
	}
	
	public QueueConnectionSource( QueueSource qs ) {
		setQueueSource( qs );
	}

	public int getId() {
		return 0;
	}

	/**
	 * The queue must be non-null, because the type is derived at once from its multicast flag.
	 */
	public void setQueueSource( QueueSource qs ) {
		this.qs = qs;
		// 2: multicast queue, 3: singlecast queue
		type = ( this.qs.getMulticast() ) ? 2 : 3;
	}

	public int getType() {
		return type;
	}
	
	public boolean isViaTcp() {
		return false;
	}

	public Socket getSocket() {
		return null;
	}

	public void close() {
	}

	public QueueSource getQueueSource() {
		return qs;
	}	

	public Object getSource() {
		return getQueueSource();
	}
	
	public void setNext( ConnectionSource next ) {
		this.next = next;
	}
	
	public ConnectionSource getNext() {
		return next;
	}
	
	public boolean hasNext() {
		return ( null != next );
	}

	/**
	 * The copy shares the same queue and type but starts with no next link.
	 */
	public ConnectionSource cloneSource() {
		QueueConnectionSource o = new QueueConnectionSource();
		o.qs = qs;
		o.type = type;
		return o;
	}
	
}
