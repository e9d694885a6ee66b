/*
 * Keeps a string-to-string map that marshals as an entry count followed by each key and value,
 * framed by StringHolder. On unmarshal the map is rebuilt through set. The marshalled size is kept
 * up to date inside set, so getByteLength never walks the map; clear and unmarshal reset it to the
 * 4 reserved for the count. Entries go on the wire in HashMap iteration order, which is
 * unspecified.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Prop implements HNetMarshal {
	
	private HashMap map = null;
	/**
	 * Running size: 4 for the count plus, per entry, 4 plus the key bytes and 4 plus the value
	 * bytes, using getBytes in the default charset. For example, set("a","bc") on an empty map
	 * gives 4 + 5 + 6 = 15.
	 */
	private int byteLength = 4;
	
	public Prop() {
	}
	
	public void set( String key, String value ) {
		if( null == map ) {
			map = new HashMap();
		}
		// A replaced value removes only its own share and keeps the key's share. Replacing "bc"
		// with "d" under "a" takes 15 to 15 - 6 + 5 = 14.
		String prev = ( String ) map.put( key, value );
		if( null != prev ) {
			byteLength -= ( 4 + prev.getBytes().length );
		} else {
			byteLength += ( 4 + key.getBytes().length );
		}
		byteLength += ( 4 + value.getBytes().length );
	}
	
	public String get( String key ) {
		if( null != map ) {
			return ( String ) map.get( key );
		}
		return null;
	}
	
	/**
	 * A missing or non-numeric value yields 0, because parseInt's NumberFormatException is
	 * swallowed; getLong behaves the same way.
	 */
	public int getInt(String key) {
		int val = 0;
		String val0 = this.get( key );
		try {
			val = Integer.parseInt( val0 );
		} catch( Exception e ) {}
		return val;
	}

	public long getLong(String key) {
		long val = 0;
		String val0 = this.get( key );
		try {
			val = Long.parseLong( val0 );
		} catch( Exception e ) {}
		return val;
	}

	/**
	 * Only "true" or "yes", in any letter case, give true; a missing key gives false.
	 */
	public boolean getBoolean(String key) {
		boolean val = false;
		String val0 = this.get( key );
		try {
			val = 
				"true".equalsIgnoreCase( val0 )
				|| "yes".equalsIgnoreCase( val0 );
		} catch( Exception e ) {}
		return val;
	}

	public void clear() {
		if( null != map ) {
			map.clear();
		}
		byteLength = 4;
	}
	
	/**
	 * The count comes first so unmarshal knows how many key/value pairs follow.
	 */
	public void marshal( OutputStream out ) {
		int size = ( null == map ? 0 : map.size() );
		MarshalUtils.marshal( out, size );
		if( null != map ) {
			for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
				String key = ( String ) it.next();
				String value = (String) map.get( key );
				new StringHolder( key ).marshal( out );
				new StringHolder( value ).marshal( out );
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer( super.toString() );
		sb.append( " {" );
		boolean isFirst = true;
		if( null != map ) {
			for( Iterator it = map.keySet().iterator(); it.hasNext(); ) {
				String key = ( String ) it.next();
				String value = (String) map.get( key );
				if( ! isFirst ) {
					sb.append( ", " );
				} else {
					isFirst = false;
				}
				sb.append( key );
				sb.append( "=" );
				sb.append( value );
			}
		}
		sb.append( "}" );
		return sb.toString();
	}

	public void unmarshal( InputStream in ) {
		if( null == map ) {
			map = new HashMap();
		} else {
			map.clear();
		}
		// Resetting the size before the loop lets set rebuild byteLength from the received entries
		// alone.
		byteLength = 4;
		int size = MarshalUtils.unmarshalInt( in );
		StringHolder keyHolder = null, valueHolder = null;
		// A key that appears twice on the wire keeps its later value, and the size is adjusted as
		// a replacement.
		for( int i = 0; i != size; i++ ) {
			keyHolder = new StringHolder();
			valueHolder = new StringHolder();
			keyHolder.unmarshal( in );
			valueHolder.unmarshal( in );
			set( keyHolder.getValue(), valueHolder.getValue() );
		}	
	}
	

	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return -1;
	}
	
	public int getByteLength() {
		return byteLength;
	}

}
