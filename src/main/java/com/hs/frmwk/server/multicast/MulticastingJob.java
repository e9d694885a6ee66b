package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.util.sort.SortTable;
import com.hs.frmwk.util.sort.SortTableRow;

import java.io.File;
import java.io.FilenameFilter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;

/**
 * A multicasting job (JMS message), which has been fetched from a
 * message queue destination, is scheduled by this class.
 */
public class MulticastingJob  implements Runnable {
	
	static Logger logger = Logger.getLogger(MulticastingJob.class);
	/**
	 * Matches names that start with "hnm" and end in a dot and digits. The same filter picks the
	 * files to send and decides whether the attachment directory is empty enough to delete.
	 */
	private static FilenameFilter ATTACH_FILENAME_FILTER = new AwkFilenameFilter(
			"^hnm.+\\.\\d+$",
			0
			);
	
	private Message message = null;
	private SystemServiceStub stub = null;
	private File attachDir = null;
	private boolean keepAttachments = false;
	private boolean keepMessage = false;
	private MulticastSuccessListener successListener = null;
	private MulticastExceptionListener exListener = null;
	
	/**
	 * Creates a job for the given multicast message.
	 */
	public MulticastingJob(
			MulticastSuccessListener successListener, 
			MulticastExceptionListener exListener, 
			Message message,
			boolean keepAttachments,
			boolean keepMessage
			) {
		this.successListener = successListener;
		this.exListener = exListener;
		this.message = message;
		this.keepAttachments = keepAttachments;
		this.keepMessage = keepMessage;		
	}

