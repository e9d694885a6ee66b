/*
 * Wraps one temporary file created in a FastFileSystem as an HNetChannel, so a sender can write a
 * message into the file through getOutputStream and later read it back through getInputStream.
 * Each constructor creates the file system and the temp file once. The channel also carries a
 * target id and a link to the next channel, which forms a singly linked chain that a transport
 * walks.
 */
package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.mq.QueueSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Message file transport.
 * Parameters after command id can be attached files.<BR>
 * <PRE>
 * Channel structure:<BR>
 * <B>message file</B><BR>
 *  |- command id<BR>
 *  |- total size of parameters<BR>
 *  |- compression flag (Int: 0-no compression 1-compress)<BR>
 *  |- parameters; an HNetFile is replaced by an HNetUrl to its attached file<BR>
 * <B>attached files</B>: optional, exists only if a parameter includes HNetFile<BR>
 *  |- uri: hnf://sender ID/message file name/attachment index<BR>
 * <B>queue message</B>: optional, sent only if an out queue source is set<BR>
 *  |- uri: hnm://target ID/message file name<BR>
 * </PRE>
 */
public class HNetFastFileConnection extends AbstractHNetTransport {
    static Logger logger = Logger.getLogger(HNetFastFileConnection.class);
    /**
     * Attachment directory of the message currently being written. initAttachDir creates it lazily
     * on the first file parameter, and deleteAll reads it to remove that message's attachments.
     */
    private File attachDir = null;
    private QueueSource outQueueSource = null;
    private int senderId = 0;

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setOutQueueSource(QueueSource outQueueSource) {
        this.outQueueSource = outQueueSource;
    }

    public QueueSource getOutQueueSource() {
        return outQueueSource;
    }

    /**
     * Send all data in the channel and in the channels chained after it.
     *
     * @return true if success.
     * @throws HNetException
     */
    public boolean sendAll() throws HNetException {
        boolean succeeded = true;
        QueueConnection qconn = null;
        QueueSession qsession = null;
        QueueSender qsender = null;
        try {
            // The queue objects are opened once here and shared by all channels in the chain. If
            // connecting fails, the method returns false before any file is written, while the
            // finally block still closes whatever was opened and calls clearParams.
            if (null != outQueueSource) {
                try {
                    qconn = outQueueSource.getQueueConnection();
                    qconn.start();
                    qsession = qconn.createQueueSession(false, outQueueSource
                            .getAckMode());
                    Queue queue = qsession.createQueue(outQueueSource
                            .getQueueName());
                    qsender = qsession.createSender(queue);
                } catch (Exception e) {
                    logger.error("Cannot connect Message Queue server!", e);
                    return false;
                }
            }
            // Reset so that the first initAttachDir call for this channel builds the directory
            // from this channel's own file name.
            attachDir = null;
            succeeded = internalSendAll((HNetFastFileChannel) channel, qsession,
                    qsender);
            if (logger.isDebugEnabled()) {
                logger.debug("[HNetFastFileConnection] internalSendAll("
                        + ((HNetFastFileChannel) channel).getTargetId()
                        + "): " + channel + " [" + succeeded + "]");
            }
            // A failure on the first channel removes its files and aborts the whole send with
            // CANNOT_SEND_PARAMS, so no linked channel is attempted.
            if (!succeeded) {
                deleteAll((HNetFastFileChannel) channel);
                throw new HNetException(HNetException.CANNOT_SEND_PARAMS);
            }
            HNetChannel next = channel.getNext();
            while (null != next) {
                attachDir = null;
                succeeded = internalSendAll((HNetFastFileChannel) next, qsession,
                        qsender);
                if (logger.isDebugEnabled()) {
                    logger.debug("[HNetFastFileConnection] internalSendAll("
                            + ((HNetFastFileChannel) next).getTargetId()
                            + "): " + next + " [" + succeeded + "]");
                }
                // Failures on linked channels only clean up that channel and move on; the flag
                // returned at the end is the result of the last channel in the chain.
                if (!succeeded) {
                    deleteAll((HNetFastFileChannel) next);
                }
                next = next.getNext();
            }
            attachDir = null;
        } catch (HNetException e) {
            throw e;
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
        } finally {
            if (null != outQueueSource) {
                // Closed in reverse order of creation. Close errors are swallowed so that one
                // failing close does not skip the others or mask the send result.
                if (null != qsender) {
                    try {
                        qsender.close();
                    } catch (Exception e) {
                    }
                }
                if (null != qsession) {
                    try {
                        qsession.close();
                    } catch (Exception e) {
                    }
                }
                if (null != qconn) {
                    try {
                        qconn.close();
                    } catch (Exception e) {
                    }
                }
            }
            // clearParams runs only after every channel has been written, because each
            // internalSendAll call iterates the same inherited params list.
            clearParams();
        }
        return succeeded;
    }

