/*
 * Base for the pools in this package: it builds a GenericObjectPool from Properties and forwards
 * borrow and return calls to it. Subclasses implement configure by calling createPool and then
 * setting a factory on getPool(), because createPool leaves the factory null. borrowObject and
 * returnObject need configure to have run first, since thePool stays null until then.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public abstract class ContainerPool {
	static Logger logger = Logger.getLogger(ContainerPool.class);
	
	protected GenericObjectPool	thePool = null;
	
	/**
	 * These values go straight to setWhenExhaustedAction, so they must match the codes the pool
	 * itself expects.
	 */
	public static final byte WHEN_EXHAUSTED_FAIL = 0;
	public static final byte WHEN_EXHAUSTED_BLOCK = 1;
	public static final byte WHEN_EXHAUSTED_GROW = 2;
	
	public abstract void configure(Properties props);
	
	/**
	 * Does nothing if configure never ran; otherwise it clears idle objects before closing the
	 * pool.
	 */
	public void close(String destination) throws Exception {
		if( null != thePool ) {
			thePool.clear();
			thePool.close();
		}
	}
	
	public Object borrowObject() throws Exception {
		return thePool.borrowObject();
	}
	
	public void returnObject(Object container) throws Exception {
		thePool.returnObject(container);
	}
	
	protected void createPool(Properties props) {
		thePool = new GenericObjectPool(null);
		
		int maxActive = getPropertyAsInteger(props, "maxActive", 10);
		int maxIdle = getPropertyAsInteger(props, "maxIdle", 0);
		// Defaults when a key is missing or unparsable: maxActive 10, maxIdle 0, maxWait 60000 ms
		// and minEvictableIdleTimeMillis 6000 ms.
		long maxWait = getPropertyAsLong(props, "maxWait", 1000 * 60);
		long minEvictableIdleTimeMillis = getPropertyAsLong(props, "minEvictableIdleTimeMillis", 6000);
		
		byte exhaustedAction = WHEN_EXHAUSTED_BLOCK;
		// A missing key gives "block", but any unknown text reaches the final branch and gives
		// GROW. Matching ignores case, so "FAIL" selects FAIL and "wait" selects GROW.
		String exhaustedActionOption = getProperty(props, "exhaustedActionOption", "block");
        if( "grow".equalsIgnoreCase(exhaustedActionOption) ) {
        	exhaustedAction = WHEN_EXHAUSTED_GROW;
        }
        else if( "block".equalsIgnoreCase(exhaustedActionOption) ) {
        	exhaustedAction = WHEN_EXHAUSTED_BLOCK;
        }
        else if( "fail".equalsIgnoreCase(exhaustedActionOption) ) {
        	exhaustedAction = WHEN_EXHAUSTED_FAIL;
        }
        else {
        	exhaustedAction = WHEN_EXHAUSTED_GROW;
        }
		
		thePool.setMaxActive(maxActive);
		thePool.setMaxIdle(maxIdle);
		thePool.setMaxWait(maxWait);
		thePool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		thePool.setWhenExhaustedAction(exhaustedAction);
		
		// With all three tests off, validateObject is not called on borrow, on return or while
		// idle.
		thePool.setTestOnBorrow(false);
		thePool.setTestOnReturn(false);
		thePool.setTestWhileIdle(false);
	}
	
	protected GenericObjectPool getPool() {
		return thePool;
	}
	
	/**
	 * Unlike the numeric getters this does no parsing, so any value that is present is returned
	 * unchanged.
	 */
	protected String getProperty(Properties props, String propName, String defaultValue) {
		String v = props.getProperty(propName);
		if (null == v) {
			v = defaultValue;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
		}
		return v;
	}

	protected int getPropertyAsInteger(Properties props, String propName, int defaultValue) {
		// A missing key or text that fails to parse gives the default, e.g. maxActive
		// "ten" yields 10.
		int iv = 0;
		String v = props.getProperty(propName);
		if (null == v) {
			iv = defaultValue;
		}
		else {
			try {
				iv = Integer.parseInt(v);
			}
			catch (Exception e) { iv = defaultValue; }
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
		}
		return iv;
	}

	/**
	 * Uses the same fallback as the int version: minEvictableIdleTimeMillis "6s" fails
	 * Long.parseLong and yields the 6000 default. The debug line logs the raw text, not the value
	 * returned.
	 */
	protected long getPropertyAsLong(Properties props, String propName, long defaultValue) {
		long lv = 0;
		String v = props.getProperty(propName);
		if (null == v) {
			lv = defaultValue;
		}
		else {
			try {
				lv = Long.parseLong(v);
			}
			catch (Exception e) { lv = defaultValue; }
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Return Porperty Value " + propName + ":[" + v + "]");
		}
		return lv;
	}
}
