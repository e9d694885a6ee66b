package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * HNetTransport interface defines all transport capabilities used in
 * HNet Engine.
 * HNet Endgine has a common method "send and receive" of transport
 * where Invocation Object will be translated into a byte stream.
 * 
 * There is no restriction to get or set the parameter objects, which
 * means HNetTransport is a session boud object. If any parameter is
 * previously added, the parameter will only be filled into the 
 * output object and other meta informations. Notice that adding the
 * param will remove the old one if invocation target method is same.
 * 
 * The send and receive method is not synchronized. It means thread
 * is not safe, and it's neccessary to call close method, when HNetTransport
 * object is not used anymore.
 */
public interface HNetTransport {
    /**
     * setChannel method sets HNetTransport the actual connection 
     * channel. The channel is hold by the transport object until
     * close method is called.
     */
    public void setChannel(HNetChannel channel);
    
    /**
     * getChannel method returns the actual connection channel used
     * by this HNetTransport object.
     */
    public HNetChannel getChannel();
    
    /**
     * setCommandId method sets the command id of this invocation, 
     * which is defined by a characteristic method of HNet Engine.
     * If the invocation object is disposed in next loop, it must
     * be reset.
     */
    public void setCommandId(int id);
    
    /**
     * getCommandId method returns the command id of this invocation.
     */
    public int getCommandId();
    
    /**
     * setContextCommandId method replaces Invocation's context command 
     * id before sending the invocation.
     * It's useful to set an ability to hnet reader domain dependant.
     * 
     * @param cmdId
     */
    public void setContextCommandId(int cmdId);
    
    /**
     * getContextCommandId method returns Invocation's context command
     * id.
     * 
     * @return Invocation context command id
     */
    public int getContextCommandId();
    
    /**
     * Sets the compression option for this transport. Which values are accepted is up to the
     * implementing class.
     */
    public void setCompressOption(int option);
    
    /**
     * Returns the compression option currently held by this transport.
     */
    public int getCompressOption();
    
    /**
     * add method adds a parameter in invocation param list. if a 
     * parameter with same name is already added, the old parameter 
     * is removed.
     * 
     * @param param
     */
    public void add(HNetMarshal param);
    
    /**
     * add method adds a given param HNetMarshal into the stub's 
     * HNetMarshal collection.
     */
    public void add(String name, HNetMarshal param);
    
    /**
     * send method sends asycronous invocation object and waits for
     * result object. This is a normal method call. It returns true
     * if it is successfully processed. If the command failed at the
     * remote side, all specified HNetMarshall's default value will
     * be used.
     */
    public boolean sendAll() throws HNetException;
    
    /**
     * send method sends asycronous invocation object and waits for
     * result object. This is a normal method call. It returns true
     * if it is successfully processed. If the command failed at the
     * remote side, all specified HNetMarshall's default value will
     * be used.
     */
    public boolean sendAll(boolean flush) throws HNetException;
    
    /**
     * receive method waits and only receives asycronous result object
     * from the remote server, without sending the outgoing object
     */
    public boolean receiveAll() throws HNetException;
    
    /**
     * receive method waits and only receives asycronous result object
     * from the remote server, without sending the outgoing object
     */
    public boolean receiveAll(boolean ignoreReply) throws HNetException;
    
    /**
     * getParamList method returns List of all added parameters.
     * The parameters are added with add method before send.
     * This method is only used on request parameters of invocation.
     */
    public List getParamList();
    
    /**
     * getParam method returns HNetMarshal parameter at given order
     */
    public HNetMarshal getParam(int order);
    
    /**
     * getParam method returns HNetMarshal parameter with given name. 
     */
    public HNetMarshal getParam(String param);
    
    /**
     * getParamCount method returns number of specified HNetMarshal
     * parameter count. It's neccessary to know which HNetMarshall
     * is used with index.
     */
    public int getParamCount();
    
    /**
     * clearParams method clears all parameters added with add
     * method call.
     */
    public void clearParams();
    
    /**
     * close method cleans all resources allocated on internal buffers
     * and transport streams.
     */
    public void close();
    
    /**
     * write method which calls actual channel write method, wraps any
     * exception into HNetExceptions. 
     */
    public int send(byte[] buf, int offset, int len) throws HNetException;

    /**
     * read method which calls actual channel read method, wraps any
     * exception into HNetExceptions. 
     */
    public int receive(byte[] buf, int offset, int len) throws HNetException;

    /**
     * Following two methods are used to fill a HNetMarshal object from
     * channel stream. a HNetMarshal is a marshalling mechanism that 
     * implements a protocol to pass an object from one side to other
     * side. For example, while passing String object over a channel,
     * HNetStringMarshal class is used on both sides. Send method writes
     * the object into given channel, receive method reads from the 
     * channel given object.
     */
    public boolean send(HNetMarshal data) throws HNetException;
    /**
     * The receiving side must pass the same HNetMarshal class the sender used, because it reads
     * back what that class wrote.
     */
    public boolean receive(HNetMarshal data) throws HNetException;
    
    /**
     * send method sends given marshalled object. Command is captured from
     * the linked transport object.
     */
    public boolean send(String name, HNetMarshal data) throws HNetException;
    /**
     * receive method receives given marshalled object. Command is captured from
     * the linked transport object.
     */
    public boolean receive(String name, HNetMarshal data) throws HNetException;

    /**
     * getInputStream method returns transport channel's input stream.
     * Stream is created over internal channel.
     */
    public InputStream getInputStream();
    
    /**
     * getOutputStream method returns transport channel's output stream.
     * Stream is created over internal channel.
     */
    public OutputStream getOutputStream();
    
    /**
     * Registers the listener that is told about transfer progress on this transport.
     */
    public void setProgressListener(HNetProgressListener progressListener);
    
    /**
     * Returns the total size figure held by this transport.
     */
    public int getTotalSize();
}
