package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hrmi.ConnectionSource;

/**
 * HNetTransportFactory creates HNetTransport objects for connection
 * sources.
 * 
 * DefaultHNetTransportFactory is the default implementation of this
 * class. 
 */
public abstract class HNetTransportFactory {
    
    /**
     * Defaults used by getTransport(cs): one attempt, a 3,600,000 ms socket timeout, and a 1000 ms
     * wait that only follows a failed attempt.
     */
    public static final int DEF_RETRY_COUNT = 1;
    public static final int DEF_SO_TIMEOUT = 60 * 60 * 1000; //60 minutes
    public static final long DEF_RETRY_WAIT = 1000; // 1 second
    
    private static Class defaultFactoryClass = null;
    private static HNetTransportFactory defaultFactory = null;
    
    /**
     * getFactory method returns an instance of transport factory
     * specified. If there is a user created factory, its class
     * should be defined on System.properties. 
     * If that class can not be loaded or instantiated, the default
     * implementation of HNetTransportFactory is used.
     */
    public static synchronized HNetTransportFactory getFactory() {
        // The first created factory is cached and returned from then on, so the property is
        // consulted only once per successful creation.
        if(null != defaultFactory) {
            return defaultFactory;
        }
        if(null == defaultFactoryClass) {
            String factoryClassName = 
                System.getProperty("com.hs.frmwk.hnet.transport.HNetTransportFactory");
            if(null != factoryClassName) {
                try {
                    // Loaded through this class's own class loader, so the named class must be
                    // visible to it.
                    defaultFactoryClass = 
                        HNetTransportFactory.class.getClassLoader().
                            loadClass(factoryClassName);
                } catch(ClassNotFoundException cnfe) {
                    //ignore and use default factory
                }
            } 
            
            if(null == defaultFactoryClass) {
                defaultFactoryClass =  DefaultHNetTransportFactory.class;
            }
        }
        
        try {
            // Needs a public no-argument constructor. A failure to instantiate, or a class that is
            // not an HNetTransportFactory, falls back to DefaultHNetTransportFactory.
            defaultFactory = (HNetTransportFactory) defaultFactoryClass.newInstance();
        } catch (Exception e) {
            defaultFactory = new DefaultHNetTransportFactory();
        }
        return defaultFactory;
    }
    
    /**
     * getTransport method returns a new default transport.
     */
    public abstract HNetTransport getTransport();

    /**
     * getTransport method creates a transport for given 
     * connectoin source parameters.
     * 
     * @param cs
     */
    public abstract HNetTransport getTransport(ConnectionSource cs);
    
    /**
     * getTransport method creates a transport for given 
     * connectoin source parameters.
     * 
     * @param cs
     * @param retryCount
     * @param soTimeout
     * @param retryWait
     */
    public abstract HNetTransport getTransport(ConnectionSource cs,
            int retryCount,
            int soTimeout, 
            long retryWait);
}
