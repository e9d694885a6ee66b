/*
 * Copies messages from a source JMS destination to a target one; each side is a point-to-point
 * queue or a publish/subscribe topic, depending on its QueueSource. Every doIt call opens fresh
 * connections on both sides and runs an optional BeanShell pre-condition. It then moves messages
 * until the source has none left or a step fails, runs an optional post-condition, and closes both
 * sides again. The connect and close methods share the JMS fields and connected flags with doIt,
 * and the from and to sources must be set before doIt.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.JmsUtils;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

/**
 * Replication job is to replicate data from one queue to another one
 */
class MQReplicationJob {

	static Logger logger = Logger.getLogger(MQReplicationJob.class);

	private long interval = 60000;

	private QueueSource fromQueueSource = null;
	private QueueSource toQueueSource = null;

	/**
	 * The manager gives every job the same instance. source treats the pre- and post-shell strings
	 * as BeanShell script file names to read and evaluate.
	 */
	private Interpreter interpreter = null;
	private String preConditionSource = null;
	private String postConditionSource = null;

	public MQReplicationJob() {
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getInterval() {
		return this.interval;
	}

	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}

	public void setPreConditionSource(String preConditionSource) {
		this.preConditionSource = preConditionSource;
	}

	public String getPreConditionSource() {
		return this.preConditionSource;
	}

	public void setPostConditionSource(String postConditionSource) {
		this.postConditionSource = postConditionSource;
	}

	public String getPostConditionSource() {
		return this.postConditionSource;
	}

	public void setFromQueueSource(QueueSource fromQueueSource) {
		this.fromQueueSource = fromQueueSource;
	}

	public QueueSource getFromQueueSource() {
		return this.fromQueueSource;
	}

	public void setToQueueSource(QueueSource toQueueSource) {
		this.toQueueSource = toQueueSource;
	}

	public QueueSource getToQueueSource() {
		return this.toQueueSource;
	}

	//- Data to be used during doIt() call
	private QueueConnection fromQueueConnection = null;
	/**
	 * Per side, only the queue group or the topic group of these fields is filled, chosen by that
	 * side's getP2pMode.
	 */
	private QueueSession fromQueueSession = null;
	private QueueReceiver fromQueueReceiver = null;

	private TopicConnection fromTopicConnection = null;
	private TopicSession fromTopicSession = null;
	private TopicSubscriber fromTopicSubscriber = null;

	private QueueConnection toQueueConnection = null;
	private QueueSession toQueueSession = null;
	private QueueSender toQueueSender = null;

	private TopicConnection toTopicConnection = null;
	private TopicSession toTopicSession = null;
	private TopicPublisher toTopicPublisher = null;
	private Topic toTopic = null;

	/**
	 * Set only after every connect step of that side succeeded. doIt replicates only when both are
	 * true, and the close methods reset them.
	 */
	private boolean fromConnected = false;
	private boolean toConnected = false;
	
	/**
	 * Id of the last message read. It survives across doIt() calls, so a redelivery of a message
	 * already sent ends the run instead of being sent twice.
	 */
	private String curJmsMessageId = null;

