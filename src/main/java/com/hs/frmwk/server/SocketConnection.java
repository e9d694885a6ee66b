/*
 * Handles one accepted socket: it passes the socket to CommandProcessor.process, logs any
 * exception, and then in a finally block shuts down input and output and closes the socket, each
 * step guarded on its own. Afterwards the current ManagedThread releases its disposables.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 하나의 socket 을 CommandProcessor 로 처리한 뒤 닫는다.
 */
public class SocketConnection implements Runnable {
    static Logger logger = Logger.getLogger(SocketConnection.class);

    private CommandProcessor processor = null;
    private Socket socket = null;

    public SocketConnection(CommandProcessor processor, Socket socket) {
        this.processor = processor;
        this.socket = socket;
    }

    public void run() {
        try {
            // Exceptions are logged rather than rethrown, so run always reaches the cleanup below.
            processor.process(socket);
        } catch(Exception e) {
            if(logger.isEnabledFor(Priority.ERROR)) {
                if(logger.isDebugEnabled()) {
                    logger.error("Couldn't process socket (" + socket + "): " + e.getMessage(), e);
                } else {
                    logger.error("Couldn't process socket (" + socket + "): " + e.getMessage());
                }
            }
        } finally {
            if(null != socket) {
                try {
                    socket.shutdownInput();
                } catch(Exception e) {
                }
                try {
                    socket.shutdownOutput();
                } catch(Exception e) {
                }
                try {
                    socket.close();
                } catch(Exception e) {
                }
                // With the field cleared, a second run call finds no socket to close.
                socket = null;
            }
        }
        
        try {
            // A thread that is not a ManagedThread makes the cast fail, and that failure is logged
            // as a warning only.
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
}
