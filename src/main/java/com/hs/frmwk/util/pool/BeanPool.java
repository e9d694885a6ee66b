/*
 * Pools instances of the one class given at construction. configure builds the pool and then
 * registers this object as its factory. New instances come from the class's public no-argument
 * constructor and are initialized if they are Initializable. Destroyed instances are disposed if
 * they are Disposable. Nothing resets a bean on return, so it keeps its state for the next
 * borrower.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

public class BeanPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = Logger.getLogger(BeanPool.class);

	private Class type = null;
	
	public BeanPool( Class type ) {
		this.type = type;
	}
	
	public void configure(Properties props) {
		createPool(props);
		getPool().setFactory(this);
	}
	
	public Object makeObject() throws Exception {
		Object obj = type.newInstance();
		if( obj instanceof Initializable ) {
			((Initializable)obj).initialize();
		}
		return obj;
	}
	
	public boolean validateObject(Object container) {
		return true;
	}
	
	public void activateObject(Object container) throws Exception {
	}
	
	public void passivateObject(Object container) throws Exception {
	}
	
	public void destroyObject(Object container) throws Exception {
		if( container instanceof Disposable ) {
			((Disposable)container).dispose();
		}
	}
}
