/*
 * Serves one pooled socket on a worker thread by calling PoolingHNetProcessor.process with the
 * same socket and transport over and over. The loop stops after the cycle in which process throws,
 * after a cycle that leaves the socket in real-close mode, or at the next check once
 * setCanContinue(false) has been called. After every cycle the current ManagedThread releases its
 * disposables. When the loop ends, real-close mode is switched back on and the socket and its
 * streams are shut down and closed.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Pooling 된 socket 위에서 더 이상 처리할 수 없을 때까지 명령을 반복 처리한다.
 */
public class PoolingSocketConnection implements Runnable {
    static Logger logger = Logger.getLogger(PoolingSocketConnection.class);

    /**
     * Read only at the top of each loop pass, so clearing it from setCanContinue does not
     * interrupt a cycle already running.
     */
    private boolean canContinue = true;
    private PoolingHNetProcessor processor = null;
    private PoolableSocket socket = null;
    private HNetTransport trans = null;
    private InputStream in = null;
    private OutputStream out = null;

    /**
     * 생성자
     */
    public PoolingSocketConnection(PoolingHNetProcessor processor, Socket soc, HNetTransport trans, InputStream in, OutputStream out) {
        this.processor = processor;
        // The socket must be a PoolableSocket, otherwise the constructor fails with
        // ClassCastException; real-close mode stays off while commands are served.
        this.socket = (PoolableSocket)soc;
        this.socket.setRealCloseMode(false);
        this.trans = trans;
        this.in = in;
        this.out = out;
    }

    public void setCanContinue(boolean canContinue) {
        this.canContinue = canContinue;
    }
    
    public void run() {
        try {
            // A timeout of 0 makes reads wait without limit for the next command; if it cannot be
            // set, the error is logged and the loop still starts.
            socket.setSoTimeout(0);
        } catch(Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot set socket timeout: " + e.getMessage(), e);
                } else {
                    logger.error("Cannot set socket timeout: " + e.getMessage());
                }
            }
        }
        
        while(canContinue) {
            try {
                processor.process(socket, trans);
                // Real-close mode is switched on during processing to ask for the connection to
                // end after this cycle.
                if (socket.getRealCloseMode()) {
                    canContinue = false;
                }
            } catch(Exception e) {
                canContinue = false;
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Couldn't process socket (" + socket + "): " + e.getMessage(), e);
                    } else {
                        logger.error("Couldn't process socket (" + socket + "): " + e.getMessage());
                    }
                }
            }
            
            // This runs after failed cycles as well as successful ones, so per-cycle resources do
            // not carry over.
            try {
                ManagedThread mt = (ManagedThread)Thread.currentThread();
                mt.releaseDisposables();
            } catch(Exception de) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    if(logger.isDebugEnabled()) {
                        logger.warn("Cannot release disposables from managed thread: " + de.getMessage(), de);
                    } else {
                        logger.warn("Cannot release disposables from managed thread: " + de.getMessage());
                    }
                }
            }

        }

        // Real-close mode is switched back on before the shutdown and close calls that follow.
        socket.setRealCloseMode(true);

        // Each teardown step has its own try so that one failure does not skip the later steps.
        try {
            socket.shutdownInput();
        } catch(Exception e) {
        }
        try {
            socket.shutdownOutput();
        } catch(Exception e) {
        }
        
        if(null != in) {
            try {
                in.close();
            } catch(Exception e) {                    
            }
        }
        
        if(null != out) {
            try {
                out.close();
            } catch(Exception e) {
            }
        }

        try {
            socket.close();
        } catch(Exception e) {
        }            
    }
}
