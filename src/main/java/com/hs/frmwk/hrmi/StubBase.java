/*
 * Base for client stubs that holds per-stub transport settings and a connection source, builds and
 * tears down an HNetTransport, and applies a configurable policy to exceptions raised during
 * calls. createTransport fills in the connection source and transport that isValidTransport and
 * handleException read. releaseTransport closes both and clears the transport context attributes.
 * A stub without its own source clones a static default, which starts as a TCP source on the local
 * host and can be replaced for all stubs at once.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.net.sopool.PoolableSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class StubBase {

    static Logger logger = Logger.getLogger( StubBase.class );

    /**
     * Action codes are bit flags that handleException tests with &, so they combine: 3 prints the
     * stack trace and throws, and 6 logs and prints.
     */
    public static final int HANDLE_EXCEPTION_NOT_SET	   = -1;
    public static final int HANDLE_EXCEPTION_IGNORE           = 0;
    public static final int HANDLE_EXCEPTION_THROW            = 1;
    public static final int HANDLE_EXCEPTION_STACK_TRACE      = 2;
    public static final int HANDLE_EXCEPTION_LOG              = 4;

    /**
     * Used by every stub whose own actionOnException is still NOT_SET.
     */
    protected static int defaultActionOnException = HANDLE_EXCEPTION_LOG;
    
    protected int actionOnException = HANDLE_EXCEPTION_NOT_SET;

    protected static ConnectionSource defaultConnectionSource = null;
    protected ConnectionSource connectionSource = null;
    protected HNetTransport transport = null;
    protected HNetProgressListener progressListener = null;

    /**
     * These values are passed to the factory on each createTransport, so changing them affects
     * only transports created afterwards.
     */
    protected int retryCount = HNetTransportFactory.DEF_RETRY_COUNT;
    protected int soTimeout = HNetTransportFactory.DEF_SO_TIMEOUT;
    protected long retryWait = HNetTransportFactory.DEF_RETRY_WAIT;
    protected int compressOption = HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE;

    static {
        // the default action can be overridden by a system property
        try {
            // With the property unset, parseInt gets null and throws, and the empty catch leaves
            // LOG as the default. A value such as 5 (THROW plus LOG) fails the range check and is
            // ignored, though setHandleExceptionOptions accepts it.
            String prop = System.getProperty(StubBase.class.getName()+".defaultActionOnException");
            int propNum = Integer.parseInt(prop);
            if (propNum >= HANDLE_EXCEPTION_NOT_SET &&
                    propNum <= HANDLE_EXCEPTION_LOG ) {
                defaultActionOnException = propNum;
            }

        } catch (Exception ignore) {
        }

        // Stubs without their own source clone this instance rather than use it directly.
        defaultConnectionSource = new TcpConnectionSource("127.0.0.1", 9030);
    }

    /**
     * Changes the default for all stubs at once, with no range check, unlike the system property.
     */
    public static void setHandleExceptionOptions( int options ) {
        defaultActionOnException = options;
    }

    public static void setDefaultConnectionSource(ConnectionSource cs) {
        defaultConnectionSource = cs;
    }

    public static ConnectionSource getDefaultConnectionSource() {
        return defaultConnectionSource;
    }

    public void setActionOnException( int actionOnException ) {
        this.actionOnException = actionOnException;
    }

    public int getActionOnException() {
        return actionOnException;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setRetryWait(long retryWait) {
        this.retryWait = retryWait;
    }

    public long getRetryWait() {
        return retryWait;
    }

    public void setConnectionSource(ConnectionSource cs) {
        this.connectionSource = cs;
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    public void setCompressOption(int option) {
        this.compressOption = option;
    }

    public int getCompressOption() {
        return compressOption;
    }

    /**
     * A missing source is filled with a clone of the default, so each stub keeps its own socket
     * state. The clone stays set and later calls reuse it. The default must be non-null when this
     * runs.
     */
    public HNetTransport createTransport() {
        if (null == this.connectionSource) {
            this.connectionSource = defaultConnectionSource.cloneSource();
        }

        transport = HNetTransportFactory.getFactory().getTransport(this.connectionSource, retryCount, soTimeout, retryWait);
        transport.setCompressOption(compressOption);
        if (null != progressListener) {
            transport.setProgressListener(progressListener);
        }
        return transport;
    }

    public HNetTransport getTransport() {
        return transport;
    }

    /**
     * The listener is cleared only when a transport existed. The connection source is closed but
     * kept, so the next createTransport reuses it, and close failures on it are ignored.
     */
    public void releaseTransport() {
        if (null != transport) {
            transport.close();
            transport = null;
            progressListener = null;
        }

        if (null != connectionSource) {
            try {
                connectionSource.close();
            } catch (Exception ignore) {
            }
        }

        // clear the transport context attributes
        TransportContext.removeAllAttributes();
    }

    /**
     * Only plain socket sources (type 1) are checked: exactly validMarks.length bytes are read
     * from trans and compared in order. With marks of length 2, a wrong second byte returns false,
     * as does any read failure. Other types return true without reading.
     */
    public boolean isValidTransport(HNetTransport trans, byte[] validMarks) {
        if( logger.isDebugEnabled() ){
            logger.debug("isValidTransport starts. connection source type: " + connectionSource.getType());
        }

        if (1 == connectionSource.getType()) {
            // reads the marks from the socket and compares them with the valid marks.
            // other types (multicast, queue) are not checked.
            try {
                int marksLen = validMarks.length;
                byte[] bytes = new byte[marksLen];

                trans.receive(bytes, 0, marksLen);
                for (int i = 0; i != marksLen; ++i) {
                    if (validMarks[i] != bytes[i])  return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }

    // set progressListener used by HNetTransport
    public void setProgressListener(HNetProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The stub's own action wins unless it is NOT_SET. For a pooled TCP source (type 4), the
     * socket under the transport is first put in real-close mode to invalidate it, and failures
     * there are only logged. Flags are then applied in the order log, stack trace, throw. With
     * action 7 the throwable is logged, printed, then thrown, wrapped in an HNetException with
     * GENERAL_ERROR unless it already is one. A default of NOT_SET (-1) has all bits set and gives
     * the same three steps.
     */
    public void handleException( Throwable t ) {
        int actionWhenException = HANDLE_EXCEPTION_IGNORE;

        if ( HANDLE_EXCEPTION_NOT_SET == actionOnException ) {
            actionWhenException = defaultActionOnException;
        } else {
            actionWhenException = actionOnException;
        }

        // 4: tcp pool
        if (4 == connectionSource.getType()) {
            if( logger.isDebugEnabled() ){
                logger.debug("Transport using tcp pool meets an exception, it will invalidate the socket.");
            }
            try {
                PoolableSocket psoc = (PoolableSocket)transport.getChannel().getChannelSource();
                psoc.setRealCloseMode(true);
            } catch ( Exception e ) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Stubbase cannot invalidate poolabe socket: " +  e.getMessage());
                }
            }
        }

        // At debug level the error entry carries the full throwable; otherwise it carries only the
        // message.
        if ((( actionWhenException & HANDLE_EXCEPTION_LOG ) == HANDLE_EXCEPTION_LOG )
        && ( logger.isEnabledFor( Priority.ERROR ))) {
            if( logger.isDebugEnabled() ){
                logger.error( "StubBase receives a throwable: " + t.getMessage(), t );
            }else{
                logger.error( "StubBase receives a throwable: " + t.getMessage() );
            }
        }

        if (( actionWhenException & HANDLE_EXCEPTION_STACK_TRACE ) == HANDLE_EXCEPTION_STACK_TRACE ) {
            t.printStackTrace();
        }

        if (( actionWhenException & HANDLE_EXCEPTION_THROW )     == HANDLE_EXCEPTION_THROW ) {
            if ( t instanceof HNetException ) {
                throw (HNetException)t;
            } else {
                throw new HNetException( HNetException.GENERAL_ERROR, t );
            }
        }
    }

    /**
     * Same steps as the single-argument form, with the method name added to the log line.
     */
    public void handleException(String method, Throwable t ) {
        int actionWhenException = HANDLE_EXCEPTION_IGNORE;

        if ( HANDLE_EXCEPTION_NOT_SET == actionOnException ) {
            actionWhenException = defaultActionOnException;
        } else {
            actionWhenException = actionOnException;
        }

        // 4: tcp pool
        if (4 == connectionSource.getType()) {
            if( logger.isDebugEnabled() ){
                logger.debug("Transport using tcp pool meets an exception, it will invalidate the socket.");
            }
            try {
                PoolableSocket psoc = (PoolableSocket)transport.getChannel().getChannelSource();
                psoc.setRealCloseMode(true);
            } catch ( Exception e ) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Stubbase cannot invalidate poolabe socket: " +  e.getMessage());
                }
            }
        }

        if ((( actionWhenException & HANDLE_EXCEPTION_LOG ) == HANDLE_EXCEPTION_LOG )
        && ( logger.isEnabledFor( Priority.ERROR ))) {
            if( logger.isDebugEnabled() ){
                logger.error( "StubBase receives a throwable in " + method +  ": " + t.getMessage(), t );
            }else{
                logger.error( "StubBase receives a throwable in " + method +  ": " + t.getMessage() );
            }
        }

        if (( actionWhenException & HANDLE_EXCEPTION_STACK_TRACE ) == HANDLE_EXCEPTION_STACK_TRACE ) {
            t.printStackTrace();
        }

        if (( actionWhenException & HANDLE_EXCEPTION_THROW )     == HANDLE_EXCEPTION_THROW ) {
            if ( t instanceof HNetException ) {
                throw (HNetException)t;
            } else {
                throw new HNetException( HNetException.GENERAL_ERROR, t );
            }
        }
    }
}
