/*
 * Builds a registry of named JMS queue sources from Avalon configuration, which may be swapped for
 * an external configuration found through the "extern" attribute. configure must run first: it
 * fills the name-to-source map, records the default name and rebinds each source in JNDI under its
 * resource name. initialize then rebinds the provider itself under the interface's class name.
 * Lookups by name, or by the configured default, read that map and return null when the name is
 * not found.
 */
package com.hs.frmwk.mq;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

public class DefaultQueueSourceProvider extends AbstractAvalonComponent implements QueueSourceProvider, Configurable, Initializable, Serviceable {
    /**
     * The logger category is the interface, so this class's messages appear under
     * QueueSourceProvider.
     */
    static Logger logger = Logger.getLogger(QueueSourceProvider.class);

    /**
     * Maps each source name to its QueueSource and stays null until configure runs; when two
     * children share a name, the later one replaces the earlier entry.
     */
    private HashMap sourceMap = null;

    private String defaultSourceName = null;

    public void configure(Configuration defConfiguration) throws ConfigurationException {
        //-- Get external configuration if it is defined.
        Configuration configuration = null;

        // An empty or missing "extern" skips the repository; the value is passed through
        // StringUtils.replaceByProperties before it is checked.
        String systemId=defConfiguration.getAttribute("extern","");
        systemId=StringUtils.replaceByProperties(systemId);

        if (!"".equals(systemId)){
            configuration = ConfigurationRepository.getConfiguration(systemId,defConfiguration.getName());
        }
        // Falls back to the inline configuration both when no extern id is given and when the
        // repository returns null for it.
        if (null == configuration){
            configuration = defConfiguration;
        }

        sourceMap = new HashMap();

        //-- Get initial context
        InitialContext context = null;
        try {
            // A failed context only disables the resource binding below; sources are still built
            // and put in the map.
            context = new InitialContext();
        } catch (Exception e) {
            logger.warn("Cannot bind object to inital context!", e);
        }

        // Avalon's getAttribute without a default throws ConfigurationException when the attribute
        // is missing, so the "default" attribute is required.
        defaultSourceName = configuration.getAttribute("default");

        Configuration[] sourceConfs = configuration.getChildren();

        int sourceConfsCount = sourceConfs.length;
        // Every child element becomes a source, whatever its element name.
        for (int i=0;i!=sourceConfsCount;i++){
            Configuration sourceConf = sourceConfs[i];

            //-- Get attributes
            String name = sourceConf.getAttribute("name","name"+i);
            // Missing names fall back to the child's position: the third child (i = 2) gets name
            // "name2" and resource "queuesource2".
            String resource = sourceConf.getAttribute("resource","queuesource"+i);

            //-- Get queue source parameters
            String jndiInitialContextFactory = sourceConf.getChild("jndiInitialContextFactory").getValue("");
            // Avalon's getChild returns an empty child for a missing element, so each getValue
            // default applies when the element is absent.
            String jndiProviderUrl = sourceConf.getChild("jndiProviderUrl").getValue("");
            String queueConnectionFactoryName = sourceConf.getChild("queueConnectionFactoryName").getValue("JmsQueueConnectionFactory");
            String queueName = sourceConf.getChild("queueName").getValue("");
            String subscriptionName = sourceConf.getChild("subscriptionName").getValue("");

            //-- Special case: directions
            //-- we assume that is readable and writeable
            boolean readable = true;
            boolean writable = true;

            //-- Read remiaing parameters
            String deliveryMode = sourceConf.getChild("deliveryMode").getValue("persistent");
            String ackMode = sourceConf.getChild("ackMode").getValue("auto");

            int priority = sourceConf.getChild("priority").getValueAsInteger(5);
            long receiveTimeOut = sourceConf.getChild("receiveTimeOut").getValueAsLong(1L);
            int readBytesLength = sourceConf.getChild("readBytesLength").getValueAsInteger(4096);

            String attachPublishUrl = sourceConf.getChild("attachPublishUrl").getValue("");
            String attachPublishAgentFactory = sourceConf.getChild("attachPublishAgentFactory").getValue("");

            QueueSource source = new QueueSource();
            source.setJndiInitialContextFactory(jndiInitialContextFactory);
            source.setJndiProviderUrl(jndiProviderUrl);
            source.setQueueConnectionFactoryName(queueConnectionFactoryName);
            source.setQueueName(queueName);
            // A queue (point to point) rather than a topic.
            source.setP2pMode(sourceConf.getChild("p2pMode").getValueAsBoolean(false));
            source.setSubscriptionName(subscriptionName);
            source.setReadable(readable);
            source.setWritable(writable);
            // Only the exact string "persistent" selects PERSISTENT; any other value, such as
            // "Persistent", gives NON_PERSISTENT. The default here is "persistent", unlike the
            // NON_PERSISTENT default in QueueSource's constructor.
            source.setDeliveryMode("persistent".equals(deliveryMode) ? javax.jms.DeliveryMode.PERSISTENT : javax.jms.DeliveryMode.NON_PERSISTENT);
            // "auto" and "client" map to their session modes; every other string, including a
            // misspelling, falls through to DUPS_OK_ACKNOWLEDGE.
            source.setAckMode(
                    "auto".equals(ackMode) ? javax.jms.Session.AUTO_ACKNOWLEDGE :
                    "client".equals(ackMode) ? javax.jms.Session.CLIENT_ACKNOWLEDGE :
                                               javax.jms.Session.DUPS_OK_ACKNOWLEDGE);
            source.setPriority(priority);
            source.setReceiveTimeOut(receiveTimeOut);
            source.setReadBytesLength(readBytesLength);
            source.setAttachPublishUrl(attachPublishUrl);
            source.setAttachPublishAgentFactory(attachPublishAgentFactory);

            // The map entry is made before binding, so a source can be found by name even when its
            // JNDI bind fails.
            sourceMap.put(name,source);

            if (null != resource && !"".equals(resource) && null != context){
                try {
                    // rebind replaces any object already bound under the same resource name.
                    context.rebind(resource,source);
                } catch (Exception e) {
                    logger.warn("Cannot bind resource to initial context!",e);
                }
            }
        }

    }

    public void initialize() {
        try {
            InitialContext context = new InitialContext();
            // Other code can fetch this provider from JNDI under the interface's fully qualified
            // class name.
            context.rebind(QueueSourceProvider.class.getName(),this);
        } catch (Exception e) {
            // binding the provider is optional; failures are only logged
            logger.warn("Cannot bind " + QueueSourceProvider.class.getName() + "!", e);
        }
    }

    public void service(ServiceManager manager) throws ServiceException {
    }

    public QueueSource getDefaultQueueSource() {
        // Returns null when the configured default matches no child's name.
        return getQueueSource(defaultSourceName);
    }

    public QueueSource getQueueSource(String name) {
        QueueSource source = null;
        try {
            // Unknown names give null. If configure has not run, the map is null; the resulting
            // exception is caught and logged, and null is returned.
            source = (QueueSource) sourceMap.get(name);
        } catch (Exception e) {
            logger.warn("Cannot get source from hash map!", e);
        }
        return source;
    }

}
