/*
 * Adapts a single DOM Element to the Avalon Configuration interface, so each configuration node is
 * a thin wrapper made on demand around an element. Child lookups wrap child elements in fresh
 * wrappers and do not cache them. Names, attributes and text are read straight from the element.
 * The typed getters either parse the text or call the element's typed accessors. Each overload
 * that takes a default calls its strict partner, drops any exception, and falls back to the
 * default when the result is null or zero.
 */
package com.hs.frmwk.server.config;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ElementImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * A simple Avalon Configuration interface implementation
 * 
 *
 */
public class ConfigurationImpl implements Configuration {
	
	/** the DOM element that serves as the backend of the configuration */
	private Element el = null;
	
	/**
	 * The element reference is kept as given, so getChild(name, true) changes the caller's own
	 * tree.
	 */
	public ConfigurationImpl(Element el) {
		this.el = el;
	}

	public String getName() {
		return el.getName();
	}

	public String getLocation() {
		// A fixed message is returned in place of a source location, so this cannot tell where a
		// node was defined.
		return "Location is not supported!";
	}

	public String getNamespace() throws ConfigurationException {
		return "";
	}

	public Configuration getChild(String child) {
		Element ch = el.getChild(child);
		// A miss gives a detached wrapper: the new element is never added to el, so a later lookup
		// of the same name still misses.
		if (null == ch)
			ch = new ElementImpl(child);
		
		return new ConfigurationImpl(ch);
	}

	public Configuration getChild(String child, boolean createNew) {
		Element ch = el.getChild(child);
		// A missing child is created and attached to el only when createNew is set; otherwise a
		// miss returns null, which the one-argument overload never does.
		if (createNew && null == ch) {
			ch = new ElementImpl(child);
			el.addChild(ch);
		}
		if (null != ch) {
			return new ConfigurationImpl(ch);
		}
		
		return null;
	}

	public Configuration[] getChildren() {
		// Every direct child is wrapped by index, in element order; an element with no children
		// gives an empty array.
		int childCount = el.getChildCount();
		ConfigurationImpl[] confs = new ConfigurationImpl[childCount];
		for (int i = 0; i < childCount; i++) {
			confs[i] = new ConfigurationImpl(el.childAt(i));
		}
		return confs;
	}

	public Configuration[] getChildren(String name) {
		// The name is evaluated by XPathUtil as a path relative to el; a null result from the
		// selector becomes an empty array.
		Element[] chs = XPathUtil.selectElements(el, name);
		int childCount = null == chs ? 0 : chs.length;
		ConfigurationImpl[] confs = new ConfigurationImpl[childCount];
		for (int i = 0; i < childCount; i++) {
			confs[i] = new ConfigurationImpl(chs[i]);
		}
		return confs;
	}

	public String[] getAttributeNames() {
		return el.getAttributeNames();
	}

	public String getAttribute(String paramName) throws ConfigurationException {
		return el.getAttribute(paramName);
	}

	public String getAttribute(String paramName, String defaultValue) {
		String v = null;
		try {
			// Any exception from the strict lookup is dropped, and a null value returns the
			// default.
			v = getAttribute(paramName);
		} catch (Exception e) {
		}
		
		return null != v ? v : defaultValue; 
	}

	public int getAttributeAsInteger(String paramName)
			throws ConfigurationException {
		
		return el.getIntAttribute(paramName);
	}

	public int getAttributeAsInteger(String paramName, int defaultValue) {
		int v = 0;
		try {
			v = getAttributeAsInteger(paramName);
		} catch (Exception e) {
		}
		// Zero stands for failure here: a parse error and a stored 0 both return the default, so
		// attribute "0" with default 5 yields 5.
		return 0 != v ? v : defaultValue;
	}
	
	public long getAttributeAsLong(String paramName)
		throws ConfigurationException
	{
		return el.getLongAttribute(paramName);
	}

