/*
 * Handles one multicast JMS text message. It reads a server id and a message id from the text,
 * finds the stored message file under the incoming directory, reads a command id from the start of
 * that file, and hands the rest of the stream to the direct dispatcher of the service chosen for
 * that command. Malformed text, a missing file or a failure before dispatch is reported to the
 * optional exception listener and ends the run. Once the dispatcher has been called, whether it
 * returns or throws, the stream is closed and the JMS message acknowledged. The message file and
 * its attachment directory are then removed unless the keep flags are set.
 */
package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * This class reads a multicast message from a file
 * and dispatches the message through a proper command service.
 * 
 *
 */
public class MulticastDispatchingJob implements Runnable {
	static Logger logger = Logger.getLogger(MulticastDispatchingJob.class);

	private static final Dispatcher defaultDispatcher = new ReflectDispatcher();
	
	private Message message = null;
	private CommandServiceSelector selector = null;
	
	private boolean keepAttachments = false;
	private boolean keepMessage = false;
	
	private MulticastExceptionListener exListener = null;
	
	/**
	 * creates a dispatching job for the multicast message
	 * @param exListener if not null, the error occurred during dispatching is notified to this listener
	 * @param message the multicast message
	 * @param selector command service selector to find service for each command in the multicast message
	 * @param keepAttachments if true, the attachment files are not deleted after dispatching
	 * @param keepMessage if true, the multicast message file is not deleted after dispatching
	 */
	public MulticastDispatchingJob(MulticastExceptionListener exListener, Message message, CommandServiceSelector selector, boolean keepAttachments, boolean keepMessage) {
		this.exListener = exListener;
		this.message = message;
		this.selector = selector;
		this.keepAttachments = keepAttachments;
		this.keepMessage = keepMessage;
	}
	