	/**
	 * This is the operation the replication manager will do.
	 * Pre- and post-conditions are executed only once per call.
	 */
	public void doIt() {
		//- Connect to the queue
		try {
			// Connect failures are logged. The matching connected flag then stays false, so
			// nothing is replicated, but both sides are still closed below.
			this.connectFromQueue();
		} catch(Exception e) {
			logger.warn("Cannot connect to the source!", e);
		}
		try {
			this.connectToQueue();
		} catch(Exception e) {
			logger.warn("Cannot connect to the target!", e);
		}

		if(fromConnected && toConnected) {
			//- Execute pre-conditions
			boolean preConditionValid = true;
			// Only a Boolean false result blocks replication. A non-Boolean result or an exception
			// leaves preConditionValid true, so a script that fails, such as a missing file, still
			// lets messages flow.
			if(null!=interpreter && null!=preConditionSource) {
				try {
					Object retObj = interpreter.source(preConditionSource);
					if(retObj instanceof Boolean) {
						Boolean retValue = (Boolean)retObj;
						preConditionValid = retValue.booleanValue();
					}
				} catch(Exception e) {
					logger.warn("Cannot validate precondition: "+preConditionSource, e);
				}
			}
			if(!preConditionValid) {
				logger.warn("Cannot validate pre-condition!");
				this.closeFromQueue();
				this.closeToQueue();
				return;
			}

			//- Replicate messages
			Message message = null;
			byte[] msgBytes = null;
			// Each pass moves one message. The loop stops when the source returns null, when the
			// same id is read again, or when a receive or send fails.
			do {
				try {
					if(this.fromQueueSource.getP2pMode()) 
						message = JmsUtils.receiveMessage(this.fromQueueSource, this.fromQueueReceiver);
					else
						message = JmsUtils.receiveMessage(this.fromQueueSource, this.fromTopicSubscriber);
					if(null==message) break;//- No more message at this time!
					//- Check if this message is the duplicating message of the previous one!
					String messageId = message.getJMSMessageID();
					// For example, reading ids A then A sends A once, and the second read ends the
					// run without sending; the check compares only with the immediately preceding
					// id.
					if(messageId.equals(curJmsMessageId)) 
						break;
					curJmsMessageId = messageId;
					// msgBytes is reassigned on every pass, so a null result skips the send and
					// ends the loop.
					msgBytes = JmsUtils.getBytesFromMessage(message);
				} catch(Exception e) {
					logger.warn("Cannot retrieve message from the source!", e);
					break;
				}

				if(null != msgBytes) {
					boolean sent = false;
					try {
						// The target's mode picks the path: the queue sender, or the topic
						// publisher together with the topic created at connect time.
						if(this.toQueueSource.getP2pMode())
							JmsUtils.sendMessage(this.toQueueSource, this.toQueueSession, this.toQueueSender, msgBytes);
						else
							JmsUtils.sendMessage(this.toQueueSource, this.toTopicSession, this.toTopic, this.toTopicPublisher, msgBytes);
						// sent is set before the acknowledge, so if only the acknowledge throws,
						// the id is kept and a redelivered copy ends a later run unsent.
						// Acknowledging after the send means that, in client-acknowledge mode, a
						// message whose send failed stays unacknowledged.
						sent = true;
						//- One then acknowledge the message from the source!
						if(Session.CLIENT_ACKNOWLEDGE == this.fromQueueSource.getAckMode()) 
							message.acknowledge();
					} catch(Exception e) {
						//- Some errors happen! Exit and turn to next
						logger.warn("Cannot replicate message to the target!", e);
						// A message that was not sent must not count as a duplicate when redelivered.
						if(!sent) curJmsMessageId = null;
						break;
					}
				}
			} while(null!=msgBytes);

			//- Execute post-conditions
			if(null!=interpreter && null!=postConditionSource) {
				// Runs whenever both sides connected and the pre-condition passed, even if
				// replication stopped on an error; the result is cast but nothing depends on it.
				try {
					Object retObj = interpreter.source(postConditionSource);
					if(retObj instanceof Boolean) {
						Boolean b =(Boolean)retObj;
					}
				} catch(Exception e) {
					logger.warn("Cannot validate post condition: "+postConditionSource, e);
				}
			}
		}
		
		// Reached after a run and after a failed connect; closing resets each side's flag, so the
		// next doIt reconnects from scratch.
		this.closeFromQueue();
		this.closeToQueue();
	}

	private void connectFromQueue() throws Exception {
		if(this.fromQueueSource.getP2pMode()) {
			this.fromQueueConnection = this.fromQueueSource.getQueueConnection();
			// The connection is started before any receive so messages can be delivered. The
			// session is non-transacted and uses the source's ack mode.
			this.fromQueueConnection.start();

			this.fromQueueSession = this.fromQueueConnection.createQueueSession(false, this.fromQueueSource.getAckMode());
			Queue queue = this.fromQueueSession.createQueue(this.fromQueueSource.getQueueName());
			this.fromQueueReceiver = this.fromQueueSession.createReceiver(queue);

			this.fromConnected = true;
		} else {
			this.fromTopicConnection = this.fromQueueSource.getTopicConnection();
			this.fromTopicConnection.start();

			this.fromTopicSession = this.fromTopicConnection.createTopicSession(false, this.fromQueueSource.getAckMode());
			Topic topic = this.fromTopicSession.createTopic(this.fromQueueSource.getQueueName());
			// A durable subscription under the source's subscription name keeps topic messages
			// published between doIt calls, since each call closes the subscriber.
			this.fromTopicSubscriber = this.fromTopicSession.createDurableSubscriber(topic, this.fromQueueSource.getSubscriptionName());
			
			this.fromConnected = true;

		}
	}

