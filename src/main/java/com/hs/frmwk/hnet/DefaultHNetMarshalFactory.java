package com.hs.frmwk.hnet;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.log4j.Logger;

/**
 * Default Implementation of HNetMarshalFactory interface.
 */
public class DefaultHNetMarshalFactory implements HNetMarshalFactory {
	static Logger logger = Logger.getLogger(DefaultHNetMarshalFactory.class);
	
	/**
	 * Each getInstance call builds a new object from clazz, passing args to the constructor when
	 * they are set.
	 */
	private Class clazz;
	private Object[] args;

	/**
	 * Constructor.
	 */
	public DefaultHNetMarshalFactory() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param clazz
	 */
	public DefaultHNetMarshalFactory(Class clazz){
		this.clazz = clazz;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param clazz
	 * @param args if the class need arguments to construct
	 */
	public DefaultHNetMarshalFactory(Class clazz, Object[] args){
		this(clazz);
		this.args = args;
	}

	/**
	 * @param clazz the clazz to set
	 */
	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return the clazz
	 */
	public Class getClazz() {
		return clazz;
	}

	/**
	 * @param args the args to set
	 */
	public void setArgs(Object[] args) {
		this.args = args;
	}

	/**
	 * @return the args
	 */
	public Object[] getArgs() {
		return args;
	}

	/**
	 * Create a new instance of {@link HNetMarshal}, according to {@link #clazz} and {@link #args}.
	 */
	public HNetMarshal getInstance() {
		HNetMarshal hm = null;
		try {
			// Null args means the no-argument constructor. Otherwise ConstructorUtils picks a
			// constructor matching the argument types.
			if(null == args)
				hm = (HNetMarshal)clazz.newInstance();
			else
				hm = (HNetMarshal)ConstructorUtils.invokeConstructor(clazz, args);
		} catch(Exception e) {
			// Creation failures are logged and null is returned, so callers must check for null.
			logger.error("Cannot create an item of HNetMarshal!", e);
		}

		return hm;
	}
}
