/*
 * Implements ASRController by sending one text command per TCP connection to a network-switching
 * server. open and close build "<applicationId>_START_|_END_<IN|EX>\n", and getStatus sends
 * "NET_ST\n". All three pass the command to doASRCommand, which connects to server:port, writes
 * the bytes and reads a short reply that ends at a zero byte. The reply is upper-cased and judged
 * by its first letter only. Connection or I/O errors never escape doASRCommand; they come back as
 * an empty reply, which each caller maps to its failure code. The setters must be called before
 * use, because server starts empty.
 */
package com.hs.frmwk.adapters.asr.tcp;

import com.hs.frmwk.adapters.asr.ASRController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Socket ASR controller, talking with ASR server by TCP/IP.
 */
public class SocketASRController implements ASRController {
    /* Logger instance */
    static Logger logger = Logger.getLogger(SocketASRController.class);

    /**
     * This value is the prefix of every START or END command; if it is empty, the commands still
     * go out, for example "_START_IN\n".
     */
    protected String applicationId = "";
    protected String server = "";
    protected int port = 6688;

    /**
     * @param applicationId the applicationId to set
     */
    @Override
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * @return the applicationId
     */
    @Override
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * @param server the server to set
     */
    @Override
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the server
     */
    @Override
    public String getServer() {
        return server;
    }

    /**
     * @param port the port to set
     */
    @Override
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the port
     */
    @Override
    public int getPort() {
        return port;
    }

    /**
     *
     * @see com.hs.frmwk.adapters.asr.ASRController#open(int)
     */
    @Override
    public int open(int expectedStatus) {
        // An invalid argument throws an exception rather than returning a code, so nothing is sent
        // to the server.
        if (STATUS_INTRANET != expectedStatus && STATUS_EXTRANET != expectedStatus) {
            throw new IllegalArgumentException("STATUS_INTRANET or STATUS_EXTRANET is required!");
        }

        int status = -1;
        String netStatus = (STATUS_INTRANET == expectedStatus) ? "IN" : "EX";

        // For example, applicationId "APP" and STATUS_EXTRANET give "APP_START_EX\n".
        String command = new StringBuffer(applicationId)
            .append("_START_").append(netStatus)
            .append("\n").toString();
        String readString = doASRCommand(command);
        // doASRCommand returns "" on failure, and this null guard keeps startsWith below from
        // throwing.
        if (null == readString) {
            readString = "";
        }
        else {
            readString = readString.toUpperCase();
        }

        // Any reply whose first letter is Y or y counts as success and returns the requested
        // status itself; an empty reply from a failed connection gives -4.
        if (readString.startsWith("Y")) {
            status = expectedStatus;
        }
        else {
            status = -4;
        }

        return status;
    }

    /**
     *
     * @see com.hs.frmwk.adapters.asr.ASRController#close(int)
     */
    @Override
    public int close(int statusToClose) {
        if (STATUS_INTRANET != statusToClose && STATUS_EXTRANET != statusToClose) {
            throw new IllegalArgumentException("STATUS_INTRANET or STATUS_EXTRANET is required!");
        }

        int status = -1;
        String netStatus = (STATUS_INTRANET == statusToClose) ? "IN" : "EX";

        String command = new StringBuffer(applicationId)
            .append("_END_").append(netStatus)
            .append("\n").toString();
        String readString = doASRCommand(command);
        if (null == readString) {
            readString = "";
        }
        else {
            readString = readString.toUpperCase();
        }

        // The rule is the same as in open: a leading Y means success and returns statusToClose,
        // and anything else, including "", gives -4.
        if (readString.startsWith("Y")) {
            status = statusToClose;
        }
        else {
            status = -4;
        }

        return status;
    }

    /**
     *
     * @see com.hs.frmwk.adapters.asr.ASRController#getStatus()
     */
    @Override
    public int getStatus() {
        int status = -1;
        String readString = doASRCommand("NET_ST\n");
        if (null == readString) {
            readString = "";
        }
        else {
            readString = readString.toUpperCase();
        }

        // The tests run in order on the first letter: "IN" gives STATUS_INTRANET, "EX" gives
        // STATUS_EXTRANET, any reply starting with N gives -2, and anything else, including an
        // empty reply, gives -3.
        if (readString.startsWith("I")) {
            status = STATUS_INTRANET;
        }
        else if (readString.startsWith("E")) {
            status = STATUS_EXTRANET;
        }
        else if (readString.startsWith("N")) {
            status = -2;
        }
        else {
            status = -3;
        }

        return status;
    }

    /**
     * Do ASR operation by TCP/IP Socket
     *
     * @param command the command line to send
     * @return the server reply, or an empty string on error
     */
    protected String doASRCommand(String command) {
        if (logger.isDebugEnabled()) {
            logger.debug("ASR Request: " + command);
        }

        /* Temp variables */
        Socket socket = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        DataOutputStream dos = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;

        byte[] readBytes;
        int i = 0;

        String readString = "";

        try {
            /* Setup socket */
            InetAddress addr = InetAddress.getByName(server);
            socket = new Socket(addr, port);

            /* OutputStream */
            os = socket.getOutputStream();
            bos = new BufferedOutputStream(os);
            dos = new DataOutputStream(bos);

            // getBytes uses the platform default charset.
            byte[] cmdBytes = command.getBytes();
            int cmdBytesLen = cmdBytes.length;
            dos.write(cmdBytes, 0, cmdBytesLen);
            dos.flush();

            /* InputStream */
            is = socket.getInputStream();
            bis = new BufferedInputStream(is, 128);
            dis = new DataInputStream(bis);

            readBytes = new byte[128];
            // read returns -1 at end of stream; clamping it to 0 keeps readLen usable as an offset
            // in the loop.
            int readLen = Math.max(0, dis.read(readBytes, 0, readBytes.length));
            // For example, if the first read brings only "Y", the loop reads again; if the stream
            // then ends, n is -1 and the loop stops with readLen 1. Replies longer than 128 bytes
            // are cut at the buffer size.
            int totalReadLen = 2;
            // Keep reading until at least two bytes have arrived
            while (readLen < totalReadLen) {
                int n = dis.read(readBytes, readLen, readBytes.length - readLen);
                if (n < 0) {
                    break;
                }
                readLen += n;
            }
            // The reply ends at the first zero byte
            for (i = 0; i < readLen; i++) {
                byte b = readBytes[i];
                if (0 == b) {
                    break;
                }
            }
            readString = new String(readBytes, 0, i);
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error during ASR command!", e);
            }
        }
        finally {
            /* Close all input stream and close the socket */
            try {
                if (null != dis) {
                    dis.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != bis) {
                    bis.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != is) {
                    is.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != dos) {
                    dos.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != bos) {
                    bos.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != os) {
                    os.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (null != socket) {
                    socket.close();
                }
            }
            catch (Exception e) {
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ASR Response: " + readString);
        }

        return readString;
    }
}