	private void connectToQueue() throws Exception {
		if(this.toQueueSource.getP2pMode()) {
			this.toQueueConnection = this.toQueueSource.getQueueConnection();
			this.toQueueConnection.start();

			this.toQueueSession = this.toQueueConnection.createQueueSession(false, this.toQueueSource.getAckMode());
			Queue queue = this.toQueueSession.createQueue(this.toQueueSource.getQueueName());
			this.toQueueSender = this.toQueueSession.createSender(queue);

			this.toConnected = true;
		} else {
			this.toTopicConnection = this.toQueueSource.getTopicConnection();
			this.toTopicConnection.start();

			this.toTopicSession = this.toTopicConnection.createTopicSession(false, this.toQueueSource.getAckMode());
			this.toTopic = this.toTopicSession.createTopic(this.toQueueSource.getQueueName());
			this.toTopicPublisher = this.toTopicSession.createPublisher(this.toTopic);
			
			this.toConnected = true;

		}
	}

	private void closeFromQueue() {
		// The branch follows the current p2p mode. Each close swallows its own exception, so the
		// session and connection still close after a failing receiver close.
		if(this.fromQueueSource.getP2pMode()) {
			if(null!=this.fromQueueReceiver) {
				try {
					this.fromQueueReceiver.close();
				} catch(Exception e) {}
			}
			if(null!=this.fromQueueSession) {
				try {
					this.fromQueueSession.close();
				} catch(Exception e) {}
			}
			if(null!=this.fromQueueConnection) {
				try {
					this.fromQueueConnection.close();
				} catch(Exception e) {}
			}

			// Nulling the fields lets a later close skip objects already closed or never opened.
			this.fromQueueReceiver = null;
			this.fromQueueSession = null;
			this.fromQueueConnection = null;

			this.fromConnected = false;
		} else {
			if(null!=this.fromTopicSubscriber) {
				try {
					this.fromTopicSubscriber.close();
				} catch(Exception e) {}
			}
			if(null!=this.fromTopicSession) {
				try {
					this.fromTopicSession.close();
				} catch(Exception e) {}
			}
			if(null!=this.fromTopicConnection) {
				try {
					this.fromTopicConnection.close();
				} catch(Exception e) {}
			}
			
			this.fromTopicSubscriber = null;
			this.fromTopicSession = null;
			this.fromTopicConnection = null;

			this.fromConnected = false;
		}
	}

	private void closeToQueue() {
		if(this.toQueueSource.getP2pMode()) {
			if(null!=this.toQueueSender) {
				try {
					this.toQueueSender.close();
				} catch(Exception e) {}
			}
			if(null!=this.toQueueSession) {
				try {
					this.toQueueSession.close();
				} catch(Exception e) {}
			}
			if(null!=this.toQueueConnection) {
				try {
					this.toQueueConnection.close();
				} catch(Exception e) {}
			}

			this.toQueueSender = null;
			this.toQueueSession = null;
			this.toQueueConnection = null;

			this.toConnected = false;
		} else {
			this.toTopic = null;
			if(null!=this.toTopicPublisher) {
				try {
					this.toTopicPublisher.close();
				} catch(Exception e) {}
			}
			if(null!=this.toTopicSession) {
				try {
					this.toTopicSession.close();
				} catch(Exception e) {}
			}
			if(null!=this.toTopicConnection) {
				try {
					this.toTopicConnection.close();
				} catch(Exception e) {}
			}
			
			this.toTopicPublisher = null;
			this.toTopicSession = null;
			this.toTopicConnection = null;

			this.toConnected = false;
		}
	}

}
