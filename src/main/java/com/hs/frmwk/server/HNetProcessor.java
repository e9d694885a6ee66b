/*
 * Serves one accepted socket speaking the HNet protocol: it wraps the socket in a transport,
 * optionally writes a one-byte server mark, reads a five-byte command header and routes the
 * command. Command ID 9999 hands the connection to a shared PoolingHNetProcessor queued on a
 * thread pool found through JNDI. Other IDs go to the CommandService from the selector, run
 * through the service's own dispatcher or the default reflection dispatcher. Unknown IDs get their
 * body drained and, for a sync mark, an unknown-function return code. The selector must be set
 * before process runs, and the pool and pooling processor are created lazily and shared by later
 * pooled connections.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.tcp.HNetSocketChannel;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.server.thread.ThreadPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class HNetProcessor implements CommandProcessor {

    static Logger logger = Logger.getLogger(HNetProcessor.class);

    /**
     * Maps a parsed command ID to its CommandService. While it is null, every non-pooled lookup
     * throws inside the try in process, so the connection is logged and closed. It is also copied
     * into the pooling processor when that is first built.
     */
    private CommandServiceSelector selector = null;

    /**
     * Obtained once in the constructor; process asks it for a fresh transport for every accepted
     * socket.
     */
    private HNetTransportFactory factory = null;

    /**
     * Used only when the selected service has no direct dispatcher; unlike a direct dispatcher it
     * is handed the service itself.
     */
    private Dispatcher defaultDispatcher = null;

    /**
     * Socket read timeout in milliseconds for the request body, passed to setSoTimeout, where zero
     * means no timeout. Whether it also covers the header read depends on
     * headerWithoutRequestedCommandId.
     */
    private int connectionTimeout = 0;

    /**
     * Short read timeout in milliseconds, applied only when sendServerMarks is true. It governs
     * sending the mark and, when headerWithoutRequestedCommandId is false, the five-byte header
     * read as well.
     */
    private int connectionTimeoutForHeader = 4000;

    private boolean sendServerMarks = true;

    /**
     * When true, connectionTimeout is set before the header is read, replacing the header timeout.
     * When false, it is set only after the header has been read successfully.
     */
    private boolean headerWithoutRequestedCommandId = true;
    
    /**
     * When true, the selected service's description is recorded on the serving thread. The value
     * is also passed to the pooling processor at its creation.
     */
    private boolean accessMonitoring = false;
    
    /**
     * Looked up under the JNDI name threadpool.main on the first pooled request. The lookup is
     * retried on later pooled requests for as long as it keeps failing.
     */
    private ThreadPool mainThreadPool = null;
    
    /**
     * Built once and then reused for every pooled connection, so it keeps the selector and
     * monitoring flag that held at that moment.
     */
    private PoolingHNetProcessor poolingProcessor = null;

    /**
     * constructor
     */
    public HNetProcessor() {
        // The transport factory and the default dispatcher are fixed here; only the selector and
        // the settings change later.
        factory = HNetTransportFactory.getFactory();
        defaultDispatcher = new ReflectDispatcher();
    }

    /**
     * setConnectionTimeout
     * @param connectionTimeout connectionTimeout(integer)
     */
    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * getConnectionTimeout
     * @return connectionTimeout(integer)
     */
    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * setConnectionTimeoutForHeader
     * @param connectionTimeoutForHeader
     */
    @Override
    public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader) {
        this.connectionTimeoutForHeader = connectionTimeoutForHeader;
    }

    /**
     * getConnectionTimeoutForHeader
     * @return integer
     */
    @Override
    public int getConnectionTimeoutForHeader() {
        return connectionTimeoutForHeader;
    }

    /**
     * setSendServerMarks
     * @param sendServerMarks sendServerMarks
     */
    public void setSendServerMarks(boolean sendServerMarks) {
        this.sendServerMarks = sendServerMarks;
    }

    /**
     * getSendServerMarks
     * @return boolean SendServerMarks
     */
    public boolean getSendServerMarks() {
        return sendServerMarks;
    }

    /**
     * setHeaderWithoutRequestedCommandId
     * @param headerWithoutRequestedCommandId headerWithoutRequestedCommandId
     */
    @Override
    public void setHeaderWithoutRequestedCommandId(
            boolean headerWithoutRequestedCommandId) {
        this.headerWithoutRequestedCommandId = headerWithoutRequestedCommandId;
    }

    /**
     * getHeaderWithoutRequestedCommandId
     * @return headerWithoutRequestedCommandId(boolean)
     */
    @Override
    public boolean getHeaderWithoutRequestedCommandId() {
        return headerWithoutRequestedCommandId;
    }
    
    /**
     * setAccessMonitoring
     * @param accessMonitoring accessMonitoring(boolean)
     */
    @Override
    public void setAccessMonitoring(boolean accessMonitoring) {
        // Set this before the first 9999 request, since the pooling processor copies the flag only
        // when it is created.
        this.accessMonitoring = accessMonitoring;
    }

    /**
     * getAccessMonitoring
     * @return accessMonitoring(boolean)
     */
    @Override
    public boolean getAccessMonitoring() {
    	return this.accessMonitoring;
    }
    
    /**
     *
     * @see com.hs.frmwk.server.CommandProcessor#process(java.net.Socket)
     */
    @Override
    public void process(Socket soc) {
        if(logger.isDebugEnabled()) {
            logger.debug("Socket accepted: " + soc);
        }
        // Each connection gets its own transport bound to the socket; the streams are captured
        // here so every exit path can close them.
        HNetTransport trans = factory.getTransport();
        trans.setChannel(new HNetSocketChannel(soc));
        InputStream in = trans.getInputStream();
        OutputStream out = trans.getOutputStream();

        // The header timeout is set before the mark is written, so the write and any later wait
        // run under the shorter limit.
        if(sendServerMarks){
            // change timeout value
            try{
                soc.setSoTimeout(connectionTimeoutForHeader);
            }catch(Exception e){
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot set socket timeout: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot set socket timeout: " + e.getMessage());
                    }
                }
            }
            try {
                // Only the first byte of VALID_SERVER_MARKS is written.
                trans.send(ServerConstants.VALID_SERVER_MARKS, 0, 1);
            }
            catch(Exception e) {
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot send valid mark to client: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot send valid mark to client: "
                                     + e.getMessage());
                    }
                }
                // If the mark cannot be sent, the connection is torn down and the header is never
                // read.
                try {
                    soc.shutdownInput();
                }catch(Exception e1){
                  // ignore
                }
                try {
                    soc.shutdownOutput();
                }catch(Exception e1){
                  // ignore
                }
                if(null != out){
                    try {
                        out.close();
                    }catch(Exception e1){
                        // ignore
                    }
                }
                if(null != in){
                    try {
                        in.close();
                    }catch(Exception e1){
                        // ignore
                    }
                }
                try {
                    soc.close();
                }catch(Exception e1){
                  // ignore
                }
                return;
            }
        }

        // In this mode the long timeout replaces the header timeout before the header read begins.
        if(headerWithoutRequestedCommandId){
            // change timeout value
            try{
                soc.setSoTimeout(connectionTimeout);
            }catch(Exception e){
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot set socket timeout: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot set socket timeout: " + e.getMessage());
                    }
                }
            }
        }

        // commandMark stays 0 unless the ID parses below 10000, so larger IDs never count as sync
        // in the unknown-service reply.
        int commandId = 0;
        byte commandMark = 0;
        try {
            // The header is exactly five bytes, parsed as trimmed text into the command ID.
            byte[] bytes = new byte[5];
            trans.receive(bytes, 0, 5);

            // get commandID
            commandId = CommandIdFormatter.parse(new String(bytes, 0, 5).trim());

            // create ValidPacket
            if(commandId < 10000) {
                // For IDs below 10000 the fifth header byte also serves as the command mark.
                commandMark = bytes[4];
            }
        } catch(Exception e) {
            // finalize
            try {
                // Any failure here, whether a timeout, a short read or an unparsable ID, closes
                // the connection without replying. It is logged as a peer reset.
                soc.shutdownInput();
            }catch(Exception e1){
              // ignore
            }
            try {
                soc.shutdownOutput();
            }catch(Exception e1){
                // ignore
            }
            if(null != out){
                try {
                    out.close();
                }catch(Exception e1){
                    // ignore
                }
            }
            if(null != in){
                try {
                    in.close();
                }catch(Exception e1){
                    // ignore
                }
            }
            try {
                soc.close();
            }catch(Exception e1){
              // ignore
            }

            // log
            if(logger.isEnabledFor(Priority.WARN)) {
                logger.warn("Reset by peer. command ID cannot be read: "
                             + e.getMessage());
            }
            return;
        }

        // The body timeout is applied only now, after the header arrived under whatever timeout
        // was set before.
        if(!headerWithoutRequestedCommandId){
            // change timeout value
            try{
                soc.setSoTimeout(connectionTimeout);
            }catch(Exception e){
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot set socket timeout: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot set socket timeout: " + e.getMessage());
                    }
                }
            }
        }

        // start pooling mode hnet processing
        if(9999 == commandId) {
            if(logger.isDebugEnabled()) {
                logger.debug("Will start pooled hnet processing.");
            }
            // This path returns without closing anything; the socket and streams are passed to the
            // pooled hand-off.
            startPooledHNetProcessing(soc, trans, in, out);
            return;
        }

        // select service
        CommandService service = null;
        try {
            // A thrown exception and a null result are handled differently. An exception closes
            // the connection at once, while null drains the body and may send an error reply
            // first.
            service = selector.selectService(commandId);
        }
        catch(Exception e) {
            if(logger.isEnabledFor(Priority.ERROR)) {
                if(logger.isDebugEnabled()) {
                    logger.error("Cannot find service for command# "
                                 + commandId + ": " + e.getMessage(), e);
                }
                else {
                    logger.error("Cannot find service for command# "
                                 + commandId + ": " + e.getMessage());
                }
            }
            // finalize
            try {
                soc.shutdownInput();
            }catch(Exception e1){
              // ignore
            }
            try {
                soc.shutdownOutput();
            }catch(Exception e1){
                // ignore
            }
            if(null != out){
                try {
                    out.close();
                }catch(Exception e1){
                    // ignore
                }
            }
            if(null != in){
                try {
                    in.close();
                }catch(Exception e1){
                    // ignore
                }
            }
            try {
                soc.close();
            }catch(Exception e1){
              // ignore
            }
            return;
        }
        // A missing service still consumes the request body, so a sync client gets a proper return
        // code instead of a half-read stream.
        if(null == service){
            if(logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Cannot find service for command# " + commandId);
            }
            // for valid packet
            receiveJunkDataAndSendError(trans, commandMark);
        }
        else{
            // check and set Access Description
            if (accessMonitoring) {
            	try{
        	    // If the current thread is not a ManagedThread, the cast throws and is swallowed,
        	    // so recording the description is best-effort.
        	    ManagedThread mt = (ManagedThread)Thread.currentThread();
        	    mt.setAccessDescription(service.getDescription());
            	} catch(Exception e){
            	    // ignore it
            	}
            }
         
            // Save commandId within trans object
            trans.setContextCommandId(commandId);
            // The command ID was stored on the transport above so either dispatcher can read it. A
            // direct dispatcher is called with a null service.
            Dispatcher directDispatcher = service.getDirectDispatcher();
            try {
                if(null == directDispatcher){
                    // using ReflectDispatcher
                    defaultDispatcher.dispatch(trans, service, commandMark);
                }
                else{
                    // using Dirct Dispatcher
                    directDispatcher.dispatch(trans, null, commandMark);
                }
            } catch(Exception e) {
                // A dispatch failure is only logged; the teardown below still runs, and nothing
                // else is sent to the client here.
                if(logger.isDebugEnabled()) {
                    logger.error("Dispatching exception occurred (#"
                                 + commandId + "): " + e.getMessage(), e);
                }
                else if(logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Dispatching exception occurred (#"
                                 + commandId + "): " + e.getMessage());
                }
            }
        }
        // finalize
        try {
            // Inputs and outputs are shut down before the streams and socket are closed. Each step
            // has its own try, so one failure does not skip the rest.
            soc.shutdownInput();
        }catch(Exception e){
          // ignore
        }
        try {
            soc.shutdownOutput();
        }catch(Exception e){
            // ignore
        }
        if(null != out){
            try {
                out.close();
            }catch(Exception e){
                // ignore
            }
        }
        if(null != in){
            try {
                in.close();
            }catch(Exception e){
                // ignore
            }
        }
        try {
            soc.close();
        }catch(Exception e){
          // ignore
        }
    }

    /**
     * setCommandServiceSelector
     * @param selector
     */
    @Override
    public void setCommandServiceSelector(CommandServiceSelector selector) {
        // Set this before the first 9999 request, since the pooling processor copies the selector
        // only when it is created.
        this.selector = selector;
    }

    /**
     * getCommandServicSelector
     * @return CommandServiceSelector
     */
    public CommandServiceSelector getCommandServiceSelector() {
        return selector;
    }

    /*****************************************************************************
    * private methods
    ******************************************************************************/
    /**
     * if valid packet, then receive junk data and error code
     *
     * @param trans
     */
    private void receiveJunkDataAndSendError(HNetTransport trans, byte commandMark) {
        // The body's leading int parameter is taken as the size of the remaining bytes; receiveAll
        // fills this holder from the stream.
        IntHolder totalSizeHolder = new IntHolder();
        trans.add(totalSizeHolder);
        try {
            trans.receiveAll();
        }
        catch(Exception e) {
            if(logger.isEnabledFor(Priority.ERROR)) {
                if(logger.isDebugEnabled()) {
                    logger.error("Cannot receive total size in "
                                 + "receiveJunkDataAndSendError method: "
                                 + e.getMessage(), e);
                }
                else {
                    logger.error("Cannot receive total size in "
                                 + "receiveJunkDataAndSendError method: "
                                 + e.getMessage());
                }
            }
        }
        int totalSize = totalSizeHolder.getValue();
        // The scratch buffer is capped at 8192 bytes and is empty for a negative size, in which
        // case the loop below never runs.
        byte[] junks = new byte[Math.min(Math.max(totalSize, 0), 8192)];
        try {
            int remaining = totalSize;
            // Drains in buffer-sized chunks; for a size of 20000 it reads 8192, 8192 and then 3616
            // bytes.
            while(remaining > 0) {
                int len = Math.min(remaining, junks.length);
                trans.receive(junks, 0, len);
                remaining -= len;
            }
        }
        catch(Exception e) {
            if(logger.isEnabledFor(Priority.ERROR)) {
                if(logger.isDebugEnabled()) {
                    logger.error("Cannot receive data in "
                                 + "receiveJunkDataAndSendError method: "
                                 + e.getMessage(), e);
                }
                else {
                    logger.error("Cannot receive data in "
                                 + "receiveJunkDataAndSendError method: "
                                 + e.getMessage());
                }
            }
        }
        // Only a sync mark gets a reply. The parameters are cleared first so the return code is
        // the only value sent.
        if(HNetConstants.SYNC_COMMAND_MARK == commandMark){
            trans.clearParams();
            trans.add(new ReturnCode(ReturnCode.UNKNOWN_FUNCTION_CODE));
            try {
                trans.sendAll();
            }
            catch(Exception e) {
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot receive data in "
                                     + "receiveJunkDataAndSendError method: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot receive data in "
                                     + "receiveJunkDataAndSendError method: "
                                     + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Pooling hnet processing
     *
     * @param soc	Socket object
     * @param trans	HNetTransport object
     * @param in	InputStream object
     * @param out	OutputStream object
     */
    private void startPooledHNetProcessing(Socket soc, HNetTransport trans,
                                   InputStream in, OutputStream out) {
        // lookup main thread pool
        if(null == mainThreadPool) {
            // Looked up on each pooled request while still null, so a pool bound later is picked
            // up.
            try {
                InitialContext context = new InitialContext();
                mainThreadPool = (ThreadPool)context.lookup("threadpool.main");
            }
            catch(Exception e) {
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot reference main thread pool: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot reference main thread pool: "
                                     + e.getMessage());
                    }
                }
            }
        }
        // The selector and monitoring flag are copied only here, on the first pooled request.
        if(null == poolingProcessor) {
            poolingProcessor = new PoolingHNetProcessor(accessMonitoring);
            poolingProcessor.setCommandServiceSelector(selector);
        }
        if(null != mainThreadPool) {
            try {
                // The connection is wrapped and queued on the pool, which now owns the socket;
                // this thread returns without waiting.
                PoolingSocketConnection psc = new PoolingSocketConnection(
                    poolingProcessor, soc, trans, in, out);
                mainThreadPool.invokeLater(psc);
            }
            catch(Exception e) {
                if(logger.isEnabledFor(Priority.ERROR)) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot add pool work into thread pool: "
                                     + e.getMessage(), e);
                    }
                    else {
                        logger.error("Cannot add pool work into thread pool: "
                                     + e.getMessage());
                    }
                }
                // If queuing fails, nothing else owns the socket, so it is torn down here in the
                // same order as in process.
                try {
                    soc.shutdownInput();
                }catch(Exception e1){
                    // ignore
                }
                try {
                    soc.shutdownOutput();
                }catch(Exception e1){
                    // ignore
                }
                if(null != out){
                    try {
                        out.close();
                    }catch(Exception e1){
                        // ignore
                    }
                }
                if(null != in){
                    try {
                        in.close();
                    }catch(Exception e1){
                        // ignore
                    }
                }
                try {
                    soc.close();
                }catch(Exception e1){
                    // ignore
                }
            }
        }
    }
}
