package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * Reads an XML document into a tree of {@link Element}s.
 */
public interface Parser {

	/**
	 * Parses a document; the stream is read to its end but not closed.
	 */
	public void parse(InputStream in) throws IOException, SAXException;

	/**
	 * Parses a document from characters; the reader is not closed.
	 */
	public void parse(Reader in) throws IOException, SAXException;

	/**
	 * @return the root element of the last parsed document, or null before any parse
	 */
	public Element getDocumentElement();
}
