/*
 * Connection source for one server id, with type 2 and not over TCP. It returns no socket, queue
 * or source object, and close does nothing. Sources link into a chain through next. cloneSource
 * copies the id and calls cloneSource on the rest of the chain, so each node of a clone is a new
 * object.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

public class MulticastConnectionSource implements ConnectionSource
{
	private int id = 0;
	private ConnectionSource next = null;
	
	public MulticastConnectionSource() {}
	
	public MulticastConnectionSource(int id)
	{
		this.id = id;
	}
	
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}

	public int getType()
	{
		return 2;
	}

	public boolean isViaTcp()
	{
		return false;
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

	public void setNext(ConnectionSource cs)
	{
		next = cs;
	}

	public ConnectionSource getNext()
	{
		return next;
	}
	
	public boolean hasNext()
	{
        return (null != next);
	}
	
	public ConnectionSource cloneSource()
	{
		MulticastConnectionSource o = new MulticastConnectionSource();
		o.id = id;
		if (null != next) {
			o.next = next.cloneSource();
		}
		return o;
	}
}