    /**
     * Writes one message file for aChannel and returns false instead of throwing on any failure,
     * leaving the message file and attachments for the caller's deleteAll to remove.
     */
    private boolean internalSendAll(HNetFastFileChannel aChannel,
                                    QueueSession qsession, QueueSender qsender)
            throws HNetException {
        boolean succeeded = true;
        FastFile target = null;
        try {
            target = (FastFile) aChannel.getChannelSource();
            if (logger.isDebugEnabled()) {
                logger.debug("HNetFastFileConnection will write: " + target);
            }
            // The relative path names the attachment directory and the hnm URL, while attachment
            // files and hnf URLs use only the bare file name.
            String targetName = target.getRelPath();
            if (logger.isDebugEnabled()) {
                logger.debug("target.getParentFile(): " + target.getParentFile());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("targetName: " + targetName);
            }
            int targetId = aChannel.getTargetId();
            // out, commandIdHolder, totalSize, compressOption and params are inherited fields. The
            // header is written in this order: command id, total size, then compression flag.
            out = aChannel.getOutputStream();
            commandIdHolder.marshal(out);
            MarshalUtils.marshal(out, totalSize);
            // Any compressOption greater than COMPRESS_OPTION_NOT_COMPRESS is written as the
            // single COMPRESS_OPTION_COMPRESS flag.
            if (compressOption == HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {
                new IntHolder(HNetConstants.COMPRESS_OPTION_NOT_COMPRESS).marshal(out);
            } else if (compressOption > HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {
                new IntHolder(HNetConstants.COMPRESS_OPTION_COMPRESS)
                        .marshal(out);
            }
            Iterator it = params.iterator();
            // Attachment numbers start at 1 and run across the whole message, through single files
            // and lists alike; e.g. a file followed by a list of two files gets indices 1, 2 and
            // 3.
            int attachIndex = 1;
            while (it.hasNext()) {
                HNetMarshal p = (HNetMarshal) it.next();
                if (p instanceof HNetFile) {
                    if (null == attachDir) {
                        initAttachDir(target.getParentFile()
                                .getCanonicalPath(), targetName);
                    }
                    HNetFile hnf = (HNetFile) p;
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("HNetFastFileConnection will save attachment: "
                                    + attachDir
                                    + "/"
                                    + targetName
                                    + ".d/" + targetName + ":" + attachIndex);
                        }
                        saveAttachment(hnf, attachDir, target.getFile().getName(), attachIndex);
                        String uri = new StringBuffer("hnf://")
                                .append(senderId).append('/').append(target.getFile().getName()).append('/')
                                .append(attachIndex).toString();
                        if (logger.isDebugEnabled()) {
                            logger.debug("The uri of the attach: " + uri);
                        }
                        HNetUrl hnu = new HNetUrl(uri);
                        if (logger.isDebugEnabled()) {
                            logger.debug("hneturl: " + uri);
                        }
                        hnu.marshal(out);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Marshaled: " + uri);
                        }
                        attachIndex++;
                    } catch (Exception e) {
                        logger.error("Cannot serialize attachment: " + attachIndex, e);
                        // Returning from inside the loop still runs the finally block, so the
                        // partly written output stream is closed.
                        return false;
                    }
                } else if (p instanceof HNetFileArrayList) {
                    HNetFileArrayList hnfal = (HNetFileArrayList) p;
                    // An empty list is marshalled unchanged and creates no attachment directory; a
                    // non-empty one is replaced by a list of hnf URLs of the same length.
                    if (hnfal.size() > 0) {
                        if (null == attachDir) {
                            initAttachDir(target.getParentFile()
                                    .getCanonicalPath(), targetName);
                        }
                        HNetMarshalArrayList hnuList = new HNetMarshalArrayList();
                        Iterator it2 = hnfal.iterator();
                        while (it2.hasNext()) {
                            HNetFile hnf = (HNetFile) it2.next();
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("HNetFastFileConnection will save attachment: "
                                            + attachDir
                                            + "/"
                                            + targetName
                                            + ".d/" + targetName + ":" + attachIndex);
                                }
                                saveAttachment(hnf, attachDir, target.getFile().getName(), attachIndex);
                                String uri = new StringBuffer("hnf://")
                                        .append(senderId).append('/').append(target.getFile().getName()).append('/')
                                        .append(attachIndex).toString();
                                if (logger.isDebugEnabled()) {
                                    logger.debug("The uri of the attach: " + uri);
                                }
                                HNetUrl hnu = new HNetUrl(uri);
                                hnuList.add(hnu);
                                attachIndex++;
                            } catch (Exception e) {
                                logger.error("Cannot serialize attachment: " + attachIndex, e);
                                return false;
                            }
                        }
                        // The URL list is written only after all its files are saved, so a failing
                        // entry leaves no partial list in the stream.
                        hnuList.marshal(out);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Marshaled attach file list: " + hnuList);
                        }
                    } else {
                        p.marshal(out);
                    }
                } else {
                    p.marshal(out);
                }
            }
            // Flushed before the trigger file exists, so the full message data has reached the
            // file when the trigger appears; the stream itself is closed in finally.
            out.flush();
            // The trigger is an empty file next to the message file whose name has a leading
            // underscore, e.g. _m1.tmp for m1.tmp. Failing to create it is only logged and does
            // not fail the send.
            File triggerFile = new File(target.getFile().getParentFile(),
                    '_' + target.getFile().getName());
            FileOutputStream triggerFos = null;
            try {
                triggerFos = new FileOutputStream(triggerFile);
            } catch (Exception te) {
                logger.error("Cannot make trigger file: " + triggerFile, te);
            } finally {
                if (null != triggerFos) {
                    try {
                        triggerFos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            if (null != outQueueSource) {
                try {
                    TextMessage message = qsession.createTextMessage();
                    String uri = new StringBuffer("hnm://")
                            .append(targetId)
                            .append('/')
                            .append(targetName).toString();
                    message.setText(uri);
                    message.setIntProperty("targetId", targetId);
                    qsender.send(message);
                    if (logger.isDebugEnabled()) {
                        logger.debug("A queue message has been sent: "
                                + message.getText());
                    }
                } catch (JMSException e) {
                    logger.error("Cannot send JMS message!", e);
                    triggerFile.delete();
                    return false;
                } catch (Exception e) {
                    logger.error("Cannot send JMS message!", e);
                    triggerFile.delete();
                    return false;
                }
            }
            succeeded = true;
        } catch (Exception e) {
            logger.error("Error occurred during internalSendAll!!", e);
            return false;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Main message file: " + target + "("
                        + target.getFile().length() + ")");
            }
        }
        return succeeded;
    }

    /**
     * Same as sendAll(); the total size option is ignored.
     *
     * @param withTotalSize - ignored
     * @return true if success.
     * @throws HNetException
     */
    public boolean sendAll(boolean withTotalSize) throws HNetException {
        return sendAll();
    }

    /**
     * Not supported in HNetFastFileConnection.
     *
     * @return false. Does not support
     * @throws HNetException
     */
    public boolean receiveAll() throws HNetException {
        return false;
    }

    /**
     * Not supported in HNetFastFileConnection.
     *
     * @param withTotalSize - ignored
     * @return false. Does not support
     * @throws HNetException
     */
    public boolean receiveAll(boolean withTotalSize) throws HNetException {
        return false;
    }

    /**
     * Serialises one HNetFile into attachDir under targetFileName.attachIndex, for example
     * m1.tmp.2. An IOException is passed on so internalSendAll can abort the message, and both
     * streams are closed either way.
     */
    private void saveAttachment(HNetFile hnf, File attachDir,
                                String targetFileName, int attachIndex) throws IOException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File att = null;
        try {
            att = new File(attachDir, targetFileName + "." + attachIndex);
            fos = new FileOutputStream(att);
            bos = new BufferedOutputStream(fos);
            hnf.serialize(bos);
        } catch (IOException e) {
            throw e;
        } finally {
            // The buffered stream is closed first so its remaining bytes are written to fos before
            // fos is closed.
            if (null != bos) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("attach file saved: " + att + "("
                        + att.length() + ")");
            }
        }
    }

    /**
     * Builds parentPath/targetName.d, e.g. /work/m1.tmp.d. If mkdirs fails, the error is only
     * logged, and the later FileOutputStream in saveAttachment fails instead.
     */
    private void initAttachDir(String parentPath, String targetName) {
        attachDir = new File(parentPath + File.separator + targetName + ".d");
        if (!attachDir.isDirectory()) {
            if (!attachDir.mkdirs()) {
                logger.error("Cannot make attachment directory: "
                        + attachDir);
            }
        }
    }

    /**
     * Removes every file in the current attachDir, leaving the directory itself, and then removes
     * the channel's message file; all exceptions are ignored. It relies on attachDir still
     * pointing at this channel's directory, which holds because sendAll calls it right after that
     * channel's internalSendAll.
     */
    private void deleteAll(HNetFastFileChannel aChannel) {
        try {
            FastFile target = (FastFile) aChannel.getChannelSource();
            if (attachDir != null) {
                File[] files = attachDir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    files[i].delete();
                }
            }
            target.getFile().delete();
        } catch (Exception e) {
            // ignore
        }
    }
}
