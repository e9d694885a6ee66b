/*
 * Pools reusable ArrayList instances. The class acts as both the pool wrapper and its own
 * commons-pool factory: configure builds the GenericObjectPool from properties and then registers
 * this object to create lists. Lists are cleared when they are returned, so each borrower gets an
 * empty list.
 */
package com.hs.frmwk.util.pool;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

public class ArrayListPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = Logger.getLogger(ArrayListPool.class);

	private int initialCapacity = 0;
	
	public ArrayListPool() {
	}
	public ArrayListPool(int initialCapacity) {
		this.initialCapacity = initialCapacity;
	}
	
	public void configure(Properties props) {
		createPool(props);
		getPool().setFactory(this);
	}
	
	/**
	 * 풀에 넣을 데이터 객체를 생성해준다.
	 */
	public Object makeObject() throws Exception {
		ArrayList list = null;
        // A capacity of zero or less, including the no-argument constructor's default, falls back
        // to ArrayList's own default sizing.
        if (initialCapacity > 0) {
  		  	list = new ArrayList(initialCapacity);
        }
        else {
  		  	list = new ArrayList();
        }
        return list;
	}
	
	public boolean validateObject(Object container) {
		return true;
	}
	
	public void activateObject(Object container) throws Exception {
	}
	
	public void passivateObject(Object container) throws Exception {
		((ArrayList)container).clear();
	}
	
	public void destroyObject(Object container) throws Exception {
		// NOP
	}
}
