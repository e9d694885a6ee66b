/*
 * Runs one command end to end over the transport: it reads the inputs off the stream, invokes the
 * command, and for synchronous commands writes the outputs back. addInParams registers an empty
 * holder for each input type, receiveAll fills those holders, parseInArguments turns them into
 * argument objects, and clearParams then empties the list so the reply holds only output values.
 * setOutArguments creates fresh output objects for the command to fill, and addOutParams marshals
 * them into the reply that sendAll writes. Indices below the service's out-parameter offset are
 * inputs and the remaining indices are outputs.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.log4j.Logger;

public class ReflectDispatcher implements Dispatcher
{
	static Logger logger = Logger.getLogger(ReflectDispatcher.class);
	private static Class byteArrayClass = null;
	private static Class byteArrayComponentClass  = null;
	/**
	 * When this is set, dispatch uses it as the proxy instead of the service's own object.
	 */
	private Object proxyObject = null;
	static {
	    try {
	        byteArrayClass = Class.forName("[B");
	        byteArrayComponentClass = byteArrayClass.getComponentType();
	    }
	    catch(ClassNotFoundException ex) {
	        // the byte[] class is always available
	    }
	}

	public void setServiceProxyObject(Object proxyObject)
	{
		this.proxyObject = proxyObject;

	}

	public Object getServiceProxyObject()
	{
		return this.proxyObject;
	}

	public void dispatch(HNetTransport trans, CommandService service, byte commandMark)
	{
        long t1 = 0, t2 = 0;
		if(logger.isInfoEnabled()) {
            t1 = System.currentTimeMillis();
			logger.info("STARTS DISPATCHING: #"+service.getCommandId());
        }
		
		Class[] argTypes = service.getArgTypes();
		int paramCount = argTypes.length;
		
		int outParamOffset = service.getOutParamOffset();
		int[] argTypeLengths = service.getArgTypeLengths();
		
		Object[] argObjs = new Object[paramCount];
		// Holders have to be in the list, in argument order, before receiveAll, because receiving
		// fills the entries that are already present.
		addInParams(trans, argTypes, argTypeLengths, outParamOffset);
		trans.receiveAll(true);
		parseInArguments(trans, argTypes, argTypeLengths, outParamOffset, argObjs);
		// Clearing after parsing is what lets the reply be built from an empty list.
		trans.clearParams();
		
		// Outputs are created fresh here rather than taken from the stream.
		setOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);

