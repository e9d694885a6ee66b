/*
 * Builds a pool of RMTransportImpl instances, one per rmengine child of the rmengines element, and
 * hands them out either in rotation or by host and port. Configuration comes from
 * ConfigurationRepository when the extern attribute names a system id that resolves, and otherwise
 * from the configuration passed in. The manager binds itself into JNDI under the resource
 * attribute during configure, and under the RMTransportManager interface name during initialize.
 * Avalon calls configure before initialize, so both lookup paths reach the same array and map.
 */
package com.hs.frmwk.adapters.rmengine;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class DefaultRMTransportManager extends AbstractAvalonComponent
                                       implements RMTransportManager,
                                                  Configurable, Initializable,
                                                  Serializable {
    static Logger logger = Logger.getLogger(DefaultRMTransportManager.class);

    /**
     * Keyed by "host:port", so host rm1 and port 7000 give "rm1:7000"; a repeated pair overwrites
     * the earlier map entry while both stay in the array.
     */
    private Map rmtMap = null;
    private RMTransport[] rmTransports = null;
    private int rmtCount = 0;
    /**
     * Next array slot handed out by getRMTransport(); it wraps to 0 after the last slot.
     */
    private int curRmtIndex = 0;
    private String resource = "";

    public void configure(Configuration defConfiguration)
            throws ConfigurationException {
        Configuration configuration = null;
        String systemId = StringUtils.replaceByProperties(
            defConfiguration.getAttribute("extern", ""));
        if (!"".equals(systemId)) {
            configuration =
                    ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
        }
        if (null == configuration) {
            configuration = defConfiguration;
        }
        // The one-argument getAttribute throws ConfigurationException when resource is absent, so
        // the attribute must be present even if empty.
        resource = configuration.getAttribute("resource");

        rmtMap = new HashMap();
        Configuration rmEnginesConf =
            configuration.getChild("rmengines");
        Configuration[] rmEngineConfs =
            rmEnginesConf.getChildren("rmengine");
        rmtCount = rmEngineConfs.length;
        rmTransports = new RMTransport[rmtCount];
        for (int i = 0; i != rmtCount; i++) {
            String host = rmEngineConfs[i].getAttribute("host");
            // A missing host or a non-integer port throws ConfigurationException and aborts
            // configuration.
            int port = rmEngineConfs[i].getAttributeAsInteger("port");

            RMTransportImpl rmt = new RMTransportImpl();
            rmt.setServer(host);
            rmt.setPort(port);

            rmTransports[i] = rmt;

            String rmeName = new StringBuffer(host).append(':').
                append(port).
                toString();
            rmtMap.put(rmeName, rmt);
        }

        // naming service 등록
        if (null != resource && !"".equals(resource)) {
            try {
                InitialContext context = new InitialContext();
                context.rebind(resource, this);
            } catch (Exception e) {
                logger.fatal("Cannot set " + resource + " in the initial context!", e);
            }
        }
    }

    public void initialize() throws Exception {
        try {
            InitialContext context = new InitialContext();
            // Bound under the interface name whether or not "resource" was set; failures are
            // only logged.
            context.rebind(RMTransportManager.class.getName(), this);
        } catch (Exception e) {
            logger.fatal("Cannot set " + RMTransportManager.class.getName()
                + " in the initial context!", e);
        }

    }

    public RMTransport getRMTransport() {
        RMTransport trans = rmTransports[curRmtIndex];
        // Round robin ...
        curRmtIndex = (curRmtIndex + 1) % rmtCount;
        return trans;
    }

    /**
     * Builds the same "host:port" key as configure(); returns null when no engine was configured
     * for that pair.
     */
    public RMTransport getRMTransport(String host, int port) {
        String rmeName = new StringBuffer(host).append(':').
            append(port).
            toString();
       return (RMTransport)rmtMap.get(rmeName);
    }
}
