package com.hs.frmwk.util;

import com.hs.frmwk.mq.QueueSource;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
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
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * <code>JmsUtils</code> encapsulates the <code>static</code> JMS related utility methods.
 */
public class JmsUtils
{
    static Logger logger = Logger.getLogger(JmsUtils.class);
    /**
     * This is the chunk size used when reading a bytes message body.
     */
    public static final int BUFFER_LEN = 4096;

    /**
     * Receive a message from the Queue using the connection to the queue specified by the
     * <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the queue.
     * @param receiver The <code> QueueReceiver</code> object used for receiving the message..
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     * @return <code>Message</code> - the message, received from the queue.
     */
    public static Message receiveMessage(final QueueSource qs, final QueueReceiver receiver)
        throws JMSException, NamingException
    {
        // The call returns null if no message arrives within the timeout. A timeout of zero never
        // expires, so it blocks until a message comes.
        return receiver.receive(qs.getReceiveTimeOut());
    }

    /**
     * Receive a message from the Topic using the connection to the queue specified by the
     * <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the queue.
     * @param subscriber The <code> TopicSubscriber</code> object used for retreiving the message.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     * @return <code>Message</code> - the message, received from the topic.
     */
    public static Message receiveMessage(final QueueSource qs, final TopicSubscriber subscriber)
        throws JMSException, NamingException
    {
        // The same timeout rule applies as for the queue receiver: null on timeout, and zero waits
        // without limit.
        return subscriber.receive(qs.getReceiveTimeOut());
    }