//execute command!
		ProxyBase proxy = null;
		if(null != this.proxyObject)
			proxy = (ProxyBase)this.proxyObject;
		else
			proxy = (ProxyBase)service.getObject();
		proxy.setTransport(trans);
		service.doCommand(proxy, argObjs);

		// Only synchronous commands get a reply; for any other mark the outputs are computed and
		// then dropped.
		if(HNetConstants.SYNC_COMMAND_MARK == commandMark) {
            addOutParams(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);			
			// Nothing is sent if no output was added, for example when there are no outputs or the
			// only output is a file with no file store.
			if(trans.getParamCount() > 0)
				trans.sendAll();
		}
	                        
        if(logger.isInfoEnabled()) {
            t2 = System.currentTimeMillis();
            logger.info("END DISPATCHING: #"+service.getCommandId()+" (laps: "+(t2-t1)+" ms)");
        }                        
	}

	private static void addInParams(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset)
	{
		for(int i = 0; i != outParamOffset; ++i) {
	        Class argType = argTypes[i];
	        HNetMarshal param = null;
	        if(argType == byte.class)
	        	param = new ByteHolder();
	        else if(argType == boolean.class)
	        	param = new BooleanHolder();
	        else if(argType == char.class)
	        	param = new CharHolder();
	        else if(argType == int.class)
	        	param = new IntHolder();
	        else if(argType == long.class)
	        	param = new LongHolder();
	        else if(argType == short.class)
	        	param = new ShortHolder();
	        else if(argType == byteArrayClass) {
	        	// The byte buffer is allocated with the declared length, so a declared 16 gives a
	        	// 16-byte holder.
	        	byte[] bytes = new byte[argTypeLengths[i]];
	        	param = new ByteArrayHolder(bytes);
	        }
	        else if(argType == StringBuffer.class) {
	        	param = new StringHolder();
	        	((StringHolder)param).setLength(argTypeLengths[i]);
	        }
	        else if(argType == String.class) {
	        	param = new StringHolder();
	        }
            else if(argType != HNetFile.class) {
                try {
                    param = (HNetMarshal)argType.newInstance();
                }
                catch(Exception e) {
                	logger.warn("parameter cannot be instantiated as HNetMarshal!", e);
                }
            }
            if(null != param)
            	trans.add(param);
	    }
	}
	
	private static void parseInArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, Object[] argObjs)
	{
		List params = trans.getParamList();
	    for(int i = 0; i != outParamOffset; ++i) {
	        Class argType = argTypes[i];
	        // File arguments have no list entry, so param is left null for them.
	        Object param = (argType == HNetFile.class) ? null : params.get(i);
	        if(argType == byte.class) {
	            argObjs[i] = new Byte(((ByteHolder)param).getValue());
	        }
	        else if(argType == boolean.class) {
	            argObjs[i] = new Boolean(((BooleanHolder)param).getValue());
	        }
	        else if(argType == char.class) {
	            argObjs[i] = new Character(((CharHolder)param).getValue());
	        }
	        else if(argType == int.class) {
	            argObjs[i] = new Integer(((IntHolder)param).getValue());
	        }
	        else if(argType == long.class) {
	            argObjs[i] = new Long(((LongHolder)param).getValue());
	        }
	        else if(argType == short.class) {
	            argObjs[i] = new Short(((ShortHolder)param).getValue());
	        }
	        else if(argType == byteArrayClass) {
	        	byte[] srcBytes = ((ByteArrayHolder)param).getValue();
	        	int len = srcBytes.length;
	            argObjs[i] = Array.newInstance(byteArrayComponentClass, len);
	            System.arraycopy(srcBytes, 0, argObjs[i], 0, len);
	        }
	        else if(argType == StringBuffer.class) {
	            argObjs[i] = new StringBuffer(argTypeLengths[i]);
	            ((StringBuffer)argObjs[i]).append(((StringHolder)param).getValue());
	        }
	        else if(argType == String.class) {
	        	argObjs[i] = new String(((StringHolder)param).getValue());
	        }
	        else if(argType == HNetFile.class) {
                // A new file is bound to the transport's streams so the command can move file data
                // over the connection directly.
                argObjs[i] = new HNetFile();
                ((HNetFile)argObjs[i]).setInputStream(trans.getInputStream());
                ((HNetFile)argObjs[i]).setOutputStream(trans.getOutputStream());
            }
	        else {
	        	argObjs[i] = param;
	        }
	    }
	}

	private static void setOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
	{
		for(int i = outParamOffset; i != paramCount; ++i) {
	        Class argType = argTypes[i];
	        if(argType == byteArrayClass) {
	            // The buffer is allocated with the declared length, and addOutParams later copies
	            // exactly that many bytes.
	            argObjs[i] = Array.newInstance(byteArrayComponentClass, argTypeLengths[i]);
	        }
	        else if(argType == StringBuffer.class) {
	            argObjs[i] = new StringBuffer(argTypeLengths[i]);
	        }
            else if(argType == HNetFile.class) {
                argObjs[i] = new HNetFile();
                ((HNetFile)argObjs[i]).setInputStream(trans.getInputStream());
                ((HNetFile)argObjs[i]).setOutputStream(trans.getOutputStream());
            }
            else {
            	try {
            		// Remaining output types need a no-arg constructor; if creation fails, a
            		// warning is logged and the slot stays null.
            		argObjs[i] = argTypes[i].newInstance();
            	}
	            catch(Exception e) {
	            	logger.warn("Cannot instantiate parameter!", e);
	            }
	        }
	    }
	}

	private static void addOutParams(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
	{
		for(int i = outParamOffset; i != paramCount; ++i) {
	        Class argType = argTypes[i];
	        // The return code is added before it is checked so that a failing code still reaches
	        // the client; with outputs [ReturnCode, StringBuffer] and a non-success code, only the
	        // ReturnCode is sent.
	        if(argType == ReturnCode.class) {
	        	ReturnCode retCode = (ReturnCode)argObjs[i];
	        	trans.add(retCode);
	        	int rc = retCode.getValue();
	        	// a non-zero return code ends the reply
	        	if(rc != ReturnCode.SUCCESS_SUCCESS)
	        		break;
	        }
	        else if(argType == StringBuffer.class) {
	        	// The text is wrapped in a holder that carries the declared length.
	        	StringHolder temp = new StringHolder(((StringBuffer)argObjs[i]).toString(), argTypeLengths[i]);
	        	trans.add(temp);
	        }
            else if(argType == HNetFile.class) {
            	// A file goes into the reply only when it has a file store.
            	if(null!=((HNetFile)argObjs[i]).getFileStore())
            	    trans.add((HNetMarshal)argObjs[i]);
            }
            else if(argType == byteArrayClass) {
            	// Exactly the declared number of bytes is copied, so a declared 16 sends 16 bytes
            	// whatever the command wrote.
            	byte[] bytes = new byte[argTypeLengths[i]];
            	System.arraycopy(argObjs[i], 0, bytes, 0, argTypeLengths[i]);
            	trans.add(new ByteArrayHolder(bytes));
            }
            else {
            	// Every other output type is cast to HNetMarshal so it can be added to the reply.
            	trans.add((HNetMarshal)argObjs[i]);
            }
	    }
	}

}
