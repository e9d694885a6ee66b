/*
 * Models a channel that carries no byte streams: both stream getters return null, and its source
 * is one InMemoryProcessor held in a static field, so every instance returns the same processor.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.server.CommandProcessor;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;

public class InMemoryChannel implements HNetChannel {
	
	// Shared by all in-memory channels
	private static CommandProcessor processor = null;
	
	private HNetChannel next = null;
	
	public InMemoryChannel() {
		// Only the first constructed channel creates the processor; later instances reuse it.
		if(null == processor) processor = new InMemoryProcessor();
	}

	@Override
	public Object getChannelSource() {
		return processor;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public void setNext(HNetChannel next) {
		this.next = next;
	}

	@Override
	public HNetChannel getNext() {
		return next;
	}

	@Override
	public void setDirty(boolean dirty) {
	}

}
