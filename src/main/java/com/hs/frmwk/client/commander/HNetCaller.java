/*
 * Sends a request to a server over a new TCP connection per call and reads the reply into a byte
 * buffer. The byte-array invoke does the network exchange. The list overloads first marshal each
 * HNetMarshal in list order into one request buffer and then delegate to it. The last overload
 * also sizes the reply buffer from the output marshals' byte lengths and unmarshals the reply back
 * into them in the same order. server, port and receiveSize are per-instance fields, so each call
 * overwrites receiveSize.
 */
package com.hs.frmwk.client.commander;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

public class HNetCaller {
	private String server = "127.0.0.1";
	private int port = 9030;
	
	/**
	 * Count returned by the last reply receive; it stays 0 until an invoke reaches that step.
	 */
	private int receiveSize = 0;
	
	public HNetCaller() {
		
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getServer() {
		return this.server;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public int getReceiveSize() {
		return this.receiveSize;
	}
	
	/**
	 * Opens the connection, consumes the one-byte greeting, sends all of rawInBytes, then fills
	 * rawOutBytes from offset 0; the connection is closed in finally even when a step throws.
	 */
	public void invoke(byte[] rawInBytes, byte[] rawOutBytes) throws Exception {
		TcpConnectionSource cs = null;
		try {
			cs = new TcpConnectionSource(server, port);
			HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
			
			// the server sends a single byte before accepting the request
			byte[] readBytes = new byte[1];
			trans.receive(readBytes,0,1);
			
			trans.send(rawInBytes,0,rawInBytes.length);
			
			// Result of a single receive call, kept for getReceiveSize; the buffer length is the
			// most it asks for.
			receiveSize = trans.receive(rawOutBytes,0,rawOutBytes.length);
		} catch(Exception e) {
			throw e;
		} finally {
			if(null != cs)
				cs.close();
		}	
	}
	
	public void invoke(List hnetMarshals, byte[] rawOutBytes) throws Exception {
		ByteArrayOutputStream baos = null;
		byte[] rawInBytes = null;
		
		try {
			baos = new ByteArrayOutputStream(4096);
			for(Iterator it = hnetMarshals.iterator(); it.hasNext(); ) {
				HNetMarshal item = (HNetMarshal)it.next();
				
				item.marshal(baos);
			}
			rawInBytes = baos.toByteArray();
		}catch(Exception e) {
			throw e;
		}finally {
			if(null != baos) {
				try {
					baos.close();
				} catch(Exception e) {
				}	
			}
		}
		
		// Marshaling is finished and its stream closed before any connection is opened.
		invoke(rawInBytes, rawOutBytes);
	}
	
	public void invoke(List hnetMarshals, List hnetMarshalOuts) throws Exception {
		ByteArrayOutputStream baos = null;
		byte[] rawInBytes = null;
		int outBytesLen = 0;
		byte[] rawOutBytes = null;
		
		try {
			baos = new ByteArrayOutputStream(4096);
			for(Iterator it = hnetMarshals.iterator(); it.hasNext(); ) {
				HNetMarshal item = (HNetMarshal)it.next();
				
				item.marshal(baos);
			}
			rawInBytes = baos.toByteArray();
		}catch(Exception e) {
			throw e;
		}finally {
			if(null != baos) {
				try {
					baos.close();
				} catch(Exception e) {
				}	
			}
		}
		
		// The reply buffer length is the sum of each output marshal's byte length; e.g. outputs of
		// 4 and 8 bytes give a 12-byte buffer that the unmarshal loop below reads 4 then 8 bytes
		// from.
		for(Iterator it = hnetMarshalOuts.iterator(); it.hasNext(); ) {
			HNetMarshal item = (HNetMarshal)it.next();
			
			outBytesLen += item.getByteLength();
		}
		rawOutBytes = new byte[outBytesLen];
		
		invoke(rawInBytes, rawOutBytes);
		
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(rawOutBytes);
			for(Iterator it = hnetMarshalOuts.iterator(); it.hasNext(); ) {
				HNetMarshal item = (HNetMarshal)it.next();
				
				item.unmarshal(bais);
			}
		}catch(Exception e) {
			throw e;
		}finally {
			if(null != bais) {
				try {
					bais.close();
				} catch(Exception e) {
				}	
			}
		}
	}
}
