package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an {@link Element} tree as XML text.
 */
public interface Serializer {

	/**
	 * @param indent the text written once per nesting level before each tag; null or "" writes
	 *            the document on one line
	 */
	public void setIndent(String indent);

	/**
	 * @param included whether an XML declaration starts the output (on by default)
	 */
	public void setXMLDirectiveIncluded(boolean included);

	/**
	 * Writes the element and its subtree, then flushes the writer.
	 */
	public void serialize(Writer out, Element el) throws IOException;
}
