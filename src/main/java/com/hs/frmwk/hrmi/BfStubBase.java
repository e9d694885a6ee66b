/*
 * Client stub that opens an HNet transport from the inherited connection settings, then reads the
 * reply framing off it. createTransport must run before receiveAck or receiveHeaders, because both
 * read from the transport field it sets. receiveAck reads one 4-byte value. receiveHeaders reads
 * three 4-byte values and then a protocol block whose size is the third value, and the getters
 * return what was last read. Marshals come from getInstance as new HNetFile objects.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.security.SecurityUtil;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class BfStubBase extends StubBase implements HNetMarshalFactory
{
	protected static Logger logger = Logger.getLogger(BfStubBase.class);
	
	private static final int RECEIVE_CHUNK_SIZE = 8192;
	
	/**
	 * Copied onto each new transport in createTransport, so changing it affects only transports
	 * created afterwards.
	 */
	protected int compressOption = HNetConstants.COMPRESS_OPTION_COMPRESS;
	
	protected int receivedAckValue = 0;
	protected int receivedTotalBytes = 0;
	/**
	 * Keeps this default until receiveHeaders overwrites it with the value read from the peer.
	 */
	protected int receivedCompressOption = HNetConstants.COMPRESS_OPTION_COMPRESS;
	protected InetAddress address;
		
	protected byte[] receivedProtocolBytes;
	
	public void setCompressOption(int compressOption)
	{
	    this.compressOption = compressOption;
	}
	
	public int getCompressOption()
	{
	    return compressOption;
	}
	
	public HNetTransport createTransport()
	{
	    // The default source is cloned only once; later calls reuse the same connectionSource.
	    if (null == connectionSource) {
	        connectionSource = defaultConnectionSource.cloneSource();
	    }
		transport = HNetTransportFactory.getFactory().getTransport(connectionSource, retryCount, soTimeout, retryWait);
	    transport.setCompressOption(compressOption);
	    // option 1 forces compression on the transport
	    if (HNetConstants.COMPRESS_OPTION_COMPRESS == compressOption) {
			// The flag goes into TransportContext as an attribute, not onto the transport object.
			TransportContext.setAttribute("forceToCompress", new Boolean(true));
	    }
	    if (null != progressListener) {
	        transport.setProgressListener(progressListener);
	    }
	    
		return transport;
	}
    
    // every transport is accepted
    public boolean isValidTransport(HNetTransport trans, byte[] validMarks)
    {
        return true;
    }


	public void receiveAck()
	{
		byte[] bytes = new byte[4];
		
		transport.receive(bytes, 0, 4);
		receivedAckValue = NumberUtils.toDecimalNumber(bytes);
		if ( logger.isDebugEnabled() )
			logger.debug("receivedAckValue: " + receivedAckValue);
	}
    
	public void receiveHeaders()
	{
    	byte[] bytes = new byte[4];
    	
    	transport.receive(bytes, 0, 4);
    	receivedTotalBytes = NumberUtils.toDecimalNumber(bytes);
    	transport.receive(bytes, 0, 4);
    	receivedCompressOption = NumberUtils.toDecimalNumber(bytes);
		transport.receive(bytes, 0, 4);
		int length = NumberUtils.toDecimalNumber(bytes);
		// The third value is the byte length of the protocol block; receiveBytes rejects a
		// negative length and reads exactly that many bytes.
		receivedProtocolBytes = receiveBytes(length);
		if ( logger.isDebugEnabled() ) {
			logger.debug( SecurityUtil.removeCRLF("receivedTotalBytes: " + receivedTotalBytes) );
			logger.debug( SecurityUtil.removeCRLF("receivedCompressOption: " + receivedCompressOption) );
			logger.debug( SecurityUtil.removeCRLF("receivedProtocolBytes: " + new String(receivedProtocolBytes)) );
		}
	}
	
	private byte[] receiveBytes(int length)
	{
		if (length < 0) {
			throw new IllegalStateException("Invalid protocol length: " + length);
		}
		// The buffer starts at no more than 8192 bytes and doubles only as data arrives, so a
		// large announced length is not allocated up front. Example: a length of 20000 reads 8192
		// bytes, grows to 16384 and reads 8192 more, then grows to min(20000, 32768) = 20000 and
		// reads the last 3616. A length of 0 returns an empty array.
		byte[] data = new byte[Math.min(length, RECEIVE_CHUNK_SIZE)];
		int received = 0;
		while (received < length) {
			if (received == data.length) {
				// Doing the multiplication in long keeps data.length * 2 from overflowing int when
				// the length is very large.
				byte[] grown = new byte[(int) Math.min((long) length, (long) data.length * 2)];
				System.arraycopy(data, 0, grown, 0, received);
				data = grown;
			}
			int count = data.length - received;
			transport.receive(data, received, count);
			// Each receive call is counted as filling the whole span it was asked for.
			received += count;
		}
		return data;
	}
	
	public int getReceivedAckValue()
	{
	    return receivedAckValue;
	}
	
	public int getReceivedTotalBytes()
	{
	    return receivedTotalBytes;
	}
    
    public int getReceivedCompressOption()
    {
        return receivedCompressOption;
    }
	
	public byte[] getReceivedProtocolBytes()
	{
		return receivedProtocolBytes;
	}
	
	public HNetMarshal getInstance()
	{
		return new HNetFile(true);
	}

	public void setInetAddress(InetAddress address)
	{
		this.address = address;
	}

	public InetAddress getInetAddress()
	{
		return address;
	}
}
