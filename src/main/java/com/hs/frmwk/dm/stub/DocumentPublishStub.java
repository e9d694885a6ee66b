/*
 * Client-side calls for a document publish service, each turning one interface method into a
 * single request over an HNetTransport. Every method follows the same sequence: obtain a
 * transport, check it against the valid server marks, set a distinct command id, then add the
 * input values in a fixed order and send them. Only when the connection source is via TCP does it
 * then add the caller's output holders, receive into them and read the parameter list. Otherwise
 * those holders are left as passed in. releaseTransport runs in finally whatever happens.
 */
package com.hs.frmwk.dm.stub;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublish;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerConstants;

public class DocumentPublishStub extends StubBase implements DocumentPublish {
	
	public void openSession(String connectionInfo, ReturnCode rc, StringHolder sessionKey) {
		try {
			// A new transport is created for each call. The releaseTransport in the finally block
			// pairs with it, so a failed send or receive still releases it.
			HNetTransport trans = createTransport();
			// If this check fails, nothing is sent, the output holders are not touched, and no
			// exception is raised here.
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				// The command id selects the operation, and this class uses 101 to 108, one per
				// method. A new method needs an unused id.
				trans.setCommandId(101);
				// Plain strings are wrapped in holders so the transport can marshal them. The
				// order of the add calls is the order of the request's parameters.
				trans.add(new StringHolder(connectionInfo));
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					// The output holders are added only after the send, in the order the reply
					// fills them: return code first, then the session key.
					trans.add(rc);
					trans.add(sessionKey);
					trans.receiveAll();
					// Its return value is not used. The caller reads the results from rc and
					// sessionKey.
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			// Exceptions from any step, including createTransport, go to handleException instead
			// of propagating straight to the caller.
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void publish(String sessionKey, String publishName, long checksum, HNetFile document, ReturnCode rc,
			DocumentInfo documentInfo) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(102);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				// The checksum is sent before the file itself. Swapping these adds changes the
				// request layout.
				trans.add(new LongHolder(checksum));
				trans.add(document);
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					trans.add(documentInfo);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void republish(String sessionKey, String publishName, String documentId, int options, long offset,
			long checksum, HNetFile document, ReturnCode rc, DocumentInfo updatedDocumentInfo) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(103);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				trans.add(new StringHolder(documentId));
				// options, offset and checksum go out as int, long and long. Their widths and
				// order are part of the request.
				trans.add(new IntHolder(options));
				trans.add(new LongHolder(offset));
				trans.add(new LongHolder(checksum));
				trans.add(document);
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					trans.add(updatedDocumentInfo);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void getPublishNames(String sessionKey, ReturnCode rc, HNetMarshalArrayList publishNames) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(104);
				trans.add(new StringHolder(sessionKey));
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					// publishNames is the list to be filled on receive. When the connection is not
					// via TCP, it keeps whatever the caller put in it.
					trans.add(publishNames);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void getSubscriptionNames(String sessionKey, String publishName, ReturnCode rc, HNetMarshalArrayList subscriptionNames) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(105);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					trans.add(subscriptionNames);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void getPublishedDocumentInfos(String sessionKey, String publishName, ReturnCode rc, HNetMarshalArrayList documentInfos) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(106);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				trans.sendAll(true);
				
				// special handling for server via TCP connection using sync mode
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					trans.add(documentInfos);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}
	
	public void subscribeDocument(String sessionKey, String publishName, String subscriptionName, String documentId, int options, long offset,
			ReturnCode rc, LongHolder checksum, HNetFile document) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(107);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				trans.add(new StringHolder(subscriptionName));
				trans.add(new StringHolder(documentId));
				trans.add(new IntHolder(options));
				trans.add(new LongHolder(offset));
				trans.sendAll(true);
				
				if(getConnectionSource().isViaTcp()) {
					trans.add(rc);
					// Here checksum is an output holder received alongside the document, whereas
					// publish and republish send a checksum as input.
					trans.add(checksum);
					trans.add(document);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

	public void acknowledgeSubscription(String sessionKey, String publishName, String subscriptionName, String documentId,
			ReturnCode rc) {
		try {
			HNetTransport trans = createTransport();
			if(isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {
				trans.setCommandId(108);
				trans.add(new StringHolder(sessionKey));
				trans.add(new StringHolder(publishName));
				trans.add(new StringHolder(subscriptionName));
				trans.add(new StringHolder(documentId));
				trans.sendAll(true);
				
				if(getConnectionSource().isViaTcp()) {
					// This command gets only a return code back.
					trans.add(rc);
					trans.receiveAll();
					trans.getParamList();
				}
			}
		} catch (Exception e) {
			handleException(e);
		} finally {
			releaseTransport();
		}
	}

}