    /**
     * Receive a message from the Queue/Topic using the connection to the queue specified by the
     * <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the queue.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     * @return <code>Message</code> - the message, received from the queue/topic.
     */
    public static Message receiveMessage(final QueueSource qs) throws JMSException,
        NamingException
    {
        Message msg = null;

        // In point-to-point mode a queue is used. Otherwise the same name is used as a topic name.
        if (qs.getP2pMode())
        {
            QueueConnection conn = null;
            QueueSession session = null;
            QueueReceiver receiver = null;

            try
            {
                conn = qs.getQueueConnection();
                // The connection must be started before the receive, because JMS delivers nothing
                // to consumers of a stopped connection.
                conn.start();
                // The session is not transacted, and acknowledgement follows the mode from qs.
                session = conn.createQueueSession(false, qs.getAckMode());
                final Queue queue = session.createQueue(qs.getQueueName());
                receiver = session.createReceiver(queue);
                msg = receiveMessage(qs, receiver);
            }
            catch (JMSException e)
            {
                throw e;
            }
            catch (NamingException e)
            {
                throw e;
            }
            finally
            {
                // Consumer, session and connection close in that order. Each close ignores its own
                // failure so the later ones still run.
                if (null != receiver)
                {
                    try
                    {
                        receiver.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != session)
                {
                    try
                    {
                        session.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != conn)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        else
        {
            TopicConnection conn = null;
            TopicSession session = null;
            TopicSubscriber subscriber = null;
            Topic topic = null;

            try
            {
                conn = qs.getTopicConnection();
                conn.start();
                session = conn.createTopicSession(false, qs.getAckMode());
                topic = session.createTopic(qs.getQueueName());
                // A durable subscription keeps messages published while no subscriber is active,
                // so each call picks up the next one. JMS requires the connection to carry a
                // client ID for this.
                subscriber = session.createDurableSubscriber(topic, qs.getSubscriptionName());
                msg = receiveMessage(qs, subscriber);
            }
            catch (JMSException e)
            {
                throw e;
            }
            catch (NamingException e)
            {
                throw e;
            }
            finally
            {
                if (null != subscriber)
                {
                    try
                    {
                        subscriber.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != session)
                {
                    try
                    {
                        session.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != conn)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Send a byte array message to the Queue using the connection to the queue specified by the
     * <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the queue.
     * @param session The <code>QueueSession</code> object.
     * @param sender The <code>QueueSender</code> object.
     * @param bytes The byte array.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     */
    public static void sendMessage(final QueueSource qs, final QueueSession session,
        final QueueSender sender, final byte[] bytes) throws JMSException, NamingException
    {
        final BytesMessage msg = session.createBytesMessage();
        // The whole array becomes the body. An empty array sends an empty body.
        msg.writeBytes(bytes, 0, bytes.length);
        // A time to live of zero means the message never expires.
        sender.send(msg, qs.getDeliveryMode(), qs.getPriority(), 0L);
    }

    /**
     * Send a byte array message to the Topic using the connection to the specified by the
     * <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the Topic.
     * @param session The <code>TopicSession</code> object.
     * @param topic The <code>Topic</code> object.
     * @param publisher The <code>TopicPublisher</code> object.
     * @param bytes The byte array.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     */
    public static void sendMessage(final QueueSource qs, final TopicSession session,
        final Topic topic, final TopicPublisher publisher, final byte[] bytes)
        throws JMSException, NamingException
    {
        final BytesMessage msg = session.createBytesMessage();
        msg.writeBytes(bytes, 0, bytes.length);
        // The publisher sends to the given topic with delivery mode and priority from qs. A time
        // to live of zero means the message never expires.
        publisher.publish(topic, msg, qs.getDeliveryMode(), qs.getPriority(), 0L);
    }

    /**
     * Send a byte array message to the Queue/Topic using the connection to the queue specified by
     * the <code>qs</code>.
     *
     * @param qs The QueueSource object that specifies the connection to the queue.
     * @param bytes The byte array.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     */
    public static void sendMessage(final QueueSource qs, final byte[] bytes) throws JMSException,
        NamingException
    {
        if (qs.getP2pMode())
        {
            QueueConnection conn = null;
            QueueSession session = null;
            QueueSender sender = null;

            try
            {
                conn = qs.getQueueConnection();
                // Starting a connection only affects delivery to consumers; sending works either
                // way.
                conn.start();
                session = conn.createQueueSession(false, qs.getAckMode());
                final Queue queue = session.createQueue(qs.getQueueName());
                // Every call opens and closes its own connection, session and sender.
                sender = session.createSender(queue);
                sendMessage(qs, session, sender, bytes);
            }
            catch (JMSException e)
            {
                throw e;
            }
            catch (NamingException e)
            {
                throw e;
            }
            finally
            {
                if (null != sender)
                {
                    try
                    {
                        sender.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != session)
                {
                    try
                    {
                        session.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != conn)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        else
        {
            TopicConnection conn = null;
            TopicSession session = null;
            TopicPublisher publisher = null;
            Topic topic = null;

            try
            {
                conn = qs.getTopicConnection();
                conn.start();
                session = conn.createTopicSession(false, qs.getAckMode());
                topic = session.createTopic(qs.getQueueName());
                // Only subscriptions that exist when the message is published, durable or active,
                // receive it.
                publisher = session.createPublisher(topic);
                sendMessage(qs, session, topic, publisher, bytes);
            }
            catch (JMSException e)
            {
                throw e;
            }
            catch (NamingException e)
            {
                throw e;
            }
            finally
            {
                if (null != publisher)
                {
                    try
                    {
                        publisher.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != session)
                {
                    try
                    {
                        session.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (null != conn)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Get the byte array, wrapped by the BYTE JMS message.
     *
     * @param message The JMS Byte message, whose content will be scanned to return a byte array.
     * @exception JMSException Any JMS API related exceptions.
     * @exception NamingException Any JNDI API related exceptions.
     * @return <code>byte[]</code> - a byte array.
     */
    public static byte[] getBytesFromMessage(final Message message)
        throws JMSException, NamingException
    {
        byte[] msgBytes = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream(BUFFER_LEN);
            final byte[] bytes = new byte[BUFFER_LEN];
            int readLen;
            // The message must be a BytesMessage. Any other type fails this cast.
            final BytesMessage msg = (BytesMessage) message;

            // readBytes reads from the current body position and returns -1 once the body is
            // exhausted.
            for (readLen = msg.readBytes(bytes, BUFFER_LEN); -1 != readLen;
                readLen = msg.readBytes(bytes, BUFFER_LEN))
            {
                baos.write(bytes, 0, readLen);
            }

            // An empty body gives a zero-length array, not null.
            msgBytes = baos.toByteArray();
        }
        catch (JMSException e)
        {
            throw e;
        }
        finally
        {
            if (null != baos)
            {
                try
                {
                    // Closing a ByteArrayOutputStream has no effect; the bytes are already copied.
                    baos.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return msgBytes;
    }
}
