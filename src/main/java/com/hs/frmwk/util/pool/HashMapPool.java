/*
 * Pools reusable HashMap instances. The class acts as both the pool wrapper and its own
 * commons-pool factory: configure builds the pool from properties and then registers this object
 * to create maps. Each returned map is cleared, so borrowers get an empty one.
 */
package com.hs.frmwk.util.pool;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;

public class HashMapPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = Logger.getLogger(HashMapPool.class);

	private int initialCapacity = 0;
	
	public HashMapPool() {
	}
	public HashMapPool(int initialCapacity) {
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
		HashMap map = null;
        // A capacity of zero or less, including the no-argument constructor's default, uses
        // HashMap's default initial size instead.
        if (initialCapacity > 0) {
  		  	map = new HashMap(initialCapacity);
        }
        else {
  		  	map = new HashMap();
        }
        return map;
	}
	
	public boolean validateObject(Object container) {
		return true;
	}
	
	public void activateObject(Object container) throws Exception {
	}
	
	public void passivateObject(Object container) throws Exception {
		((HashMap)container).clear();
	}
	
	public void destroyObject(Object container) throws Exception {
		// NOP
	}
}
