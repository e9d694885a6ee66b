/*
 * Moves a file's bytes between a file store and a stream in one of three ways: a direct copy
 * between a local and a remote store, a copy from an attachment file stored next to a multicast
 * message, or framed data on the wire. On the sending side, marshal or serialize records the
 * output stream, and send then reads the store. It can drop a leading prefix, then writes either
 * an optional four-byte length followed by the raw bytes, or a compression option followed by
 * chunks, each led by a five-byte ASCII length, ending with a zero length. On the receiving side,
 * unmarshal makes a temp-file store if none is set, and receive reads the same framing back and
 * may gunzip the result in place. The streams and flags live on the instance between calls, so
 * both ends must use the same fiveBytesForLength setting, because it alone picks the framing.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.server.multicast.MulticastInputStream;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * HNetFile marshals a file either with a leading file length or as a sequence of buffers,
 * each preceded by its length in five ASCII bytes.
 * 
 * In five bytes for length mode an integer compression option is marshaled first:
 * 1 means not compressed and 2 means compressed with GZIP. A buffer length of zero ends the data.
 *
 */
public class HNetFile implements HNetMarshal {
    static Logger logger = Logger.getLogger(HNetFile.class);

    public static final int TRANSFER_STREAM_MODE = 0;
    public static final int TRANSFER_COMPRESSED_MODE = -2;

    public static final int TRANSFER_RECOVERY_MODE = -3;
    public static final int TRANSFER_REWIND_MODE = -4;

    public static final int TRANSFER_JUST_URI_MODE = -12;

    /**
     * Stream that receive reads from, set by unmarshal or setInputStream; in multicast mode it
     * must be a MulticastInputStream, because getMulticastedFile casts it.
     */
    private InputStream in = null;
    /**
     * Stream that send writes to, set by marshal, serialize or setOutputStream; the plain-length
     * path casts it to DataOutput.
     */
    private OutputStream out = null;
    /**
     * Local side of every transfer: send reads it and receive writes it; the File-based checks,
     * compression and deletion only work when its storage is a File.
     */
    private HNetFileStore fileStore = null;
    /**
     * When set, send and receive skip the wire framing entirely and copy straight between this
     * store and fileStore.
     */
    private HNetFileStore remoteFileStore = null;
    private HNetProgressListener progressListener = null;
    private boolean autoFlush = false;

    /**
     * Honoured only by the framed send path, after the data has been flushed.
     */
    private boolean deleteAfterMarshal = false;
    /**
     * Checked before remoteFileStore, so a multicast receive wins over a direct store copy.
     */
    private boolean multicasted = false;
    private boolean fiveBytesForLength = false;
    /**
     * Set by send from gzip detection or forced compression, and by receive from what the first
     * bytes written look like; a value given through setCompressed can be overwritten by either.
     */
    private boolean compressed = false;
    /**
     * Count of leading bytes dropped: send drops them from the file, receive drops them from the
     * stream, and getByteLength subtracts them.
     */
    private int skipSize = 0;
    
    public HNetFile() { }
    public HNetFile(int skipSize) {
        this();
        this.skipSize = skipSize;
    }
    public HNetFile(boolean fiveBytesForLength) {
        this();
        this.fiveBytesForLength = fiveBytesForLength;
    }
    public HNetFile(boolean fiveBytesForLength, int skipSize) {
        this(fiveBytesForLength);
        this.skipSize = skipSize;
    }

    /**
     * Constructors taking a store keep it as given; the File and String forms wrap the file in an
     * HNetFileStoreToFile.
     */
    public HNetFile(HNetFileStore fileStore) {
        this.fileStore = fileStore;
    }
    public HNetFile(HNetFileStore fileStore, int skipSize) {
        this(fileStore);
        this.skipSize = skipSize;
    }
    public HNetFile(HNetFileStore fileStore, boolean fiveBytesForLength) {
        this(fileStore);
        this.fiveBytesForLength = fiveBytesForLength;
    }
    public HNetFile(HNetFileStore fileStore, boolean fiveBytesForLength, int skipSize) {
        this(fileStore, fiveBytesForLength);
        this.skipSize = skipSize;
    }

