package com.hs.frmwk.server.multicast;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.thread.ThreadPool;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Takes the multicast messages of a queue source one by one and runs a job for each on the
 * server's thread pool: a {@link MulticastingJob} for the out queue (sends the message to its
 * target server), a {@link MulticastDispatchingJob} for the in queue (dispatches a received
 * message). A message is acknowledged when its job succeeds; otherwise it is posted again at the
 * end of the queue for a later try, so that it holds up no other message.
 */
public class MulticastReceiver extends Thread implements MulticastSuccessListener, MulticastExceptionListener {
	static Logger logger = Logger.getLogger(MulticastReceiver.class);

	/** The wait after a failed job, or after a failed connection, before the next try. */
	private static final long RETRY_WAIT = 5000L;

	private QueueSource queueSource = null;
	private ThreadPool threadPool = null;
	/** The selector for dispatching; null for the out queue. */
	private CommandServiceSelector selector = null;
	private boolean canContinue = true;
	private boolean succeeded = false;

	/**
	 * @param queueSource the out or in queue
	 * @param threadPool the pool the jobs run on
	 * @param selector null to send the messages (out queue), else the selector that dispatches
	 *        them (in queue)
	 */
	public MulticastReceiver(QueueSource queueSource, ThreadPool threadPool, CommandServiceSelector selector) {
		super("MulticastReceiver-" + queueSource.getQueueName());
		this.queueSource = queueSource;
		this.threadPool = threadPool;
		this.selector = selector;
		setDaemon(true);
	}

	public void run() {
		while (canContinue) {
			Connection conn = null;
			try {
				boolean p2p = queueSource.getP2pMode();
				conn = p2p ? (Connection) queueSource.getQueueConnection() : queueSource.getTopicConnection();
				conn.start();
				Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				MessageConsumer consumer = p2p ? session.createConsumer(session.createQueue(queueSource.getQueueName()))
						: session.createDurableSubscriber(session.createTopic(queueSource.getQueueName()),
								queueSource.getSubscriptionName());
				while (canContinue) {
					Message message = consumer.receive(queueSource.getReceiveTimeOut());
					if (null != message && !runJob(message)) {
						if (message instanceof TextMessage) {
							MessageProducer producer = session.createProducer(message.getJMSDestination());
							try {
								producer.send(message);
							} finally {
								producer.close();
							}
						}
						message.acknowledge();
						sleep(RETRY_WAIT);
					}
				}
			} catch (Exception e) {
				logger.error("Cannot take multicast messages from " + queueSource.getQueueName(), e);
				try {
					sleep(RETRY_WAIT);
				} catch (InterruptedException ie) {
					canContinue = false;
				}
			} finally {
				if (null != conn) {
					try {
						conn.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Runs the job of a message on the pool and waits for it.
	 * 
	 * @return true when the message has been acknowledged
	 */
	private synchronized boolean runJob(Message message) throws InterruptedException {
		succeeded = (null != selector);
		final Runnable job = (null == selector) ? (Runnable) new MulticastingJob(this, this, message, false, false)
				: new MulticastDispatchingJob(this, message, selector, false, false);
		final boolean[] done = {false};
		threadPool.invokeLater(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					synchronized (MulticastReceiver.this) {
						done[0] = true;
						MulticastReceiver.this.notifyAll();
					}
				}
			}
		});
		while (!done[0]) {
			wait();
		}
		return succeeded;
	}

	/**
	 * @see com.hs.frmwk.server.multicast.MulticastSuccessListener#onSucceeded(javax.jms.Message)
	 */
	public void onSucceeded(Message message) {
		try {
			message.acknowledge();
			succeeded = true;
		} catch (JMSException e) {
			logger.error("Cannot acknowledge multicast message!", e);
		}
	}

	/**
	 * @see com.hs.frmwk.server.multicast.MulticastExceptionListener#onMulticastException(javax.jms.JMSException, javax.jms.Message)
	 */
	public void onMulticastException(JMSException ex, Message message) {
		logger.warn("Multicast message failed: " + ex.getMessage());
		succeeded = false;
	}
}
