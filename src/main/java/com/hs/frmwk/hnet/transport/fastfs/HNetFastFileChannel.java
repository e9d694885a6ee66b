/*
 * Writes an HNet command and its parameters into the temporary file of each HNetFastFileChannel in
 * a chain. sendAll optionally opens one JMS connection, session and sender from the out queue
 * source, then runs internalSendAll for the first channel and every linked one, all with the same
 * command and parameter list. internalSendAll writes the header and parameters, copies HNetFile
 * parameters into a per-message attachment directory and puts an hnf URL in their place, creates
 * an underscore-prefixed trigger file, and posts an hnm URL to the queue. The attachDir field is
 * reset before each channel so attachments and cleanup stay per message.
 */
package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.fastfs.FastFileSystem;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;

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

/**
 * A channel backed by a temporary file in a fast file system.
 */
public class HNetFastFileChannel implements HNetChannel {
    static Logger logger = Logger.getLogger(HNetFastFileChannel.class);
    private static final String TEMP_PREFIX = "_hmc";
    private static final String TEMP_SUFFIX = ".tmp";

    private int targetId = 0;
    /**
     * Stays null when construction fails, since each constructor only logs the exception; later
     * stream calls then log a warning and return null.
     */
    private FastFile tempFile = null;
    private HNetChannel next = null;
    private FastFileSystem ffs;

    public HNetFastFileChannel() {
        try {
            ffs = new FastFileSystem(new File("."));
            tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
        } catch (Exception e) {
            logger.error("Cannot create temporary file!");
        }
    }

    public HNetFastFileChannel(File temp) {
        // Only this constructor creates the directory first; the three-argument form hands tempDir
        // to FastFileSystem as given.
        if (!temp.isDirectory()) {
            temp.mkdirs();
        }
        try {
            ffs = new FastFileSystem(temp);
            tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
        } catch (Exception e) {
            logger.error("Cannot create temporary file under " + temp);
        }
    }

    public HNetFastFileChannel(File tempDir, String prefix, String suffix) {
        try {
            ffs = new FastFileSystem(tempDir);
            tempFile = ffs.createTempFile(prefix, suffix);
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
     * Returns the FastFile itself; HNetFastFileConnection casts it to reach the relative path, the
     * parent directory and the java.io.File.
     */
    public Object getChannelSource() {
        return tempFile;
    }

    /**
     * Each call opens a fresh buffered stream at the start of the file, and the caller owns it and
     * must close it.
     */
    public InputStream getInputStream() {
        InputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(tempFile.getFile()), HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open input stream from socket!");
        }
        return in;
    }

    public OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            // A FileOutputStream opened this way truncates, so every call starts the message file
            // from empty.
            out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(tempFile.getFile()), HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open output stream from socket!");
        }
        return out;
    }

    public void setDirty(boolean dirty) {
    }
}
