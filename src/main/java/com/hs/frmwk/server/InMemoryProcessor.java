package com.hs.frmwk.server;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.InMemoryDispatcher;

import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * CommandProcessor 의 구현 클래스 중 하나로 이미 만들어진 transport 에 대해 메모리 내에서 명령을 처리한다.
 *
 * @see CommandProcessor
 * @see CommandServiceSelector
 * @see Dispatcher
 */
public class InMemoryProcessor implements CommandProcessor {

    /**
     * Class-wide logger. All error and debug output below is checked against its level first.
     */
    static Logger logger = Logger.getLogger(InMemoryProcessor.class);

    private CommandServiceSelector selector = null;
    private Dispatcher defaultDispatcher = null;

    /**
     * 생성자.
     */
    public InMemoryProcessor() {
        // The dispatcher is fixed at construction; every found service goes through it.
        defaultDispatcher = new InMemoryDispatcher();
    }

    /**
     * CommandServiceSelector 설정.
     */
    public void setCommandServiceSelector(CommandServiceSelector selector) {
        this.selector = selector;
    }

    /**
     * CommandServiceSelector 반환.
     */
    public CommandServiceSelector getCommandServiceSelector() {
        return selector;
    }

    /**
     * Header 구성시 요청된 command 의 정보를 설정할지 말지 결정한다.
     * @see com.hs.frmwk.server.CommandProcessor#setHeaderWithoutRequestedCommandId(boolean)
     */
    public void setHeaderWithoutRequestedCommandId(boolean value) {
        // does nothing
    }

    /**
     * Header 구성시 요청된 command 의 정보를 설정할지 말지 결정한다.
     * @see com.hs.frmwk.server.CommandProcessor#getHeaderWithoutRequestedCommandId()
     */
    public boolean getHeaderWithoutRequestedCommandId() {
        return false;
    }

    /**
     * The timeout and monitoring settings below have no effect here; their getters always return 0
     * or false.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        // does nothing
    }

    public int getConnectionTimeout() {
        return 0;
    }

    public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader) {
        // does nothing
    }

    public int getConnectionTimeoutForHeader() {
        return 0;
    }

    public void setAccessMonitoring(boolean accessMonitoring) {
        // does nothing
    }

    public boolean getAccessMonitoring() {
        return false;
    }

    /**
     * java.net.Socket 을 처리할 수 있도록 정의된 method. 현 구현에선 아무 일도 하지 않는다.
     */
    public void process(Socket soc) {
        // does nothing
    }

    /**
     * 실제 transport 에 대해 명령을 처리하는 method.
     *
     * @param trans already established transport.
     */
    public void process(HNetTransport trans) {
        if (logger.isDebugEnabled()) {
            logger.debug("Processing request");
        }

        int commandId = trans.getCommandId();
        // Always 0 here, because this path reads no mark byte from the transport.
        byte commandMark = 0;

        // The selector is looked up in JNDI only while unset, and kept after a successful lookup.
        // If the lookup fails, the request is dropped without a reply and the next call tries
        // again.
        if (null == selector) {
            try {
                InitialContext context = new InitialContext();
                selector = (CommandServiceSelector) context.lookup("COMMAND-SERVICE-SELECTOR");
            } catch (Exception ne) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Cannot lookup command-service-selector: " + ne.getMessage());
                }
                return;
            }
        }

        CommandService service = null;
        // If the selector throws, the request is dropped without any ReturnCode being set. Only a
        // null result below gets 3001.
        try {
            service = selector.selectService(commandId);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage(), e);
                } else {
                    logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage());
                }
            }
            return;
        }

        if (null == service) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Cannot find service for command# " + commandId);
            }
            receiveJunkDataAndSendError(trans, commandMark);
        } else {
			// The command id is set on the transport before dispatch.
			trans.setContextCommandId(commandId);
			
            // Dispatch failures are logged and swallowed, so this method never throws to its
            // caller.
            try {
                defaultDispatcher.dispatch(trans, service, commandMark);
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    if (logger.isDebugEnabled()) {
                        logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage(), e);
                    } else {
                        logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * 해당 service 가 없는 경우 parameter 중 첫 ReturnCode 의 값을 3001 로 설정.
     */
    private void receiveJunkDataAndSendError(HNetTransport trans, byte commandMark) {
        // Only the first ReturnCode in the parameter list is set to 3001. Later ones are left as
        // they are, and an empty list changes nothing. No data is received or sent here.
        List params = trans.getParamList();
        Iterator it = params.iterator();
        while (it.hasNext()) {
            Object p = it.next();
            if (p instanceof ReturnCode) {
                ((ReturnCode) p).setValue(ReturnCode.UNKNOWN_FUNCTION_CODE);
                break;
            }
        }
    }
}
