/*
 * Runs two DefaultMessageListenerContainerImpl instances against the broker in the shared server.
 * Each consumes its own queue with transacted sessions. One delegate gets converted payloads
 * (String or Map) and rolls back the first text it sees, so that message must be redelivered. The
 * other has no converter and receives the raw TextMessage. Results cross from listener threads to
 * the test thread through blocking queues polled with 30-second timeouts.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;

public class ListenerContainerTest {

	/**
	 * Transacted sessions let a rollback put the message back on the queue for redelivery.
	 * afterPropertiesSet must run before start, as Spring containers require, and start begins
	 * consuming.
	 */
	static DefaultMessageListenerContainerImpl container(ConnectionFactory cf, String queue, MessageListenerAdapter listener) {
		DefaultMessageListenerContainerImpl container = new DefaultMessageListenerContainerImpl();
		container.setConnectionFactory(cf);
		container.setDestinationName(queue);
		container.setMessageListener(listener);
		container.setSessionTransacted(true);
		container.afterPropertiesSet();
		container.start();
		return container;
	}

	@Test
	public void delegatesReceiveFromTheBrokerAndRollbackOnlyRedelivers() throws Exception {
		TestServer.start();
		ConnectionFactory cf = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
		BlockingQueue<String> contents = new LinkedBlockingQueue<String>();
		BlockingQueue<String> raw = new LinkedBlockingQueue<String>();
		BlockingQueue<Map> maps = new LinkedBlockingQueue<Map>();
		MessageListenerAdapter contentsListener = new MessageListenerAdapter(new MessageDelegateBase() {
			public void handleMessage(String text) {
				contents.add(text);
				// Only the first text makes the queue size 1, so exactly one rollback happens and
				// "text" arrives twice, as the two polls below expect.
				if (1 == contents.size()) {
					throw new MessageRollbackOnlyException("not yet");
				}
			}
			public void handleMessage(Map map) {
				maps.add(map);
			}
		});
		MessageListenerAdapter rawListener = new MessageListenerAdapter(new MessageDelegateBase() {
			public void handleMessage(TextMessage message) {
				try {
					raw.add(message.getText());
				} catch (JMSException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// Without a converter, MessageListenerAdapter passes the JMS message itself, so the
		// handleMessage(TextMessage) overload is chosen.
		rawListener.setMessageConverter(null);
		DefaultMessageListenerContainerImpl c1 = container(cf, "frmwk.watchers.contents", contentsListener);
		DefaultMessageListenerContainerImpl c2 = container(cf, "frmwk.watchers.raw", rawListener);
		try {
			new JmsTemplate(cf).convertAndSend("frmwk.watchers.contents", "text");
			new JmsTemplate(cf).convertAndSend("frmwk.watchers.raw", "raw");
			assertEquals("raw", raw.poll(30, TimeUnit.SECONDS));
			assertEquals("text", contents.poll(30, TimeUnit.SECONDS));
			assertEquals("text", contents.poll(30, TimeUnit.SECONDS));
			// JmsTemplate's default converter sends the Map as a MapMessage, and the adapter
			// converts it back so handleMessage(Map) is called.
			new JmsTemplate(cf).convertAndSend("frmwk.watchers.contents", Collections.singletonMap("k", "v"));
			assertEquals("v", maps.poll(30, TimeUnit.SECONDS).get("k"));
			assertTrue(c1.isActive());
		} finally {
			// Shutting down in finally stops the listener threads even when an assertion fails.
			c1.shutdown();
			c2.shutdown();
		}
	}
}
