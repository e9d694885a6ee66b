/*
 * Opens TCP sockets to a configured host and port, optionally through a pooling socket factory.
 * When the main connection fails with an IOException, it falls back to a list of alternative
 * addresses. getSocket creates and records the socket, close shuts it down, and getSource opens a
 * new socket on every call. Sources can be chained through next, and pooling is a process-wide
 * switch initialised from a system property.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.util.SocketFactory;
import com.hs.frmwk.mq.QueueSource;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class TcpConnectionSource implements ConnectionSource {

	static Logger logger = Logger.getLogger( TcpConnectionSource.class );

	private static boolean socketPoolEnabled = true;
	public static boolean getSocketPoolEnabled() {
		return socketPoolEnabled;
	}
	public static void setSocketPoolEnabled( boolean soPoolEnabled ) {
		socketPoolEnabled = soPoolEnabled;
	}	
	
	private String host = "127.0.0.1";
	private int port = 9030;
	private ConnectionSource next = null;
	private transient Socket socket = null;
	// 1: socket, 4: tcp pool
	private int type = 1;
	
	// IP / port arrays tried when the socket connection fails
	private String[] alternativeIPs = null;
	private int[] alternativePorts = null;
	
	static {
		// Pooling stays on unless the property is exactly "false"; an absent or any other value
		// keeps it enabled.
		socketPoolEnabled = 
			( !"false".equals( 
                    System.getProperty( ConnectionSource.class.getName() + ".socketPoolEnabled" )
			 ));
	}
	
	public TcpConnectionSource() {
	}
	
	public TcpConnectionSource( String host, int port ) {
		this.host = host;
		this.port = port;
	}

	public int getId() {
		return 0;
	}

	public void setHost( String host ) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setPort( int port ) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}

	public int getType() {
		return type;
	}
	
	public boolean isViaTcp() {
		return true;
	}

	public boolean isMulticast() {
		return false;
	}

	public void setAlternativeIPs(String[] alternativeIPs) {
		this.alternativeIPs = alternativeIPs;
	}
	public void setAlternativePorts(int[] alternativePorts) {
		this.alternativePorts = alternativePorts;
	}
	
	/**
	 * Both arrays must be non-null and of equal, non-zero length. Pairs are tried in index order
	 * and the first socket that connects is returned. With IPs {a, b} and ports {p, q}, a failure
	 * on a:p leads to b:q, and if that also fails, null is returned.
	 */
	private Socket getAlternativeSocket(){
		if( alternativeIPs == null || alternativePorts == null ) return null;
		if( alternativeIPs.length != alternativePorts.length ) return null;
		if( alternativeIPs.length <= 0 || alternativePorts.length <= 0 ) return null;
		
		for( int i = 0; i < alternativeIPs.length; i++ ){
			try{
				return SocketFactory.getInstance().createSocket( alternativeIPs[i], alternativePorts[i] );
			}catch( Exception ex ){
				if (logger.isEnabledFor(Priority.WARN)) {
					logger.warn("Cannot open socket: " +  alternativeIPs[i] + ":" + alternativePorts[i] + " : " + ex.getMessage() );
				}
				continue;
			}
		}
		return null;
	}
	/**
	 * The recorded socket is reset before connecting. A pooled socket is used only when pooling is
	 * on and the pool factory already knows host:port. Type becomes 4 only when that factory's
	 * streams are not closable, and nothing here sets it back to 1. Only an IOException leads to
	 * the alternatives; any other failure, or no alternative connecting, throws CONNECTION_REFUSED
	 * with the original cause.
	 */
	public Socket getSocket() {
		socket = null;
		try {
			if( socketPoolEnabled ) {
				com.hs.net.SocketFactory factory = 
					com.hs.net.SocketFactory.getInstance();
				
				if (factory.containsDestination( host, port )) {
					if (!factory.isStreamClosable()) {
						type = 4;
					}
					socket = factory.createSocket( host, port );
				} else {
					socket = SocketFactory.getInstance().createSocket( host, port );
				}
			} else {
				socket = SocketFactory.getInstance().createSocket( host, port );
			}
		} catch ( IOException ioe ) {
			if (logger.isEnabledFor(Priority.WARN)) {
				logger.warn("Cannot open socket: " +  host + ":" + port + " : " + ioe.getMessage() );
			}
			socket = getAlternativeSocket();
			if( socket == null )
				throw new HNetException( HNetException.CONNECTION_REFUSED, ioe );
		} catch ( Exception e ) {
			if (logger.isEnabledFor(Priority.WARN)) {
				logger.warn("Cannot open socket: " +  host + ":" + port + " : " + e.getMessage() );
			}
			throw new HNetException( HNetException.CONNECTION_REFUSED, e );
		}

		return socket;
	}

	/**
	 * Each shutdown and the close sit in separate try blocks, so one failure does not skip the
	 * rest. The field is cleared only after a successful close.
	 */
	public void close() {
		if ( null != socket ) {
			// shut down both directions before closing, ignoring failures
			try {
				socket.shutdownOutput();
			} catch( Exception ignore ){}
			
			try {
				socket.shutdownInput();
			} catch( Exception ignore ){}
			
			try {
				socket.close();
				socket = null;
			} catch( Exception ignore ){}
		}
	}

	public QueueSource getQueueSource() {
		return null;
	}	

	public Object getSource() {
		return getSocket();
	}
	
	public void setNext( ConnectionSource next ) {
		this.next = next;
	}
	
	public ConnectionSource getNext() {
		return next;
	}
	
	public boolean hasNext() {
		return ( null != next );
	}

	/**
	 * The copy shares the same alternative arrays and starts with no socket, no next link and type
	 * 1.
	 */
	public ConnectionSource cloneSource() {
		TcpConnectionSource o = new TcpConnectionSource();
		o.host = host;
		o.port = port;
		o.alternativeIPs = alternativeIPs;
		o.alternativePorts = alternativePorts;
		return o;
	}
	
}