	public long getAttributeAsLong(String paramName, long defaultValue) {
		long v = 0;
		try {
			v = getAttributeAsLong(paramName);
		} catch (Exception e) {
		}
		// As in the int overload, a result of 0 returns the default.
		return 0 != v ? v : defaultValue;
	}

	public float getAttributeAsFloat(String paramName)
			throws ConfigurationException {
		float v = 0.0f;
		try {
			// This strict getter never throws: a missing (null) or malformed attribute makes
			// parseFloat fail, and the catch leaves 0.0f.
			v = Float.parseFloat(el.getAttribute(paramName));
		} catch (Exception e) {
		}
		
		return v;
	}

	public float getAttributeAsFloat(String paramName, float defaultValue) {
		float v = 0.0f;
		try {
			v = getAttributeAsFloat(paramName);
		} catch (Exception e) {
		}
		
		// Because the strict getter maps failure to 0.0f, both a missing attribute and a stored 0
		// return the default.
		return 0.0f != v ? v : defaultValue;
	}

	public boolean getAttributeAsBoolean(String paramName) {
		return el.getBooleanAttribute(paramName);
	}
	
	public boolean getAttributeAsBoolean(String paramName, boolean defaultValue) {
		// The default is used only when getAttribute returns null; any present value, however
		// spelled, goes to the element's boolean parser.
		return null != el.getAttribute(paramName) ? el.getBooleanAttribute(paramName) : defaultValue;
	}

	public String getValue() throws ConfigurationException {
		return el.getText();
	}

	public String getValue(String defaultValue) {
		String v = null;
		try {
			v = getValue();
		} catch (Exception e) {
		}
		
		return null != v ? v : defaultValue;
	}

	public int getValueAsInteger() throws ConfigurationException {
		int v = 0;
		try {
			// Parse failures, including null text, are caught and give 0, so this never throws
			// despite its signature.
			v = Integer.parseInt(el.getText());
		} catch (Exception e) {
		}
		
		return v;
	}

	public int getValueAsInteger(int defaultValue) {
		int v = 0;
		try {
			v = getValueAsInteger();
		} catch (Exception e) {
		}
		
		// Both unparsable text and the text "0" fall back to the default, e.g. "0" with default 8
		// returns 8.
		return 0 != v ? v : defaultValue;
	}
	
	public float getValueAsFloat() throws ConfigurationException {
		float v = 0.0f;
		try {
			v = Float.parseFloat(el.getText());
		} catch (Exception e) {
		}
		
		return v;
	}

	public float getValueAsFloat(float defaultValue) {
		float v = 0.0f;
		try {
			v = getValueAsFloat();
		} catch (Exception e) {
		}
		
		return 0.0f != v ? v : defaultValue;
	}

	public boolean getValueAsBoolean() throws ConfigurationException {
		boolean v = false;
		try {
			// Only text equal to "true" in any letter case gives true; "yes", "1" and null all
			// give false.
			v = "true".equalsIgnoreCase(el.getText());
		} catch (Exception e) {
		}
		
		return v;
	}

	public boolean getValueAsBoolean(boolean defaultValue) {
		boolean v = defaultValue;
		try {
			// The default survives only when there is no text at all; any other text that is not
			// "true" gives false, so "no" with default true returns false.
			if (null != el.getText())
				v = getValueAsBoolean();
		} catch (Exception e) {
		}
		
		return v;
	}

	public long getValueAsLong() throws ConfigurationException {
		long v = 0;
		try {
			v = Long.parseLong(el.getText());
		} catch (Exception e) {
		}
		
		return v;
	}

	public long getValueAsLong(long defaultValue) {
		long v = 0;
		try {
			v = getValueAsLong();
		} catch (Exception e) {
		}
		
		// Same zero-for-failure rule as getValueAsInteger(int): "0" or unparsable text returns the
		// default.
		return 0 != v ? v : defaultValue;
	}
}
