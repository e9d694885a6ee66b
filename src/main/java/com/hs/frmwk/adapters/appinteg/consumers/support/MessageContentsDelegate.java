/*
 * Callback contract that receives a message's extracted body, with one overload for each body
 * type.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import java.io.Serializable;
import java.util.Map;

public interface MessageContentsDelegate {

	public void handleMessage(String message);

	public void handleMessage(Map message);

	public void handleMessage(byte[] message);

	public void handleMessage(Serializable message);

}
