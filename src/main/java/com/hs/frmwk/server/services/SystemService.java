/*
 * Declares remote operations for script evaluation, ping, document transfer, multicast delivery,
 * row-set queries and a naming store. Every method returns void; results come back through a
 * ReturnCode argument and through holder or HNetFile arguments that the implementation fills. For
 * multicast, the sending job sends each attachment first and calls sendMulticastMsg only once all
 * attachments have succeeded.
 */
package com.hs.frmwk.server.services;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

public interface SystemService {

	void eval(
		String language,
		String script,
		ReturnCode outReturnCode,
		StringHolder out,
		StringHolder err);
		
	
	void ping(ReturnCode outPing);
	
	void getDocumentProperties(
		String docPaths,
		boolean includeSubDir,
		String delimiter,
		ReturnCode outReturnCode,
		HNetMarshalArrayList docProps);
		
	void uploadDocument(
		String docPath,
		long offset,
		HNetFile doc,
		ReturnCode outReturnCode);
		
	void downloadDocument(
		String docPath,
		long offset,
		ReturnCode outReturnCode,
		HNetFile doc);
		
	void removeDocument(
		String docPath,
		String subscriptionName,
		ReturnCode outReturnCode);
		
	void sendMulticastMsg(
		int senderId,
		String messageId,
		HNetFile message,
		ReturnCode outReturnCode);
	
	/**
	 * fileOffset is the number of bytes already cached on the target. The sending job passes 0
	 * unless a retry finds a cached prefix whose Adler32 checksum matches the local file's prefix.
	 */
	void sendMulticastAttachment(
	    int senderId,
	    String messageId,
	    int attachIndex,
	    long fileOffset,
	    HNetFile message,
	    ReturnCode outReturnCode);
	    
	/**
	 * Fills in the size and checksum of a partly received attachment, so the sender can resume
	 * instead of resending the whole file.
	 */
	void getCachedAttachmentInfo(
		int senderId,
		String messageId,
	    int attachIndex,
	    ReturnCode outReturnCode,
	    LongHolder cachedAttachSize,
	    LongHolder cachedAttachChecksum);
	    
	void getXmlRowSetFile(
		String dataSource,
		String sql,
		ObjectHolder params,
		ReturnCode outReturnCode,
		HNetFile rowSetFile);
		
	void getRowSet(
		String dataSource,
		String sql,
		ObjectHolder params,
		ReturnCode outReturnCode,
		ObjectHolder rowSet);

	void dispatchMulticastMessage(
	    String messageId,
	    ReturnCode outReturnCode);
	    
	void bindNamingObject(
		String key, 
		ObjectHolder value, 
		ReturnCode outReturnCode);
		
	void lookupNamingObject(
		String key, 
		ReturnCode outReturnCode, 
		ObjectHolder value);
	
	void removeNamingObject(String key, ReturnCode outReturnCode);		
}
