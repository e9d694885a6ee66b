/*
 * Wraps a plain socket as one link of an HNetChannel chain. Both stream getters wrap the socket's
 * streams in buffered Data streams sized by HNetConstants.BUFFER_LEN and turn failures into
 * HNetException. Each call builds a new wrapper, and the socket must be set, by constructor or
 * setSocket, before either getter is called. The pool flag decides whether setDirty passes its
 * value to the socket as a PoolableSocket.
 */
package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;
import com.hs.net.sopool.PoolableSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class HNetSocketChannel implements HNetChannel {

    static Logger logger = Logger.getLogger(HNetSocketChannel.class);

    /**
     * Socket associated with this channel.
     */
    private Socket socket = null;

    /**
     * Following link in the chain; this class only stores and returns it.
     */
    private HNetChannel next = null;

    /**
     * When true, setDirty casts the socket to PoolableSocket; when false, setDirty does nothing.
     */
    private boolean socketPoolEnabled = false;

    /**
     * Create HNet Socket Channel.
     */
    public HNetSocketChannel() {
    }

    /**
     * Create HNet Socket Channel.
     * 
     * @param socket A socket.
     */
    public HNetSocketChannel(final Socket socket) {
        this.socket = socket;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#setNext(com.hs.frmwk.hnet.transport.HNetChannel)
     */
    public void setNext(HNetChannel next) {
        this.next = next;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getNext()
     */
    public HNetChannel getNext() {
        return next;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getChannelSource()
     */
    public Object getChannelSource() {
        // The channel's source is the socket itself, or null if none has been set.
        return getSocket();
    }

    /**
     * Set a socket.
     * 
     * @param socket A socket.
     * @see #getSocket()
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Get socket assocaited with this Channel.
     * 
     * @return the socket.
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getInputStream()
     */
    public InputStream getInputStream() {
        InputStream in = null;
        // An IOException from the socket is reported as NET_IO_ERROR; any other exception, such as
        // the NullPointerException when no socket is set, is reported as GENERAL_ERROR.
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), HNetConstants.BUFFER_LEN));
        } catch (IOException e) {
            throw new HNetException(HNetException.NET_IO_ERROR,
                    "Cannot open socket input stream.", e);
        } catch (Exception e) {
            throw new HNetException(HNetException.GENERAL_ERROR,
                    "Cannot open socket input stream.", e);
        }
        return in;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#getOutputStream()
     */
    public OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            // Same error mapping as the input side: IOException gives NET_IO_ERROR, anything else,
            // including a null socket, gives GENERAL_ERROR.
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), HNetConstants.BUFFER_LEN));
        } catch (IOException e) {
            throw new HNetException(HNetException.NET_IO_ERROR,
                    "Cannot open socket output stream.", e);
        } catch (Exception e) {
            throw new HNetException(HNetException.GENERAL_ERROR,
                    "Cannot open socket output stream.", e);
        }
        return out;
    }

    public void setSocketPoolEnabled(boolean sockPoolEnabled) {
        socketPoolEnabled = sockPoolEnabled;
    }

    public boolean getSocketPoolEnabled() {
        return socketPoolEnabled;
    }

    /**
     * @see com.hs.frmwk.hnet.transport.HNetChannel#setDirty(boolean)
     */
    public void setDirty(boolean dirty) {
        // The dirty flag becomes the socket's real-close mode. Any exception, including a
        // ClassCastException when the socket is not a PoolableSocket, is ignored, so this call
        // never throws.
        if (socketPoolEnabled) {
            try {
                ((PoolableSocket) socket).setRealCloseMode(dirty);
            } catch (Exception e) {
            }
        }
    }

}
