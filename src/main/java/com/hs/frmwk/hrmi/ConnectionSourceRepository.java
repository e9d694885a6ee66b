/*
 * Static registry that maps server ids to connection sources, with one map for synchronous and one
 * for asynchronous delivery. The maps are filled by loadMulticastInformation from an XML file, by
 * addConnectionSource, or lazily by init, which reads them back from the JNDI context where
 * loadMulticastInformation binds them. Lookups call init while their map is null, then return a
 * single source or a chain of clones linked through setNext. A single async lookup returns the
 * registry's own instance.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ConnectionSourceRepository
{
	static Logger logger = Logger.getLogger(ConnectionSourceRepository.class);

	/**
	 * Stays null until init succeeds. loadMulticastInformation binds the directory in JNDI but
	 * does not set this field.
	 */
	private static String multicastDir = null;
    private static Hashtable syncMap = null;
    private static Hashtable asyncMap = null;
	/**
	 * Server left out of broadcast chains; it is 0 until setLocalServerId is called.
	 */
	private static int localServerId = 0;
	private static QueueSource multicastOutQueueSource = null;
	private static QueueSource multicastInQueueSource = null;
    
    private ConnectionSourceRepository() {}
	
    
    /*-----------------------------------------------------------------
       getter method
     ----------------------------------------------------------------*/
 
    public static Map cloneSyncMap()
    {
    	// This is a shallow copy, so the values are the registry's own sources. It never calls
    	// init, so the map must already be loaded.
    	HashMap cloneMap = new HashMap();
    	
    	Iterator it = syncMap.keySet().iterator();
    	while (it.hasNext()) {
    		Integer key = (Integer)it.next();
    		Object value = syncMap.get(key);
    		cloneMap.put(key,value);
    	}
    	
    	return cloneMap;
    }
    
    public static Map cloneAsyncMap()
    {
    	HashMap cloneMap = new HashMap();
    	
    	Iterator it = asyncMap.keySet().iterator();
    	while (it.hasNext()) {
    		Integer key = (Integer)it.next();
    		Object value = asyncMap.get(key);
    		cloneMap.put(key,value);
    	}
    	
    	return cloneMap;
    }
	
	public static String getMulticastDir() 
	{
		// init can leave the field null when the lookup fails, so each later call retries it.
		if (null == multicastDir) {
			init();
		}
		return multicastDir;
	}
	
    
    /*-----------------------------------------------------------------
       setter, getter method
     ----------------------------------------------------------------*/
 
	public static void setLocalServerId(int id)
	{
		localServerId = id;
	}
	
	public static int getLocalServerId() 
	{
		return localServerId;
	}
	
	
    /*-----------------------------------------------------------------
       Public methods
     ---------------------------------------------------------------*/
    
	public static ConnectionSource getConnectionSource(int serverId, boolean sync) 
	{
        ConnectionSource cs = null;
		ConnectionSource csOrg = null;
		
		if (sync) {
			csOrg = getSyncConnectionSource(serverId);
		} else {
			csOrg = getAsyncConnectionSource(serverId);
		}
		
		// A sync result is a fresh clone. An async result is the stored instance, so later callers
		// see any change made to it.
		if (null != csOrg) {
			if (sync) {
				cs = csOrg.cloneSource();
			} else {
				cs = csOrg;
			}
		}
		
		return cs;
	}
	
	
	public static ConnectionSource getConnectionSource(int[] serverIds, boolean sync) 
	{
        ConnectionSource cs = null;
		ConnectionSource csOrg = null;
		
		if (sync) {
			csOrg = getSyncConnectionSource(serverIds);
		} else {
			csOrg = getAsyncConnectionSource(serverIds);
		}
		
		if (null != csOrg) {
			if (sync) {
				cs = csOrg.cloneSource();
			} else {
				// Unlike the single-id overload, the async chain returned here is already made of
				// clones.
				cs = csOrg;
			}
		}
		
		return cs;
	}
	
	
	public static ConnectionSource getConnectionSource(List serverIdList, boolean sync) 
	{
		int len = serverIdList.size();
		int[] serverIds =  new int[len];
		int index = 0;
		
		Iterator it = serverIdList.iterator();
		// Elements must be Integer. Example: [4, 9] becomes {4, 9} and yields a chain 4 then 9. An
		// empty list gives a null result.
		while (it.hasNext() && index < len) {
			serverIds[index++] = ((Integer)it.next()).intValue();
		}
		return getConnectionSource(serverIds,sync);
	}
	
	
	public static ConnectionSource getBroadcastConnectionSource(boolean sync) 
	{
        ConnectionSource cs = null;
		// This method never calls init, so it returns null until a map has been loaded or added.
		Map sourceMap = (sync) ? syncMap : asyncMap;
		
		if (null != sourceMap) 
		{
			Iterator it = sourceMap.keySet().iterator();
			ConnectionSource csIt = null;
			while (it.hasNext()) 
			{
				Integer serverId = (Integer) it.next();
				// If the local server is the only entry, the result is null. The chain follows the
				// Hashtable's key iteration order.
				if (localServerId != serverId.intValue()) 
				{
					if (null == cs) 
					{
						ConnectionSource first = (ConnectionSource) sourceMap
								.get(serverId);
						// csIt tracks the tail of the chain, so each new clone is appended in one
						// step.
						cs = first.cloneSource();
						csIt = cs;
					} 
					else 
					{
						ConnectionSource next = (ConnectionSource) sourceMap
								.get(serverId);
						ConnectionSource clone = next
								.cloneSource();
						csIt.setNext(clone);
						csIt = clone;
					}
				}
			}
		}
		
		return cs;
		
	}
	
	
	private static ConnectionSource getSyncConnectionSource(int serverId) 
	{
        if (null == syncMap) {
            init();
        }
        if (null == syncMap) return null;
        return (ConnectionSource)syncMap.get(new Integer(serverId));
	}
	
	
	private static ConnectionSource getSyncConnectionSource(int[] serverIds) 
	{
        if (null == syncMap) {
            init();
        }
        
		ConnectionSource cs = null;
		int serverIdLen = serverIds.length;
		// An empty array returns null. Every id in the array must be registered in the map.
		// Example: {1, 3} gives clone(1) with next set to clone(3).
		if ( serverIdLen > 0 ) {
			if (null == syncMap) return null;
			ConnectionSource first = (ConnectionSource)syncMap.get(new Integer(serverIds[0]));
			cs = first.cloneSource();
			ConnectionSource it = cs;
			for (int i = 1; i < serverIdLen; i++) {
				ConnectionSource next = (ConnectionSource)syncMap.get(new Integer(serverIds[i]));
				ConnectionSource clone = next.cloneSource();
				it.setNext(clone);
				it = clone;
			}
		}
		
		return cs;
	}
	
	
	private static ConnectionSource getAsyncConnectionSource(int serverId) 
	{
        if (null == asyncMap) {
            init();
        }
        if (null == asyncMap) return null;
        return (ConnectionSource)asyncMap.get(new Integer(serverId));
	}
	
	
	private static ConnectionSource getAsyncConnectionSource(int[] serverIds) 
	{
		if (logger.isDebugEnabled())
			logger.debug("getAsyncConnectionSource() starts...");
		
        if (null == asyncMap) {
            init();
        }
        
		ConnectionSource cs = null;
		int serverIdLen = serverIds.length;
		if ( serverIdLen > 0 ) {
			if (null == asyncMap) return null;
			ConnectionSource first = (ConnectionSource)asyncMap.get(new Integer(serverIds[0]));
			cs = first.cloneSource();
			
			if (logger.isDebugEnabled())
				logger.debug("The connection source (" + cs.getId() + "): " + cs);
			
			ConnectionSource it = cs;
			for (int i = 1; i < serverIdLen; i++) {
				ConnectionSource next = (ConnectionSource)asyncMap.get(new Integer(serverIds[i]));
				ConnectionSource clone = next.cloneSource();
				it.setNext(clone);
				if (logger.isDebugEnabled())
					logger.debug("The next connection soruce (" + clone.getId() + "): " + clone);
				it = clone;
			}
		}
		
		if (logger.isDebugEnabled())
			logger.debug("The final return connection source: " + cs);
		
		return cs;
	}
	
	
	public static void setMulticastOutQueueSource(QueueSource qs)
	{
		multicastOutQueueSource = qs;
	}
	
	public static QueueSource getMulticastOutQueueSource()
	{
		return multicastOutQueueSource;
	}
	
	public static void setMulticastInQueueSource(QueueSource qs)
	{
		multicastInQueueSource = qs;
	}
	
	public static QueueSource getMulticastInQueueSource()
	{
		return multicastInQueueSource;
	}
    
    /**
     * Creates the map on first use, and a repeated serverId replaces the earlier source. If the
     * other map is still null, a later init can replace the map built here.
     */
    public static void addConnectionSource(int serverId, boolean sync, ConnectionSource source)
    {
        if (sync) {
            if (null == syncMap) {
                syncMap = new Hashtable();
            }
            syncMap.put(new Integer(serverId),source);
        } else {
            if (null == asyncMap) {
                asyncMap = new Hashtable();
            }
            asyncMap.put(new Integer(serverId),source);
        }
    }
    
	private static void init() 
	{
        try {
            InitialContext context = new InitialContext();
            // The lookups run in order. If one fails, the fields after it keep their old values,
            // earlier fields keep what was found, and the error is only logged.
            multicastDir = (String) context.lookup("multicast.dir");
            syncMap = (Hashtable)context.lookup("multicast.sync.conns");
            asyncMap = (Hashtable)context.lookup("multicast.async.conns");
        } catch (Exception e) {
            logger.error("Cannot query server(s) information from initial context: " + e.getMessage());    
        }
	}
    
    
	public static void loadMulticastInformation(String multicastDirPath, String multicastInfoPath)
	{
		if ( logger.isDebugEnabled() )
			logger.debug("Loading servers information: " + multicastInfoPath);
		
		InitialContext context = null;
		try {
			// Without a context the file is still read; only the JNDI binds are skipped.
			context = new InitialContext();
		} catch (Exception e){
			logger.warn("Cannot get initial context: " + e.getMessage());
		}
		
		
		if ( null != multicastDirPath && !"".equals(multicastDirPath) ) 
		{
			File multicastDir = new File(multicastDirPath);
			try {
				multicastDir.mkdirs();
				if (null != context) {
					context.rebind("multicast.dir", multicastDir.getCanonicalPath());
				}
			} catch (Exception e) {
				logger.error("Cannot make or bind multicast dir (" + multicastDir + "): " + e.getMessage());
			}
		}
		
		// If the file is missing or is not a regular file, both maps are left as they were.
		File multicastInfoFile = new File(multicastInfoPath);
		if ( multicastInfoFile.exists() && multicastInfoFile.isFile() )
		{
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try {
				fis = new FileInputStream(multicastInfoFile);
				bis = new BufferedInputStream(fis);
				Parser parser = new ParserImpl();		
				parser.parse(bis);
				Element root = parser.getDocumentElement();
				Element servers = root.getChild("servers");
				int serverCount = servers.getChildCount();
				
        		// The maps are cleared in place, so anyone holding the same Hashtable sees the new
        		// contents. An error inside the server loop leaves them only partly filled.
        		if (null == syncMap) {
        			syncMap = new Hashtable();
        		} else {
        			syncMap.clear();
        		}
        		if (null == asyncMap) {
        			asyncMap = new Hashtable();
        		} else {
        			asyncMap.clear();
        		}
				
				if ( logger.isDebugEnabled() )
					logger.debug("serverCount: " + serverCount);
                
				for (int i = 0; i < serverCount; i++) 
				{
					Element server = (Element)servers.childAt(i);
					
					int id = server.getIntAttribute("id");
					String address = server.getAttribute("address");
					int gpport1 = server.getIntAttribute("gpport1");
					// Clamping makes the range start at gpport1. Example: gpport1 9000 with
					// gpport2 9002 gives ports 9000 to 9002. With gpport2 8000, the value becomes
					// 9000 and yields one port.
					int gpport2 = Math.max(gpport1,server.getIntAttribute("gpport2"));
					
					int[] ports = makePortArray(gpport1,gpport2);
					// a single port gets a plain TCP source, a port range a multi-port one
					if (ports.length < 2) 
					{
						TcpConnectionSource syncConn = new TcpConnectionSource(address,gpport1);
						syncMap.put(new Integer(id),syncConn);
					} else {
						MultipleTcpConnectionSource syncConn = new MultipleTcpConnectionSource(address,ports);
						syncMap.put(new Integer(id),syncConn);                    
					}

					// Every server also gets an async source that carries only its id, whatever
					// its ports are.
					MulticastConnectionSource asyncConn = new MulticastConnectionSource(id);
					asyncMap.put(new Integer(id),asyncConn);

					logger.info("Server Info added: " + id);
				}

				if (null != context) {
					try {
						// Once bound, these maps are what init finds on a later lookup.
						context.rebind("multicast.sync.conns", syncMap);
						context.rebind("multicast.async.conns", asyncMap);
					} catch (NamingException ne) {
						logger.warn("Cannot bind: " + ne.getMessage());
					}
				}
			}
			catch (Exception e) 
			{
				logger.warn("Cannot initialize server(s) information!",e);
				e.printStackTrace();
			} finally {
				if ( null != bis ) {
					try {
						bis.close();
					} catch (Exception fe) {}
				}
				if ( null != fis) {
					try {
						fis.close();
					} catch (Exception fe) {}
				}
			}
		}
	}
	
	private static int[] makePortArray(int start, int through)
	{
		int[] ports = null;
		// Returns the inclusive range in ascending order, whichever argument is larger. Example:
		// (5, 3) gives {3, 4, 5}, and equal values give a single port.
		if (start < through) {
			int len = through-start+1;
			ports = new int[len];
			int index = 0;
			for (int i = start; i <= through; i++) {
				ports[index++] = i;
			}
		} else {
			int len = start-through+1;
			ports = new int[len];
			int index = 0;
			for (int i = through; i <= start; i++) {
				ports[index++] = i;
			}
		}
		
		return ports;
	}
}
