/*
 * Pools objects made by a caller-supplied factory. configure builds the pool from properties and
 * then attaches that factory, which decides how objects are created and reset.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

public class ComponentPool extends ContainerPool {
	static Logger logger = Logger.getLogger(ComponentPool.class);
	
	private PoolableObjectFactory factory = null;
	
	public ComponentPool( PoolableObjectFactory factory ) {
		this.factory = factory;
	}
	
	public void configure(Properties props) {
		createPool(props);
		getPool().setFactory(factory);
	}
}