	/**
	 * Parses the multicast message, envelopes the attached files,
	 * and multicasts the message.
	 */
	@Override
	public void run() {

		TextMessage txtMsg = null;
		String messageInfo = "";
		
		// checks if the message is text message
		try {
			txtMsg = (TextMessage)message;
		} catch (Exception ce) {
			if (null != exListener) {
				JMSException e = new JMSException("Not a TextMessage.");
				exListener.onMulticastException(e, message);
			}
			return;
		}
		
		// parses the message info
		try {
			messageInfo = txtMsg.getText();
		} catch (JMSException e) {
			if (null != exListener) {
				exListener.onMulticastException(e, message);
			}
			return;
		}

		// Needs at least four "/"-separated fields. The third is the target server id and the
		// fourth is the message id; the first two are not read here.
		String[] tokens = StringUtils.split(messageInfo, "/");
				
		int tokenLen = (null == tokens) ? 0 : tokens.length;
		if (tokenLen < 4) {
			if (null != exListener) {
				JMSException e = new JMSException("Invalid message: " + messageInfo);
				exListener.onMulticastException(e, message);
			}
			return;
		}
		
		// gets target server id
		int serverId = 0;
		try {
			serverId = Integer.parseInt(tokens[2]);
		} catch (NumberFormatException e) {
			if (null != exListener) {
				JMSException je = new JMSException("Invalid server id: " + tokens[2]);
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
		// gets message id
		String messageId = tokens[3];
		if (messageId.indexOf("..") >= 0 || messageId.indexOf('\\') >= 0
				|| messageId.indexOf(File.separatorChar) >= 0) {
			if (null != exListener) {
				JMSException je = new JMSException("Invalid message id: " + messageId);
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Target server id of multicast message: " + serverId);
			logger.debug("Message id of multicast message: " + messageId);
		}
		
		// gets connection source
		ConnectionSource cs = ConnectionSourceRepository.getConnectionSource(serverId, true);
		if (null == cs) {
			if (null != exListener) {
				JMSException je = new JMSException("ConnectionSource is null");
				exListener.onMulticastException(je, message);
			}	
			return;		
		}
		
		// prepares stub
		this.stub = new SystemServiceStub();
		this.stub.setConnectionSource(cs);
		this.stub.setActionOnException(SystemServiceStub.HANDLE_EXCEPTION_THROW);
		this.stub.setRetryCount(1);
		this.stub.setSoTimeout(30000);
		this.stub.setRetryWait(1000L);
		
		// sends attachments and original message
		try {
			
			// creates returncode object
			ReturnCode rc = new ReturnCode();
			
			// gets local server id
			int senderId = ConnectionSourceRepository.getLocalServerId();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Sender id of multicast message: " + senderId);
			}
			
			// gets attachments if any
			File[] attachFiles = getAttachFiles(serverId, messageId);
			int attachCount = (null == attachFiles) ? 0 : attachFiles.length;
							
			// sends each attachment
			File attFile;
			// Starts as success. A message with no attachments, or whose listed files are all
			// skipped, still goes on to send the main message file.
			rc.init(true);
			
			if (attachCount > 0) {
				for (int attIndex = 0; attIndex < attachCount; attIndex++) {
					
					// gets the attach file
					attFile = attachFiles[attIndex];
					int ai = attIndex + 1;
					
					// gets the attach index
					String attFileName = attFile.getName();
					// The number after the first dot replaces the position-based default (a retried
					// file is named messageId.index.failedCount). If it does not parse, the default
					// is kept and the error is only logged.
					String[] nameParts = StringUtils.split(attFileName, ".");
					if (nameParts.length > 1) {
						try {
							ai = Integer.parseInt(nameParts[1].trim());
						} catch (Exception e) {
							logger.error("Cannot parse attach index " +
									"number: " + attFile);
						}
					}
					
					// skips if invalid filename
					if (!attFile.isFile()) {
						logger.error("Cannot find the attachment: " + attFile);
						continue;
					} else {
						
						// gets number of failed counts
						int failedCount = getFailedCount(attFile);									
						
						// gets info. of the cached attachment on the target server
						// (for file chunking)
						LongHolder cacheSizeHolder = new LongHolder();
						LongHolder checkSumHolder = new LongHolder();
						// Only a file that failed before can be partly cached on the target. Ask
						// how much is cached and check those bytes before resuming.
						if (failedCount > 0) {
							rc.init(false);
							stub.getCachedAttachmentInfo(
									senderId, messageId, ai, rc, cacheSizeHolder, checkSumHolder);
							if (!rc.isSucceeded()) {
								if (null != exListener) {
									JMSException je = new JMSException("Connection failure.");
									exListener.onMulticastException(je, message);
								}								
								return;
							}
							long cacheSize = cacheSizeHolder.getValue();
							long checksum = checkSumHolder.getValue();
							// The local Adler32 over the first cacheSize bytes must match the
							// target's value. On a mismatch the offset drops to 0 and the whole
							// file is resent. If either value is 0, no check is made and the
							// reported size is used as it is.
							if (cacheSize > 0 && checksum > 0) {
								long localChecksum = getFileChecksumByAdler32(attFile, 0, cacheSize);
								if (localChecksum != checksum) {
									cacheSizeHolder.setValue(0);
								}
							}							
						}
						
						// sends the attachment to the target server
						HNetFileStoreToFile store =
							new HNetFileStoreToFile(attFile, cacheSizeHolder.getValue());
						HNetFile hnfAttach = new HNetFile(store);											
						rc.init(false);						
						// Sends from the offset held in cacheSizeHolder. This is 0 on a first
						// attempt or after a mismatch; otherwise it is the cached length, e.g.
						// 4096 skips the first 4096 bytes.
						stub.sendMulticastAttachment(
								senderId,
								messageId,
								ai,
								cacheSizeHolder.getValue(),
								hnfAttach,
								rc
								);
						
						// on success
						if (rc.isSucceeded()) {
							// deletes the file
							if (!keepAttachments) {
								if (!attFile.delete()) {
									logger.warn("Cannot delete attachment file, " +
											"which has been sent: " + attFile);
								}
							}
							continue;
						}
												
						// renames the failed file
						StringBuffer failedAttachPathBuf = new StringBuffer(20);
						// The failed file is renamed to messageId.ai.n with n one higher. For
						// example, attachment 3 that had failed twice becomes "<messageId>.3.3",
						// and getFailedCount reads the 3 on the next run.
						failedAttachPathBuf.append(messageId).append('.').append(ai)
							.append('.').append(++failedCount);				
						File failedAttach = 
							new File(attachDir, failedAttachPathBuf.toString());
						
						// After the rename the loop stops and rc stays failed. The later
						// attachments and the main message are left for another run, and no
						// listener is notified.
						logger.info("Couldn't send the whole file: " + attFile + "=>" + failedAttach);
						
						if (!attFile.renameTo(failedAttach)) {
							logger.error("Cannot rename the failed attachment: " +
									attFile);
						}
						
						// stops sending the remaining attachments
						break;
					}
				}
				
				// deletes the attach dir.
				if (null != attachDir) {
					// The directory is removed only when no matching attachment files are left in
					// it.
					File[] files = attachDir.listFiles(ATTACH_FILENAME_FILTER);
					if (null == files || 0 == files.length) {
						if (!attachDir.delete()) {
							logger.warn("Cannot delete attachment directory: " + attachDir);
						}
					}					
				}
			}
				
				// on failure
			if (!rc.isSucceeded()) {
				// An attachment was not delivered, so return without sending the main message.
				return;
			}
				
			// sends original message
			String messageFilePath = MulticastUtils.getMessageFilePath(
					serverId, messageId, true);
			File messageFile = new File(messageFilePath);
			// The main message goes out only after every attachment has succeeded. If this send
			// fails, the file is kept and neither listener is called.
			if (messageFile.isFile()) {

					// sends the message
				HNetFile hnfMsg =
					new HNetFile(new HNetFileStoreToFile(messageFile));
				rc.init(false);
				stub.sendMulticastMsg(senderId, messageId, hnfMsg, rc);
					
					// on success
				if (rc.isSucceeded()) {
						
					if (logger.isInfoEnabled()) {
						logger.info("Main multicast message file has been sent to " +
								"the target server (" + serverId + ")");
					}
						
						// deletes the message file
					if (!keepMessage) {
						if (logger.isDebugEnabled()) {
							logger.debug("Attempting to delete the main multicast message file: "
									+ messageFile);
						}						
						
						if (!messageFile.delete()) {
							logger.warn("Cannot delete message file: " + messageFile);
						}
					}
						
						// sends notification of success
					successListener.onSucceeded(txtMsg);
				}
				
			} else {
				if (null != exListener) {
					JMSException je = new JMSException("Invalid message file: " + messageFile);
					exListener.onMulticastException(je, message);
				}
			}
		} catch (Exception e) {
			// Any exception from the sending steps, including runtime ones, reaches the exception
			// listener as a JMSException that carries only the original message text.
			if (logger.isDebugEnabled()) {
				logger.debug("An exception occurred during send message: " +
						e.getMessage());
			}
			if (null != exListener) {
				JMSException je = new JMSException("Cannot multicast message: " +
						e.getMessage());
				if(logger.isDebugEnabled()){
					logger.debug("MulticastingJob will call exListener.onMulticastException: " + e.getMessage()); 
				}
				exListener.onMulticastException(je, message);
			}
		}
	}
	
	/**
	 * Fetches attachments of a multicasting message sorted by attach index
	 * in descending order.
	 */
	private File[] getAttachFiles(int serverId, String messageId) {
		// Also sets attachDir, which run uses to name renamed files and to delete the directory.
		// Returns null when the directory or matching files are absent.
		File[] attachFiles = null;
		String messageFilePath = MulticastUtils.getMessageFilePath(serverId, messageId, true);
		String attachDirPath = MulticastUtils.getAttachmentDirPath(messageFilePath);
		attachDir = new File(attachDirPath);
		if (attachDir.isDirectory()) {
			File[] files = attachDir.listFiles(ATTACH_FILENAME_FILTER);
			int fileCount = (null == files) ? 0 : files.length;
			if (fileCount > 0) {
				/*
				 * Sorts files by each attachment index (in the filename).
				 */
				SortTable st = new SortTable(2);
				int i;
				int rowCount = 0;
				for (i = 0; i < fileCount; i++) {
					try {
						// The attach index is the second dot-separated part of the file name.
						String[] sa =StringUtils.split(files[i].getName(), ".");
						st.addRow(new Object[] {
								new Integer(sa[1]),
								files[i]
						});
						rowCount++;
					} catch (NumberFormatException nfe) {
						logger.error("Invalid Attach Index Number: " + files[i]);
					}
				}
				st.sort(new int[] {0});
				
				/*
				 * Copies in reverse order of the sorted attach indexes
				 */
				attachFiles = new File[rowCount];
				// Rows come back in ascending index order. Writing them from the end gives
				// descending order, so the highest index is sent first.
				for (i = 0; i < rowCount; i++) {
					SortTableRow row = st.getRow(i);
					attachFiles[rowCount-i-1] = (File)row.getColumn(1);
				}
			}		
		}
		return attachFiles;
	}
	
	/**
	 * Gets number of failed attempts for a specified attach file.
	 */
	private int getFailedCount(File attFile) {
		// The third dot-separated part counts failed sends. It is 0 when that part is absent or
		// not a number, e.g. "x.2" gives 0 and "x.2.3" gives 3.
		int cnt = 0;
		String[] tokens = StringUtils.split(attFile.getName(), ".");
		if (null != tokens) {
			if (tokens.length > 2) {
				try {
					cnt = Integer.parseInt(tokens[2]);
				} catch (Exception e) {
					// intentionally does nothing.
				}
			}
		}
		return cnt;
	}	
	
	/**
	 * Gets checksum value of a file by Adler32 algorithm.
	 * 
	 * @param	file		a file to compute checksum
	 * @param	offset		offset to compute checksum
	 * @param	length		length as bytes to compute checksum from offset
	 */
	private static long getFileChecksumByAdler32(File file, long offset, long length) {
		// Covers bytes from offset up to offset + length.
		Adler32DataChecksum adler32 = new Adler32DataChecksum();
		adler32.update(file, offset, length);
		return adler32.getValue();			
	}
}
