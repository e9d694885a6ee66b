/*
 * Runs JMS paths against the broker and the queue sources that the test server's configuration
 * binds in JNDI. It covers JmsUtils sending and receiving, an HNet call carried over queues, the
 * MQ replication job with its stop file, and the failures of badly configured sources. Tests drain
 * a source by calling receiveMessage until it returns null before they send, so messages left by
 * earlier runs are not read as new. On the reading side, holders are added in the order the writer
 * marshalled them.
 */
package com.hs.frmwk.mq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.mq.HNetQueueConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueSourceChannel;
import com.hs.frmwk.hrmi.QueueConnectionSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.JmsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS jobs on the broker and the queue sources of the server in conf/ (README "JMS").
 */
public class JmsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the whole class; the queue sources and the replication job come from
		// the server's configuration.
		TestServer.start();
	}

	static QueueSource source(String resource) throws Exception {
		// The lookup uses a default InitialContext, so the names resolve in whatever JNDI setup
		// the server start left in place.
		return (QueueSource) new InitialContext().lookup(resource);
	}

	static File file(String content) throws Exception {
		File f = File.createTempFile("jms", ".txt");
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void jmsUtilsSendsAndReceives() throws Exception {
		QueueSource qs = source("mq.example");
		// the first receive makes the durable subscription the topic keeps messages for
		while (null != JmsUtils.receiveMessage(qs)) {
		}
		JmsUtils.sendMessage(source("mq.example.send"), "bytes".getBytes("UTF-8"));
		TopicConnection conn = qs.getTopicConnection();
		try {
			TopicSession session = conn.createTopicSession(false, qs.getAckMode());
			// The text message is published straight to the topic named by the source, alongside
			// the bytes message JmsUtils sent.
			session.createPublisher(session.createTopic(qs.getQueueName())).publish(session.createTextMessage("text"));
		} finally {
			conn.close();
		}
		// The bytes message arrives first and is read through getBytesFromMessage; the text
		// message follows as a TextMessage.
		assertEquals("bytes", new String(JmsUtils.getBytesFromMessage(JmsUtils.receiveMessage(qs)), "UTF-8"));
		assertEquals("text", ((TextMessage) JmsUtils.receiveMessage(qs)).getText());
	}

	@Test
	public void hnetCallOverQueue() throws Exception {
		QueueSource in = source("mq.hnet");
		while (null != JmsUtils.receiveMessage(in)) {
		}
		QueueSource out = source("mq.hnet.send");
		// a multicast source would make a multicast (type 2) connection source
		out.setMulticast(false);

		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(new QueueConnectionSource(out));
		// The arguments are sender 7, message id "m1", an attached file, and a ReturnCode.
		stub.sendMulticastMsg(7, "m1", new HNetFile(file("attached")), new ReturnCode());

		HNetQueueConnection reader = new HNetQueueConnection();
		reader.setChannel(new HNetQueueSourceChannel(in));
		CommandIdHolder cmd = new CommandIdHolder();
		// The command id is read alone, before the holders, and must be 3.
		cmd.unmarshal(reader.getInputStream());
		IntHolder sender = new IntHolder();
		StringHolder messageId = new StringHolder();
		HNetUrl url = new HNetUrl();
		reader.add(sender);
		reader.add(messageId);
		reader.add(url);
		assertTrue(reader.receiveAll(true));
		assertEquals(3, cmd.getValue());
		assertEquals(7, sender.getValue());
		assertEquals("m1", messageId.getValue());
		// The file arrives as an HNetUrl, and the reader opens the file it names to check the
		// content.
		assertEquals("attached", new String(Files.readAllBytes(url.getFile().getFile().toPath()), "UTF-8"));
		// the call was one message
		assertNull(JmsUtils.receiveMessage(in));

		// a list's files travel as URLs; a reused connection sends each message once
		HNetTransport writer = HNetTransportFactory.getFactory().getTransport(new QueueConnectionSource(out));
		// The list holds two HNetFile items, which go onto the wire as URLs.
		HNetFileArrayList files = new HNetFileArrayList();
		files.add(new HNetFile(file("one")));
		files.add(new HNetFile(file("two")));
		writer.add(files);
		writer.sendAll(false);
		// a call over 4 KB: the reader takes up to its source's readBytesLength
		writer.add(new StringHolder("again".repeat(1200)));
		writer.sendAll(false);
		reader = new HNetQueueConnection();
		reader.setChannel(new HNetQueueSourceChannel(in));
		// The reading list uses HNetUrl items to match the URLs the files were sent as; two are
		// added to hold the two entries.
		HNetFileArrayList urls = new HNetFileArrayList(new DefaultHNetMarshalFactory(HNetUrl.class));
		urls.add(0, new HNetUrl());
		urls.add(1, new HNetUrl());
		reader.add(urls);
		assertTrue(reader.receiveAll(false));
		assertEquals("two", new String(Files.readAllBytes(((HNetUrl) urls.get(1)).getFile().getFile().toPath()), "UTF-8"));
		StringHolder again = new StringHolder();
		// Each message gets a new reader on the same source.
		reader = new HNetQueueConnection();
		reader.setChannel(new HNetQueueSourceChannel(in));
		reader.add(again);
		reader.receiveAll(false);
		assertEquals("again".repeat(1200), again.getValue());
		// Reading past the long string gives -1, so the message held nothing more.
		assertEquals(-1, reader.getInputStream().read());

		// receive copies only what it read, at most len bytes
		reader = new HNetQueueConnection();
		reader.setChannel(new HNetQueueSourceChannel(in));
		// Five raw bytes are sent, without holders.
		writer.send("hello".getBytes("UTF-8"), 0, 5);
		byte[] buffer = new byte[5];
		// Asking for 3 bytes at offset 1 fills indexes 1 to 3 and leaves indexes 0 and 4 at zero.
		assertEquals(3, reader.receive(buffer, 1, 3));
		assertArrayEquals(new byte[] {0, 'h', 'e', 'l', 0}, buffer);
	}

	@Test
	public void mqReplicationCopiesAtItsIntervalUnlessThePreShellSkips() throws Exception {
		final List<String> skips = new ArrayList<String>();
		// Log events of the replication job are collected; notifyAll wakes waitForSkip as each one
		// arrives.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				synchronized (skips) {
					skips.add(String.valueOf(event.getMessage()));
					skips.notifyAll();
				}
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger job = Logger.getLogger("com.hs.frmwk.replication.MQReplicationJob");
		File stop = new File("work/mqreplication.stop");
		QueueSource copy = source("mq.example.copy");
		job.addAppender(appender);
		try {
			// While the stop file exists, the job's pre-shell check fails and the run logs a skip
			// instead of copying.
			stop.createNewFile();
			// After this wait, the stop file is known to be in place for every later run, so the
			// message sent next cannot be copied yet.
			waitForSkip(skips);
			while (null != JmsUtils.receiveMessage(copy)) {
			}
			JmsUtils.sendMessage(source("mq.example.send"), "copied".getBytes("UTF-8"));
			waitForSkip(skips);
			// The run that skipped left the copy queue empty.
			assertNull(JmsUtils.receiveMessage(copy));
			stop.delete();
			Message m = null;
			// Up to ten receives give the job time to copy once the stop file is gone.
			for (int i = 0; null == m && i != 10; i++) {
				m = JmsUtils.receiveMessage(copy);
			}
			assertEquals("copied", new String(JmsUtils.getBytesFromMessage(m), "UTF-8"));
		} finally {
			job.removeAppender(appender);
			stop.delete();
		}
	}

	/** Waits for the replication job to skip a run that starts after this call. */
	static void waitForSkip(List<String> skips) throws Exception {
		synchronized (skips) {
			// Clearing first means a skip logged before this call does not count.
			skips.clear();
			long end = System.currentTimeMillis() + 20000;
			while (!skips.contains("Cannot validate pre-condition!") && System.currentTimeMillis() < end) {
				// wait releases the lock so append can add events; the check repeats at least once
				// a second for up to 20 seconds.
				skips.wait(1000);
			}
			assertTrue(skips.contains("Cannot validate pre-condition!"));
		}
	}

	@Test
	public void errorsOfASource() throws Exception {
		QueueSource qs = new QueueSource();
		// The provider points at a port with no broker, so sending throws a JMSException.
		qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		qs.setJndiProviderUrl("tcp://127.0.0.1:1");
		qs.setQueueConnectionFactoryName("ConnectionFactory");
		try {
			JmsUtils.sendMessage(qs, new byte[1]);
			fail("no broker");
		} catch (JMSException e) {
		}
		// The source is marked not readable, and sendAll reports failure by returning false rather
		// than throwing.
		qs.setReadable(false);
		HNetQueueConnection unsent = new HNetQueueConnection();
		unsent.setChannel(new HNetQueueSourceChannel(qs));
		unsent.add(new StringHolder("kept"));
		assertFalse(unsent.sendAll(false));
		qs = new QueueSource();
		qs.setJndiInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		qs.setJndiProviderUrl("tcp://127.0.0.1:61616");
		// The broker answers, but this factory name is not bound, so receiving throws a
		// NamingException.
		qs.setQueueConnectionFactoryName("NoSuchFactory");
		try {
			JmsUtils.receiveMessage(qs);
			fail("no such JNDI name");
		} catch (NamingException e) {
		}
	}
}