    /**
     * Any failure while building the store is rethrown as an HNetException with GENERAL_ERROR, so
     * callers see a single exception type.
     */
    public HNetFile(File file) {
        try {
            this.fileStore = new HNetFileStoreToFile(file);
        } catch (Exception e) {
            throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
        }
    }
    public HNetFile(File file, int skipSize) {
        this(file);
        this.skipSize = skipSize;
    }
    public HNetFile(File file, boolean fiveBytesForLength) {
        this(file);
        this.fiveBytesForLength = fiveBytesForLength;
    }
    public HNetFile(File file, boolean fiveBytesForLength, int skipSize) {
        this(file, fiveBytesForLength);
        this.skipSize = skipSize;
    }
    
    public HNetFile(String file) {
        try {
            this.fileStore = new HNetFileStoreToFile(new File(file));
        } catch (Exception e) {
            throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
        }
    }
    public HNetFile(String file, int skipSize) {
        this(file);
        this.skipSize = skipSize;
    }
    public HNetFile(String file, boolean fiveBytesForLength) {
        this(file);
        this.fiveBytesForLength = fiveBytesForLength;
    }
    public HNetFile(String file, boolean fiveBytesForLength, int skipSize) {
        this(file, fiveBytesForLength);
        this.skipSize = skipSize;
    }

    /**
     * The storage is cast to File, so a store backed by something else raises ClassCastException,
     * which is caught and answered as false; a null store is also false.
     */
    public boolean isFile() {
        boolean answer = false;
        if (null != fileStore) {
            try {
                answer = ((File) fileStore.getStorage()).isFile();
            } catch (Exception e) { }
        }
        return answer;
    }
    
    public boolean isDirectory() {
        boolean answer = false;
        if (null != fileStore) {
            try {
                answer = ((File) fileStore.getStorage()).isDirectory();
            } catch (Exception e) { }
        }
        return answer;
    }

    public boolean exists() {
        boolean answer = false;
        if (null != fileStore) {
            try {
                answer = ((File) fileStore.getStorage()).exists();
            } catch (Exception e) { }
        }
        return answer;
    }
    
    public void setDeleteAfterMarshal(boolean deleteAfterMarshal) {
        this.deleteAfterMarshal = deleteAfterMarshal;
    }
    public boolean getDeleteAfterMarshal() {
        return this.deleteAfterMarshal;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }
    public boolean getAutoFlush() {
        return this.autoFlush;
    }

