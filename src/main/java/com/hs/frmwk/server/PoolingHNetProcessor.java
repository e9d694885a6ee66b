/*
 * Reads one command from an already-open transport and runs it. The first five bytes are the
 * header: four characters are parsed into a command id and the fifth byte is kept as the command
 * mark. The id is resolved to a CommandService through the selector, which must be set with
 * setCommandServiceSelector before process is called. The service's own dispatcher is used if it
 * has one, otherwise the ReflectDispatcher made in the constructor. When access monitoring is on,
 * the service description is recorded on the current ManagedThread first, and every failure
 * reaches the caller as an exception.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * HNET 명령을 처리하는 Processor 의 구현 클래스 중 Pooling 기능을 사용하는 것이 있는 구현.
 *
 * @see CommandProcessor
 * @see CommandServiceSelector
 * @see Dispatcher
 *
 */
public class PoolingHNetProcessor {

    static Logger logger = Logger.getLogger(PoolingHNetProcessor.class);

    /**
     * Injected through setCommandServiceSelector; process reads it without a null check.
     */
    private CommandServiceSelector selector = null;
    private HNetTransportFactory factory = null;
    private Dispatcher defaultDispatcher = null;
    /**
     * When true, process copies the selected service's description onto the worker thread; the
     * no-argument constructor leaves it false.
     */
    private boolean accessMonitoring = false;

    /**
     * 생성자
     */
    public PoolingHNetProcessor() {
        this(false);
    }

    /**
     * 생성자
     */
    public PoolingHNetProcessor(boolean accessMonitoring) {
        this.accessMonitoring = accessMonitoring;
        
        // The transport factory and default dispatcher are created once per processor and shared
        // by every process call.
        factory = HNetTransportFactory.getFactory();
        defaultDispatcher = new ReflectDispatcher();
    }

    public void setAccessMonitoring(boolean accessMonitoring) {
        this.accessMonitoring = accessMonitoring;
    }

    public boolean getAccessMonitoring() {
        return accessMonitoring;
    }    

    /**
     * 실제 transport 에 대해 명령을 처리하는 method.
     *
     * @param trans already established transport.
     */
    public void process(Socket soc, HNetTransport trans) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("PoolingHNetProcessor starts a cycle.");
        }

        int commandId = 0;
        byte commandMark = 0;
        // read command id
        try {
            // Header layout: bytes 0-3 hold the command id as characters and byte 4 holds the
            // mark.
            byte[] bytes = new byte[5];   
            int  readLen = trans.receive(bytes, 0, 5);
            // A short read means the header is incomplete, for example readLen 3 logs bytes[0] to
            // bytes[2] at debug level and fails the cycle.
            if (readLen != 5) {
                if (logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("The command id byte size is not 5.");
                    if (logger.isDebugEnabled()) {
                        for (int i = 0; i < readLen; i++) {
                            logger.debug("bytes[" + i + "]: " + bytes[i]);
                        }
                    }
                }
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
            }
            // The four id bytes are decoded with the platform default charset before
            // CommandIdFormatter.parse turns them into an int.
            commandId = CommandIdFormatter.parse(new String(bytes, 0, 4));
            commandMark = bytes[4];
        } catch (Exception e) {
            // Any failure in this block, including a parse error or the HNetException thrown
            // above, is reported to the caller as CANNOT_RECEIVE_PARAMS.
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("PoolingHNetProcessor has read commandId: " + commandId + ", commandMark: " + commandMark);
        }

        CommandService service = selector.selectService(commandId);
        if (null == service) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Cannot find service for command# " + commandId);
            }
            throw new HNetException(36);
        }
        
        if(accessMonitoring) {
            try {
                // If the current thread is not a ManagedThread, the cast fails and the exception
                // is swallowed, so monitoring is skipped and processing continues.
                ManagedThread mt = (ManagedThread)Thread.currentThread();
                mt.setAccessDescription(service.getDescription());
            } catch(Exception e) {
                // ignore
            }
        }

        // The transport is told which command it carries before either dispatcher runs.
        trans.setContextCommandId(commandId);

        Dispatcher directDispatcher = service.getDirectDispatcher();
        if (null == directDispatcher) {
            if (logger.isDebugEnabled()) {
                logger.debug("PoolingHNetProcessor will dispatch using default dispatcher.");
            }
            defaultDispatcher.dispatch(trans, service, commandMark);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("PoolingHNetProcessor will dispatch using direct dispatcher.");
            }
            // A direct dispatcher is passed null in place of the service, so it has to work from
            // the transport and mark alone.
            directDispatcher.dispatch(trans, null, commandMark);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("PoolingHNetProcessor finished a cycle.");
        }
    }

    /**
     * CommandServiceSelector 설정.
     */
    public void setCommandServiceSelector(CommandServiceSelector selector) {
        this.selector = selector;
    }

    /**
     * 해당 service 가 없는 경우 남은 data 를 모두 받아서 버린 뒤 3001 상태를 전송.
     */
    private void receiveJunkDataAndSendError(HNetTransport trans) throws Exception {
        // The holder is the only parameter registered here, so receiveAll fills it with the size
        // of the rest of the request.
        IntHolder totalSizeHolder = new IntHolder();

        trans.add(totalSizeHolder);

        try {
            trans.receiveAll();
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage(), e);
                } else {
                    logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage());
                }
            }
            throw e;
        }

        int totalSize = totalSizeHolder.getValue();
        // The size has to be known before the payload can be read; a size of 0 gives an empty
        // array and a zero-length receive.
        byte[] junks = new byte[totalSize];
        try {
            trans.receive(junks, 0, totalSize);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(), e);
                } else {
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
                }
            }
            throw e;
        }
        // The parameters are cleared so that the reply carries only the unknown-function return
        // code and not the size holder.
        trans.clearParams();
        trans.add(new ReturnCode(ReturnCode.UNKNOWN_FUNCTION_CODE));
        try {
            trans.sendAll();
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(), e);
                } else {
                    logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
                }
            }
            throw e;
        }
    }
}
