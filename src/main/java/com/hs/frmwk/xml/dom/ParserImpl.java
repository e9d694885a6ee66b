package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A {@link Parser} on the JDK's SAX parser, without namespace processing, so prefixed names are
 * kept as written. Text and CDATA go into the element's text; comments and processing
 * instructions are dropped.
 */
public class ParserImpl implements Parser {
	private Element root = null;

	public void parse(InputStream in) throws IOException, SAXException {
		parse(new InputSource(in));
	}

	public void parse(Reader in) throws IOException, SAXException {
		parse(new InputSource(in));
	}

	public Element getDocumentElement() {
		return root;
	}

	private void parse(InputSource source) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		TreeHandler handler = new TreeHandler();
		try {
			factory.newSAXParser().parse(source, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		root = handler.root;
	}

	/** Builds the element tree from the SAX events. */
	private static class TreeHandler extends DefaultHandler {
		private ElementImpl root = null;

		private ElementImpl current = null;

		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			ElementImpl el = new ElementImpl(qName);
			for (int i = 0; i < attrs.getLength(); i++)
				el.setAttribute(attrs.getQName(i), attrs.getValue(i));
			if (null == current)
				root = el;
			else
				current.addChild(el);
			current = el;
		}

		public void endElement(String uri, String localName, String qName) {
			current = (ElementImpl) current.getParent();
		}

		public void characters(char[] ch, int start, int length) {
			current.appendText(new String(ch, start, length));
		}
	}
}
