/*
 * Reads its settings from an Avalon configuration, builds a command processor, registers itself
 * and its multicast queue sources in JNDI, and then opens one listener thread per configured port.
 * The container has to call configure, service, initialize and start in that order: configure
 * picks the processor class and ports, service supplies the selector, shell, socket manager and
 * thread-pool provider, initialize creates the processor, and start opens the sockets. Each
 * listener accepts connections, wraps each socket with the shared processor in a SocketConnection
 * and runs it. Ordinary ports run it on the default thread pool, while the optional admin port
 * gives each connection its own ManagedThread. stop() clears each listener's flag and closes its
 * server socket.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.server.multicast.MulticastReceiver;
import com.hs.frmwk.server.sockets.ServerSocketFactory;
import com.hs.frmwk.server.sockets.SocketManager;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.server.thread.ThreadPool;
import com.hs.frmwk.server.thread.ThreadPoolProvider;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.util.StringUtils;
import com.hs.net.sopool.PoolableSocketFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Default Server. Listens on the configured ports and hands incoming
 * connections to a command processor.
 */
 public class DefaultServer extends AbstractAvalonComponent 
implements Server, Configurable, Startable, Initializable, Serviceable {
    static Logger logger = Logger.getLogger(DefaultServer.class);
    /**
     * Used when the configuration gives no port, or when its port text parses to no numbers at
     * all.
     */
    public static final int DEFAULT_PORT = 9030;
    private int id = 0;
    private String name = "";
    /**
     * Ports to listen on, one listener thread each. start() and stop() walk the first portCount
     * entries, and start() treats ports[0] and ports[portCount-1] as the bounds of the allowed
     * admin-port range.
     */
    private int[] ports = { DEFAULT_PORT };
    /**
     * configure() sets this together with ports, and it is never below 1 after configure(). It
     * sizes mainThreads and bounds the loops in start() and stop().
     */
    private int portCount = 1;
    /**
     * Local address for every listener. null, the default and the result of a bind value of "",
     * "*" or none, makes open() create sockets without an address.
     */
    private java.net.InetAddress bindTo = null;
    /**
     * Accept-queue length passed to the socket factories only when it is positive. The default -1,
     * or any value of 0 or less, makes open() call the port-only factory method.
     */
    private int backlog = -1;
    /**
     * Both paths go to ConnectionSourceRepository.loadMulticastInformation in initialize(), and
     * only when multicastInfoPath is non-empty.
     */
    private String multicastInfoPath = null;
    private String multicastDirPath = null;
    /**
     * JNDI names that initialize() looks up to fill the two queue-source fields below.
     */
    private String multicastOutQueueSourceName = null;
    private String multicastInQueueSourceName = null;
    /**
     * Left null when the JNDI lookup fails. start() creates a MulticastReceiver only for a source
     * that is not null.
     */
    private QueueSource multicastOutQueueSource = null;
    private QueueSource multicastInQueueSource = null;
    /**
     * Chosen in configure() and instantiated in initialize(). It falls back to HNetProcessor when
     * no class is named or the named class cannot be loaded.
     */
    private Class processorClazz = null;
    /**
     * One processor instance is shared by every SocketConnection on every port.
     */
    private CommandProcessor processor = null;
    /**
     * Listener threads created in start(). Index i listens on ports[i].
     */
    private MainSocketThread[] mainThreads = null;
    private CommandServiceSelector selector = null;
    /**
     * Script sourced at the end of start(), after the listeners and multicast receivers are
     * running.
     */
    private String shellSource = null;
    /**
     * Script sourced during initialize(), with the shell variable "serverPorts" set to the ports
     * array.
     */
    private String onInitShellSource = null;
    private Shell shell = null;
    private SocketManager socketManager = null;
    private ThreadPoolProvider threadPoolProvider = null;
    private ThreadPool threadPool = null;
    /**
     * These four values are copied into the processor only in initialize(), so changing them
     * through the setters afterwards does not reach the existing processor.
     */
    private boolean headerWithoutRequestedCommandId = true;
    private int connectionTimeout = 0;
    private int connectionTimeoutForHeader = 4000;
    /**
     * Applied with setTcpNoDelay to every accepted socket. configure() leaves it true unless the
     * value is exactly "false".
     */
    private boolean tcpNoDelay = true;
    private boolean accessMonitoring = false;
    /**
     * configure() sets this false only for the exact text "false". start() also sets it false when
     * there is only one port.
     */
    private boolean useAdminPort = true;
    /**
     * Stays 0 when the adminPort value is absent or not an integer. With 0, start() finds it below
     * ports[0] and moves it to the highest configured port.
     */
    private int adminPort = 0;
    /**
     * Both factories are set in start(): the first from the socket manager's "plain" factory, the
     * second newly created. open() picks one by socketPoolEnabled.
     */
    private ServerSocketFactory theServerSocketFactory = null;
    private PoolableSocketFactory thePoolableServerSocketFactory = null;
    /**
     * Class-wide switch read once when the class loads. It decides which factory every listener's
     * open() uses.
     */
    private static boolean socketPoolEnabled = true;
    
    static {
    	String tmp = System.getProperty (DefaultServer.class.getName()+".socketPoolEnabled");
    	// Only the exact text "false" disables pooling. An absent property (null) or any other
    	// value keeps it enabled.
    	socketPoolEnabled = ! ("false".equals (tmp));
    }

    /**
     * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
     */
    public void configure(Configuration defConfiguration) 
    throws ConfigurationException {
    	// An "extern" attribute redirects to a configuration held in ConfigurationRepository under
    	// that system id and this element's name. If the attribute is empty or the repository
    	// returns null, the given configuration is used as is.
    	Configuration configuration = null;
    	String systemId = StringUtils.replaceByProperties (defConfiguration.getAttribute ("extern", ""));
    	if (! "".equals (systemId)) {
    		configuration = ConfigurationRepository.getConfiguration (systemId, defConfiguration.getName());
    	}
    	if (null == configuration) {
    		configuration = defConfiguration;
    	}
        // A missing or non-numeric id gives 0. initialize() may later replace it with a JNDI
        // value.
        id = configuration.getChild("id").getValueAsInteger(0);
        multicastInfoPath = StringUtils.replaceByProperties (configuration.getChild("multicast").getValue("${phoenix.home}/conf/srvinfos.xml"));
        multicastDirPath = StringUtils.replaceByProperties (configuration.getChild("multicastdir").getValue("${phoenix.home}/multicast"));
        multicastOutQueueSourceName = configuration.getChild("multicastOutQueueSource").getValue("mq.jhoms.out");
        multicastInQueueSourceName = configuration.getChild("multicastInQueueSource").getValue("mq.jhoms.in");
        // getValue() without a default throws ConfigurationException when "name" has no value,
        // which aborts configure() here.
        name = configuration.getChild("name").getValue();
        String portsString = StringUtils.replaceByProperties (
            configuration.getChild("port").getValue(Integer.toString(DefaultServer.DEFAULT_PORT)));
        // If parsing yields an empty array, the next lines fall back to the single default port.
        // start() later assumes the first and last entries bound the range, so the order returned
        // here matters for the admin-port check.
        ports = StringUtils.parseNumberRange (portsString);
        portCount = ports.length;
        if (portCount < 1) {
            ports = new int[] { DefaultServer.DEFAULT_PORT };
            portCount = 1;
        }
        // null, "" and "*" all leave bindTo unset, so sockets are opened without an address.
        String bind = configuration.getChild("bind").getValue(null);
        // An address that cannot be resolved is only logged, and bindTo keeps its earlier value,
        // null on a first configure().
        try {
            if ((null != bind) && !"".equals(bind) && !"*".equals(bind)) {
                bindTo = java.net.InetAddress.getByName(bind);
            }
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.WARN)) {
                logger.warn("Cannot bind this address: " + bind, e);
            }
        }
        backlog = configuration.getChild("backlog").getValueAsInteger(-1);
        headerWithoutRequestedCommandId = 
            configuration.getChild("headerWithoutRequestedCommandId").getValueAsBoolean(true);
        connectionTimeout =
            configuration.getChild("connectionTimeout").getValueAsInteger(0);
        connectionTimeoutForHeader =
            configuration.getChild("connectionTimeoutForHeader").getValueAsInteger(4000);
        // Only the exact value "false" turns Nagle's algorithm back on. A missing value or any
        // other text, "FALSE" included, leaves tcpNoDelay true.
        String tcpNoDelayParam = configuration.getChild ("tcpNoDelay").getValue (null);
        if ((null != tcpNoDelayParam) && ("false".equals (tcpNoDelayParam))) {
            tcpNoDelay = false;
        }
        else {
            tcpNoDelay = true;
        }
        accessMonitoring = ("true".equals (configuration.getChild ("accessMonitoring").getValue ("false")));
        useAdminPort = !("false".equals (configuration.getChild ("useAdminPort").getValue ("true")));
        String adminPortParam = configuration.getChild ("adminPort").getValue (null);
        // parseInt(null) throws NumberFormatException, so a missing adminPort element leaves the
        // field at 0 rather than failing configure().
        try {
        	adminPort = Integer.parseInt (adminPortParam);
        } catch (Exception ignore) {}
        String processorName = configuration.getChild("processor").getValue("");
        if ((null != processorName) && !"".equals(processorName)) {
            try {
                // The context class loader of the configuring thread resolves the class. Any
                // loading failure is logged and replaced by HNetProcessor, so configure() never
                // fails on a bad processor name.
                processorClazz = Thread.currentThread().getContextClassLoader().
                    loadClass(processorName);
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("Cannot load processor: " + processorName);
                }
                processorClazz = HNetProcessor.class;
            }
        } else {
            processorClazz = HNetProcessor.class;
        }
        // The "onInit" and "source" children under "shell" become the init-time and start-time
        // scripts, and either may stay null.
        onInitShellSource = StringUtils.replaceByProperties (configuration.getChild("shell").getChild("onInit").getValue(null));
        shellSource = StringUtils.replaceByProperties (configuration.getChild("shell").getChild("source").getValue(null));
    }

    /**
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() 
    throws Exception {
        // Instantiate processor
        try {
            // A null processorClazz (configure() not called), a class without a public no-argument
            // constructor, or one that is not a CommandProcessor (ClassCastException) all end in
            // the catch and fall back to HNetProcessor.
            processor = (CommandProcessor) processorClazz.newInstance();
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.WARN)) {
                logger.warn("Instantiated an alternate processor: " + processorClazz);
            }
            processor = new HNetProcessor();
            if (logger.isInfoEnabled()) {
                logger.info("A HNetProcessor has been instantiated as a processor.");
            }
        }
        // Settings are copied once here, so the setters for these values only take effect if
        // called before initialize().
        processor.setHeaderWithoutRequestedCommandId(headerWithoutRequestedCommandId);
        processor.setConnectionTimeout(connectionTimeout);
        processor.setConnectionTimeoutForHeader(connectionTimeoutForHeader);
        processor.setAccessMonitoring(accessMonitoring);
        if (logger.isInfoEnabled()) {
            logger.info("Command Processor has been instantiated: " + processor
                + "(timeout:" + connectionTimeout + "," +
                "timeout4header: " + connectionTimeoutForHeader + "," +
                "header w/o CMDID: " + headerWithoutRequestedCommandId + ")");
        }
        // All JNDI work shares one try whose catch ignores everything. If creating InitialContext
        // or the rebind of this server fails, the queue lookups, the init shell script and the
        // local server id lookup are all skipped silently.
        try {
            InitialContext context = new InitialContext();
            // Binds this server under the Server interface's class name so other code can find it
            // through JNDI.
            context.rebind (Server.class.getName(), this);
            try {
            	// Each lookup has its own catch, so a missing queue source leaves that field null
            	// without stopping the other lookup.
            	multicastOutQueueSource = (QueueSource)context.lookup (multicastOutQueueSourceName);
            } catch (Exception ignore) {}
            try {
            	multicastInQueueSource = (QueueSource)context.lookup (multicastInQueueSourceName);
            } catch (Exception ignore) {}
            // A found source is published twice: under a fixed JNDI name and in
            // ConnectionSourceRepository.
            if (null != multicastOutQueueSource) {
                context.rebind ("multicast.out.queue", multicastOutQueueSource);
                ConnectionSourceRepository.setMulticastOutQueueSource (multicastOutQueueSource);
            }
            if (null != multicastInQueueSource) {
                context.rebind ("multicast.in.queue", multicastInQueueSource);
                ConnectionSourceRepository.setMulticastInQueueSource (multicastInQueueSource);
            }
            // Failures of the init script are logged and do not stop initialize(). The stack trace
            // is logged only when debug logging is on.
            if ((null != onInitShellSource) && !"".equals(onInitShellSource)) {
                try {
                    // The script sees the configured ports as the variable "serverPorts".
                    shell.set("serverPorts", ports);
                    shell.setOut (System.out);
                    shell.setErr (System.err);
                    shell.source (onInitShellSource);
                } catch (Exception e) {
                    if (logger.isEnabledFor(Priority.ERROR)) {
                        if (logger.isDebugEnabled()) {
                            logger.error("Cannot exec bean shell: " 
                                + e.getMessage(), e);
                        } else {
                            logger.error("Cannot exec bean shell: " 
                                + e.getMessage());
                        }
                    }
                }
            }
            // Builds the key as the Server class name plus ".localServerId". A String bound there
            // overrides the configured id, for example "7" gives id 7, and a non-numeric value
            // throws into the ignoring catch so id keeps its old value.
            String localServerIdKey = new StringBuffer (Server.class.getName())
            	.append (".localServerId").toString();
            String localServerId = (String)context.lookup (localServerIdKey);
            if (null != localServerId) {
                id = new Integer (localServerId).intValue();
            }
        } catch (Exception ignore) {}
        // This block sits outside the JNDI try, so multicast information is loaded even when JNDI
        // failed, using whichever id is current: JNDI, configured, or 0.
        if ((null != multicastInfoPath) && !"".equals(multicastInfoPath)) {
            ConnectionSourceRepository.setLocalServerId (id);
            ConnectionSourceRepository.loadMulticastInformation (multicastDirPath, multicastInfoPath);
        }
    }

    /**
     * @see org.apache.avalon.framework.activity.Startable#start()
     */
    public void start() 
    throws Exception {
        // Needs service() to have run first, because threadPoolProvider and socketManager come
        // from the ServiceManager. Any thread pool set through setThreadPool is replaced here.
        threadPool = threadPoolProvider.getDefaultPool();
        // The selector is attached to the processor here, so a selector set after start() never
        // reaches the processor.
        processor.setCommandServiceSelector(selector);
        mainThreads = new MainSocketThread[portCount];
        // Both factories are prepared here even though open() uses only one, because
        // socketPoolEnabled is read inside each listener.
        theServerSocketFactory = socketManager.getServerSocketFactory ("plain");
        thePoolableServerSocketFactory = new PoolableSocketFactory();
        if (logger.isInfoEnabled()) {
            logger.info ("Will use Admin Port ? " + useAdminPort);
        }
        // With ports {9030, 9031, 9032} and adminPort 0, 0 lies below 9030, so adminPort becomes
        // 9032. An adminPort of 9031 is inside the range and is kept, and a configured value
        // between the bounds but not in the array matches no listener.
        if (useAdminPort) {
        	if (portCount > 1) {
        		if ((adminPort < ports[0]) || (adminPort > ports[portCount-1])) {
        			adminPort = ports[portCount-1];
        			if (logger.isInfoEnabled()) {
        				logger.info ("Admin Port changed to "+adminPort);
        			}
        		}
        	} else {
        		useAdminPort = false;
                if (logger.isInfoEnabled()) {
                    logger.info ("Cannot use admin port because of lack of ports.");
                }
        	}
        }
        // Each thread opens its own socket inside run(), so a port that fails to open only ends
        // that listener while start() still returns normally.
        for (int i=0; i<portCount; i++) {
        	if (useAdminPort && (adminPort == ports[i])) {
        		mainThreads[i] = new AdminMainSocketThread (ports[i], backlog, bindTo);
        	} else {
        		mainThreads[i] = new MainSocketThread (ports[i], backlog, bindTo);
        	}
            mainThreads[i].start();
            String message = new StringBuffer().append (name).append (" has started on port ").append(ports[i])
                .append("(").append (null == bindTo ? "*" : bindTo.toString())
                .append("/").append (backlog).append(")").toString();
            if (logger.isInfoEnabled()) {
                logger.info (message);
            }
            System.out.println (message);
        }
        // Multicast messages are taken from the out queue (sent to their target servers) and the
        // in queue (dispatched here) when those queue sources are set.
        if (null != multicastOutQueueSource) {
            // The out-queue receiver gets no selector, while the in-queue receiver gets the
            // command selector to dispatch with.
            new MulticastReceiver(multicastOutQueueSource, threadPool, null).start();
        }
        if (null != multicastInQueueSource) {
            new MulticastReceiver(multicastInQueueSource, threadPool, selector).start();
        }
        if ((null != shellSource) && !"".equals(shellSource)) {
            // Redirecting the shell output and sourcing the script are separate tries, so a failed
            // redirect is logged and the script still runs.
            try {
                shell.setOut (System.out);
                shell.setErr (System.err);
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    if (logger.isDebugEnabled()) {
                        logger.error ("Cannot set stdout and stderr: " + e.getMessage(), e);
                    } else {
                        logger.error ("Cannot set stdout and stderr: " + e.getMessage());
                    }
                }
            }
            try {
                shell.source (shellSource);
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    if (logger.isDebugEnabled()) {
                        logger.error ("Cannot exec bean shell: " + e.getMessage(), e);
                    } else {
                        logger.error ("Cannot exec bean shell: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * @see org.apache.avalon.framework.activity.Startable#stop()
     */
    public void stop() 
    throws Exception {
        // Clears the flag and closes the server socket, so a listener blocked in accept() fails
        // out of it and ends.
        for (int i=0; i<portCount; i++) {
            // Setting the flag before closing means the IOException that the close raises in
            // accept() finds canContinue false and skips the reopen path. stop() assumes start()
            // created mainThreads.
            mainThreads[i].setCanContinue(false);
            // The server socket is read from the listener's field, so after a reopen it closes the
            // current socket rather than the first one.
            ServerSocket ss = mainThreads[i].serverSocket;
            if (null != ss) {
                try { ss.close(); } catch (Exception ignore) {}
            }
            if (logger.isInfoEnabled()) {
                logger.info("Server stopped on port "+ports[i]);
            }
        }
    }

    /**
     * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
     */
    public void service(ServiceManager manager) 
    throws ServiceException {
        // Role names must match the container's configuration. A missing role makes lookup throw
        // ServiceException, which aborts service().
        selector =
            (CommandServiceSelector) manager.lookup("COMMAND-SERVICE-SELECTOR");
        shell = (Shell) manager.lookup("SHELL");
        socketManager =
            (SocketManager) manager.lookup("SOCKETS");
        threadPoolProvider =
            (ThreadPoolProvider) manager.lookup("THREAD-POOL-PROVIDER");
        try {
            // Publishing the selector in JNDI is best effort: a failure is logged at error level
            // and service() still returns.
            InitialContext context = new InitialContext();
            context.rebind("COMMAND-SERVICE-SELECTOR", selector);
            logger.info("Has bound command-service-selector: " + selector);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Cannot rebind command-service-selector: " + e.getMessage());
            }
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Only replaces the array. portCount, which start() and stop() use to size and walk the
     * listeners, is set only in configure().
     */
    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    public int[] getPorts() {
        return ports;
    }

    public void setBindTo(java.net.InetAddress bindTo) {
        this.bindTo = bindTo;
    }

    public java.net.InetAddress getBindTo() {
        return bindTo;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public int getBacklog() {
        return backlog;
    }

    /**
     * initialize() creates and assigns a new processor, so a processor set before it is replaced.
     */
    public void setCommandProcessor(CommandProcessor processor) {
        this.processor = processor;
    }

    public CommandProcessor getCommandProcessor() {
        return processor;
    }

    /**
     * start() passes the selector to the processor, so set it before start() for it to take
     * effect.
     */
    public void setCommandServiceSelector(CommandServiceSelector selector) {
        this.selector = selector;
    }

    public CommandServiceSelector getCommandServiceSelector() {
        return selector;
    }

    public void setShellSource(String shellSource) {
        this.shellSource = shellSource;
    }

    public String getShellSource() {
        return shellSource;
    }

    public void setOnInitShellSource(String onInitShellSource) {
        this.onInitShellSource = onInitShellSource;
    }

    public String getOnInitShellSource() {
        return onInitShellSource;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    public Shell getShell() {
        return shell;
    }

    public void setSocketManager(SocketManager socketManager) {
        this.socketManager = socketManager;
    }

    public SocketManager getSocketManager() {
        return socketManager;
    }

    public void setThreadPoolProvider(ThreadPoolProvider threadPoolProvider) {
        this.threadPoolProvider = threadPoolProvider;
    }

    public ThreadPoolProvider getThreadPoolProvider() {
        return threadPoolProvider;
    }

    /**
     * start() overwrites this with the provider's default pool.
     */
    public void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public void setHeaderWithoutRequestedCommandId(boolean headerWithoutRequestedCommandId) {
        this.headerWithoutRequestedCommandId = headerWithoutRequestedCommandId;
    }

    public boolean getHeaderWithoutRequestedCommandId() {
        return headerWithoutRequestedCommandId;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeoutForHeader (int connectionTimeoutForHeader) {
        this.connectionTimeoutForHeader = connectionTimeoutForHeader;
    }

    public int getConnectionTimeoutForHeader() {
        return connectionTimeoutForHeader;
    }

    public void setTcpNoDelay (boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * start() replaces this factory with the socket manager's "plain" factory.
     */
    public void setServerSocketFactory (ServerSocketFactory theServerSocketFactory) {
    	this.theServerSocketFactory = theServerSocketFactory;
    }
    
    public ServerSocketFactory getServerSocketFactory() {
    	return theServerSocketFactory;
    }
    
    /**
     * start() replaces this factory with a new PoolableSocketFactory.
     */
    public void setPoolableServerSocketFactory (PoolableSocketFactory thePoolableServerSocketFactory) {
    	this.thePoolableServerSocketFactory = thePoolableServerSocketFactory;
    }
    
    public PoolableSocketFactory getPoolableServerSocketFactory() {
    	return thePoolableServerSocketFactory;
    }
    
    public void setMulticastDirPath (String multicastDirPath) {
        this.multicastDirPath = multicastDirPath;
    }
    
    public String getMulticastDirPath() {
        return this.multicastDirPath;
    }
    
    public void setMulticastOutQueueSource (QueueSource multicastOutQueueSource) {
        this.multicastOutQueueSource = multicastOutQueueSource;
    }
    
    public QueueSource getMulticastOutQueueSource() {
    	return this.multicastOutQueueSource;
    }
    
    /**
     * Sets the in-queue source that start() uses to create the dispatching MulticastReceiver.
     * initialize() overwrites it when its JNDI lookup succeeds.
     */
    public void setMulticastInQueueSourc (QueueSource multicastInQueueSource) {
        this.multicastInQueueSource = multicastInQueueSource;
    }
    
    public QueueSource getMulticastInQueueSource() {
    	return this.multicastInQueueSource;
    }

    /**
     * start() may force this to false when fewer than two ports are configured.
     */
    public void setUseAdminPort (boolean useAdminPort) {
    	this.useAdminPort = useAdminPort;
    }
    
    public boolean getUseAdminPort() {
    	return this.useAdminPort;
    }
    
    /**
     * Listener for one port: it opens a server socket, accepts until canContinue is cleared, and
     * hands each connection to the outer server's thread pool. It reads tcpNoDelay, processor,
     * threadPool and the factories from the enclosing DefaultServer at use time.
     */
    class MainSocketThread extends Thread {
        /**
         * Cleared by stop() through setCanContinue. The reopen check reads it while holding the
         * same monitor.
         */
        protected boolean canContinue = true;
        /**
         * null until open() succeeds. It is replaced only by a later successful open(), and stop()
         * reads it to close the listener.
         */
        protected ServerSocket serverSocket =  null;
        protected int port = DefaultServer.DEFAULT_PORT;
        protected int backlog = -1;
        protected java.net.InetAddress bindTo = null;

        public MainSocketThread(int port, int backlog, java.net.InetAddress bindTo) {
            this.port = port;
            this.backlog = backlog;
            this.bindTo = bindTo;
        }

        /**
         * Synchronized on the thread object, the same monitor the reopen block holds, so stop()
         * cannot clear the flag while a reopen check is in progress.
         */
        public synchronized void setCanContinue(boolean canContinue) {
            this.canContinue = canContinue;
        }

        public void run() {
            // If the socket cannot be created, open() logs the failure and leaves serverSocket
            // null, and the thread ends at once.
            open();
            if (null == serverSocket) {
                return;
            }
            while (canContinue) {
                Socket soc = null;
                try {
                    // Blocks until a client connects. Closing serverSocket from stop() makes this
                    // throw an IOException, which leads to the reopen check.
                    soc = serverSocket.accept();
                    soc.setTcpNoDelay(DefaultServer.this.tcpNoDelay);
                    SocketConnection sc = new SocketConnection(DefaultServer.this.processor, soc);
                    try {
                        // If the pool rejects the work, the accepted socket is closed so it is not
                        // left open with no handler.
                        DefaultServer.this.threadPool.invokeLater(sc);
                    } catch (Exception e) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot add work into thread pool: " 
                                    + e.getMessage(), e);
                            } else {
                                logger.error("Cannot add work into thread pool: " 
                                    + e.getMessage());
                            }
                        }
                        if (null != soc) {
                            try { soc.close(); } catch (Exception ignore) {}
                        }
                    }
                } catch (java.security.AccessControlException ace) {
                    if (null != soc) {
                        try { soc.shutdownInput(); } catch (Exception ignore) {}
                        try { soc.shutdownOutput(); } catch (Exception ignore) {}
                        try { soc.close(); } catch (Exception ignore) {}
                        soc = null;
                    }
                    if (logger.isEnabledFor(Priority.ERROR)) {
                        if (logger.isDebugEnabled()) {
                            logger.error("AccessControlException occurred: " 
                                + ace.getMessage(), ace);
                        } else {
                            logger.error("AccessControlException occurred: " 
                                + ace.getMessage());
                        }
                    }
                } catch (IOException io) {
                    if (null != soc) {
                        try { soc.shutdownInput(); } catch (Exception ignore) {}
                        try { soc.shutdownOutput(); } catch (Exception ignore) {}
                        try { soc.close(); } catch (Exception ignore) {}
                        soc = null;
                    }
                    if (logger.isEnabledFor(Priority.WARN)) {
                        if (logger.isDebugEnabled()) {
                            logger.warn("IOException occurred: " + io.getMessage(), io);
                        } else {
                            logger.warn("IOException occurred: " + io.getMessage());
                        }
                    }
                    try {
                        synchronized (this) {
                            // After stop() this check is false, so nothing is reopened and the
                            // while condition ends the loop.
                            if (canContinue) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Will reopen server socket.");
                                }
                                serverSocket.close();
                                // open() logs and swallows its own creation failures and assigns
                                // serverSocket only on success. A socket still closed afterwards
                                // is reported as an IOException to the catches below.
                                open();
                                if (serverSocket.isClosed()) {
                                    throw new IOException("Server socket is still closed on port " + port);
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot reopen server socket: " + ioe.getMessage(), ioe);
                            } else {
                                logger.error("Cannot reopen server socket: " + ioe.getMessage());
                            }
                        }
                        // A failed reopen ends this listener
                        break;
                    } catch (Exception oe) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot reopen server socket: " + oe.getMessage(), oe);
                            } else {
                                logger.error("Cannot reopen server socket: " + oe.getMessage());
                            }
                        }
                        // Any other failure during the reopen, such as a RuntimeException, also
                        // ends the listener.
                        break;
                    }
                }
            }
        }

        /**
         * Creates serverSocket through the factory chosen by socketPoolEnabled. With a bind
         * address it first tries port, backlog and address, and on failure retries without the
         * address. That retry uses port and backlog when backlog > 0 and port only otherwise.
         * Failures are logged and never thrown, and serverSocket keeps its previous value.
         */
        protected void open() {
            if (null != bindTo) {
                try {
                	if (socketPoolEnabled) {
 	                	serverSocket = DefaultServer.this.thePoolableServerSocketFactory.createServerSocket (port, backlog, bindTo);
                	} else {
 	                	serverSocket = DefaultServer.this.theServerSocketFactory.createServerSocket (port, backlog, bindTo);
                	}
                } catch (Exception e) {
                    // The fallback listens without a bind address, so a bad bind address still
                    // gives a working listener on the port.
                    try {
                        if (backlog > 0) {
                        	if (socketPoolEnabled) {
                        		serverSocket = DefaultServer.this.thePoolableServerSocketFactory.createServerSocket (port, backlog);
                        	} else {
                        		serverSocket = DefaultServer.this.theServerSocketFactory.createServerSocket (port, backlog);
                        	}
                        } else {
                        	if (socketPoolEnabled) {
                        		serverSocket = DefaultServer.this.thePoolableServerSocketFactory.createServerSocket (port);
                        	} else {
                        		serverSocket = DefaultServer.this.theServerSocketFactory.createServerSocket (port);
                        	}
                        }
                    } catch (Exception ae) {
                        // Logged only when both the bound attempt and the fallback fail. The
                        // logged exception is the first one, from the bound attempt.
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot open server socket ("+port+", "+backlog+", "+bindTo+"): " + e.getMessage(), e);
                            } else {
                                logger.error("Cannot open server socket ("+port+", "+backlog+", "+bindTo+"): " + e.getMessage());
                            }
                        }
                    }
                }
            } else {
                try {
                    // With the default backlog of -1 this takes the port-only branch and leaves
                    // the queue length to the factory.
                    if (backlog > 0) {
                    	if (socketPoolEnabled) {
                    		serverSocket = DefaultServer.this.thePoolableServerSocketFactory.createServerSocket (port, backlog);
                    	} else {
                    		serverSocket = DefaultServer.this.theServerSocketFactory.createServerSocket (port, backlog);
                    	}
                    } else {
                    	if (socketPoolEnabled) {
                    		serverSocket = DefaultServer.this.thePoolableServerSocketFactory.createServerSocket (port);
                    	} else {
                    		serverSocket = DefaultServer.this.theServerSocketFactory.createServerSocket (port);
                    	}
                    }
                } catch (Exception e) {
                    if (logger.isEnabledFor(Priority.ERROR)) {
                        if (logger.isDebugEnabled()) {
                            logger.error("Cannot open server socket ("+port+", "+backlog+"): " + e.getMessage(), e);
                        } else {
                            logger.error("Cannot open server socket ("+port+", "+backlog+"): " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Listener for the admin port. Its run() repeats the parent's accept, error and reopen
     * handling, but starts a new ManagedThread for each connection instead of calling
     * threadPool.invokeLater.
     */
    class AdminMainSocketThread extends MainSocketThread {
    	public AdminMainSocketThread (int port, int backlog, java.net.InetAddress bindTo) {
    		super (port, backlog, bindTo);
    	}
    	
        public void run() {
            open();
            if (null == serverSocket) {
                return;
            }
            while (canContinue) {
                Socket soc = null;
                try {
                    soc = serverSocket.accept();
                    soc.setTcpNoDelay(DefaultServer.this.tcpNoDelay);
                    SocketConnection sc = new SocketConnection(DefaultServer.this.processor, soc);
                    try {
                    	// Each connection gets its own thread named "Admin" plus the current time
                    	// in milliseconds. Two connections accepted in the same millisecond
                    	// therefore share a thread name.
                    	new ManagedThread (sc, "Admin"+System.currentTimeMillis()).start();
                    } catch (Exception e) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot add work into thread pool: " 
                                    + e.getMessage(), e);
                            } else {
                                logger.error("Cannot add work into thread pool: " 
                                    + e.getMessage());
                            }
                        }
                        // If the thread cannot be started, the socket is closed just as in the
                        // pool path.
                        if (null != soc) {
                            try { soc.close(); } catch (Exception ignore) {}
                        }
                    }
                } catch (java.security.AccessControlException ace) {
                    if (null != soc) {
                        try { soc.shutdownInput(); } catch (Exception ignore) {}
                        try { soc.shutdownOutput(); } catch (Exception ignore) {}
                        try { soc.close(); } catch (Exception ignore) {}
                        soc = null;
                    }
                    if (logger.isEnabledFor(Priority.ERROR)) {
                        if (logger.isDebugEnabled()) {
                            logger.error("AccessControlException occurred: " 
                                + ace.getMessage(), ace);
                        } else {
                            logger.error("AccessControlException occurred: " 
                                + ace.getMessage());
                        }
                    }
                } catch (IOException io) {
                    if (null != soc) {
                        try { soc.shutdownInput(); } catch (Exception ignore) {}
                        try { soc.shutdownOutput(); } catch (Exception ignore) {}
                        try { soc.close(); } catch (Exception ignore) {}
                        soc = null;
                    }
                    if (logger.isEnabledFor(Priority.WARN)) {
                        if (logger.isDebugEnabled()) {
                            logger.warn("IOException occurred: " + io.getMessage(), io);
                        } else {
                            logger.warn("IOException occurred: " + io.getMessage());
                        }
                    }
                    // Same reopen rule as the ordinary listener: it runs only while canContinue is
                    // set, and it ends the thread when open() leaves the socket closed.
                    try {
                        synchronized (this) {
                            if (canContinue) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Will reopen server socket.");
                                }
                                serverSocket.close();
                                open();
                                if (serverSocket.isClosed()) {
                                    throw new IOException("Server socket is still closed on port " + port);
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot reopen server socket: " + ioe.getMessage(), ioe);
                            } else {
                                logger.error("Cannot reopen server socket: " + ioe.getMessage());
                            }
                        }
                        // A failed reopen ends this listener
                        break;
                    } catch (Exception oe) {
                        if (logger.isEnabledFor(Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                logger.error("Cannot reopen server socket: " + oe.getMessage(), oe);
                            } else {
                                logger.error("Cannot reopen server socket: " + oe.getMessage());
                            }
                        }
                        // Any other failure during the reopen also ends the admin listener.
                        break;
                    }
                }
            }
        }
    }
}
