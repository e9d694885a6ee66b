/*
 * Represents one reflective command: a command ID, a service class loaded through the thread's
 * context class loader, a Method, and argument metadata (types, byte lengths, and where output
 * parameters begin). A caller gets a target object from getObject, which makes a new instance of
 * the loaded class, and passes it with an argument array to doCommand, which invokes the method
 * and turns any failure into an HNetException. Class-loading and instantiation errors are
 * swallowed, so problems show up later as a null object or a failed invocation. getDescription
 * builds a label from the command ID on its first call and caches it.
 */
package com.hs.frmwk.server.commands.service;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class HNetCommandService implements CommandService {
    static Logger logger = Logger.getLogger(HNetCommandService.class);
    
    private int commandId = 0;
    private String className = null;
    
    private Class clazz = null;
    private Method method = null;
    private Class[] argTypes = null;
    private int[] argLengths = null;
    /**
     * Index in the argument array of the first output parameter; stays -1 until setOutParamOffset
     * is called.
     */
    private int outParamOffset = -1;
    
    /**
     * Only setArgTypes changes this, and it bounds the debug logging loop in doCommand; while it
     * is 0, no arguments are logged.
     */
    private int argCount = 0;
    
    private Dispatcher directDispatcher = null;
    
    /**
     * デフォルトコンストラクタ
     */
    public HNetCommandService() {
    }
    
    /**
     * コンストラクタ
     * 
     * @param commandId コマンドID
     * 
     * @param className サービスクラス名（コンテキストクラスローダでロードする）
     * 
     * @param method 呼び出すメソッド
     */
    public HNetCommandService(int commandId, String className, Method method) {
        this.commandId = commandId;
        
        this.className = className;
        
        // Any exception from loading is discarded, which leaves clazz null; getObject then returns
        // null instead of failing here.
        try {
            this.clazz = Thread.currentThread().getContextClassLoader().loadClass(this.className);
        } catch (Exception e) {
        }
        this.method = method;
    }
    
    public HNetCommandService(int commandId, String className) {
        this(commandId, className, null);
    }
    
    public HNetCommandService(int commandId, Method method) {
        this(commandId, null, method);
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setCommandId
     */
    @Override
    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getCommandId
     */
    @Override
    public int getCommandId() {
        return commandId;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setClassName
     */
    @Override
    public void setClassName(String className) {
        this.className = className;
        
        // If loading fails, the previously loaded clazz is kept, so className and clazz can name
        // different classes.
        try {
            this.clazz = Thread.currentThread().getContextClassLoader().loadClass(this.className);
        } catch (Exception e) {
        }
    }
    
    public String getClassName() {
        return className;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setMethod
     */
    @Override
    public void setMethod(Method method) {
        this.method = method;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getMethod
     */
    @Override
    public Method getMethod() {
        return method;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setOutParamOffset
     */
    @Override
    public void setOutParamOffset(int outParamOffset) {
        this.outParamOffset = outParamOffset;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getOutParamOffset
     */
    @Override
    public int getOutParamOffset() {
        return outParamOffset;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setArgTypes
     */
    @Override
    public void setArgTypes(Class[] argTypes) {
        this.argTypes = argTypes;
        // argCount follows the array length; passing a null array throws NullPointerException
        // here.
        this.argCount = argTypes.length;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getArgTypes
     */
    @Override
    public Class[] getArgTypes() {
        return argTypes;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setArgTypeLengths
     */
    @Override
    public void setArgTypeLengths(int[] argLengths) {
        this.argLengths = argLengths;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getArgTypeLengths
     */
    @Override
    public int[] getArgTypeLengths() {
        return argLengths;
    }
    
    /**
     * Creates a new instance on every call through the no-argument constructor. Any failure,
     * including a null clazz, yields null rather than an exception.
     */
    @Override
    public Object getObject() {
        Object obj = null;
        
        try {
            obj = clazz.newInstance();
        } catch (Exception e) {
        }
        
        return obj;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#doCommand
     */
    @Override
    public void doCommand(Object obj, Object[] args) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("doCommand starts...");
                // Logs argCount entries, so args must hold at least that many elements; a shorter
                // array throws inside the try and is reported as an HNetException.
                for (int i = 0; i != argCount; i++) {
                    logger.debug("args["+i+"]=" + args[i]);
                }
            }
            // The method's return value is discarded, so anything the caller needs back must be
            // written into the argument objects.
            method.invoke(obj, args);
        } catch (Exception e) {
            // Every exception is rethrown as an HNetException with PROXY_INVOKE_ERROR. This
            // includes an exception thrown by the target method, which arrives wrapped in
            // InvocationTargetException, and a NullPointerException when no method is set.
            throw new HNetException(HNetException.PROXY_INVOKE_ERROR, "Exception occurred during " +
                                        "invoking reflection service.", e);
        }
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#setDirectDispatcher
     */
    @Override
    public void setDirectDispatcher(Dispatcher dispatcher) {
        this.directDispatcher = dispatcher;
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getDirectDispatcher()
     */
    @Override
    public Dispatcher getDirectDispatcher() {
        return directDispatcher;
    }
    
    private String description = null;
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandService#getDescription()
     */
    @Override
    public String getDescription() {
        // The label is cached, so a later setCommandId does not change it; with command ID 42 it
        // stays "HNETCMD-42".
        if (null == description) {
            description = new StringBuffer("HNETCMD-").append(commandId).toString();
        }
        return description;
    }
    
    @Override
    public String toString() {
        // The class name and the method text are appended with no separator between them, followed
        // by " #" and the command ID.
        return new StringBuffer(getClass().getName())
                   .append(": ")
                   .append((null != className) ? className : "")
                   .append((null != method) ? method.toString() : "")
                   .append(" #" + commandId)
                   .toString();
    }
}
