/*
 * Runs a command against parameters that are already in the transport's parameter list, so
 * ordinary values are neither read from nor written to the stream here. Indices below the
 * service's out-parameter offset are inputs and the rest are outputs, and all three helpers rely
 * on the list holding one entry per declared argument type in that order. dispatch turns input
 * holders into plain values or copies, passes output holders through as they are, runs the command
 * on the service's proxy bound to the transport, and then sends file outputs that have a remote
 * store. The proxy kept by setServiceProxyObject is stored and returned but is not read by
 * dispatch.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class InMemoryDispatcher implements Dispatcher
{
	static Logger logger = Logger.getLogger(InMemoryDispatcher.class);
	/**
	 * The byte[] class is resolved once so argument types can be matched by identity, and its
	 * component type is used to allocate copies through reflection.
	 */
	private static Class byteArrayClass = null;
	private static Class byteArrayComponentClass  = null;
	static {
	    try {
	        byteArrayClass = Class.forName("[B");
	        byteArrayComponentClass = byteArrayClass.getComponentType();
	    }
	    catch(ClassNotFoundException ex) {
	        // the byte[] class is always available
	    }
	}
	private Object proxyObject  = null;

	public void dispatch(HNetTransport trans, CommandService service, byte commandMark)
	{
        // Timestamps are taken only when info logging is on, and the elapsed time is logged only
        // in that case.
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
		// The two helpers fill separate slices of argObjs, inputs below outParamOffset and outputs
		// from it up to paramCount.
		setInArguments(trans, argTypes, argTypeLengths, outParamOffset, argObjs);
		setOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);
//execute command!
		ProxyBase proxy = (ProxyBase)service.getObject();
		// The proxy is bound to the transport before the command runs so the command can reach the
		// connection through it.
		proxy.setTransport(trans);
		service.doCommand(proxy, argObjs);
		// Files are sent only after the command has run, because the command is what writes into
		// the output file holders.
		sendOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);
	    	                        
        if(logger.isInfoEnabled()) {
            t2 = System.currentTimeMillis();
            logger.info("END DISPATCHING: #"+service.getCommandId()+" (laps: "+(t2-t1)+" ms)");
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
	
	private static void setInArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, Object[] argObjs)
	{
		List params = trans.getParamList();
	    // The loop stops on equality, so outParamOffset must lie between 0 and the number of
	    // arguments; an offset of 0 means there are no inputs.
	    for(int i = 0; i != outParamOffset; ++i) {
	        Class argType = argTypes[i];
	        Object param = params.get(i);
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
	        	// The holder's bytes are copied into a new array of equal length, so a 4-byte
	        	// holder yields a separate 4-byte array and changes made by the command do not
	        	// touch the holder's array.
	        	byte[] srcBytes = ((ByteArrayHolder)param).getValue();
	        	int len = srcBytes.length;
	            argObjs[i] = Array.newInstance(byteArrayComponentClass, len);
	            System.arraycopy(srcBytes, 0, argObjs[i], 0, len);
	        }
	        else if(argType == StringBuffer.class) {
	            // The capacity comes from the declared length, for example 32, and the holder's
	            // text is then appended; a longer text simply grows the buffer.
	            argObjs[i] = new StringBuffer(argTypeLengths[i]);
	            ((StringBuffer)argObjs[i]).append(((StringHolder)param).getValue());
	        }
	        else if(argType == String.class) {
	        	argObjs[i] = new String(((StringHolder)param).getValue());
	        }
	        else if(argType == HNetFile.class) {
                // The holder object itself becomes the argument, with its own file store also set
                // as its remote store.
                argObjs[i] = param;
                ((HNetFile)argObjs[i]).setRemoteFileStore(((HNetFile)param).getFileStore());
            }
            else if(argType == HNetFileArrayList.class) {
                argObjs[i] = param;
                Iterator it = ((HNetFileArrayList)argObjs[i]).iterator();
                while(it.hasNext()) {
                	HNetFile hnf = (HNetFile)it.next();
                    hnf.setRemoteFileStore(hnf.getFileStore());
                }
            }
            else {
            	// Any other type is passed to the command as the transport's own object.
            	argObjs[i] = param;
            }
	    }
	}
	
	private static void setOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
	{
		List params = trans.getParamList();
	    for(int i = outParamOffset; i != paramCount; ++i) {
	        Class argType = argTypes[i];
	        Object param = params.get(i);
	        // Outputs are the transport's own objects, so whatever the command writes into them
	        // stays in the parameter list.
	        argObjs[i] = param;
            if(argType == HNetFile.class) {
                ((HNetFile)argObjs[i]).setRemoteFileStore(((HNetFile)param).getFileStore());
            }
            else if(argType == HNetFileArrayList.class) {
                Iterator it = ((HNetFileArrayList)argObjs[i]).iterator();
                while(it.hasNext()) {
                	HNetFile hnf = (HNetFile)it.next();
                    hnf.setRemoteFileStore(hnf.getFileStore());
                }
            }
        }
	}
	
	private static void sendOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
	{
		List params = trans.getParamList();
	    for(int i = outParamOffset; i != paramCount; ++i) {
	        Class argType = argTypes[i];
	        Object param = params.get(i);
            // A file whose remote store is null is skipped rather than sent.
            if(argType == HNetFile.class) {
            	if(null!=((HNetFile)param).getRemoteFileStore())
            		((HNetFile)param).send();
            }
            else if(argType == HNetFileArrayList.class) {
                Iterator it = ((HNetFileArrayList)param).iterator();
                while(it.hasNext()) {
                	HNetFile hnf = (HNetFile)it.next();
                	if(null!=hnf.getRemoteFileStore())
                		hnf.send();
                }
            }
        }
	}
}
