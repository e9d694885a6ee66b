package com.hs.frmwk.server.multicast;

import javax.jms.Message;

/**
 * This interface is notified when the multicast message
 * is dispatched successfully.
 * 
 *
 */
public interface MulticastSuccessListener {

	/**
	 * called on message dispatching success
	 * @param message the dispatched multicast message
	 */
	void onSucceeded(Message message);
}
