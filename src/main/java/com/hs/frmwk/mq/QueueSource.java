/*
 * Holds the settings for one JMS destination and turns them into connections. The first call to
 * getQueueConnection or getTopicConnection resolves a connection factory, through JNDI or by
 * instantiating a class, and caches it; every call then creates a new connection from the cached
 * factory. The queue and topic paths keep separate caches but both resolve
 * queueConnectionFactoryName. getDocumentPublishAgent works the same way for a publish agent
 * factory loaded by class name. The constructor's defaults differ in places from those
 * DefaultQueueSourceProvider applies, so a source's values depend on who built it.
 */
package com.hs.frmwk.mq;

import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.DocumentPublishAgentFactory;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class QueueSource implements Serializable {
    static Logger logger = Logger.getLogger(QueueSource.class);

    /**
     * Cached after the first successful resolution; it stays null after a failure, so the next
     * call tries again.
     */
    private QueueConnectionFactory queueConnectionFactory;
    private TopicConnectionFactory topicConnectionFactory;
    /**
     * When true, the factory name is a JNDI lookup name; when false, it is a class name.
     * DefaultQueueSourceProvider never changes it, so configured sources always use JNDI.
     */
    private boolean useJndi = true;
    private String jndiInitialContextFactory;
    private String jndiProviderUrl;
    private String queueConnectionFactoryName;
    private int ackMode;
    private boolean p2pMode;
    /**
     * DefaultQueueSourceProvider sets neither multicast field, so configured sources keep true and
     * 0.
     */
    private boolean multicast;
    private int multicastId;
    private String queueName;
    private String subscriptionName;
    private long receiveTimeOut;
    private int readBytesLength;
    private boolean readable;
    private boolean writable;
    private int deliveryMode;
    private int priority;
    private String attachPublishUrl;
    private String attachPublishAgentFactory;
    
    /**
     * Loaded lazily by getDocumentPublishAgent and then reused for every agent.
     */
    private DocumentPublishAgentFactory agentFactory=null;

    public QueueSource() {
        queueConnectionFactory = null;
        topicConnectionFactory = null;
        useJndi = true;
        jndiInitialContextFactory = null;
        jndiProviderUrl = null;
        queueConnectionFactoryName = "JmsQueueConnectionFactory";
        // Client acknowledgement and non-persistent delivery are the bean defaults;
        // DefaultQueueSourceProvider overrides them with auto acknowledgement and persistent
        // delivery unless configured otherwise.
        ackMode = javax.jms.Session.CLIENT_ACKNOWLEDGE;
        p2pMode = false;
        // "queue1" survives only for a source built outside the provider, which sets an empty
        // queue name when the element is missing.
        queueName = "queue1";
        subscriptionName = null;
        receiveTimeOut = 1L;
        readBytesLength = 4096;
        readable = true;
        writable = true;
        deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
        priority = 5;
        attachPublishUrl = "";
        attachPublishAgentFactory = "";
        multicast = true;
        multicastId = 0;
    }

    public void setUseJndi(boolean useJndi) {
        this.useJndi = useJndi;
    }

    public boolean getUseJndi() {
        return this.useJndi;
    }

    public void setJndiInitialContextFactory(String jndiInitialContextFactory) {
        this.jndiInitialContextFactory = jndiInitialContextFactory;
    }

    public String getJndiInitialContextFactory() {
        return this.jndiInitialContextFactory;
    }

    public void setJndiProviderUrl(String jndiProviderUrl) {
        this.jndiProviderUrl = jndiProviderUrl;
    }

    public String getJndiProviderUrl() {
        return this.jndiProviderUrl;
    }

    public void setQueueConnectionFactoryName(String queueConnectionFactoryName) {
        this.queueConnectionFactoryName = queueConnectionFactoryName;
    }

    public String getQueueConnectionFactoryName() {
        return this.queueConnectionFactoryName;
    }

    public void setAckMode(int ackMode) {
        this.ackMode = ackMode;
    }

    public int getAckMode() {
        return this.ackMode;
    }

    public void setP2pMode(boolean p2pMode) {
        this.p2pMode = p2pMode;
    }

    public boolean getP2pMode() {
        return this.p2pMode;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() {
        return this.queueName;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public String getSubscriptionName() {
        return this.subscriptionName;
    }

    public void setReceiveTimeOut(long receiveTimeOut) {
        this.receiveTimeOut = receiveTimeOut;
    }

    public long getReceiveTimeOut() {
        return this.receiveTimeOut;
    }

    public void setReadBytesLength(int readBytesLength) {
        this.readBytesLength = readBytesLength;
    }

    public int getReadBytesLength() {
        return this.readBytesLength;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean getReadable() {
        return this.readable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean getWritable() {
        return this.writable;
    }

    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() {
        return this.deliveryMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setAttachPublishUrl(String attachPublishUrl) {
        this.attachPublishUrl = attachPublishUrl;
    }

    public String getAttachPublishUrl() {
        return this.attachPublishUrl;
    }

    public void setAttachPublishAgentFactory(String attachPublishAgentFactory) {
        this.attachPublishAgentFactory = attachPublishAgentFactory;
    }

    public String getAttachPublishAgentFactory() {
        return this.attachPublishAgentFactory;
    }

    public void setMulticast(boolean b) {
        this.multicast = b;
    }

    public boolean getMulticast() {
        return this.multicast;
    }

    public void setMulticastId(int multicastId) {
        this.multicastId = multicastId;
    }

    public int getMulticastId() {
        return this.multicastId;
    }

    public TopicConnection getTopicConnection()
            throws JMSException, NamingException {
        // The factory is resolved only once; later calls go straight to createTopicConnection.
        if (null == topicConnectionFactory) {
            if (useJndi) {
                Context context = null;
                // With a provider URL, the context is built from the URL and the configured
                // context factory; Hashtable rejects null values, so jndiInitialContextFactory
                // must then be non-null. Without a URL, the environment's default InitialContext
                // is used.
                if (null != jndiProviderUrl && !"".equals(jndiProviderUrl)) {
                    Hashtable props = new Hashtable();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Context.PROVIDER_URL: " + jndiProviderUrl);
                        logger.debug("Context.INITIAL_CONTEXT_FACTORY: " + jndiInitialContextFactory);
                    }
                    props.put(Context.PROVIDER_URL, jndiProviderUrl);
                    props.put(Context.INITIAL_CONTEXT_FACTORY, jndiInitialContextFactory);

                    context = new InitialContext(props);
                } else {
                    context = new InitialContext();
                }
                // The lookup uses queueConnectionFactoryName, so on this path the bound object
                // must implement TopicConnectionFactory or the cast throws ClassCastException and
                // nothing is cached.
                topicConnectionFactory = (TopicConnectionFactory) context.lookup(queueConnectionFactoryName);
            } else {
                // Without JNDI, the factory name is taken as a class name and instantiated through
                // its no-argument constructor via the context class loader. Failures here are logged
                // and rethrown as JMSException.
                try {
                    Class factoryClass =
                            Thread.currentThread().getContextClassLoader().loadClass(queueConnectionFactoryName);
                    topicConnectionFactory = (TopicConnectionFactory) factoryClass.newInstance();
                } catch (ClassNotFoundException e) {
                    logger.error("Cannot find context classloader!", e);
                    throw factoryError("Cannot load topic connection factory: " + queueConnectionFactoryName, e);
                } catch (InstantiationException e) {
                    logger.error("Cannot instantiate topic connection factory!", e);
                    throw factoryError("Cannot instantiate topic connection factory: " + queueConnectionFactoryName, e);
                } catch (IllegalAccessException e) {
                    logger.error("Cannot instantiate queue connection factory!", e);
                    throw factoryError("Cannot instantiate topic connection factory: " + queueConnectionFactoryName, e);
                }
            }
        }
        // Each call returns a new connection; closing it is left to the caller.
        return topicConnectionFactory.createTopicConnection();
    }

    public QueueConnection getQueueConnection()
            throws JMSException, NamingException {
        if (null == queueConnectionFactory) {
            if (useJndi) {
                Context context = null;
                if (null != jndiProviderUrl && !"".equals(jndiProviderUrl)) {
                    Hashtable props = new Hashtable();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Context.PROVIDER_URL: " + jndiProviderUrl);
                        logger.debug("Context.INITIAL_CONTEXT_FACTORY: " + jndiInitialContextFactory);
                    }
                    props.put(Context.PROVIDER_URL, jndiProviderUrl);
                    props.put(Context.INITIAL_CONTEXT_FACTORY, jndiInitialContextFactory);

                    context = new InitialContext(props);
                } else {
                    context = new InitialContext();
                }
                // An object of another type raises ClassCastException here and leaves the cache
                // empty, so the lookup is repeated on the next call.
                queueConnectionFactory = (QueueConnectionFactory) context.lookup(queueConnectionFactoryName);
            } else {
                // The name must denote a class the context class loader can find, with an
                // accessible no-argument constructor; the three failures are each logged and
                // rethrown through factoryError.
                try {
                    Class factoryClass =
                            Thread.currentThread().getContextClassLoader().loadClass(queueConnectionFactoryName);
                    queueConnectionFactory = (QueueConnectionFactory) factoryClass.newInstance();
                } catch (ClassNotFoundException e) {
                    logger.error("Cannot find context classloader!", e);
                    throw factoryError("Cannot load queue connection factory: " + queueConnectionFactoryName, e);
                } catch (InstantiationException e) {
                    logger.error("Cannot instantiate queue connection factory!", e);
                    throw factoryError("Cannot instantiate queue connection factory: " + queueConnectionFactoryName, e);
                } catch (IllegalAccessException e) {
                    logger.error("Cannot instantiate queue connection factory!", e);
                    throw factoryError("Cannot instantiate queue connection factory: " + queueConnectionFactoryName, e);
                }
            }
        }
        // A new queue connection is created on every call, even though the factory is shared.
        return queueConnectionFactory.createQueueConnection();
    }

    /**
     * A JMSException takes only a message, so the original exception is attached as its linked
     * exception and callers can still reach the loading or instantiation failure.
     */
    private static JMSException factoryError(String message, Exception cause) {
        JMSException ex = new JMSException(message);
        ex.setLinkedException(cause);
        return ex;
    }
    
    /**
     * Loads the agent factory class once and reuses it. Each call asks it for an agent built from
     * the publish URL and the subscription name. A source with no agent factory has no agent.
     */
    public DocumentPublishAgent getDocumentPublishAgent() {
        DocumentPublishAgent agent=null;
        try {
            // A failed load leaves agentFactory null, so the next call tries to load the class
            // again.
            if (null==agentFactory) {
                ClassLoader cl=Thread.currentThread().getContextClassLoader();
                Class clazz=cl.loadClass(this.attachPublishAgentFactory);
                this.agentFactory=(DocumentPublishAgentFactory)clazz.newInstance();
            }
            // Only the agent is requested on each call; the factory instance is shared by all
            // calls on this source.
            agent=agentFactory.getAgent(this.attachPublishUrl, this.subscriptionName);
        } catch (Exception e) {
            // Any exception, including a ClassCastException from a class that is not a
            // DocumentPublishAgentFactory, ends here; only the factory class name is logged and
            // null is returned.
            logger.error("Cannot get document publish agent: "+this.attachPublishAgentFactory);
        }
        return agent;
    }
}
