/*
 * Supplies a zero-like placeholder value for a column's Java class. A static table, filled once
 * when the class loads, maps wrapper, big-number, SQL date/time, String and byte-array classes to
 * shared creator instances. getValueCreator looks a class up by Class or by name, and getValue on
 * the result builds a new value on each call. A null class or any class not in the table falls
 * back to a String creator, so the caller gets an empty string rather than an error.
 */
package com.hs.frmwk.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;

abstract class DefaultValueCreator { 
	/**
	 * The class of byte[], used as a map key so byte-array columns get their own creator.
	 */
	private static final Class BYTE_ARR_CLS = new byte[0].getClass();
	/**
	 * Lookups match the exact Class. For example, java.util.Date finds no entry because only
	 * java.sql.Date is a key, so it falls back to String.
	 */
	private static HashMap creatorMap = new HashMap();
	
	static { 
		creatorMap.put(String.class, new StringDefaultValueCreator());  
		creatorMap.put(BigDecimal.class, new BigDecimalDefaultValueCreator());
		creatorMap.put(BigInteger.class, new BigIntegerDefaultValueCreator());
		creatorMap.put(Timestamp.class, new TimestampDefaultValueCreator());
		creatorMap.put(Date.class, new DateDefaultValueCreator()); 
		creatorMap.put(Time.class, new TimeDefaultValueCreator());
		creatorMap.put(Short.class, new ShortDefaultValueCreator());
		creatorMap.put(Integer.class, new IntegerDefaultValueCreator()); 
		creatorMap.put(Long.class, new LongDefaultValueCreator());  
		creatorMap.put(Double.class, new DoubleDefaultValueCreator());
		creatorMap.put(Float.class, new FloatDefaultValueCreator());
		creatorMap.put(BYTE_ARR_CLS, new ByteArrayDefaultValueCreator()); 
		creatorMap.put(Character.class, new CharacterDefaultValueCreator());
		creatorMap.put(Byte.class, new ByteDefaultValueCreator());
		creatorMap.put(Boolean.class, new BooleanDefaultValueCreator()); 
	}
	
	/**
	 * Resolves the name through the thread's context class loader and delegates. An unknown name
	 * throws ClassNotFoundException instead of falling back to String.
	 */
	public static DefaultValueCreator getValueCreator(String className) throws ClassNotFoundException {
		//can't handle primitive type

		Class clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
		return getValueCreator(clazz);
	}
	
	/**
	 * Returns the shared registered instance, so no caller may keep state in it; a null or
	 * unregistered class gets a new StringDefaultValueCreator.
	 */
	public static DefaultValueCreator getValueCreator(Class clazz) {

		DefaultValueCreator dvc = null;
		if(null != clazz) {
			dvc = (DefaultValueCreator)creatorMap.get(clazz);
		}
		
		if(null == dvc) { //this object type is not supported now
			return new StringDefaultValueCreator();
		}
		return dvc;
	}
	
	/**
	 * Each call returns a new object. For example, the Timestamp creator gives millis 0 (the
	 * epoch), the byte-array creator a one-element array holding 0, and the Character creator the
	 * NUL char.
	 */
	public abstract Object getValue();
	
	
	static class StringDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new String();
		}
	}

	static class BigDecimalDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new BigDecimal(0);
		}
	}
	
	static class BigIntegerDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new BigInteger("0");
		}
	}
	
	static class TimestampDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Timestamp(0);
		}
	}
	
	static class DateDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Date(0);
		}
	}

	static class TimeDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Time(0);
		}
	}

	static class ShortDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Short((short) 0);
		}
	}
	
	static class IntegerDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Integer(0);
		}
	}

	static class LongDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Long(0);
		}
	}

	static class DoubleDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Double(0.0);
		}
	}
	
	static class FloatDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Float(0.0f);
		}
	}
	
	static class ByteArrayDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new byte[]{0};
		}
	}
	
	static class CharacterDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Character('\0');
		}
	}

	static class ByteDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Byte((byte)0);
		}
	}

	static class BooleanDefaultValueCreator extends DefaultValueCreator {
		public Object getValue() {
			return new Boolean(false);
		}
	}
}