    public void setMulticasted(boolean multicasted) {
        this.multicasted = multicasted;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }
    public InputStream getInputStream() {
        return this.in;
    }
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }
    public OutputStream getOutputStream() {
        return this.out;
    }
    
    public void setFileStore(HNetFileStore fileStore) {
        this.fileStore = fileStore;
    }
    public HNetFileStore getFileStore() {
        return this.fileStore;
    }
    
    /**
     * Unlike the File constructor, this does not wrap a failure from HNetFileStoreToFile in an
     * HNetException.
     */
    public void setFile(File file) {
        this.fileStore = new HNetFileStoreToFile(file);
    }
    /**
     * Returns null when the store is null (the NullPointerException is caught) or when its storage
     * is not a File.
     */
    public File getFile() {
        File file = null;
        try {
            file = (File) this.fileStore.getStorage();
        } catch (Exception e) { }
        return file;
    }
    
    public void setRemoteFileStore(HNetFileStore fileStore) {
        this.remoteFileStore = fileStore;
    }
    public HNetFileStore getRemoteFileStore() {
        return this.remoteFileStore;
    }
    
    public void setFiveBytesForLength(boolean fiveBytesForLength) {
        this.fiveBytesForLength = fiveBytesForLength;
    }
    
    public boolean getFiveBytesForLength() {
        return this.fiveBytesForLength;
    }
    
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
    
    public boolean getCompressed() {
        return this.compressed;
    }
    
    public void setSkipSize(int skipSize) {
        this.skipSize = skipSize;
    }
    
    public int getSkipSize() {
        return this.skipSize;
    }
    
    /**
     * marshal data
     * 
     *
     */
    @Override
    public void marshal(OutputStream out) {
        // Marshalling always goes through send(true), so in plain mode a four-byte length precedes
        // the bytes; a null store is rejected before the stream is touched.
        if (null != fileStore) {
            this.out = out;
            send();
        } else
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
    }

    /**
     * serialize data
     * 
     *
     */
    public void serialize(OutputStream out) {
        // Same as marshal except that no length header is written in plain mode; the five-byte
        // framing does not depend on this flag.
        if (null != fileStore) {
            this.out = out;
            send(false);
        } else
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
    }

    /**
     * unmarshal data
     *
     */
    @Override
    public void unmarshal(InputStream in) {
        // With no store set, the incoming data lands in a new temp file, which the caller can
        // reach afterwards through getFile or getFileStore.
        if (null == fileStore) {
            File file = null;
            try {
                file = FileUtils.createTempFile();
                this.fileStore = new HNetFileStoreToFile(file);
            } catch (Exception e) {
                throw new HNetException(HNetException.GENERAL_ERROR, "Cannot create file: " + file, e);
            }
        }
        
        if (null != fileStore) {
            this.in = in;
            receive();
        } else
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "The fireStore is null.");
    }

    /**
     * getByteLength of this object
     * 
     * @return length of the marshaled object
     */
    @Override
    public int getByteLength() {
        // Counts the four-byte length header plus the file bytes after the skip, so a 1000-byte
        // file with skipSize 10 gives 4 + 1000 - 10 = 994; the five-byte chunk headers are not
        // counted.
        if (null != fileStore)
            return 4
                + (int) fileStore.length() - skipSize;
        else
            return 0;
    }

    @Override
    public void setCapacity(int capacity) {
    }
    /**
     * Capacity is reported as -1, and setCapacity ignores its argument.
     */
    @Override
    public int getCapacity() {
        return -1;
    }

    public void send() throws HNetException {
        send(true);
    }
    public void send(boolean withLength) throws HNetException {
        // Direct copy from the local store to the remote one; nothing is written to out, and
        // skipSize, framing and deleteAfterMarshal play no part.
        if (null != remoteFileStore) {
            InputStream is = null;
            OutputStream os = null;
            try {
                // When both stores report equal storage the method returns without opening any
                // stream, so a store is never copied onto itself.
                if (fileStore.getStorage().equals(remoteFileStore.getStorage()))
                    return;
                is = fileStore.getInputStream();
                os = remoteFileStore.getOutputStream();
                IOUtils.copy(is, os);
            } catch (IOException ie) {
                throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ie);
            } finally {
                // If closing the input fails, the output is still closed before the exception is
                // thrown, so neither stream stays open.
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception ce) {
                        if (null != os) {
                            try {
                                os.close();
                                os = null;
                            } catch (Exception oce) { }
                        }
                        throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
                    }
                }
                if (null != os) {
                    try {
                        os.close();
                    } catch (Exception ce) {
                        throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
                    }
                }
            }
            
        } else {
            // Framed path: bytes go from fileStore to out, either as a length and raw bytes or as
            // five-byte-length chunks.
            InputStream fis = null;
            BufferedInputStream bis = null;
            File tempCompressedFile = null;
            try {
                fis = fileStore.getInputStream();
                bis = new BufferedInputStream(fis);
                // fileLen counts the bytes that will be framed; sizeToSend counts bytes not yet
                // written and later decides whether a tail chunk remains.
                long fileLen = fileStore.length();
                long sizeToSend = fileLen;

                // The prefix is read and thrown away before anything is written, so both counters
                // drop by skipSize; for example, a 1000-byte file with skipSize 10 sends 990
                // bytes.
                if (skipSize > 0) {
                    byte[] bytes = new byte[skipSize];
                    IOUtils.read(bis, bytes, 0, skipSize);
                    fileLen -= skipSize;
                    sizeToSend -= skipSize;
                }

                int readLen = 0;
                if (this.fiveBytesForLength) {
                    boolean forceToCompress = false;
                    try {
                        // A missing attribute unboxes null and throws, and a value of the wrong
                        // type throws ClassCastException; both are caught and leave
                        // forceToCompress false.
                        Boolean temp = (Boolean) TransportContext.getAttribute("forceToCompress");
                        forceToCompress = temp;
                    } catch (Exception ee1) {
                        // ignore
                    }

                    // The first COMPRESS_FILE_HEAD_LEN bytes are read up front to test for the
                    // gzip magic, and they travel as a chunk of their own.
                    byte[] headBuffer = new byte[HNetConstants.COMPRESS_FILE_HEAD_LEN];
                    int headBufferLen = IOUtils.read(bis, headBuffer, 0, HNetConstants.COMPRESS_FILE_HEAD_LEN);
                    sizeToSend = fileLen - headBufferLen;
                    
                    // An empty file reads no head bytes, so compressed keeps whatever value it
                    // already had.
                    if (headBufferLen > 0)
                        this.compressed = FileUtils.startsWith(headBuffer, HNetConstants.GZIP_MAGIC_BYTES);
                    
                    // Forced compression of plain data replaces the input with a gzip temp file
                    // only when there is data and the storage is a File; in every forced case the
                    // flag is then set to true.
                    if (!this.compressed) {
                        if (forceToCompress) {
                            if (fileLen > 0 && fileStore.getStorage() instanceof File) {
                                // The helper closes the old streams, so fis and bis must be taken
                                // from the returned array, and the temp file is remembered so the
                                // finally block can delete it.
                                Object[] retArr = compressFileAndResetInput(fis, bis);
                                fis = (InputStream) retArr[0];
                                bis = (BufferedInputStream) retArr[1];
                                tempCompressedFile = (File) retArr[2];
                                // The compressed file already leaves out the skipped prefix, so
                                // skipSize is not subtracted again, and the head is read a second
                                // time from the gzip data.
                                fileLen = tempCompressedFile.length();
                                sizeToSend = fileLen;
    
                                headBufferLen = IOUtils.read(bis, headBuffer, 0, HNetConstants.COMPRESS_FILE_HEAD_LEN);
                                sizeToSend = fileLen - headBufferLen;
                            }
    
                            this.compressed = true;
                        }
                    }

                    // starts with the compression option and gzip head buffer
                    MarshalUtils.marshal(out, this.compressed ? HNetConstants.COMPRESS_OPTION_SENDFILE_COMPRESS : HNetConstants.COMPRESS_OPTION_SENDFILE_NORMAL);
                    // Each chunk is its length written as five ASCII bytes padded with spaces
                    // (byte 32), followed by exactly that many bytes.
                    if (headBufferLen > 0) {
                        if (logger.isDebugEnabled())
                            logger.debug("Writing gzip head buffer: " + headBufferLen); 
                        // write the buffer length in ascii bytes
                        out.write(NumberUtils.intToAsciiBytes(headBufferLen, 5, (byte) 32));
                        // write the buffer
                        out.write(headBuffer, 0, headBufferLen);
                    }
                    // For gzip data the last COMPRESS_FILE_TAIL_LEN bytes are held back from the
                    // body, so the trailer travels as a separate final chunk. For plain data the
                    // body is everything after the head: for 990 bytes and a head of H, the body
                    // is 990 - H and sizeToSend reaches zero after it.
                    long totalDataSize =  fileLen - headBufferLen;
                    if (this.compressed)
                        totalDataSize -= HNetConstants.COMPRESS_FILE_TAIL_LEN;
                    if (totalDataSize > 0) {
                        byte[] dataBuffer = new byte[HNetConstants.BUFFER_LEN];
                        // Reads are capped at the body bytes left, so a body chunk never takes
                        // bytes that belong to the tail.
                        int dataBufferLen = IOUtils.read(bis, dataBuffer, 0, Math.min(HNetConstants.BUFFER_LEN, (int) totalDataSize));
                        sizeToSend -= dataBufferLen;
                        if (logger.isDebugEnabled())
                            logger.debug("Writing data buffer length in five bytes: " + dataBufferLen); 
                        // write the buffer length in ascii bytes
                        out.write(NumberUtils.intToAsciiBytes(dataBufferLen, 5, (byte) 32));
                        
                        // Each pass writes the chunk it has, then stops once the body is used up;
                        // otherwise it reads the next chunk and writes its length first. A read
                        // that returns 0 writes a zero length, which the receiver takes as the end
                        // of the data.
                        while (dataBufferLen > 0) {
                            // write the buffer
                            out.write(dataBuffer, 0, dataBufferLen);
                            
                            totalDataSize -= dataBufferLen;
                            if (totalDataSize <= 0)
                                break;

                            dataBufferLen = IOUtils.read(bis, dataBuffer, 0, Math.min(HNetConstants.BUFFER_LEN, (int) totalDataSize));
                            sizeToSend -= dataBufferLen;
                            if (logger.isDebugEnabled())
                                logger.debug("Writing data buffer length in five bytes: " + dataBufferLen); 
                            // write the buffer length in ascii bytes
                            out.write(NumberUtils.intToAsciiBytes(dataBufferLen, 5, (byte) 32));
                        }
                    }

                    // Bytes still unwritten here, normally the gzip trailer, go out as one last
                    // chunk; after it a zero-length header marks the end of the buffers.
                    if (sizeToSend > 0) {
                        // read the tail buffer
                        byte[] tailBuffer = new byte[HNetConstants.COMPRESS_FILE_TAIL_LEN];
                        int tailBufferLen = IOUtils.read(bis, tailBuffer, 0, HNetConstants.COMPRESS_FILE_TAIL_LEN);
                        sizeToSend -= tailBufferLen;
                        
                        if (logger.isDebugEnabled())
                            logger.debug("Writing gzip tail buffer: " + tailBufferLen); 
                        // write the tail buffer length in ascii bytes
                        out.write(NumberUtils.intToAsciiBytes(tailBufferLen, 5, (byte) 32));
                        // write the tail buffer
                        out.write(tailBuffer, 0, tailBufferLen);
                    }

                    // signal end of buffers
                    out.write(NumberUtils.intToAsciiBytes(0, 5, (byte) 32));
                    
                } else {
                    // The length travels as a signed 32-bit int through a DataOutput cast, so out
                    // has to implement DataOutput whenever withLength is true.
                    if (withLength) {
                        if (logger.isDebugEnabled())
                            logger.debug("Writing file length: " + fileLen); 
                        // write the file length
                        ((DataOutput) out).writeInt((int) fileLen);
                    }
    
                    // Copies fileLen bytes from the file to out, passing the progress listener and
                    // the autoFlush flag along, and returns the number of bytes copied.
                    readLen = IOUtils.writeOutFromInput(out, bis, (int) fileLen,
                        progressListener, autoFlush);
                    // The bytes copied must equal the file length, because a receiver reads
                    // exactly that many. A mismatch fails the send.
                    if (fileLen != NumberUtils.getSafeLong(readLen))
                        throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                            "Write length is not same as file length. "
                                + readLen + " != " + fileLen);
                }
                
                // Flushing happens before any stream is closed or the file is deleted, so the peer
                // gets every byte even if cleanup fails.
                out.flush();
                
                // The streams are closed and set to null before the delete, so the file is not
                // held open and the finally block does not close them a second time; a failed
                // delete is only logged.
                if (this.deleteAfterMarshal) {
                    try {
                        bis.close();
                        bis = null;
                    } catch (Exception ae) { }
                    try {
                        fis.close();
                        fis = null;
                    } catch (Exception ae) { }
                    try {
                        File fs = (File) fileStore.getStorage();
                        if (!fs.delete())
                            logger.warn("Cannot delete file: " + fs);
                    } catch (Exception ae) { }
                }
            } catch (IOException ie) {
                // Any I/O failure on this path becomes CANNOT_SEND_PARAMS.
                throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter.");
            } finally {
                if (null != bis) {
                    try {
                        bis.close();
                    } catch (Exception ce) { }
                }
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception ce) { }
                }
                // The gzip temp file made for forced compression is removed whether the send
                // succeeded or failed.
                if (null != tempCompressedFile) {
                    try {
                        tempCompressedFile.delete();
                    } catch (Exception ce) { }
                }
            }
        }
    }

    /**
     * Picks one of three sources in this order: a multicast attachment, a remote store, or framed
     * data on the input stream.
     */
    public void receive() throws HNetException {
        if (multicasted) {
            // In multicast mode the stream carries only an HNetUrl; the bytes come from the
            // attachment file it names.
            HNetUrl hnu = new HNetUrl();
            hnu.unmarshal(in);
            File attach = getMulticastedFile(hnu);

            FileInputStream fis = null;
            BufferedInputStream bis = null;
            OutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                long fileLen = attach.length();
                if (logger.isDebugEnabled())
                    logger.debug("fileLen: " + fileLen);

                fis = new FileInputStream(attach);
                bis = new BufferedInputStream(fis);

                fos = fileStore.getOutputStream();
                bos = new BufferedOutputStream(fos);

                // The whole attachment is copied into the local store, and a copied count that
                // differs from the file length fails the receive.
                int readLen = IOUtils.writeOutFromInput(bos, bis, (int) fileLen,
                    progressListener, autoFlush);
                if (fileLen != NumberUtils.getSafeLong(readLen))
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "Read length is not same as file length. "
                            + readLen + " != " + fileLen);
            } catch (IOException ie) {
                // Bytes already buffered are flushed before the exception is thrown, so whatever
                // was received reaches the store.
                if (null != bos) {
                    try {
                        bos.flush();
                    } catch (Exception fe) { }
                }
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ie);
            } finally {
                if (null != bis) {
                    try {
                        bis.close();
                    } catch (Exception ce) { }
                }
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception ce) { }
                }
                if (null != bos) {
                    try {
                        bos.close();
                    } catch (Exception ce) {
                        if (null != fos) {
                            try {
                                fos.close();
                                fos = null;
                            } catch (Exception fe) { }
                        }
                        
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception ce) {
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
            }

        } else if (null != remoteFileStore) {
            // Reverse of the direct copy in send: the remote store is copied into the local one,
            // and equal storage means nothing is done.
            InputStream is = null;
            OutputStream os = null;
            try {
                if (fileStore.getStorage().equals(remoteFileStore.getStorage()))
                    return;

                is = remoteFileStore.getInputStream();
                os = fileStore.getOutputStream();
                IOUtils.copy(is, os);
            } catch (IOException ie) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ie);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception ce) {
                        if (null != os) {
                            try {
                                os.close();
                                os = null;
                            } catch (Exception oce) { }
                        }
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
                if (null != os) {
                    try {
                        os.close();
                    } catch (Exception ce) {
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
            }
            
        } else {
            OutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                int fileLen = 0;
                int bufferLen = 0;
                int readLen = 0;
                BooleanHolder gzippedHolder = new BooleanHolder();

                // Unlike send, which skips bytes of the file, the receiver discards skipSize bytes
                // of the incoming stream before the framing.
                if (skipSize > 0) {
                    MarshalUtils.unmarshalByteArray(in, skipSize);
                }

                if (this.fiveBytesForLength) {
                    // get compression option
                    int compressOption = MarshalUtils.unmarshalInt(in);
                    byte[] bytes = MarshalUtils.unmarshalByteArray(in, 5);
                    bufferLen = NumberUtils.asciiBytesToInt(bytes);
                    if (logger.isDebugEnabled())
                        logger.debug("compressOption: " + compressOption + ", bufferLen: " + bufferLen);

                    fos = fileStore.getOutputStream();
                    // When the store gives no output stream, a sink is used instead so the whole
                    // frame is still consumed.
                    bos = new BufferedOutputStream(null != fos ? fos : OutputStream.nullOutputStream());
                    
                    boolean isFirst = true;
                    // Chunks are copied until a zero length arrives; readLen adds up the chunk
                    // sizes but is not checked against anything in this mode.
                    while (bufferLen > 0) {
                        if (logger.isDebugEnabled())
                            logger.debug("Writing buffer: " + bufferLen); 
                        readLen += IOUtils.writeOutFromInput(bos, in, bufferLen,
                            progressListener, autoFlush, gzippedHolder);
                        // The sender puts the gzip head in the first chunk, so only that chunk's
                        // detection sets compressed, and the holder is then dropped.
                        if (isFirst) {
                            isFirst = false;
                            this.compressed = gzippedHolder.getValue();
                            gzippedHolder = null;
                        }

                        bytes = MarshalUtils.unmarshalByteArray(in, 5);
                        bufferLen = NumberUtils.asciiBytesToInt(bytes);
                    }
                    
                } else {
                    // Plain mode reads a four-byte int length through a DataInput cast, so in has
                    // to implement DataInput.
                    fileLen = ((DataInput) in).readInt();
                    if (logger.isDebugEnabled())
                        logger.debug("Read fileLen: " + fileLen); 
                    
                    fos = fileStore.getOutputStream();
                    bos = new BufferedOutputStream(null != fos ? fos : OutputStream.nullOutputStream());

                    readLen = IOUtils.writeOutFromInput(bos, in, fileLen,
                        progressListener, autoFlush, gzippedHolder);
                    this.compressed = gzippedHolder.getValue();
                    
                    if (NumberUtils.getSafeLong(fileLen) != NumberUtils.getSafeLong(readLen))
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                            "Receive length is not same as file length. "
                                + readLen + " != " + fileLen);
                }
                // A store without an output stream fails the receive once the announced bytes
                // are taken off the stream, so that the next request starts where it should.
                if (null == fos)
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot open file store output: " + fileStore);

                // Gzip data in a file-backed store is gunzipped in place, only after both streams
                // are closed so every byte is on disk; setting them to null keeps the finally
                // block from closing them again. Other stores keep the compressed bytes.
                if (this.compressed && fileStore.getStorage() instanceof File) {
                    File file = (File) fileStore.getStorage();
                    try {
                        bos.close();
                        bos = null;
                        fos.close();
                        fos = null;
                        FileUtils.uncompressFromGZIPFile(file);
                    } catch (Exception ue) {
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Failed to uncompress file: " + file, ue);
                    }
                }
            } catch (IOException ie) {
                if (null != bos) {
                    try {
                        bos.flush();
                    } catch (Exception fe) { }
                }
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ie);
            } finally {
                // Closing the buffered stream flushes it into fos; if that fails, fos is still
                // closed before the exception is thrown.
                if (null != bos) {
                    try {
                        bos.close();
                    } catch (Exception ce) {
                        if (null != fos) {
                            try {
                                fos.close();
                                fos = null;
                            } catch (Exception fe) { }
                        }
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception ce) {
                        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows the remote store when one is set, and otherwise the local store.
        StringBuffer sb = new StringBuffer(getClass().getName())
            .append(" [")
            .append(null != remoteFileStore ? remoteFileStore : fileStore)
            .append("]");
        return sb.toString();
    }
    
    public void setProgressListener(HNetProgressListener listener) {
        this.progressListener = listener;
    }

    private File getMulticastedFile(HNetUrl hnu) {
        // The attachments sit in a directory next to the message file, named after it with ".d"
        // added.
        File multicastMessageFile = ((MulticastInputStream) in).getMessageFile();
        File attachDir = new File(multicastMessageFile.getParentFile(), multicastMessageFile.getName() + ".d");
        String url = hnu.getValue();
        if (logger.isDebugEnabled())
            logger.debug("hneturl: " + url);

        // The file name is the last two path segments of the URL joined by a dot, so a URL ending
        // "/abc/xyz" maps to "abc.xyz" inside that directory.
        String[] tokens = StringUtils.split(url, "/");
        int tokenLen = null == tokens ? 0 : tokens.length;
        File attachFile = new File(attachDir, tokens[tokenLen - 2] + "." + tokens[tokenLen - 1]);
        try {
            String basePath = attachDir.getCanonicalPath() + File.separator;
            // The separator is added to the base path so that a sibling directory whose name
            // merely starts the same way, or a segment such as "..", fails the canonical-path
            // prefix test.
            if (!attachFile.getCanonicalPath().startsWith(basePath))
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Invalid attachment url: " + url);
        } catch (IOException ie) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot resolve attachment url: " + url, ie);
        }
        return attachFile;
    }

    /**
     * Returns the new input, its buffered wrapper and the gzip temp file, in that order. The old
     * streams are closed only after the new ones are open, so on failure the array still holds
     * whichever streams are open, and they are closed.
     */
    private Object[] compressFileAndResetInput(InputStream fis, BufferedInputStream bis) {
        Object[] retArr = new Object[3];
        retArr[0] = fis;
        retArr[1] = bis;
        retArr[2] = null;
        File source = null;
        File target = null;
        try {
            source = (File) fileStore.getStorage();
            target = FileUtils.createTempFile();
            // The temp file is stored before compressing, so a half-written target is deleted if
            // compression fails.
            retArr[2] = target;

            // With a prefix to skip, the local helper drops it before compressing; otherwise
            // FileUtils compresses the whole source.
            if (skipSize > 0)
                compressToGZIPFile(source, target, skipSize);
            else
                FileUtils.compressToGZIPFile(source, target);
            
            retArr[0] = new FileInputStream(target);
            retArr[1] = new BufferedInputStream((InputStream) retArr[0]);
            retArr[2] = target;

            try {
                bis.close();
            } catch (Exception e2) { }
            try {
                fis.close();
            } catch (Exception e2) { }
            
            return retArr;
            
        } catch (Exception ex) {
            if (null != retArr[1]) {
                try {
                    ((BufferedInputStream) retArr[1]).close();
                } catch (Exception e2) { }
            }
            if (null != retArr[0]) {
                try {
                    ((InputStream) retArr[0]).close();
                } catch (Exception e2) { }
            }
            if (null != retArr[2]) {
                try {
                    ((File) retArr[2]).delete();
                } catch (Exception e2) { }
            }
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Failed to compress file: " + source + " -> " + target, ex);
        }
    }

    /**
     * Skips the first skip bytes of the source and gzips the rest into target; closing the
     * GZIPOutputStream writes the gzip trailer, and the nested finally blocks close both files
     * even when the copy fails.
     */
    private static void compressToGZIPFile(File source, File target, int skip) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(source));
        try {
            IOUtils.read(is, new byte[skip], 0, skip);
            OutputStream os = new GZIPOutputStream(new FileOutputStream(target));
            try {
                IOUtils.copy(is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
