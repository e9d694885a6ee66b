package com.hs.frmwk.xml.dom;

/**
 * An XML element: its name, its attributes in document order, its text and its child elements.
 * Names are kept literally (a prefixed name such as "hrmi:role" is just a name); there is no
 * namespace processing.
 */
public interface Element {

	/**
	 * @return the element name as written, prefix included
	 */
	public String getName();

	/**
	 * @return the element holding this one, or null at the root
	 */
	public Element getParent();

	/**
	 * @param name a child element name
	 * @return the first child element of that name, or null
	 */
	public Element getChild(String name);

	/**
	 * @return the number of child elements; text never counts
	 */
	public int getChildCount();

	/**
	 * @param index position among the child elements, from 0
	 * @return the child element at that position
	 */
	public Element childAt(int index);

	/**
	 * Appends a child element and makes this element its parent.
	 */
	public void addChild(Element child);

	/**
	 * @return the text of this element, CDATA included, or null when it holds no text
	 */
	public String getText();

	/**
	 * @param name a child element name
	 * @return the text of the first child of that name, or null without such a child
	 */
	public String getChildText(String name);

	/**
	 * @return the attribute names in document order, never null
	 */
	public String[] getAttributeNames();

	/**
	 * @param name the attribute name as written, e.g. "hrmi:role"
	 * @return the attribute value, or null when absent
	 */
	public String getAttribute(String name);

	/**
	 * Sets an attribute; an existing one keeps its place, a new one goes last.
	 */
	public void setAttribute(String name, String value);

	/**
	 * @return the attribute as an int, 0 when absent or not a number
	 */
	public int getIntAttribute(String name);

	/**
	 * @return the attribute as a long, 0 when absent or not a number
	 */
	public long getLongAttribute(String name);

	/**
	 * @return true only when the attribute is "true", in any letter case
	 */
	public boolean getBooleanAttribute(String name);
}
