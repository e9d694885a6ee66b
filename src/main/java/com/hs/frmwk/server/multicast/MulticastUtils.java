package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hrmi.ConnectionSourceRepository;

import java.io.File;

/**
 * A static utility collection for multicasting operations
 * 
 *
 */
public class MulticastUtils {

	/** the attachment directory postfix */
	public static final String ATTACH_DIR_POSTFIX = ".d";
	
	private MulticastUtils() {
	}

	/**
	 * Returns the file path for a multicast message
	 * @param senderId
	 * @param messageId
	 * @param out
	 * @return the file path for a multicast message
	 */
	public static String getMessageFilePath(int senderId, String messageId, boolean out) {
		// Layout is multicastDir/in-or-out/senderId/messageId. For example, senderId 12, messageId
		// "m1" and out false give multicastDir/in/12/m1. messageId is appended as given, so
		// callers must make sure it is a plain name.
		StringBuffer sb = new StringBuffer(ConnectionSourceRepository.getMulticastDir())
		.append(File.separatorChar)
		.append(out ? "out" : "in")
		.append(File.separatorChar)
		.append(senderId)
		.append(File.separatorChar)
		.append(messageId)
		;
		return sb.toString();
	}
	
	/**
	 * returns the attachment directory path name for attached files of a multicast message
	 * @param senderId
	 * @param messageId
	 * @param out
	 * @return the attachment directory path name for attached files
	 */
	public static String getAttachmentDirPath(int senderId, String messageId, boolean out) {
		// The same path plus ".d". It equals getAttachmentDirPath(String) applied to
		// getMessageFilePath, and it is the directory MulticastInputStream looks in.
		StringBuffer sb = new StringBuffer(ConnectionSourceRepository.getMulticastDir())
		.append(File.separatorChar)
		.append(out ? "out" : "in")
		.append(File.separatorChar)
		.append(senderId)
		.append(File.separatorChar)
		.append(messageId)
		.append(MulticastUtils.ATTACH_DIR_POSTFIX)
		;
		return sb.toString();
	}
	
	/**
	 * returns the attachment directory path name for attached files of a multicast message
	 * @param messageFilePath
	 * @return the attachment directory path name for attached files
	 */
	public static String getAttachmentDirPath(String messageFilePath) {
		// For example, multicastDir/in/12/m1 becomes multicastDir/in/12/m1.d.
		return new StringBuffer(messageFilePath).append(MulticastUtils.ATTACH_DIR_POSTFIX).toString();
	}
	
	/**
	 * returns the attachment file path name of an attached file of a multicast message
	 * @param attachmentDirPath
	 * @param messageId
	 * @param index
	 * @return the attachment file path name of an attached file
	 */
	public static String getAttachmentFilePath(String attachmentDirPath, String messageId, int index) {
		// For example, multicastDir/in/12/m1.d with "m1" and index 0 gives
		// multicastDir/in/12/m1.d/m1.0.
		return new StringBuffer(attachmentDirPath).append(File.separatorChar).append(messageId).append('.').append(index).toString();
	}
}
