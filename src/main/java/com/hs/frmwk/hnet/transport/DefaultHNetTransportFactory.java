/*
 * Builds HNetTransport objects for a ConnectionSource by dispatching on its numeric type: socket
 * transports for types 1 and 4, file-based multicast transports for type 2, queue transports for
 * type 3 and in-memory transports for type 5. Two flags are read once from system properties when
 * the class loads. One turns on TCP no-delay and the other chooses between fast and plain file
 * channels. The multicast output directory is looked up through JNDI on first use and kept in a
 * static field that every instance shares. Each multicast builder walks the source's getNext chain
 * and links one channel per target in the same order.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileChannel;
import com.hs.frmwk.hnet.transport.fastfs.HNetFastFileConnection;
import com.hs.frmwk.hnet.transport.fs.HNetFileChannel;
import com.hs.frmwk.hnet.transport.fs.HNetFileConnection;
import com.hs.frmwk.hnet.transport.mem.InMemoryChannel;
import com.hs.frmwk.hnet.transport.mem.InMemoryConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueConnection;
import com.hs.frmwk.hnet.transport.mq.HNetQueueSourceChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.hnet.transport.tcp.HNetTcpConnection;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.mq.QueueSource;

import java.io.File;
import java.net.Socket;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;

public class DefaultHNetTransportFactory extends HNetTransportFactory {
    static Logger logger = Logger.getLogger(DefaultHNetTransportFactory.class);
    
    /**
     * Set by initMulticastInfo on the first multicast request; while it stays null (for example
     * after a failed lookup), every later multicast request runs that initialization again.
     */
    private static File multicastOutDir = null;
    /**
     * Only the exact property value "true" turns this on; "TRUE" or an absent property leaves it
     * false because equals is case-sensitive.
     */
    private static boolean tcpNoDelay = false;
    /**
     * Defaults to true, and only the exact value "false" selects the plain file channels, so
     * "False" still keeps the fast ones.
     */
    private static boolean useFastFileSystem = true;
    
    static {
        try {
            // The property names are this class's full name plus a suffix, for example
            // com.hs.frmwk.hnet.transport.DefaultHNetTransportFactory.tcpNoDelay; any exception
            // here, such as a SecurityException from getProperty, leaves the defaults in place.
            String propName = DefaultHNetTransportFactory.class.getName() + ".tcpNoDelay";
            tcpNoDelay = "true".equals(System.getProperty(propName));
            propName = DefaultHNetTransportFactory.class.getName() + ".useFastFileSystem";
            useFastFileSystem = ! "false".equals(System.getProperty(propName)); 
        } catch (Exception e) {
        }
    }
    
    public HNetTransport getTransport() {
        // No channel is set on this transport, so the caller must supply one with setChannel
        // before using it.
        return new HNetTcpConnection();
    }
    
    public HNetTransport getTransport(ConnectionSource cs,
                                      int retryCount,
                                      int soTimeout, 
                                      long retryWait) {
        HNetTransport trans = null;
        int type = cs.getType();
        // There is no default branch, so a type outside 1 to 5 makes this method return null
        // rather than throw.
        switch (type) {
            case 1:
            case 4:
                trans = getTcpBasedTransport(cs, retryCount, soTimeout, retryWait);
                break;
            case 2:
                if(useFastFileSystem) {
                    trans = getMulticastTransportUsingFFS(cs);
                } else {
                    trans = getMulticastTransport(cs);
                }
                break;
            case 3:
                trans = getQueueBasedTransport(cs);
                break;
            case 5:
                trans = getMemoryBasedTransport(cs);
                break;
        }
        return trans;
        
    }
    
    public HNetTransport getTransport(ConnectionSource cs) {
        // Uses the base class defaults: one connection attempt, a 60-minute socket timeout and a
        // 1-second wait between attempts.
        return getTransport(
                cs, 
                DEF_RETRY_COUNT, 
                DEF_SO_TIMEOUT, 
                DEF_RETRY_WAIT);
    }
    
    private HNetTransport getTcpBasedTransport(ConnectionSource cs,
                                               int retryCount,int soTimeout, long retryWait) {
        HNetTransport trans = null;
        int type = cs.getType();
        Socket socket = null;
        Exception socketEx = null;
        // A wait also follows the final failed attempt: with retryCount 3 and retryWait 1000,
        // three failures cost about 3 seconds before the exception. A retryCount of 0 or less
        // makes no attempt and throws without a cause.
        for (int i = 0; i < retryCount; i++) {
            try {
                socket = cs.getSocket();
            } catch (Exception e) {
                // Only the most recent exception is kept; an earlier one stays recorded even if a
                // later attempt returns null without throwing.
                socketEx = e;
            }
            if(null != socket) break;
            
            // retryWait millisecond wait before the next attempt
            try {
                // wait() needs this object's monitor. A retryWait of 0 means no wait. An
                // interrupt ends the attempts and keeps the thread's interrupt status.
                if (retryWait > 0) {
                    synchronized(this) {
                        this.wait(retryWait);
                    }
                }
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up still see the interrupt
                // after the loop stops early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if(null == socket) {
            // The cause is attached whenever at least one attempt threw, even if the last attempt
            // simply returned null.
            if(null != socketEx) {
                throw new HNetException(
                        HNetException.CONNECTION_REFUSED, 
                        "Connection Refused!",
                        socketEx);
            } else {
                throw new HNetException(
                        HNetException.CONNECTION_REFUSED, 
                        "Connection Refused!");
            }
        }
        
        try {
            // type 1 is plain tcp, type 4 is pooled tcp
            if (type == 1) { 
                // Only plain TCP (type 1) gets the requested read timeout; pooled sockets (type 4)
                // keep whatever timeout they already carry.
                socket.setSoTimeout(soTimeout); 
            }
            if (tcpNoDelay) {
                socket.setTcpNoDelay(tcpNoDelay);
            }
        } catch(Exception ex) {
            //ignore
        }
        
        trans = new HNetTcpConnection();
        HNetSocketChannel channel = new HNetSocketChannel(socket);
        // The channel is marked as pooled only for type 4, the same distinction that skipped
        // setSoTimeout above.
        channel.setSocketPoolEnabled(4 == type);
        trans.setChannel(channel);
        
        if(logger.isDebugEnabled()) {
            logger.debug("DefaultHNetTransportFactory created socket: " + socket);
            logger.debug("DefaultHNetTransportFactory created transport: " + trans);
        }
        
        return trans;
    }
    
    /**
     * Each target id gets its own directory under multicastOutDir, created if missing. Every
     * channel in the chain shares one message prefix, so a message gets matching names in each
     * target directory. The returned connection holds only the head channel and reaches the others
     * through setNext.
     */
    private HNetTransport getMulticastTransport(ConnectionSource cs) {
        if(logger.isDebugEnabled()) {
            logger.debug("MULTICAST Transport is requested.");
        }
        
        //look up for multicast out dir
        if(null == multicastOutDir) {
            initMulticastInfo();
        }
        
        //init first multicast connection
        File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
        if(!mqDir.isDirectory()) {
            mqDir.mkdirs();
        }
        // The prefix is "hnm" followed by the current time in milliseconds, so it is fixed once
        // per transport and reused for every linked channel.
        String msgPrefix = "hnm" + System.currentTimeMillis();
        HNetFileChannel channel = new HNetFileChannel(mqDir, msgPrefix, "");
        channel.setTargetId(cs.getId());
        
        if(logger.isDebugEnabled()) {
            logger.debug("The first channel initialized ("+ cs.getId() + "): " + channel);
        }
        
        // itChannel tracks the tail of the chain so each new channel is appended after the
        // previous one, preserving the getNext order of the sources.
        HNetFileChannel itChannel = channel;
        ConnectionSource it = cs.getNext();
        while(null != it) {
            File mqDirNext = new File(multicastOutDir, Integer.toString(it.getId()));
            if(!mqDirNext.isDirectory()) {
                mqDirNext.mkdirs();
            }
            HNetFileChannel next = new HNetFileChannel(mqDirNext, msgPrefix, "");
            next.setTargetId(it.getId());
            itChannel.setNext(next);
            
            if(logger.isDebugEnabled()) {
                logger.debug("The next channel initialized ("+ it.getId() + "): " + next);
            }
            
            itChannel = next;
            it = it.getNext();
        }
        
        HNetFileConnection hnfc = new HNetFileConnection();
        
        if(logger.isDebugEnabled()) {
            logger.debug("will set channel to HNetFileConnection: " + channel);
        }
        hnfc.setChannel(channel);
        hnfc.setSenderId(ConnectionSourceRepository.getLocalServerId());
        hnfc.setOutQueueSource(ConnectionSourceRepository.getMulticastOutQueueSource());
        
        return hnfc;
    }
    
    /**
     * Mirrors getMulticastTransport step for step but builds HNetFastFileChannel and
     * HNetFastFileConnection objects, so a change to one builder usually needs the same change in
     * the other.
     */
    private HNetTransport getMulticastTransportUsingFFS(ConnectionSource cs) {
        if(logger.isDebugEnabled()) {
            logger.debug("MULTICAST Transport is requested.");
        }
        
        //look up for multicast out dir
        if(null == multicastOutDir) {
            initMulticastInfo();
        }
        
        //init first multicast connection
        File mqDir = new File(multicastOutDir, Integer.toString(cs.getId()));
        if(!mqDir.isDirectory()) {
            mqDir.mkdirs();
        }
        String msgPrefix = "hnm" + System.currentTimeMillis();
        HNetFastFileChannel channel = new HNetFastFileChannel(mqDir, msgPrefix, "");
        channel.setTargetId(cs.getId());
        
        if(logger.isDebugEnabled()) {
            logger.debug("The first channel initialized ("+ cs.getId() + "): " + channel);
        }
        
        HNetFastFileChannel itChannel = channel;
        ConnectionSource it = cs.getNext();
        while(null != it) {
            File mqDirNext = new File(multicastOutDir, Integer.toString(it.getId()));
            if(!mqDirNext.isDirectory()) {
                mqDirNext.mkdirs();
            }
            HNetFastFileChannel next = new HNetFastFileChannel(mqDirNext, msgPrefix, "");
            next.setTargetId(it.getId());
            itChannel.setNext(next);
            
            if(logger.isDebugEnabled()) {
                logger.debug("The next channel initialized ("+ it.getId() + "): " + next);
            }
            
            itChannel = next;
            it = it.getNext();
        }
        
        HNetFastFileConnection hnffc = new HNetFastFileConnection();
        
        if(logger.isDebugEnabled()) {
            logger.debug("will set channel to HNetFileConnection: " + channel);
        }
        hnffc.setChannel(channel);
        hnffc.setSenderId(ConnectionSourceRepository.getLocalServerId());
        hnffc.setOutQueueSource(ConnectionSourceRepository.getMulticastOutQueueSource());
        
        return hnffc;
    }
    
    private HNetTransport getQueueBasedTransport(ConnectionSource cs) {
        HNetTransport trans = new HNetQueueConnection();
        // The channel wraps the source's own QueueSource; no queue is created here.
        QueueSource qs = cs.getQueueSource();
        trans.setChannel(new HNetQueueSourceChannel(qs));
        return trans;
    }
    
    /**
     * Initializes the directory where the outgoing multicast queue is stored.
     */
    private static void initMulticastInfo() {
        // A bound value such as "/data/mc" yields "/data/mc/out" on a system whose separator is
        // '/'; an unbound name gives the relative path "multicast/out", resolved against the
        // working directory. An exception from creating the InitialContext is logged and leaves
        // multicastOutDir null.
        try {
            InitialContext context = new InitialContext();
            // The "multicast" fallback applies when the lookup returns null or the name is not
            // bound. Any other failure leaves multicastOutDir null.
            String multicastDirPath = null;
            try {
                multicastDirPath = (String) context.lookup("multicast.dir");
            } catch (NameNotFoundException nnfe) {
                logger.debug("multicast.dir is not bound, using default", nnfe);
            }
            if(null == multicastDirPath) {
                multicastDirPath = "multicast";
            }
            
            String multicastOutDirPath = new StringBuffer(multicastDirPath).
                            append(File.separatorChar).
                            append("out").toString();
            
            multicastOutDir = new File(multicastOutDirPath);
            if(!multicastOutDir.isDirectory()) {
                multicastOutDir.mkdirs();
            }
        } catch(Exception ex) {
            logger.error("Cannot initialize multicast dir or queue!", ex);
        }
    }

    private HNetTransport getMemoryBasedTransport(ConnectionSource cs) {
        // The ConnectionSource is ignored, and each call creates a new InMemoryChannel, so two
        // transports from this method never share a channel.
        HNetTransport trans = new InMemoryConnection();
        trans.setChannel(new InMemoryChannel());
        return trans;
    }
}
