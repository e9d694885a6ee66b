/*
 * Base for transports that exchange a queue of HNetMarshal parameters over an HNetChannel. Callers
 * queue parameters with add; sendAll then writes an optional command id, total size and compress
 * option before marshalling each parameter in queue order. receiveAll unmarshals into the same
 * queued objects, so the queue must already hold parameters of the right types in the order the
 * peer sends them. setChannel must come first, because both directions use the streams cached from
 * it. Any failure marks the channel dirty and reaches the caller as an HNetException.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractHNetTransport implements HNetTransport {
	static Logger logger = Logger.getLogger(AbstractHNetTransport.class);

	protected HNetChannel channel = null;
	protected InputStream in = null;
	protected OutputStream out = null;

	/**
	 * Counts add calls since the last clearParams.
	 */
	protected int paramCount = 0;
	protected List params = new ArrayList();
	/**
	 * Sum of the queued parameters' byte lengths, leaving out file parameters while compression is
	 * on; receiveAll(true) replaces it with the value read from the peer.
	 */
	protected int totalSize = 0;
	protected CommandIdHolder commandIdHolder = new CommandIdHolder();

	/**
	 * setCommandId sets this to the same value, but it can also be set on its own afterwards.
	 */
	protected int contextCommandId = 0;

	/**
	 * When set, told each parameter's byte length as it is sent or received.
	 */
	protected HNetProgressListener progressListener = null;

	protected int compressOption = HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE;

	/**
	 * Caches the channel's streams, so a later change of streams inside the channel is not seen
	 * until this is called again.
	 */
	public void setChannel(HNetChannel channel) {
		this.channel = channel;
		this.in = this.channel.getInputStream();
		this.out = this.channel.getOutputStream();
	}

	public HNetChannel getChannel() {
		return this.channel;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	public void setCommandId(final int commandId) {
		this.commandIdHolder.setValue(commandId);
		setContextCommandId(commandId);
	}

	public int getCommandId() {
		return this.commandIdHolder.getValue();
	}

	public void setContextCommandId(final int contextCommandId) {
		this.contextCommandId = contextCommandId;
	}

	public int getContextCommandId() {
		return this.contextCommandId;
	}
	
	public void setCompressOption(int compressOption) {
		this.compressOption = compressOption;
    }
	
	public int getCompressOption() {
		return this.compressOption;
	}

	/**
	 * Each parameter's byte length is taken once, here, so a parameter that grows after being
	 * added is not counted. With compression on, HNetFile and HNetFileArrayList are kept out of
	 * the total.
	 */
	public void add(final HNetMarshal param) {
		this.params.add(param);
		if(compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
			if(!(param instanceof HNetFile) && !(param instanceof HNetFileArrayList)) {
				totalSize += param.getByteLength();
			}
		}else {
			totalSize += param.getByteLength();
		}

		this.paramCount++;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Parameter added: " + param);
			logger.debug("Current Total Size: " + totalSize);
			logger.debug("Parameter Count: " + this.paramCount);
		}
	}

	/**
	 * The name is stored in TransportContext as well, which is where getParam(String) looks it up.
	 */
	public void add(final String name, final HNetMarshal param) {
		add(param);
		TransportContext.setAttribute(name, param);
	}

	public boolean sendAll() throws HNetException {
		if (logger.isDebugEnabled()) {
			logger.debug("sendAll() called...");
		}
		return sendAll(false);
	}

	/**
	 * Output order is the command id (only with withTotalSize and an id above 0), the total size
	 * (only with withTotalSize), the compress option (whenever compression is on), then each
	 * parameter. The queue is cleared only after a flush that succeeds, so on failure the
	 * parameters stay queued.
	 */
	public boolean sendAll(final boolean withTotalSize) throws HNetException {

		boolean succeeded = false;
		
		if (logger.isDebugEnabled()) {
			logger.debug("sendAll(" + withTotalSize + ") called...");
		}
		
		try {

			if (withTotalSize) {
				if (0 < this.commandIdHolder.getValue()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Marshaling commandId: " + this.commandIdHolder.getValue());
					}
					this.commandIdHolder.marshal(this.out);
				}
			}

			if (withTotalSize) {
				if (compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
					// the compress option int sent below counts toward the total size
					MarshalUtils.marshal(this.out, this.totalSize + 4);
				}else {
					MarshalUtils.marshal(this.out, this.totalSize);
				}
			}
			
			if (compressOption > HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE) {
				MarshalUtils.marshal(this.out, this.compressOption);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("parameter count: " + this.params.size());
			}
			
			Iterator it = this.params.iterator();

			if (null == this.progressListener) {

				while (it.hasNext()) {
					HNetMarshal p = (HNetMarshal) it.next();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Marshaling parameter: " + p);
					}
					
					p.marshal(this.out);
					
					if (logger.isDebugEnabled()) {
						logger.debug("Marshaled parameter: " + p);
					}
				}

			} else {

				while (it.hasNext()) {
					HNetMarshal p = (HNetMarshal) it.next();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Marshaling parameter: " + p);
					}
					
					p.marshal(this.out);
					
					if (logger.isDebugEnabled()) {
						logger.debug("Marshaled parameter: " + p);
					}
					
					// File parameters report no progress while sending.
					if ((p instanceof HNetFile) || (p instanceof HNetFileArrayList)) {
						// nothing
					} else {
						this.progressListener.progressed(p.getByteLength());
					}
				}

			}

			this.out.flush();
			
			succeeded = true;
			
			this.clearParams();
		} catch (HNetException e) {
			// Marks the channel dirty on any failure; other exceptions are wrapped as
			// CANNOT_SEND_PARAMS.
			channel.setDirty(true);
			throw e;
		} catch (Exception e) {
			channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		}

		return succeeded;

	}

	public boolean receiveAll() throws HNetException {
		if (logger.isDebugEnabled()) {
			logger.debug("receiveAll() called...");
		}
		return receiveAll(false);
	}

	/**
	 * With withTotalSize, only one int is read before the parameters: no command id and no
	 * compress option.
	 */
	public boolean receiveAll(final boolean withTotalSize) throws HNetException {

		boolean succeeded = false;
		
		if (logger.isDebugEnabled()) {
			logger.debug("receiveAll(" + withTotalSize + ") called...");
		}

		try {

			if (withTotalSize) {
				
				if (logger.isDebugEnabled()) {
					logger.debug("Unmarshaling totalSize: " + totalSize);
				}
				
				this.totalSize = MarshalUtils.unmarshalInt(this.in);
				
			}

			Iterator it = this.params.iterator();

			if (null == this.progressListener) {

				while (it.hasNext()) {
					HNetMarshal p = (HNetMarshal) it.next();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaling parameter: " + p);
					}
					
					p.unmarshal(this.in);

					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaled parameter: " + p);
					}
					
					// A return code other than SUCCESS_SUCCESS stops the loop, so the parameters
					// after it are not read and keep their earlier values; the method still
					// returns true.
					if (p instanceof ReturnCode) {
						ReturnCode rc = (ReturnCode) p;
						int rcCode = rc.getValue();
						if (ReturnCode.SUCCESS_SUCCESS != rcCode) {
							break;
						}
					}

				}

			} else {

				while (it.hasNext()) {
					HNetMarshal p = (HNetMarshal) it.next();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaling parameter: " + p);
					}
					
					p.unmarshal(this.in);
					
					if (logger.isDebugEnabled()) {
						logger.debug("Unmarshaled parameter: " + p);
					}
					
					// Unlike sendAll, every parameter reports progress here, file parameters
					// included.
					this.progressListener.progressed(p.getByteLength());

					if (p instanceof ReturnCode) {
						ReturnCode rc = (ReturnCode) p;
						int rcCode = rc.getValue();
						if (ReturnCode.SUCCESS_SUCCESS != rcCode) {
							break;
						}
					}

				}

			}
		} catch (HNetException e) {
			channel.setDirty(true);
			throw e;
		} catch (Exception e) {
			channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, e);
		}
		 
		succeeded = true;
		return succeeded;
	}

	/**
	 * Names stored in TransportContext by add(String, HNetMarshal) are left there.
	 */
	public void clearParams() {
		if (logger.isDebugEnabled()) {
			logger.debug("clearParams() called...");
		}
		
		this.params.clear();
		this.totalSize = 0;
		this.paramCount = 0;
	}

	/**
	 * Closes the channel's two streams one after the other, ignoring errors so a failure on the
	 * first does not stop the second.
	 */
	public void close() {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getInputStream();
		} catch (Exception e) {
		}
		try {
			out = getOutputStream();
		} catch (Exception e) {
		}

		if (null != in) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		if (null != out) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("transport closed.");
		}
	}

	public List getParamList() {
		return this.params;
	}

	public HNetMarshal getParam(final int index) {
		return (HNetMarshal) this.params.get(index);
	}

	public HNetMarshal getParam(final String name) {
		return (HNetMarshal) TransportContext.getAttribute(name);
	}

	public int getParamCount() {
		return this.paramCount;
	}

	/**
	 * Writes raw bytes and flushes on every call; the return value is always len when no exception
	 * is thrown.
	 */
	public int send(final byte[] buffer, final int off, final int len) throws HNetException {

		int writeLen = 0;

		try {

			this.out.write(buffer, off, len);
			this.out.flush();
			writeLen = len;

		} catch (IOException e) {
			channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
		}

		return writeLen;
	}

	/**
	 * An IOException from the read marks the channel dirty and is wrapped as
	 * CANNOT_RECEIVE_PARAMS.
	 */
	public int receive(final byte[] buffer, final int off, final int len) throws HNetException {
		
		int readLen = -1;

		try {

			readLen = IOUtils.read(this.in, buffer, off, len);
		} catch (IOException e) {
			channel.setDirty(true);
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, e);
		}

		return readLen;

	}

	public void setProgressListener(HNetProgressListener listener) {
		this.progressListener = listener;
	}

	public int getTotalSize() {
		return this.totalSize;
	}

	/**
	 * Clears the queue first, so anything queued earlier is dropped, and sends without a command
	 * id, total size or compress option.
	 */
	public boolean send(HNetMarshal onlyParam) throws HNetException {
		clearParams();
		add(onlyParam);
		return sendAll();
	}

	/**
	 * Also clears the queue first; the received value lands in onlyParam itself.
	 */
	public boolean receive(HNetMarshal onlyParam) throws HNetException {
		clearParams();
		add(onlyParam);
		return receiveAll();
	}

	public boolean send(String name, HNetMarshal onlyParam) throws HNetException {
		clearParams();
		add(name, onlyParam);
		return sendAll();
	}

	public boolean receive(String name, HNetMarshal onlyParam) throws HNetException {
		clearParams();
		add(name, onlyParam);
		return receiveAll();
	}

}
