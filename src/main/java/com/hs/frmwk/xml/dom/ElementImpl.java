package com.hs.frmwk.xml.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element held in memory. The text of an element is kept as one string, so the position of
 * text between child elements is not kept.
 */
public class ElementImpl implements Element {
	private String name = null;

	private Element parent = null;

	private List children = new ArrayList();

	private Map attributes = new LinkedHashMap();

	private StringBuffer text = null;

	/**
	 * @param name the element name
	 */
	public ElementImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Element getParent() {
		return parent;
	}

	public Element getChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.get(i);
			if (child.getName().equals(name))
				return child;
		}
		return null;
	}

	public int getChildCount() {
		return children.size();
	}

	public Element childAt(int index) {
		return (Element) children.get(index);
	}

	public void addChild(Element child) {
		children.add(child);
		if (child instanceof ElementImpl)
			((ElementImpl) child).parent = this;
	}

	public String getText() {
		return null == text ? null : text.toString();
	}

	/**
	 * Appends text to this element's text; the parser calls this for text and CDATA.
	 */
	void appendText(String s) {
		if (null == text)
			text = new StringBuffer();
		text.append(s);
	}

	public String getChildText(String name) {
		Element child = getChild(name);
		return null == child ? null : child.getText();
	}

	public String[] getAttributeNames() {
		return (String[]) attributes.keySet().toArray(new String[attributes.size()]);
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public int getIntAttribute(String name) {
		try {
			return Integer.parseInt(getAttribute(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getLongAttribute(String name) {
		try {
			return Long.parseLong(getAttribute(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean getBooleanAttribute(String name) {
		return "true".equalsIgnoreCase(getAttribute(name));
	}
}
