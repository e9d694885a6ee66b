/*
 * Connection source with the fixed id 0 and type 5. It reports TCP but returns no socket, queue or
 * source object, and close does nothing. cloneSource copies only the type, so a clone starts
 * without a next link.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

import org.apache.log4j.Logger;

public class InMemoryConnectionSource implements ConnectionSource
{
	static Logger logger = Logger.getLogger(InMemoryConnectionSource.class);
	
	private int type = 5;
	private ConnectionSource next = null;

	public int getId()
	{
		return 0;
	}

	public int getType()
	{
		return type;
	}

	public boolean isViaTcp()
	{
		return true;
	}

	public Socket getSocket()
	{
		return null;
	}

	public void close()
	{
		
	}

	public QueueSource getQueueSource()
	{
		return null;
	}

	public Object getSource()
	{
		return null;
	}

	public ConnectionSource getNext()
	{
		return next;
	}

	public void setNext(ConnectionSource cs)
	{
		next = cs;
	}

	public boolean hasNext()
	{
		return (null != next);
	}
	
	public ConnectionSource cloneSource()
	{
		InMemoryConnectionSource o = new InMemoryConnectionSource();
		o.type = type;
		return o;
	}
}
