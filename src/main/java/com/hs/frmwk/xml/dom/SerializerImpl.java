package com.hs.frmwk.xml.dom;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@link Serializer} producing well-formed XML: &amp;, &lt;, &gt; are escaped in text, and
 * also quotes and line breaks in attribute values. The text of an element with child elements is
 * written before them, and only if it is not blank. With an indent, each child element is on its
 * own line.
 */
public class SerializerImpl implements Serializer {
	private String indent = null;

	private boolean xmlDirectiveIncluded = true;

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public void setXMLDirectiveIncluded(boolean included) {
		this.xmlDirectiveIncluded = included;
	}

	public void serialize(Writer out, Element el) throws IOException {
		if (xmlDirectiveIncluded) {
			out.write("<?xml version=\"1.0\"?>");
			if (isIndenting())
				out.write("\n");
		}
		write(out, el, 0);
		out.flush();
	}

	private boolean isIndenting() {
		return null != indent && indent.length() > 0;
	}

	private void write(Writer out, Element el, int depth) throws IOException {
		boolean indenting = isIndenting();
		if (indenting) {
			for (int i = 0; i < depth; i++)
				out.write(indent);
		}
		out.write('<');
		out.write(el.getName());
		String[] names = el.getAttributeNames();
		for (int i = 0; i < names.length; i++) {
			out.write(' ');
			out.write(names[i]);
			out.write("=\"");
			out.write(escape(el.getAttribute(names[i]), true));
			out.write('"');
		}
		String text = el.getText();
		int childCount = el.getChildCount();
		if (childCount > 0 && null != text && text.trim().length() == 0)
			text = null;
		if (null == text && 0 == childCount) {
			out.write("/>");
		} else {
			out.write('>');
			if (null != text)
				out.write(escape(text, false));
			if (childCount > 0) {
				if (indenting)
					out.write("\n");
				for (int i = 0; i < childCount; i++)
					write(out, el.childAt(i), depth + 1);
				if (indenting) {
					for (int i = 0; i < depth; i++)
						out.write(indent);
				}
			}
			out.write("</");
			out.write(el.getName());
			out.write('>');
		}
		if (indenting)
			out.write("\n");
	}

	private static String escape(String s, boolean attribute) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			case '\n':
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