	public void run() {
		// Any message that is not a TextMessage throws ClassCastException out of run.
		TextMessage txtMsg = (TextMessage)message;
		String messageInfo = "";
		
		try {
			messageInfo = txtMsg.getText();
		} catch (JMSException e) {
			if (null != exListener)
				exListener.onMulticastException(e, message);
			return;
		}
		
		// The text is split on '/' and needs at least four tokens; the third is the sender's
		// server id and the fourth is the message id, and both are used to build the file path.
		String[] tokens = StringUtils.split(messageInfo, "/");
		if (tokens.length < 4) {
			if (null != exListener) {
				JMSException je = new JMSException("Invalid message: " + messageInfo);
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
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
		
		String messageId = tokens[3];
		// The message id becomes a file name, so it must be a single plain name; a value such as
		// "../x" or "a/b" is rejected before any path is built.
		if (!isPlainFileName(messageId)) {
			if (null != exListener) {
				JMSException je = new JMSException("Invalid message id: " + messageId);
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
		if (logger.isInfoEnabled())
			logger.info("Attempting to dispatch multicast message (" + serverId + ": " + messageId);
		
		// false selects the "in" subtree, giving a path of the form <multicast
		// dir>/in/<serverId>/<messageId>.
		String messageFilePath = MulticastUtils.getMessageFilePath(serverId, messageId, false);
		File messageFile = new File(messageFilePath);
		if (!messageFile.isFile()) {
			if (null != exListener) {
				JMSException je = new JMSException("No message file: " + messageFile);
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
		HNetFile hnfMsg = new HNetFile(new HNetFileStoreToFile(messageFile));
		MulticastInputStream in = null;
		
		// The stream yields the message file and then each file in its ".d" attachment directory,
		// with each attachment preceded by its 4-byte size.
		try {
			in = new MulticastInputStream((File)hnfMsg.getFileStore().getStorage());
		} catch (Exception e) {
			logger.error("Cannot create multicast input stream!", e);
		}
		// A failed open was only logged above; here the listener is told, and the run ends without
		// acknowledging, so the message and its files stay in place.
		if (null == in) {
			if (null != exListener) {
				JMSException je = new JMSException("Cannot open multicast input stream.");
				exListener.onMulticastException(je, message);
			}
			return;
		}
		
		try {
			// fetch the command id
			MulticastTransport trans = new MulticastTransport(in);
			CommandIdHolder cmdIdHolder = new CommandIdHolder();
			// unmarshal reads the command id from the head of the stream and leaves the rest for
			// the dispatcher.
			cmdIdHolder.setValue(0);
			cmdIdHolder.unmarshal(trans.getInputStream());
			int commandId = cmdIdHolder.getValue();
			
			if (logger.isDebugEnabled())
				logger.debug("multicast commandId: " + commandId);
			
			CommandService service = null;
			// Selection errors are logged and treated like an unknown command; in that case the
			// message is neither acknowledged nor deleted.
			try {
				service = selector.selectService(commandId);
				
				if (logger.isDebugEnabled())
					logger.debug("multicast service found: " + service);
			} catch (Exception e) {
				logger.warn("Cannot select service!", e);
			}
			if (null == service) {
				logger.warn("Cannot find service for multicasting command# " + commandId);
			}
			else {
				// The id has already been consumed from the stream, so it is set on the transport
				// directly.
				trans.setContextCommandId(commandId);
				Dispatcher directDispatcher = service.getDirectDispatcher();
				if (null != directDispatcher) {
					// A dispatch exception is only logged; the listener is not told, and the
					// cleanup in finally still runs.
					try {
						// no context needed
						directDispatcher.dispatch(trans, null, HNetConstants.MULTICAST_MARK);
						
						if (logger.isInfoEnabled())
							logger.info("Dispatched multicast message successfully!");
					} catch (Exception e) {
						logger.error("Error during multicast dispatching!", e);
					} finally {
		    			// Closing here and setting in to null keeps the outer finally from closing
		    			// the stream a second time; it also closes the files before they are
		    			// deleted below.
		    			try { in.close(); in = null; } catch (Exception ex) {}
		    			
		    			// acknowledge
		    			try {
		    				// Because this sits in finally, a message whose dispatch threw is
		    				// acknowledged too.
		    				txtMsg.acknowledge();
		    			} catch (JMSException me) {
		    				logger.error("Cannot acknowledge JMS message: " + txtMsg.getText());
		    			}
		    			
		    			// cleanup
						if (!keepMessage && !messageFile.delete())
							logger.warn("Cannot delete message file: " + messageFile);
		
						// delete attachment if exist
		    			String attachDirPath = MulticastUtils.getAttachmentDirPath(messageFilePath);
		    			// The attachments sit in a directory named after the message file plus
		    			// ".d".
		    			File attachDir = new File(attachDirPath);
			    		if (!keepAttachments && attachDir.isDirectory()) {
			    			File[] files = attachDir.listFiles();
			    			// Each entry is deleted before the directory itself; a null listFiles
			    			// result counts as zero entries.
			    			int fileCount = null == files ? 0 : files.length;
			    			for (int i = 0; i < fileCount; i++) {
			    				if (!files[i].delete()) {
			    					logger.warn("Cannot delete attachment: " + files[i]);
			    				}
			    			}
			    			// The directory cannot be removed while any entry remains; that case
			    			// is only logged.
			    			if (!attachDir.delete())
			    				logger.warn("Cannot delete attachment directory: " + attachDir);
			    		}
					}
				}
				else {
					// Without a direct dispatcher, nothing is acknowledged or deleted.
					logger.error("Cannot find the direct dispatcher for #" + commandId);
				}
			}
		} catch (Exception e) {
			// Failures outside the dispatch call, such as unmarshalling the command id, reach the
			// listener as a generic JMSException that does not carry the cause.
			if (null != exListener) {
				JMSException je = new JMSException("Fail to dispatch multicast message.");
				exListener.onMulticastException(je, message);
			}
			return;
		} finally {
			// close the stream if it has not been closed yet
			if (null != in)
				try { in.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * checks that the name denotes a single file name without any directory part
	 */
	private static boolean isPlainFileName(String name) {
		// The final File.getName comparison rejects any remaining platform separator; for example
		// "msg1" passes, while "", "..", "a/b" and "a\b" fail.
		return null != name && name.length() > 0
			&& !".".equals(name) && !"..".equals(name)
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
			&& name.equals(new File(name).getName());
	}
}
