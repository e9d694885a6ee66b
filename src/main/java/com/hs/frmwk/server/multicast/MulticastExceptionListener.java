package com.hs.frmwk.server.multicast;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This interface provides a method for monitoring
 * the error occurred in multicast processings
 * 
 *
 */
public interface MulticastExceptionListener {

	/**
	 * this method is called on multicast error
	 * @param ex the JMSException
	 * @param message the original JMS Message occurred the error
	 */
	void onMulticastException(JMSException ex, Message message);

}
