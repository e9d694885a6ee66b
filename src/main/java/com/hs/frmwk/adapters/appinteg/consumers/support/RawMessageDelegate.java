/*
 * Callback contract that receives the whole JMS message, with one overload per message type, so
 * handlers can read headers and properties as well as the body.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public interface RawMessageDelegate {

    public void handleMessage(TextMessage message);

    public void handleMessage(MapMessage message);

    public void handleMessage(BytesMessage message);

    public void handleMessage(ObjectMessage message);

}
