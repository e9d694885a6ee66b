package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.mq.QueueSource;
import com.hs.net.SocketFactory;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MultipleTcpConnectionSource implements ConnectionSource
{
	
    private static boolean useAdminPort = true;
    static 
    {
        useAdminPort = !"false".equals(System.getProperty(ConnectionSource.class.getName() + ".useAdminPort"));
		try {
			adminPort = Integer.parseInt(System.getProperty(
					ConnectionSource.class.getName() + ".adminPort"));
		} catch (Exception e) {}
		;
		socketPoolEnabled = !"false".equals(System.getProperty(ConnectionSource.class
				.getName()
				+ ".socketPoolEnabled"));
    }

    public static void setUseAdminPort(boolean uAdminPort)
    {
        useAdminPort = uAdminPort;
    }

    public static boolean getUseAdminPort()
    {
        return useAdminPort;
    }

	// no initializer: it would overwrite the value read in the static block
	private static int adminPort;

	public static void setAdminPort(int aport)
	{
		adminPort = aport;
	}

	public static int getAdminPort()
	{
		return adminPort;
	}

	// no initializer: it would overwrite the value read in the static block
	private static boolean socketPoolEnabled;

	public static void setSocketPoolEnabled(boolean soPoolEnabled)
	{
		socketPoolEnabled = soPoolEnabled;
	}

	public static boolean getSocketPoolEnabled()
	{
		return socketPoolEnabled;
	}

	static Logger logger = Logger.getLogger(MultipleTcpConnectionSource.class);
	
	private String host = "127.0.0.1";
	private int[] ports = null;
	private int portCount	= 0;
	private static volatile int portIndex = 0;
	
	
	private ConnectionSource next = null;
	private transient Socket socket = null;
	private int type = 1;
	
	public MultipleTcpConnectionSource() {}
	
	public MultipleTcpConnectionSource(String host, int[] ports)
	{
		this.host = host;
		this.ports = ports;
		portCount = this.ports.length;
	}
	
	public int getId()
	{
		return 0;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setPorts(int[] ports)
	{
		this.ports = ports;
		portCount = this.ports.length;
	}
	
	public int[] getPorts()
	{
		return ports;
	}
	
	public int getType() { return type; }

	public boolean isViaTcp() { return true; }

	public boolean isMulticast() { return false; }
	
	public Socket getSocket()
	{    
		socket = null;
        // without a configured admin port, the last port of the range is used
        if (useAdminPort && adminPort < 1) {
			adminPort = ports[portCount-1];
		}

		if (++portIndex >= portCount) {
			portIndex = 0;
		}
		int port = ports[portIndex];
        // skip the admin port
        if (useAdminPort && port == adminPort) {
            if (++portIndex >= portCount) {
                portIndex = 0;
            }
            port = ports[portIndex];
        }
		
		try 
		{
			if (socketPoolEnabled) 
			{
				SocketFactory factory 
					=SocketFactory.getInstance();
				if (factory.containsDestination(host, port)) 
				{ 
					if(!factory.isStreamClosable()){
						type = 4;
					}
					socket = factory.createSocket(host, port);
				} else {
					socket = com.hs.frmwk.hnet.util.SocketFactory.getInstance().createSocket(host,port);	
				}
			} else{
				socket = com.hs.frmwk.hnet.util.SocketFactory.getInstance().createSocket(host,port);	
			}
		} 
		catch (Exception e)
		{
			if ( logger.isEnabledFor(Priority.WARN)) {
				logger.warn("Cannot open socket: " + host + ":" + port + " : " + e.getMessage());
			}
			throw new HNetException(HNetException.CONNECTION_REFUSED,e);
		}
		return socket;
	}
	
	
	public void close()
	{
		if (null != socket) {
			try { socket.shutdownOutput(); } catch (Exception e) {}
			try { socket.shutdownInput(); } catch (Exception e) {}
			try { socket.close(); socket = null; } catch (Exception e) {}
		}
	}

	public QueueSource getQueueSource()
	{
		return null;
	}
	
	public Object getSource()
	{
		return getSocket();
	}
	
	public void setNext(ConnectionSource next)
	{
		this.next = next;
	}
	
	public ConnectionSource getNext()
	{
		return next;
	}
	
	public boolean hasNext()
	{
		return (null != next);
	}
	
	public ConnectionSource cloneSource() {
		MultipleTcpConnectionSource o = new MultipleTcpConnectionSource();
		o.host = host;
		o.ports = ports;
		o.portCount = portCount;
		return o;
	}
}
