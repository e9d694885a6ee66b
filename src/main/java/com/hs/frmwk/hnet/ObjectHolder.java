/*
 * Carries an arbitrary object across the stream by Java serialization, framed as a four-byte
 * length followed by the serialized bytes. The serialized form is cached in valueBytes, or in
 * temporaryFile on the file path, so that getByteLength and a later marshal share a single
 * serialization; setValue drops that cache. With useTemporaryFile left false, marshal and
 * unmarshal take the in-memory branch, which casts the streams to DataOutput and DataInput, so
 * callers must pass streams that implement those interfaces.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ObjectHolder implements HNetMarshal {

	static Logger logger = Logger.getLogger(ObjectHolder.class);
	
	private Object value = null;
	/**
	 * Length of the serialized form, without the header; it stays zero until storeValueBytes or
	 * storeValueFile runs, and getByteLength adds the four-byte header to it.
	 */
	private int valueByteLen = 0;
	private boolean useTemporaryFile = false;
	private File temporaryFile = null;
	/**
	 * Set once storeValueFile has written the current value, so that marshal and getByteLength do
	 * not rewrite the file; setValue clears it.
	 */
	private boolean serializedToFile = false;
	/**
	 * When true, the temporary file survives marshal and unmarshal and is deleted by clear; when
	 * false, it is deleted after each transfer.
	 */
	private boolean manualFileDeleteMode = false;
	/**
	 * Cached serialization of value; null means the current value has not been serialized yet.
	 */
	private byte[] valueBytes = null;

	public ObjectHolder() {
	}

	public ObjectHolder(Object value) {
		this.value = value;
	}

	/**
	 * In manual mode only the file is deleted and valueBytes is left alone; otherwise only the
	 * byte cache is dropped. In both cases the value and its length are reset.
	 */
	public void clear() {
		if( manualFileDeleteMode ) {
			if( null != temporaryFile )
				temporaryFile.delete();	
		} else {
			valueBytes = null;
		}
		valueByteLen = 0;
		value = null;
	}

	public void setManualFileDeleteMode( boolean manualFileDeleteMode ) {
		this.manualFileDeleteMode = manualFileDeleteMode;
	}

	public boolean getManualFileDeleteMode() {
		return manualFileDeleteMode;
	}

	public void setUseTemporaryFile(boolean useTemporaryFile) {
		// ignored: temporary file mode always stays off
	}

	public boolean getUseTemporaryFile() {
		return useTemporaryFile;
	}

	public void setTemporaryFile(File temporaryFile) {
		// Giving a different file deletes the previously held one first. Setting the same file
		// again, or setting the first file, deletes nothing.
		if( null != this.temporaryFile && ! this.temporaryFile.equals( temporaryFile ) ) {
			this.temporaryFile.delete();	
			this.temporaryFile = null;
		}
		this.temporaryFile = temporaryFile;
	}
	
	public File getTemporaryFile() {
		return temporaryFile;
	}

	public void setValue(Object value) {
		this.value = value;
		// Dropping both caches forces the next getByteLength or marshal to serialize the new value
		// instead of sending the bytes of the old one.
		valueBytes = null;
		valueByteLen = 0;
		serializedToFile = false;
	}

	public Object getValue() {
		return value;
	}

	public void marshal(OutputStream out) {
		try {
			if ( useTemporaryFile ) {
				// Serializes only once; if getByteLength ran beforehand, the file and valueByteLen
				// already exist.
				if( ! serializedToFile ) {
					this.storeValueFile();
				}
				if( null == temporaryFile ) {
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
							"Cannot serialize object in object holder: "
							+ value);
				}
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				try {
					// The file path writes the length as base-256 and then copies exactly
					// valueByteLen bytes from the file.
					out.write(NumberUtils.toBase256Number(valueByteLen, 4));
					fis = new FileInputStream(temporaryFile);
					bis = new BufferedInputStream(fis);
					IOUtils.writeOutFromInput(out, bis, valueByteLen);
				} catch( IOException ioe ) {
					ioe.printStackTrace();
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
							"Cannot read object file: " 
							+ temporaryFile);
				} finally {
					if( null != bis ) {
						try { bis.close(); } catch( Exception fe2 ) {}
					}
					if( null != fis ) {
						try { fis.close(); } catch( Exception fe1 ) {}
					}
					// The file is removed after sending unless manual mode keeps it.
					if( ! manualFileDeleteMode ) {
						temporaryFile.delete();
					}
				}
			} else {
				// Reuses bytes cached by an earlier getByteLength, so each value is serialized
				// once.
				if( null == valueBytes ) {
					this.storeValueBytes();
				}
				// The length is then written with DataOutput.writeInt. If out does not implement
				// DataOutput, the cast fails, and the catch below reports it as
				// CANNOT_SEND_PARAMS.
				if( null == valueBytes ) {
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
							"Cannot serialize object in object holder: "
							+ value);
				}
				((DataOutput)out).writeInt(valueByteLen);
				out.write(valueBytes, 0, valueByteLen);
			}
		} catch (Exception e) {
			// Every failure, including the HNetException thrown above (it is unchecked, so this
			// catch sees it), is printed and rewrapped as CANNOT_SEND_PARAMS.
			e.printStackTrace();
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"Cannot send object parameter.", e);
		}
	}

	public void unmarshal(InputStream in) {
		if ( useTemporaryFile ) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ObjectInputStream ois = null;
			try {
				byte[] lenBytes = new byte[4];
				int readLen = IOUtils.read(in, lenBytes, 0, 4);
				if (readLen != 4) {
					throw new HNetException(
							HNetException.CANNOT_RECEIVE_PARAMS,
							"Cannot receive object parameter."
									+ "[Header Read Error]-[readLen]-["
									+ readLen + "]");
				}
				// Decodes the header as base-256, matching the file-path marshal rather than
				// readInt.
				valueByteLen = NumberUtils.toDecimalNumber(lenBytes);
				fos = new FileOutputStream(temporaryFile);
				bos = new BufferedOutputStream(fos);
				// The returned count is how many bytes were actually copied to the file; fewer
				// than valueByteLen means the stream ended early.
				readLen = IOUtils.writeOutFromInput(bos, in, valueByteLen);
				if (readLen != valueByteLen) {
					throw new HNetException(
							HNetException.CANNOT_RECEIVE_PARAMS,
							"Cannot receive object parameter."
									+ "[Data Stream Read Error]-[readLen]-["
									+ readLen + "]");
				}
				// The writers are closed and nulled before the file is reopened for reading, so
				// all buffered bytes are on disk and finally does not close them a second time.
				bos.flush();
				bos.close();
				bos = null;
				fos.close();
				fos = null;
				fis = new FileInputStream(temporaryFile);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				value = ois.readObject();
				ois.close();
				ois = null;
				bis.close();
				bis = null;
				fis.close();
				fis = null;
			} catch (ClassNotFoundException e) {
				throw new HNetException(
						HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot cast object parameter.", e);
			} catch (IOException e) {
				throw new HNetException(
						HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive object parameter.", e);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if( null != ois ) {
					try { ois.close(); } catch( Exception oe ) {}	
				}
				if( null != bis ) {
					try { bis.close(); } catch( Exception bi ) {}	
				}
				if( null != fis ) {
					try { fis.close(); } catch( Exception fi ) {}	
				}
				if( null != bos ) {
					try { bos.close(); } catch( Exception bo ) {}	
				}
				if( null != fos ) {
					try { fos.close(); } catch( Exception fo ) {}	
				}
				// Unless manual mode is on, the file is deleted whether or not the read succeeded.
				if( ! manualFileDeleteMode ) {
					temporaryFile.delete();	
				}
			}
		} else {
			ByteArrayOutputStream baos = null;
			ByteArrayInputStream bais = null;
			ObjectInputStream ois = null;
			try {
				// Reading the length with DataInput.readInt requires that in implements DataInput;
				// the buffer is presized to that length.
				valueByteLen = ((DataInput)in).readInt();
				baos = new ByteArrayOutputStream(valueByteLen);
				// The returned count is the number of bytes actually copied; a value below
				// valueByteLen means the stream ended early.
				int readLen = IOUtils.writeOutFromInput(baos, in, valueByteLen);
				if (readLen != valueByteLen) {
					throw new HNetException(
							HNetException.CANNOT_RECEIVE_PARAMS,
							"Cannot receive object parameter."
									+ "[Data Stream Read Error]-[readLen]-["
									+ readLen + "]");
				}
				baos.flush();
				// value is replaced only if readObject returns; a deserialization failure leaves
				// the old value and is reported as CANNOT_RECEIVE_PARAMS.
				bais = new ByteArrayInputStream(baos.toByteArray());
				ois = new ObjectInputStream(bais);
				value = ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new HNetException(
						HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot cast object parameter.", e);
			} catch (IOException e) {
				throw new HNetException(
						HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive object parameter.[IOException]", e);
			} finally {
				if( null != ois ) {
					try { ois.reset(); ois.close(); } catch( Exception oe ) {}	
				}
				if( null != bais ) {
					try { bais.close(); } catch( Exception bi ) {}	
				}
				if( null != baos ) {
					try { baos.close(); } catch( Exception bo ) {}	
				}
			}
		}
	}

	/**
	 * Serializes on demand so the size is known before marshal. The result is the four-byte header
	 * plus the serialized length, so a 120-byte serialization gives 124.
	 */
	public int getByteLength() {
		if (!useTemporaryFile) {
			if( null == valueBytes ) {
				try {
					this.storeValueBytes();
				} catch (Exception e) {
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
							"Cannot convert object to byte array.", e);
				}
			}
		} else {
			if (!serializedToFile) {
				try {
					this.storeValueFile();
				} catch (Exception e) {
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
							"Cannot convert object to file.", e);
				}
			}
		}
		return 4 + valueByteLen;
	}

	public void setCapacity(int capacity) {
	}

	/**
	 * Capacity is unused here: setCapacity ignores its argument and this reports -1.
	 */
	public int getCapacity() {
		return -1;
	}
	
	/**
	 * Serializes value into memory and records the bytes and their length together. On failure the
	 * exception propagates, and valueBytes and valueByteLen keep their previous contents.
	 */
	private void storeValueBytes() throws Exception {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			oos.flush();
			valueBytes = baos.toByteArray();
			valueByteLen = valueBytes.length;
		} catch( Exception e ) {
			throw e;
		} finally {
			if( null != oos ) {
				try { oos.close(); } catch( Exception oe ) {}
			}
			if( null != baos ) {
				try { baos.close(); } catch( Exception be ) {}
			}
		}
	}
	
	private void storeValueFile() throws Exception {
		// A file must be set before serializing, otherwise marshal or getByteLength fails here.
		if( null == temporaryFile ) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"Temporary file has to be set before saving.");
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(temporaryFile);
			bos = new BufferedOutputStream(fos);	
			oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			oos.flush();
			serializedToFile = true;
		} catch( Exception e ) {
			e.printStackTrace();
			throw e;
		} finally {
			if( null != oos ) {
				try { oos.close(); } catch( Exception oe ) {}
			}
			if( null != bos ) {
				try { bos.close(); } catch( Exception be ) {}
			}
			if( null != fos ) {
				try { fos.close(); } catch( Exception fe ) {}
			}
			// The size is taken from the file in finally, after the streams are closed, so it
			// includes every byte that was buffered.
			if( temporaryFile.isFile() ) {
				valueByteLen = (int)temporaryFile.length();
			}
		}
	}

}
