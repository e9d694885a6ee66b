package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.hnet.CommandIdHolder;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.mq.QueueSource;

import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class HNetQueueWatcher implements Watcher {

	static Logger logger = Logger.getLogger(HNetQueueWatcher.class);

	private String name = "HNetQueueWatcher";
	
	private List consumers = null;
	
	private MainJob mainJob = null;
	
	private long watchInterval = 60000; // thoi gian cho sau khi khong con message nao tren queue (milis)
	
	private long processInterval = 100; // thoi gian cho giua 2 lan xu ly message (milis)
	
	private String queueSourceName = null;
	
	private QueueSource queueSource = null; // cau hinh ket noi toi queue
	
	private String server = "127.0.0.1";
	
	private int port = 9030;
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setWatchInterval(long millis) {
		watchInterval = millis;
	}

	@Override
	public long getWatchInterval() {
		return watchInterval;
	}
	
	public void setProcessInterval(long millis) {
		processInterval = millis;
	}

	public long getProcessInterval() {
		return processInterval;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.adapters.appinteg.Watcher#setConsumers(java.util.List)
	 */
	@Override
	public void setConsumers(List consumers) {
		this.consumers = consumers;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.adapters.appinteg.Watcher#getConsumers()
	 */
	@Override
	public List getConsumers() {
		return this.consumers;
	}
	
	public void setQueueSource(QueueSource queueSource) {
		this.queueSource = queueSource;
	}
	
	public QueueSource getQueueSource() {
		return this.queueSource;
	}
	
	public void setQueueSourceName(String queueSourceName) {
		this.queueSourceName = queueSourceName;
		try {
			InitialContext context = new InitialContext();
			// A failed lookup leaves the previous queue source in place and only logs a warning.
			queueSource = (QueueSource) context.lookup(queueSourceName);
		} catch (Exception e) {
			logger.warn("Cannot get queue source from initial context!", e);
		}
	}
	
	public String getQueueSourceName() {
		return this.queueSourceName;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getServer() {
		return server;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.adapters.appinteg.Watcher#start()
	 */
	@Override
	public void start() throws AppIntegrationException {
		mainJob = new MainJob(this);
		String jobThreadName = null;
		if("HNetQueueWatcher".equals(name)) {
			// "" + null gives "null", so a missing source name still yields a thread name.
			jobThreadName = "HNetQueueWatcher" + ("" + queueSourceName).hashCode();
		} else {
			jobThreadName = name;
		}
		Thread jobThread = new Thread(mainJob, jobThreadName);
		jobThread.start();
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.adapters.appinteg.Watcher#stop()
	 */
	@Override
	public void stop() throws AppIntegrationException {
		// start must have run first, because mainJob is null until then.
		mainJob.stop();
	}
	
	class MainJob implements Runnable {
		
		private volatile boolean stopRequested = false;
		
		private QueueConnection qconn = null;
		
		private QueueSession qsession = null;
		
		private QueueReceiver qreceiver = null;

		private TopicConnection tconn = null;
		
		private TopicSession tsession = null;
		
		private TopicSubscriber tsubscriber = null;
		
		private String curMessageId = null;

		/**
		 * The job reads the outer watcher's fields directly.
		 */
		public MainJob(Watcher watcher) {
		}
		
		public void stop() {
			stopRequested = true;
		}
		
		@Override
		public void run() {
			CommandIdHolder cmdIdHolder = new CommandIdHolder();
			IntHolder lengthHolder = new IntHolder();
			// The mode is read once, so changing the queue source after start does not switch
			// between queue and topic.
			if(queueSource.getP2pMode()) { // che do point to point
				while(!stopRequested) {
					// If connecting fails, the receive below throws, the error is logged, null is
					// returned, and the cycle goes straight to the watch wait.
					connectQueue();
					for(byte[] paramsBytes = getHNetMessageFromQueue(cmdIdHolder, lengthHolder);
						null != paramsBytes;
						paramsBytes = getHNetMessageFromQueue(cmdIdHolder, lengthHolder)) {
						sendHNetMessageToServer(cmdIdHolder, lengthHolder, paramsBytes);
						if(processInterval > 0) {
							// Waiting on this object works as a pause. stop only sets the flag, so
							// a stop takes effect after the current wait, which can last up to
							// watchInterval.
							synchronized(this) {
								try {
									this.wait(processInterval);
								} catch(Exception e) {
								}
							}
						}
						paramsBytes = null;
						// Reset so that no value from the previous message carries into the next
						// one.
						cmdIdHolder.setValue(0); // trang thai cu? --> thu trang thai moi
						lengthHolder.setValue(0); // trang thai cu? --> thu trang thai moi
					}
					closeQueue();
					synchronized(this) {
						try {
							this.wait(watchInterval);
						} catch(InterruptedException e) {
						}
					}
				}
			} else { // che do publish/subscribe
				while(!stopRequested) {
					connectTopic();
					for(byte[] paramsBytes = getHNetMessageFromTopic(cmdIdHolder, lengthHolder);
						null != paramsBytes;
						paramsBytes = getHNetMessageFromTopic(cmdIdHolder, lengthHolder)) {
						sendHNetMessageToServer(cmdIdHolder, lengthHolder, paramsBytes);
						if(processInterval > 0) {
							synchronized(this) {
								try {
									this.wait(processInterval);
								} catch(Exception e) {
								}
							}
						}
						paramsBytes = null;
						cmdIdHolder.setValue(0); // trang thai cu? --> thu trang thai moi
						lengthHolder.setValue(0); // trang thai cu? --> thu trang thai moi
					}
					closeTopic();
					synchronized(this) {
						try {
							this.wait(watchInterval);
						} catch(InterruptedException e) {
						}
					}
				}
			}
		}
		
		private void connectQueue() {
			try {
				Hashtable props = new Hashtable();
				props.put(Context.PROVIDER_URL, queueSource.getJndiProviderUrl());
				props.put(Context.INITIAL_CONTEXT_FACTORY, queueSource.getJndiInitialContextFactory());
				Context context = new InitialContext(props);
				QueueConnectionFactory factory;
				try {
					factory = (QueueConnectionFactory) context.lookup(queueSource.getQueueConnectionFactoryName());
				} finally {
					context.close();
				}
				qconn = factory.createQueueConnection();
				qconn.start();
				qsession = qconn.createQueueSession(false, queueSource.getAckMode());
				Queue queue = qsession.createQueue(queueSource.getQueueName());
				qreceiver = qsession.createReceiver(queue);
			} catch (Exception e) {
				logger.warn("Cannot connect to queue!", e);
			}
		}
		
		/**
		 * Each close sits in its own try so that a failure in one still lets the rest close. The
		 * order runs from receiver to session to connection.
		 */
		private void closeQueue() {
			try {
				if(null != qreceiver) {
					qreceiver.close();
				}
			} catch(Exception e) {
			}
			try {
				if(null != qsession) {
					qsession.close();
				}
			} catch(Exception e) {
			}
			try {
				if(null != qconn) {
					qconn.close();
				}
			} catch(Exception e) {
			}
		}
		
		private void connectTopic() {
			try {
				Hashtable props = new Hashtable();
				props.put(Context.PROVIDER_URL, queueSource.getJndiProviderUrl());
				props.put(Context.INITIAL_CONTEXT_FACTORY, queueSource.getJndiInitialContextFactory());
				Context context = new InitialContext(props);
				// The topic factory and the topic use the same names as the queue settings.
				TopicConnectionFactory factory;
				try {
					factory = (TopicConnectionFactory) context.lookup(queueSource.getQueueConnectionFactoryName());
				} finally {
					context.close();
				}
				tconn = factory.createTopicConnection();
				tconn.start();
				tsession = tconn.createTopicSession(false, queueSource.getAckMode());
				Topic topic = tsession.createTopic(queueSource.getQueueName());
				// A durable subscription keeps messages published while the watcher is
				// disconnected during its watch wait.
				tsubscriber = tsession.createDurableSubscriber(topic, queueSource.getSubscriptionName());
			} catch (Exception e) {
				logger.warn("Cannot connect to topic!", e);
			}
		}
		
		private void closeTopic() {
			try {
				if(null != tsubscriber) {
					tsubscriber.close();
				}
			} catch(Exception e) {
			}
			try {
				if(null != tsession) {
					tsession.close();
				}
			} catch(Exception e) {
			}
			try {
				if(null != tconn) {
					tconn.close();
				}
			} catch(Exception e) {
			}
		}
		
		/**
		 * bon (4) byte dau tien la hnet command id, neu ban tin dinh dang theo quy cach HOPE Socket, thi byte
		 *   thu 5 la mode
		 * bon (4) byte tiep theo la chieu dai cua hnet message payload
		 * payload ke tiep
		 */
		private byte[] getHNetMessageFromQueue(CommandIdHolder cmdIdHolder, IntHolder lengthHolder) {
			byte[] paramsBytes = null;
			try {
				Message message = qreceiver.receive(queueSource.getReceiveTimeOut());
				if(null != message) {
					// A message whose ID equals the last handled one is skipped and null is
					// returned, so a redelivery ends the drain loop just as an empty receive does.
					if(curMessageId == null || !curMessageId.equals(message.getJMSMessageID())) { // chua xet toi message nay ...
						// A message that is not a BytesMessage throws here and ends up as a null
						// return.
						BytesMessage bm = (BytesMessage) message;
						byte[] cmdIdBytes = new byte[5]; // 5 byte command id
						int readLen = bm.readBytes(cmdIdBytes, 5);
						// The first four bytes are parsed as decimal text; for example "0123"
						// gives 123. The fifth byte is read and ignored. Non-digit text throws,
						// which is caught below, and the message is neither acknowledged nor
						// remembered.
						cmdIdHolder.setValue(Integer.parseInt(new String(cmdIdBytes, 0, 4))); // 4 byte dau la command id
						byte[] lenBytes = new byte[4]; // 4 byte dau la chieu dai cua message
						readLen = bm.readBytes(lenBytes, 4);
						int msgLen = checkPayloadLength(bm, NumberUtils.toDecimalNumber(lenBytes)); // chieu dai payload
						lengthHolder.setValue(msgLen);
						paramsBytes = new byte[msgLen];
						readLen = bm.readBytes(paramsBytes, msgLen);
						// Acknowledgement happens before the payload is forwarded, so a later send
						// failure is only logged and the message is not redelivered.
						if(queueSource.getAckMode() == QueueSession.CLIENT_ACKNOWLEDGE) {
							message.acknowledge(); // chi khi ackMode la CLIENT_ACKNOWLEDGE 
						}
						curMessageId = message.getJMSMessageID();
					}
				}
			} catch(Exception e) {
				logger.warn("Cannot connect to message queue!", e);
			}
			return paramsBytes;
		}
		
		/**
		 * bon (4) byte dau tien la hnet command id, neu ban tin dinh dang theo quy cach HOPE Socket, thi byte
		 *   thu 5 la mode
		 * bon (4) byte tiep theo la chieu dai cua hnet message payload
		 * payload ke tiep
		 */
		private byte[] getHNetMessageFromTopic(CommandIdHolder cmdIdHolder, IntHolder lengthHolder) {
			byte[] paramsBytes = null;
			try {
				Message message = tsubscriber.receive(queueSource.getReceiveTimeOut());
				if(null != message) {
					if(curMessageId == null || !curMessageId.equals(message.getJMSMessageID())) { // chua xet toi message nay ...
						BytesMessage bm = (BytesMessage) message;
						byte[] cmdIdBytes = new byte[5]; // 5 byte command id
						int readLen = bm.readBytes(cmdIdBytes, 5);
						cmdIdHolder.setValue(Integer.parseInt(new String(cmdIdBytes, 0, 4))); // 4 byte dau la command id
						byte[] lenBytes = new byte[4]; // 4 byte dau la chieu dai cua message
						readLen = bm.readBytes(lenBytes, 4);
						int msgLen = checkPayloadLength(bm, NumberUtils.toDecimalNumber(lenBytes)); // chieu dai payload
						lengthHolder.setValue(msgLen);
						paramsBytes = new byte[msgLen];
						readLen = bm.readBytes(paramsBytes, msgLen);
						if(queueSource.getAckMode() == QueueSession.CLIENT_ACKNOWLEDGE) {
							message.acknowledge(); // chi khi ackMode la CLIENT_ACKNOWLEDGE 
						}
						curMessageId = message.getJMSMessageID();
					}
				}
			} catch(Exception e) {
				logger.warn("Cannot connect to message queue!", e);
			}
			return paramsBytes;
		}

		private int checkPayloadLength(BytesMessage bm, int msgLen) throws JMSException {
			// The bound is the body length minus the 9-byte header. For example, a 109-byte body
			// accepts any declared length from 0 to 100.
			if(msgLen < 0 || msgLen > bm.getBodyLength() - 9) {
				throw new MessageFormatException("Invalid payload length: " + msgLen);
			}
			return msgLen;
		}

		/**
		 * Each message opens its own TCP connection. The server must send one byte first, then the
		 * frame goes out as 5 command-id bytes with the fifth set to 0x01, a 4-byte base-256
		 * length, and the payload.
		 */
		private void sendHNetMessageToServer(CommandIdHolder cmdIdHolder, IntHolder lengthHolder, byte[] paramsBytes) {
			TcpConnectionSource cs = null;
			HNetTransport trans = null;
			try {
				cs = new TcpConnectionSource(server, port);
				trans = HNetTransportFactory.getFactory().getTransport(cs);
				// nhan byte dau tien (ma phan hoi cho dang theo quy cach HOPE Socket)
				byte[] mark = new byte[1];
				trans.receive(mark, 0, 1);
				// tiep theo la command id
				byte[] cmdIdBytes = cmdIdHolder.toByteArray();
				// This requires toByteArray to return at least 5 bytes.
				cmdIdBytes[4] = 0x01; // danh dau day la ban tin dinh dang HOPE Socket
				// gui commandId
				trans.send(cmdIdBytes, 0, 5);
				// thong bao chieu dai cua goi tin
				trans.send(NumberUtils.toBase256Number(lengthHolder.getValue(), 4), 0, 4);
				// gui goi tin
				trans.send(paramsBytes, 0, paramsBytes.length);
			} catch(Exception e) {
				logger.fatal("Cannot send data to server!", e);
			} finally {
				if(null != cs) cs.close();
				cs = null;
				trans = null;
			}
		}
	}
}
