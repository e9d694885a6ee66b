/*
 * Wraps a QueueSource as an HNetChannel so that HNetQueueConnection can reach it through
 * getChannelSource; it offers no streams of its own and only stores the next link.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.mq.QueueSource;

import java.io.InputStream;
import java.io.OutputStream;

public class HNetQueueSourceChannel implements HNetChannel {

	private QueueSource qs = null;	
	private HNetChannel next = null;

	public HNetQueueSourceChannel() {}

	public HNetQueueSourceChannel(QueueSource qs)
	{
		this.qs = qs;
	}

	public void setNext(HNetChannel next)
	{
		this.next = next;
	}

	public HNetChannel getNext()
	{
		return next;
	}

	public Object getChannelSource() {
		return getQueueSource();
	}

	public void setQueueSource(QueueSource qs) {
		this.qs = qs;
	}

	public QueueSource getQueueSource() {
		return qs;
	}

	/**
	 * No stream is provided here; HNetQueueConnection builds its own streams from JMS messages.
	 */
	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	/**
	 * Does nothing; no dirty state is kept.
	 */
	public void setDirty(boolean dirty)
	{
	}

}
