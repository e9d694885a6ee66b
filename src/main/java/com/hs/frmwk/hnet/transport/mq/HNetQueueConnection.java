/*
 * Carries HNet calls over JMS, either point-to-point on a queue or publish/subscribe on a topic
 * through a durable subscription, as the channel's QueueSource selects. setChannel must run first:
 * it pulls at most one incoming message into the in stream and, for a writable source, sets up an
 * in-memory out stream. sendAll marshals a header and the parameters into that buffer and ships
 * them as one BytesMessage, while receiveAll unmarshals the parameters from in. When a publish
 * agent is configured, files travel as published document URLs rather than inline. setChannel,
 * sendAll, send and receive each open and close their own connection, session and producer or
 * consumer.
 */
package com.hs.frmwk.hnet.transport.mq;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

public class HNetQueueConnection extends AbstractHNetTransport {

	static Logger logger = Logger.getLogger(HNetQueueConnection.class);
	/**
	 * Backing buffer for out, created only when the source is writable; sendAll and send reset it
	 * after each message so no bytes go out twice.
	 */
	private ByteArrayOutputStream baout = null;
	public HNetQueueConnection () {}

	public void setChannel(HNetChannel channel) {
		super.setChannel(channel);
		// The channel source must be a QueueSource, as HNetQueueSourceChannel supplies; any other
		// source fails this cast.
		QueueSource qs = (QueueSource) channel.getChannelSource();
		if(qs.getP2pMode()) {
			if(qs.getReadable()) {
				QueueConnection conn = null;
				QueueSession session = null;
				QueueReceiver receiver = null;
				try {
					conn = qs.getQueueConnection();
					// The connection must be started before the receiver is given any messages.
					conn.start();
					session = conn.createQueueSession(false, qs.getAckMode());
					Queue queue = session.createQueue(qs.getQueueName());
					receiver = session.createReceiver(queue);
					// Waits at most getReceiveTimeOut() for one message; if none arrives the
					// result is null, the read below fails and is logged, and in is not assigned
					// here.
					Message message = receiver.receive(qs.getReceiveTimeOut());

					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					// Only the first getReadBytesLength() bytes of the body are read, and readLen
					// is the count actually read: a 300-byte body with a 1024 limit yields 300,
					// and a longer body is cut at the limit.
					int readLen = bm.readBytes(buf, qs.getReadBytesLength());

					in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(buf, 0, readLen)));

					// Only in CLIENT_ACKNOWLEDGE mode must the message be acknowledged explicitly,
					// otherwise the session acknowledges on receipt.
					if(javax.jms.Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					// Closed in reverse order of creation, each close guarded so one failure does
					// not skip the rest.
					try {if(null != receiver) receiver.close();}catch(Exception e){}
					try {if(null != session) session.close();}catch(Exception e){}
					try {if(null != conn) conn.close();}catch(Exception e){}
				}
			}
		} else {
			if(qs.getReadable()) {
				TopicConnection conn = null;
				TopicSession session = null;
				TopicSubscriber subscriber = null;
				try {
					conn = qs.getTopicConnection();
					conn.start();
					session = conn.createTopicSession(false, qs.getAckMode());
					Topic topic = session.createTopic(qs.getQueueName());
					// A durable subscription named by getSubscriptionName() lets this side receive
					// messages published while it was not connected; there is no selector, and
					// noLocal is false.
					subscriber = session.createDurableSubscriber(topic, qs.getSubscriptionName(), null, false);
					Message message = subscriber.receive(qs.getReceiveTimeOut());

					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					int readLen = bm.readBytes(buf, qs.getReadBytesLength());

					in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(buf, 0, readLen)));

					if(javax.jms.Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {					
					try {if(null != subscriber) subscriber.close();}catch(Exception e){}
					try {if(null != session) session.close();}catch(Exception e){}
					try {if(null != conn) conn.close();}catch(Exception e){}
				}
			}
		}
		// Output is buffered in memory and only sent as a message by sendAll or send.
		if(qs.getWritable()) {
			baout = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			out = new DataOutputStream(new BufferedOutputStream(baout));
		}
	}

	/**
	 * Builds the whole request in baout and sends it as a single message; returns true only when
	 * marshalling and delivery both succeed, and false after logging any failure.
	 */
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if(logger.isDebugEnabled()) {
			logger.debug("sendAll(" + withTotalSize + ") called...");
		}
		try {
			QueueSource qs = (QueueSource) channel.getChannelSource();
			DocumentPublishAgent pubAgent = qs.getDocumentPublishAgent();

			// The command id is written only together with the total size, and only when it is
			// positive.
			if(withTotalSize && commandIdHolder.getValue() > 0) {
				if(logger.isDebugEnabled()) {
					logger.debug("Marshaling commandId: " + commandIdHolder.getValue());
				}
				commandIdHolder.marshal(out);
			}
			if(withTotalSize) {				MarshalUtils.marshal(out, totalSize);
			}

			// A compression flag follows: NOT_COMPRESS is written as is, any larger option as
			// COMPRESS, and a smaller value writes nothing.
			if(compressOption == HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {				new IntHolder(HNetConstants.COMPRESS_OPTION_NOT_COMPRESS).marshal(out);
			} else if(compressOption > HNetConstants.COMPRESS_OPTION_NOT_COMPRESS) {				new IntHolder(HNetConstants.COMPRESS_OPTION_COMPRESS).marshal(out);
			}

			if(logger.isDebugEnabled()) {
				logger.debug("parameter count: " + params.size());
			}

			// Before marshalling, each HNetFile parameter, and each item of an HNetFileArrayList,
			// is published through the agent and replaced in place by its HNetUrl, so only the URL
			// is marshalled.
			if(null != pubAgent) {
				int paramCount = params.size();
				for(int i=0; i<paramCount; i++) {
					Object p = params.get(i);
					if(p instanceof HNetFile) {
						DocumentInfo docInfo = pubAgent.publish((HNetFile) p);
						HNetUrl hnu = pubAgent.toHNetUrl(docInfo);
						params.set(i, hnu);
					} else if (p instanceof HNetFileArrayList) {
						HNetFileArrayList hmal = (HNetFileArrayList) p;
						int itemCount = hmal.size();
						for(int j=0; j<itemCount; j++) {
							// Every list item is cast to HNetFile, so a list must hold only files
							// at this point.
							HNetFile item = (HNetFile) hmal.get(j);
							DocumentInfo docInfo = pubAgent.publish(item);
							HNetUrl hnu = pubAgent.toHNetUrl(docInfo);
							hmal.set(j, hnu);
						}
					}
				}
			}

			// Every parameter must implement HNetMarshal; they are written in list order, and
			// receiveAll reads them back in its own list order.
			Iterator it = params.iterator();
			while(it.hasNext()) {
				HNetMarshal p = (HNetMarshal) it.next();
				p.marshal(out);
			}

			// Flushing pushes the buffered bytes into baout before toByteArray copies them.
			out.flush();

			if(qs.getP2pMode()) {
				if(qs.getWritable()) {
					QueueConnection conn = null;
					QueueSession session = null;
					QueueSender sender = null;
					try {
						conn = qs.getQueueConnection();
						conn.start();
						session = conn.createQueueSession(false, qs.getAckMode());
						Queue queue = session.createQueue(qs.getQueueName());
						sender = session.createSender(queue);

						BytesMessage message = session.createBytesMessage();
						byte buf[] = baout.toByteArray();
						message.writeBytes(buf, 0, buf.length);
						// A time-to-live of 0 means the message never expires.
						sender.send(message, qs.getDeliveryMode(), qs.getPriority(), 0);

						out.close();
						baout.close();
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
						throw e;
					} finally {
						try {if(null != sender) sender.close();}catch(Exception e){}
						try {if(null != session) session.close();}catch(Exception e){}
						try {if(null != conn) conn.close();}catch(Exception e){}
					}
				}
			} else {
				if(qs.getWritable()) {
					TopicConnection conn = null;
					TopicSession session = null;
					TopicPublisher publisher = null;
					try {
						conn = qs.getTopicConnection();
						conn.start();
						session = conn.createTopicSession(false, qs.getAckMode());
						Topic topic = session.createTopic(qs.getQueueName());
						publisher = session.createPublisher(topic);

						BytesMessage message = session.createBytesMessage();
						byte[] buf = baout.toByteArray();
						message.writeBytes(buf, 0, buf.length);
						publisher.publish(topic, message, qs.getDeliveryMode(), qs.getPriority(), 0);

						out.close();
						baout.close();
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
						throw e;
					} finally {
						try {if(null != publisher) publisher.close();}catch(Exception e){}
						try {if(null != session) session.close();}catch(Exception e){}
						try {if(null != conn) conn.close();}catch(Exception e){}
					}
				}
			}

			// The inner catch passes a delivery failure on to the catch below, which returns false.
			succeeded = true;

			// Params are cleared only on this path, and the buffer is emptied so a reused
			// connection sends each message once.
			clearParams();
			baout.reset();
		} catch (Exception e) {
			logger.warn("Error occurred during sendAll!!", e);
			// The partly written request is discarded and out is rebuilt over the emptied buffer,
			// so the next call starts from an empty buffer.
			if(null != baout) {
				baout.reset();
				out = new DataOutputStream(new BufferedOutputStream(baout));
			}
		}

		return succeeded;
	}

	/**
	 * Reads the parameters from the in stream that setChannel filled, in the order params holds
	 * them, which must match the order the sender marshalled them; returns false after logging any
	 * failure.
	 */
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		boolean succeeded = false;

		if(logger.isDebugEnabled()) {
			logger.debug("receiveAll(" + withTotalSize + ") called...");
		}

		try {
			QueueSource qs = (QueueSource) channel.getChannelSource();
			DocumentPublishAgent pubAgent = qs.getDocumentPublishAgent();
			if(withTotalSize) {				totalSize = MarshalUtils.unmarshalInt(in);
			}

			Iterator it = params.iterator();
			while(it.hasNext()) {
				HNetMarshal p = (HNetMarshal) it.next();
				p.unmarshal(in);
			}

			// With a publish agent, each received HNetUrl, and each item of an HNetFileArrayList,
			// is passed to subscribe with its document id and its file, which prepareHNetUrlFile
			// makes sure exists.
			if(null != pubAgent) {
				int paramCount = params.size();
				for(int i=0; i<paramCount; i++) {
					Object p = params.get(i);
					if(p instanceof HNetUrl) {
						HNetUrl up = (HNetUrl) p;
						String docId = getDocIdFromHNetUrl(up);
						prepareHNetUrlFile(up);
						pubAgent.subscribe(docId, up.getFile());
					} else if (p instanceof HNetFileArrayList) {
						HNetFileArrayList hmal = (HNetFileArrayList) p;
						int itemCount = hmal.size();
						for(int j=0; j<itemCount; j++) {
							HNetUrl up = (HNetUrl) hmal.get(j);
							String docId = getDocIdFromHNetUrl(up);
							prepareHNetUrlFile(up);
							pubAgent.subscribe(docId, up.getFile());
						}
					}
				}
			}

			succeeded = true;
		} catch (Exception e) {
			logger.warn("Error occurred during receiveAll", e);
		}

		return succeeded;
	}

	/**
	 * Sends buffer from off for len bytes as a message of its own. It returns len on delivery, and
	 * 0 when out is unset or delivery fails, since failures are logged and not thrown. Only an
	 * IOException from the local write becomes an HNetException.
	 */
	public int send(byte buffer[], int off, int len) throws HNetException {
		int writeBytes = 0;
		try {
			if(null == out) return 0;
			// The bytes pass through baout, while only this slice is sent as its own message.
			out.write(buffer, off, len);
			out.flush();
			QueueSource qs = (QueueSource) channel.getChannelSource();
			if(qs.getP2pMode()) {
				if(qs.getWritable()) {
					QueueConnection conn = null;
					QueueSession session = null;
					QueueSender sender = null;
					try {
						conn = qs.getQueueConnection();
						conn.start();
						session = conn.createQueueSession(false, qs.getAckMode());
						Queue queue = session.createQueue(qs.getQueueName());
						sender = session.createSender(queue);
						BytesMessage message = session.createBytesMessage();
						// The slice gets its own array: off 10 and len 5 copy bytes 10 to 14.
						byte[] buf = new byte[len];
						System.arraycopy(buffer, off, buf, 0, len);
						message.writeBytes(buf, 0, buf.length);
						sender.send(message, qs.getDeliveryMode(), qs.getPriority(), 0);
						writeBytes = buf.length;
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
					} finally {
						try {if(null != sender) sender.close();}catch(Exception e){}
						try {if(null != session) session.close();}catch(Exception e){}
						try {if(null != conn) conn.close();}catch(Exception e){}
					}
				}
			} else {
				if(qs.getWritable()) {
					TopicConnection conn = null;
					TopicSession session = null;
					TopicPublisher publisher = null;
					try {
						conn = qs.getTopicConnection();
						conn.start();
						session = conn.createTopicSession(false, qs.getAckMode());
						Topic topic = session.createTopic(qs.getQueueName());
						publisher = session.createPublisher(topic);
						BytesMessage message = session.createBytesMessage();
						byte[] buf = new byte[len];
						System.arraycopy(buffer, off, buf, 0, len);
						message.writeBytes(buf, 0, buf.length);
						publisher.publish(topic, message, qs.getDeliveryMode(), qs.getPriority(), 0);
						writeBytes = buf.length;
					} catch (Exception e) {
						logger.warn("Cannot make inputstream!", e);
					} finally {
						try {if(null != publisher) publisher.close();}catch(Exception e){}
						try {if(null != session) session.close();}catch(Exception e){}
						try {if(null != conn) conn.close();}catch(Exception e){}
					}
				}
			}
			// Only the slice goes out, so the buffer keeps nothing for a later sendAll.
			baout.reset();
		} catch(IOException e) {
			throw new HNetException(0, "", e);
		}

		return writeBytes;
	}

	/**
	 * Receives one message and copies up to len bytes of its body into buffer at off. It returns
	 * the count read, or -1 when the source is not readable, no message arrives in time, the body
	 * is empty, or the read fails.
	 */
	public int receive(byte buffer[], int off, int len) throws HNetException {
		int readLen = -1;
		QueueSource qs = (QueueSource) channel.getChannelSource();
		if(qs.getP2pMode()) {
			if(qs.getReadable()) {
				QueueConnection conn = null;
				QueueSession session = null;
				QueueReceiver receiver = null;
				try {
					conn = qs.getQueueConnection();
					conn.start();
					session = conn.createQueueSession(false, qs.getAckMode());
					Queue queue = session.createQueue(qs.getQueueName());
					receiver = session.createReceiver(queue);
					Message message = receiver.receive(qs.getReceiveTimeOut());

					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					// At most len bytes, and no more than getReadBytesLength(), are read and copied.
					readLen = bm.readBytes(buf, Math.min(len, qs.getReadBytesLength()));
					// Math.max keeps the copy length at 0 when readBytes returns -1 at the end of
					// the body; len 100 against a 30-byte body reads and copies 30.
					System.arraycopy(buf, 0, buffer, off, Math.max(readLen, 0));
					if(javax.jms.Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					try {if(null != receiver) receiver.close();}catch(Exception e){}
					try {if(null != session) session.close();}catch(Exception e){}
					try {if(null != conn) conn.close();}catch(Exception e){}
				}
			}
		} else {
			if(qs.getReadable()) {
				TopicConnection conn = null;
				TopicSession session = null;
				TopicSubscriber subscriber = null;
				try {
					conn = qs.getTopicConnection();
					conn.start();
					session = conn.createTopicSession(false, qs.getAckMode());
					Topic topic = session.createTopic(qs.getQueueName());
					subscriber = session.createDurableSubscriber(topic, qs.getSubscriptionName(), null, false);
					Message message = subscriber.receive(qs.getReceiveTimeOut());
	
					BytesMessage bm = (BytesMessage) message;
					byte buf[] = new byte[qs.getReadBytesLength()];
					readLen = bm.readBytes(buf, Math.min(len, qs.getReadBytesLength()));
					System.arraycopy(buf, 0, buffer, off, Math.max(readLen, 0));
					if(javax.jms.Session.CLIENT_ACKNOWLEDGE == qs.getAckMode()) {
						message.acknowledge();
					}
				} catch (Exception e) {
					logger.warn("Cannot make inputstream!", e);
				} finally {
					try {if(null != subscriber) subscriber.close();}catch(Exception e){}
					try {if(null != session) session.close();}catch(Exception e){}
					try {if(null != conn) conn.close();}catch(Exception e){}
				}
			}
		}
		return readLen;
	}

	/**
	 * Takes the text after the last '/' as the document id, so "docs/a/123" gives "123"; a value
	 * without '/' is used whole.
	 */
	private String getDocIdFromHNetUrl(HNetUrl up) {
		String docId = null;
		String url = up.getValue();
		int offset = url.lastIndexOf('/');
		if(-1 == offset) {
			docId = url;
		} else {
			docId = url.substring(offset+1);
		}

		return docId;
	}

	/**
	 * Gives the URL a new HNetFile backed by a temporary file when it has no file, or its file
	 * lacks a store or storage; a usable existing file is kept.
	 */
	private void prepareHNetUrlFile(HNetUrl up) throws IOException {
		HNetFile hnf = up.getFile();
		if(null == hnf || null == hnf.getFileStore() || null == hnf.getFileStore().getStorage()) {
			hnf = new HNetFile();
			File temp = IOUtils.createTempFile("_hnqc", ".tmp");
			hnf.setFileStore(new HNetFileStoreToFile(temp));
			up.setFile(hnf);
		}
	}
}
