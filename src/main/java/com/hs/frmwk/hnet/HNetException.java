package com.hs.frmwk.hnet;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * HNet 작업 시에 사용되는 예외
 * 
 */
public class HNetException extends RuntimeException {

    /**
     * 최대 오류 번호
     */
    public static final int MAX_ERROR_NUMBER  = 999;

    /**
     * 전체 오류
     */
    public static final int GENERAL_ERROR     = 999;

    /**
     * TCP Connect Refused Exception
     */
    public static final int CONNECTION_REFUSED = 1;
    
    /**
     * NO ROUTE to HOST
     */
    public static final int NO_ROUTE_TO_HOST = 2;
    
    /**
     * TCP 예외
     */
    public static final int TCP_ERROR          = 3;
    
    /**
     * Java Socket Error
     */
    public static final int SOCKET_ERROR       = 4;
    
    /**
     * Network Socket Timeout Exception
     */
    public static final int SOCKET_TIMEOUT     = 5;

    /**
     * UNKNOWN HOST
     */
    public static final int UNKNOWN_HOST       = 6;

    /**
     * 네트워크 Interrupted
     */
    public static final int NET_INTERRUPTED   = 7;

    /**
     * 네트워크 IO 오류
     */
    public static final int NET_IO_ERROR      = 8;

    /**
     * 전달인자가 직렬화 되어 있지 않음
     */
    public static final int PARAM_NOT_SERIALIZABLE = 31;

    /**
     * 원격호출 객체 스트림 관련 오류
     */
    public static final int OBJECT_STREAM_ERROR = 32;

    /**
     * 원격호출 객체 스트림 Corrupted
     */
    public static final int OBJECT_STREAM_CORRUPTED = 33;

    /**
     * SYNC 실패 
     */
    public static final int SYNC_FAILED = 34;

    /**
     * 전달인자를 수신할 수 없음 
     */
    public static final int CANNOT_RECEIVE_PARAMS = 35;

    /**
     * Proxy Invoker 오류
     */
    public static final int PROXY_INVOKE_ERROR = 36;

    /**
     * 원격호출 파라미터를 전달할 수 없음
     */
    public static final int CANNOT_SEND_PARAMS = 37;

    /**
     * Fail to compress
     */
    public static final int FAIL_TO_COMPRESS = 38;

    /**
     * fail to UnCompress
     */
    public static final int FAIL_TO_UNCOMPRESS = 39;

    /**
     * 오류 코드
     */
    private int       faultCode  = 0;

    /**
     * 원인 예외 객체
     */
    private Throwable cause      = null;

    /**
     * 기본 생성자
     *
     * @param faultCode 예외 코드
     */
    public HNetException(int faultCode) {
        // Without a message, the class name is used as the text.
        this(faultCode, "HNetException", null);
    }    
    
    /**
     * 기본 생성자
     *
     * @param faultCode 예외 코드
     * @param msg 예외 메시지
     */
    public HNetException(int faultCode, String msg) {
        this(faultCode, msg, null);
    }

    /**
     * 기본 생성자
     *
     * @param faultCode 예외 코드
     * @param faultEx 원인 예외 객체
     */
    public HNetException(int faultCode, Throwable faultEx) {
        // faultEx must not be null, since its message is read before delegating.
        this(faultCode, faultEx.getMessage(), faultEx);
    }

    /**
     * 기본 생성자
     *
     * @param faultCode 예외 코드
     * @param msg 예외 메시지
     * @param faultEx 원인 예외 객체
     */
    public HNetException(int faultCode, String msg, Throwable faultEx) {

        // The cause is kept in a separate field rather than passed to super, and getCause reads
        // that field.
        super(msg);

        this.faultCode = faultCode;
        this.cause = faultEx;
    }

    /**
     * 네트워크 오류 예외 여부
     * 
     * @return 네트워크 오류 예외 여부
     */
    public boolean isNetworkFault() {
        // Codes 1 to 30 count as network faults; 31 and above, including GENERAL_ERROR (999), and
        // 0 or negative codes do not.
        return (faultCode > 0 && faultCode < PARAM_NOT_SERIALIZABLE);
    }

    /**
     * 오류 코드
     * 
     * @return 오류 코드
     */
    public int getFaultCode() {
        return faultCode;
    }
    
    /**
     * 원인 예외객체 취득
     *
     * @return 원인 예외객체
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }


    /**
     * Exception Message를 돌려준다.
     * 
     * @return Exception Message
     */
    @Override
    public String getMessage() {

        return super.getMessage();
    }

    /**
     * String Represention을 돌려준다.
     * 
     * @return String Represention
     */
    @Override
    public String toString() {

        // For example, code 5 with message "timeout" gives "[HNetException: 5] timeout"; a null
        // message prints as "null".
        StringBuffer sb = new StringBuffer("[HNetException: ").append(this.faultCode).append("] ").append(super.getMessage());

        return sb.toString();
    }
    
    /**
     * 스택 트레이스를 채우지 않고 원인 예외 객체를 돌려준다.
     *
     * @return Throwable 원인객체
     */
    @Override
    public Throwable fillInStackTrace() {

        // Throwable's constructor calls this before the cause field is assigned, so it returns
        // null there and no stack trace of this exception is captured; printed traces come only
        // from the cause.
        return cause;
    }    
   
    /**
     * StackTrace를 출력한다.
     *
     * @param ps 출력 스트림
     */
    @Override
    public void printStackTrace(PrintStream ps) {

        // Only the class name is printed, not the message, followed by the cause's own trace if
        // present.
        ps.println(getClass().getName());
        
        if (null != cause) {
            cause.printStackTrace(ps);
        }
    }
    
    /**
     * StackTrace를 출력한다.
     *
     * @param pw 출력 Writer
     */
    @Override
    public void printStackTrace(PrintWriter pw) {

        pw.println(getClass().getName());
        
        if (null != this.cause) {
            this.cause.printStackTrace(pw);
        }

        // Only the PrintWriter variant flushes; the PrintStream variant does not.
        pw.flush();
    }

    /**
     * StackTrace를 System.err로 출력한다.
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }
}
