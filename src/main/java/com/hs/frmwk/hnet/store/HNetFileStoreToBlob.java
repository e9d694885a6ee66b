/*
 * Adapts a java.sql.Blob to the store interface, creating a new BlobInputStream or
 * BlobOutputStream over the same blob on each call. With no blob, length is 0 and the stream
 * getters log a warning and return null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

import org.apache.log4j.Logger;

public class HNetFileStoreToBlob implements HNetFileStore {

  static Logger logger = Logger.getLogger(HNetFileStoreToBlob.class);
  
  /** The blob holding the input and output stream. */
  private Blob blob = null;
  
  public HNetFileStoreToBlob() {
    
  }
  
  public HNetFileStoreToBlob(Blob blob) {
    this.blob = blob;
  }
  
  public void setBlob(Blob blob) {
    this.blob = blob;
  }
  
  public Object getStorage() {
    
    return blob;
  }

  public long length() {
    if (null == blob) {
      return 0;
    }
    
    else {
      try {
		
    	// Any exception here is reported as 0, so a zero length can also mean an unreadable blob.
    	return blob.length();
	  } catch (Exception e) {
		  
		return 0;
	  }
    }
  }

  public InputStream getInputStream() {
    InputStream is = null;
    
    if (null != blob) {
      is = new BlobInputStream(blob);
    }
    else {
      logger.warn("Cannot open blob inputstream. Blob is null!");
    }
    
    return is;
  }

  public OutputStream getOutputStream() {
    OutputStream os = null;
    
    if (null != blob) {
      os = new BlobOutputStream(blob);
    }
    else {
      logger.warn("Cannot open blob outputstream. Blob is null!");
    }
    
    return os;
  }
}
