package com.hs.frmwk.adapters.appinteg.consumers.support;

import java.io.Serializable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Empty implementations of all message handlers; subclasses override the ones they need.
 */
public class MessageDelegateBase implements MessageContentsDelegate, RawMessageDelegate {

    /**
     * A payload or message type that a subclass does not override is accepted and dropped without
     * error.
     */
    public void handleMessage(String text) {
    }

    public void handleMessage(Map map) {
    }

    public void handleMessage(byte[] bytes) {
    }

    /**
     * Spring's MessageListenerAdapter picks this overload for a map message's contents (a HashMap
     * is Serializable too), so a Map is handed on to handleMessage(Map).
     */
    public void handleMessage(Serializable message) {
        if (message instanceof Map) {
            handleMessage((Map) message);
        }
    }
    
    /**
     * These overloads take the JMS message objects themselves, as required by RawMessageDelegate.
     */
    public void handleMessage(TextMessage message) {
    }
    
    public void handleMessage(MapMessage message) {
    }
    
    public void handleMessage(BytesMessage message) {
    }
    
    public void handleMessage(ObjectMessage message) {
    }

}
