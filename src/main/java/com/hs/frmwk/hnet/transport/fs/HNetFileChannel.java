/*
 * Provides a transport channel backed by a single file on disk. Each constructor either picks that
 * file or creates it. getOutputStream and getInputStream open buffered data streams on the file,
 * and getChannelSource hands the File itself to callers. A target id and a next link let channels
 * be chained, so one message can be written to several files in turn.
 */
package com.hs.frmwk.hnet.transport.fs;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFileChannel implements HNetChannel {

  static Logger logger = Logger.getLogger(HNetFileChannel.class);

  private static final String TEMP_PREFIX = "_hmc";
  private static final String TEMP_SUFFIX = ".tmp";

  /**
   * The connection reads this id to build each file's queue notification; it stays 0 unless set.
   */
  private int targetId = 0;
  private File tempFile = null;
  private HNetChannel next = null;

  /**
   * Creates a new temporary file in the default location. If creation fails, only an error is
   * logged and tempFile stays null.
   */
  public HNetFileChannel() {
    try {
      tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
    } catch (Exception e) {
      logger.error("Cannot create temporary file!");
    }
  }
  
  /**
   * A directory argument gets a new temporary file created inside it. Any other path is used as
   * the file itself, whether or not it exists yet.
   */
  public HNetFileChannel(File temp) {
    if ( temp.isDirectory() ) {
      try {
        tempFile = IOUtils.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, temp);
      } catch (Exception e) {
        logger.error("Cannot create temporary file under " + temp);
      }
    } else {
      tempFile = temp;
    }
  }

  public HNetFileChannel(File tempDir, String prefix, String suffix) {
    try {
      tempFile = IOUtils.createTempFile(prefix, suffix, tempDir);
    } catch (Exception e) {
      logger.error("Cannot create temporary file under " + tempDir);
    }
  }

  public void setTargetId(int targetId) {
    this.targetId = targetId;
  }

  public int getTargetId() {
    return targetId;
  }


  public void setNext(HNetChannel next) {
    this.next = next;
  }

  public HNetChannel getNext() {
    return next;
  }

  /**
   * Returns the backing File, which callers cast to read its name and parent directory.
   */
  public Object getChannelSource() {
    return tempFile;
  }

  public  InputStream getInputStream() {
    InputStream in = null;
    // Returns null when the file cannot be opened, for example when tempFile is null or missing.
    try {
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile), HNetConstants.BUFFER_LEN));
    } catch (Exception e) {
      logger.warn("Cannot open input stream from socket!");
    }
    return in;
  }


  public OutputStream getOutputStream() {
    OutputStream out = null;
    try {
      // FileOutputStream starts the file over, so every call discards what an earlier writer left
      // in it.
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), HNetConstants.BUFFER_LEN));
    } catch (Exception e) {
      logger.warn("Cannot open output stream from socket!");
    }
    return out;
  }

  /**
   * No effect for file channels.
   */
  public void setDirty(boolean dirty) {
    //do nothing
  }

}
