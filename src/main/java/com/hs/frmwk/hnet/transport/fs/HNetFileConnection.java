package com.hs.frmwk.hnet.transport.fs;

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
 * HNET Protocol over File System<br>
 * HNetMarshal object will be marshaled and stored as a file and information of the file will be published as a Message Queue.<br>
 * If there is no outgoing Queue, the file is written but no message is published.<br>
 * - trigger file will be created after the main message file is written fully.<br>
 * <pre>
 * e.g.) main message file: message.hnf | trigger file: _message.hnf
 *       attachment dir: message.hnf.d
 *       attachment file: message.hnf.d/message.hnf.1, message.hnf.d/message.hnf.2, ...
 * (attachment file will be indicated by uri: hnf://SOURCE_ID/message.hnf/1, hnf://SOURCE_ID/message.hnf/2, ...)
 * </pre>
 */
public class HNetFileConnection extends AbstractHNetTransport {

  static Logger logger = Logger.getLogger(HNetFileConnection.class);

  /**
   * The attachment directory of the file being written now. initAttachDir creates it lazily, and
   * it is set back to null between channels.
   */
  private File attachDir = null;
  private QueueSource outQueueSource = null;
  /**
   * Written into every attachment URL as its source id.
   */
  private int senderId = 0;

  public void setSenderId(int senderId) {
    this.senderId = senderId;
  }

  public void setOutQueueSource(QueueSource out) {
    this.outQueueSource = out;
  }

  public QueueSource getOutQueueSource() {
    return outQueueSource;
  }

  /**
   * If the queue cannot be set up, nothing is written and false is returned, though the finally
   * block still closes what was opened and clears the params. Otherwise the returned value is the
   * outcome of the last channel written, since each call overwrites succeeded.
   */
  public boolean sendAll() throws HNetException {
    boolean succeeded = true;
    QueueConnection qconn = null;
    QueueSession qsession = null;
    QueueSender qsender = null;
    try {
      if ( null != outQueueSource ) {
        try {
          qconn = outQueueSource.getQueueConnection();
          qconn.start();
          qsession = qconn.createQueueSession(false, outQueueSource.getAckMode());
          Queue queue = qsession.createQueue(outQueueSource.getQueueName());
          qsender = qsession.createSender(queue);
        } catch (Exception e) {
          logger.error("Cannot connect Message Queue server!", e);
          return false;
        }
      }
      //send main channel
      attachDir = null;
      // The reset of attachDir just before this call sends the main file's attachments to its own
      // .d directory and not to one left from an earlier send.
      succeeded = internalSendAll((HNetFileChannel)channel, qsession, qsender);
      if ( logger.isDebugEnabled() ) {
        logger.debug("[HNetFileConnection] internalSendAll(" + ((HNetFileChannel)channel).getTargetId() + "): " + channel + " [" + succeeded + "]");
      }
      //send replica channels
      HNetChannel next = channel.getNext();
      // Each replica file gets the same params, so it carries the same content and its own copies
      // of the attachments.
      while (null != next) { // internal error if the "next" is not the type of HNetFileChannel
        attachDir = null;
        succeeded = internalSendAll((HNetFileChannel)next, qsession, qsender);
        if ( logger.isDebugEnabled() ) {
          logger.debug("[HNetFileConnection] internalSendAll(" + ((HNetFileChannel)next).getTargetId() + "): " + next + " [" + succeeded + "]");
        }
        next = next.getNext();
      }
      attachDir = null;
    } catch (HNetException e) {
      throw e;
    } catch (Exception e) {
      throw new HNetException(HNetException.CANNOT_SEND_PARAMS, e);
    } finally {
      if ( null != outQueueSource ) {
        if ( null != qsender ) {
          try { qsender.close(); } catch (Exception ee) {}
        }
        if ( null != qsession ) {
          try { qsession.close(); } catch (Exception ee) {}
        }
        if ( null != qconn ) {
          try { qconn.close(); } catch (Exception ee) {}
        }
      }
      // clearParams runs whether or not sending succeeded, and also after an exception.
      clearParams();
    }
    return succeeded;
  }

  /**
   * Returns false on any failure while writing the file or its attachments. The JMS message is
   * sent only after the data is flushed and the trigger file exists.
   */
  private boolean internalSendAll(HNetFileChannel aChannel, QueueSession qsession, QueueSender qsender) throws HNetException {
    boolean succeeded = true;
    File target = null;
    boolean result = false;
    try {
      target = (File)aChannel.getChannelSource();
      if ( logger.isDebugEnabled() ) {
        logger.debug("HNetFileConnection will write: " + target);
      }
      String targetName = target.getName();
      int targetId = aChannel.getTargetId();
      // Stored in the inherited out field, which the finally block below closes on every path.
      out = aChannel.getOutputStream();

      //marshal command id first
      commandIdHolder.marshal(out);
      //marshal total size of the marshaled data, HNetMarshal sizes
      MarshalUtils.marshal(out, totalSize);
      //compress flag
      if (compressOption == HNetConstants.COMPRESS_OPTION_NOT_COMPRESS ) {
        // A compressOption equal to the not-compress value writes that flag, and one above it
        // writes the compress flag. A smaller value writes no flag at all.
        HNetMarshal compressFlag = new IntHolder(HNetConstants.COMPRESS_OPTION_NOT_COMPRESS);
        compressFlag.marshal(out);
      } else if ( compressOption > HNetConstants.COMPRESS_OPTION_NOT_COMPRESS ) {
        HNetMarshal compressFlag = new IntHolder(HNetConstants.COMPRESS_OPTION_COMPRESS);
        compressFlag.marshal(out);
      }
      //marshal objects (iterate the "params" directly)
      Iterator it = params.iterator();
      // One counter numbers every attachment of this file, single files and list members alike.
      // For example, a single HNetFile followed by a list of two yields message.hnf.1, .2 and .3,
      // with URLs ending /1, /2 and /3.
      int attachIndex = 1;        //counter: 1-->
      while (it.hasNext()) {
        HNetMarshal p = (HNetMarshal) it.next();
        if (p instanceof HNetFile) {
          //attachment to be saved here
          if ( null == attachDir ) {    //directory is to be created lazily
            // Attachments live next to the target, in a directory named after it plus .d.
            initAttachDir(target.getParent(), targetName);
          }
          HNetFile hnf = (HNetFile)p;
          try {
            if ( logger.isDebugEnabled() ) {
              logger.debug("HNetFileConnection will save attachment: " + attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
            }
            saveAttachment(hnf, attachDir, targetName, attachIndex);
            //generate "uri" like: hnf://SOURCE_ID/MESSAGE_FILE_PATH/attachment-serial-number into the main message file
            String uri = new StringBuffer("hnf://").append(senderId).append('/').append(targetName).append('/').append(attachIndex).toString();
            if ( logger.isDebugEnabled() ) {
              logger.debug("The uri of the attach: " + uri);
            }
            HNetUrl hnu = new HNetUrl(uri);
            if ( logger.isDebugEnabled() ) {
              logger.debug("hneturl: " + uri);
            }
            hnu.marshal(out);
            if ( logger.isDebugEnabled() ) {
              logger.debug("Marshaled: " + uri);
            }
            // Advanced only after the URL is written.
            attachIndex++;
          } catch (Exception e) {
            logger.error("Cannot serialize attachment: " + attachIndex, e);
            // The rethrow lets the outer catch abort the whole file and return false.
            throw e;
          }
        } else if ( p instanceof HNetFileArrayList ) {
          //save the list of files
          HNetFileArrayList hnfal = (HNetFileArrayList)p;
          // An empty list is marshaled unchanged and creates no directory.
          if ( hnfal.size()>0 ) {       //save files only if there is at least one file
            if ( null == attachDir ) {
              initAttachDir(target.getParent(), targetName);
            }
            HNetMarshalArrayList hnuList = new HNetMarshalArrayList();
            Iterator it2 = hnfal.iterator();
            while (it2.hasNext()) {
              HNetFile hnf = (HNetFile)it2.next();
              try {
                if ( logger.isDebugEnabled() ) {
                  logger.debug("HNetFileConnection will save attachment: " + attachDir + "/" + targetName + ".d/" + targetName + ":" + attachIndex);
                }
                saveAttachment(hnf, attachDir, targetName, attachIndex);
                //generate "uri" like: hnf://SOURCE_ID/MESSAGE_FILE_PATH/attachment-serial-number into the main message file
                String uri = new StringBuffer("hnf://").append(senderId).append('/').append(targetName).append('/').append(attachIndex).toString();
                if ( logger.isDebugEnabled() ) {
                  logger.debug("The uri of the attach: " + uri);
                }
                HNetUrl hnu = new HNetUrl(uri);
                hnuList.add(hnu);
                attachIndex++;
              } catch (Exception e) {
                logger.error("Cannot serialize attachment: " + attachIndex, e);
                // A failed list member is skipped without advancing the counter. The next file
                // then reuses its index, and the URL list ends up shorter than the file list.
                continue;
              }
            }
            // The list of URLs takes the place of the file list in the main message.
            hnuList.marshal(out);
            if ( logger.isDebugEnabled() ) {
              logger.debug("Marshaled attach file list: " + hnuList);
            }
          } else {
            //marshal empty list
            p.marshal(out);
          }
        } else {
          p.marshal(out);
        }
      }
      // Flushing before the trigger file is created means all marshaled bytes reach the main file
      // before it is marked complete.
      out.flush();
      //create trigger file
      File triggerFlag = new File(target.getParentFile(), "_" + target.getName());
      // The trigger file is empty and named with a leading underscore, and it marks the main file
      // as complete. If it cannot be created, only an error is logged and sending continues.
      FileOutputStream triggerFos = null;
      try {
        triggerFos = new FileOutputStream(triggerFlag);
      } catch (Exception te) {
        logger.error("Cannot make trigger file: " + triggerFlag, te);
      } finally {
        if (null != triggerFos) {
          try { triggerFos.close(); } catch (Exception ee) {}
        }
      }
      //notify creation via queue
      if ( null == outQueueSource ) {
        //there is no message queue, return succeeded!
        succeeded = true;
        // With no queue, the written file and trigger alone count as success.
        return succeeded;
      } else {
        try {
          //construct "uri" like: hnm://TARGET_ID/MESSAGE_FILE_PATH
          TextMessage message = qsession.createTextMessage();
          String uri = new StringBuffer("hnm://").append(targetId).append('/').append(targetName).toString();
          message.setText(uri);
          // The same id is also set as an int property, so JMS consumers can select messages by
          // it.
          message.setIntProperty("targetId", targetId);
          qsender.send(message);
          if ( logger.isDebugEnabled() ) {
            logger.debug("A queue message has been sent: " + message.getText());
          }
          succeeded = true;
          return succeeded;
        } catch (JMSException je) {
          logger.error("Cannot send JMS message!", je);
          return false;
        } catch (Exception e) {
          logger.error("Cannot send JMS message!", e);
          // Only non-JMS errors reach here. result stays false and is returned after the finally
          // block.
          result = false;
        }
      }
    } catch (Exception e1) {
      logger.warn("Error occurred during internalSendAll!!", e1);
      // Any failure before the message step ends up here, including a rethrown attachment error.
      return false;
    } finally {
      if (null != out) {
        // The finally block runs even on the early returns above, so the output stream is closed
        // on every path.
        try { out.close(); } catch (Exception ee) {}
      }
      if ( logger.isDebugEnabled() ) {
        logger.debug("Main message file: " + target + "(" + target.length() + ")");
      }
    }
    return result;
  }

  /**
   * The flag is ignored, and the total size is always written.
   */
  public boolean sendAll(boolean withTotalSize) throws HNetException {
    //omit totalSize
    return sendAll();
  }

  /**
   * This transport only sends, so both receive methods always return false.
   */
  public boolean receiveAll() throws HNetException {
    return false;
  }

  public boolean receiveAll(boolean withTotalSize) throws HNetException {
    return false;
  }

  /**
   * Writes the attachment to attachDir/target.index, for example message.hnf.d/message.hnf.2 for
   * index 2. An IOException, such as a missing directory, goes to the caller.
   */
  private void saveAttachment(HNetFile hnf, File attachDir, String target, int attachIndex) throws IOException {
    //open output stream
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    File att = null;
    try {
      att = new File(attachDir, target + "." + attachIndex);
      fos = new FileOutputStream(att);
      bos = new BufferedOutputStream(fos);
      hnf.serialize(bos);
    } catch (IOException e) {
      throw e;
    } finally {
      // Closing the buffered stream first flushes its buffer into fos before fos is closed.
      if ( null != bos ) {
        try { bos.close(); } catch (Exception e) {}
      }
      if ( null != fos ) {
        try { fos.close(); } catch (Exception e) {}
      }
      if ( logger.isDebugEnabled() ) {
        logger.debug("attach file saved: " + att + "(" + att.length() + ")");
      }
    }
  }

  /**
   * A directory that cannot be made is only logged, and the attachment writes that follow then
   * fail when opening their files.
   */
  private void initAttachDir(String parentPath, String targetName) {
    attachDir = new File(parentPath + File.separator + targetName + ".d");
    if ( !attachDir.isDirectory() ) {
      if ( !attachDir.mkdirs() ) {
        logger.error("Cannot make attachment directory: " + attachDir);
      }
    }
  }

}
