/*
 * Holds content as a byte array plus a logical size, filled from a byte array, a whole file, a
 * marshalled object or Java serialization. The size, not the array length, marks where the content
 * ends, and any bytes past it are spare capacity. The stream classes in this package read and
 * write the data and size fields directly, and writers call allocateMore to grow the array.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class InMemoryFile {

	/**
	 * May be longer than the content; only the first size bytes count.
	 */
	protected byte[] data = null;
	protected long size = 0;
	
	/**
	 * Starts empty with BUFFER_LEN bytes of capacity, ready for a writer to fill.
	 */
	public InMemoryFile() {
		this.data = new byte[HNetConstants.BUFFER_LEN];
		this.size = 0L;
	}
	
	/**
	 * The given array becomes the buffer without a copy, so later changes to it show through here.
	 */
	public InMemoryFile(byte[] data) {
		this.data = data;
		this.size = this.data.length;
	}
	
	public InMemoryFile(File dataFile) throws IOException {
		FileInputStream		fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			
			fis = new FileInputStream(dataFile);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			
			byte[]	bytes = new byte[HNetConstants.BUFFER_LEN];
			// Reads in BUFFER_LEN chunks until read returns -1, so a file of any length ends up in
			// one array.
			int		readLen = bis.read(bytes, 0, HNetConstants.BUFFER_LEN);
			while (-1 != readLen) {
				baos.write(bytes, 0, readLen);
				readLen = bis.read(bytes, 0, HNetConstants.BUFFER_LEN);
			}
			
			baos.flush();
			this.data = baos.toByteArray();
			this.size = this.data.length;
						
		} catch (IOException e) {
			throw e;
		} finally {
			if (null != baos) try { baos.close(); } catch (Exception ig) {}
			if (null != bis) try { bis.close(); } catch (Exception ig) {}
			if (null != fis) try { fis.close(); } catch (Exception ig) {}
		}
	}
	
	public InMemoryFile(HNetMarshal hnm) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			// a DataOutput, as the holders that cast to it need
			DataOutputStream dos = new DataOutputStream(baos);
			hnm.marshal(dos);
			dos.flush();
			this.data = baos.toByteArray();
			this.size = this.data.length;
		} catch (IOException e) {
			throw e;
		} finally {
			if (null != baos) try { baos.close(); } catch (Exception ig) {}
		}
	}
	
	public InMemoryFile(Serializable ser) throws IOException {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(ser);
			// ObjectOutputStream buffers data internally, so this flush is what makes toByteArray
			// below see the whole serialized object.
			oos.flush();
			this.data = baos.toByteArray();
			this.size = this.data.length;		
		} catch (IOException e) {
			throw e;
		} finally {
			if (null != baos) try { baos.close(); } catch (Exception ig) {}
			if (null != oos) try { oos.reset(); oos.close(); } catch (Exception ig) {}
		}
	}
	
	public long length() {
		return this.size;
	}
	
	public byte[] getRawData() {
		return this.data;
	}
	
	/**
	 * Returns a new array trimmed to size, so unlike getRawData it carries no spare capacity.
	 */
	public byte[] toByteArray() {
		byte[] bytes = null;
		try {
			bytes = new byte[(int) this.size];
			System.arraycopy(this.data, 0, bytes, 0, (int) this.size);
		} catch (Exception e) {}
		return bytes;
	}
	
	/**
	 * Writes only the first size bytes, never the spare capacity.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(this.data, 0, (int) this.size);
	}
	
	/**
	 * The new length is size plus the largest of needSize, 4096 and the current size, so the array
	 * at least doubles. For example, size 10000 and needSize 100 give an array of 20000. Only the
	 * first size bytes are copied over.
	 */
	protected void allocateMore(final int needSize) throws IOException {
		int allocMoreSize = Math.max(needSize, 4096);
		if (this.size > allocMoreSize) {
			allocMoreSize = (int) this.size;
		}
		
		byte[] temp = new byte[(int)(this.size) + allocMoreSize];
		System.arraycopy(this.data, 0, temp, 0, (int) this.size);
		this.data = null;
		this.data = temp;
	}
	
}
