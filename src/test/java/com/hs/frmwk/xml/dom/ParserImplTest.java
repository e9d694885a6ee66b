/*
 * Tests the framework's own DOM. ParserImpl builds an Element tree from a stream or a reader.
 * SerializerImpl writes a tree that parses back to the same attribute and text values, with and
 * without indentation. XPathUtil selects elements by child paths with attribute predicates.
 */
package com.hs.frmwk.xml.dom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ParserImplTest {

	private static Element parse(String xml) throws Exception {
		Parser p = new ParserImpl();
		p.parse(new StringReader(xml));
		return p.getDocumentElement();
	}

	@Test
	public void parsesAttributesChildrenAndText() throws Exception {
		Parser p = new ParserImpl();
		p.parse(new ByteArrayInputStream(("<defs xmlns:hrmi='urn:h'>\n"
				+ "  <portType z='1' hrmi:role='server' a='x' n='12' bad='1x'/>\n  <!-- c -->\n"
				+ "  <v>a<![CDATA[<b>]]>c</v>\n</defs>").getBytes("UTF-8")));
		Element root = p.getDocumentElement();
		assertNull(root.getParent());
		// Only elements count as children; the comment and the whitespace between elements are not
		// counted.
		assertEquals(2, root.getChildCount());
		Element pt = root.childAt(0);
		assertSame(root, pt.getParent());
		// Attribute names keep document order, and a prefixed name is stored whole, so "role"
		// alone finds nothing.
		assertArrayEquals(new String[] { "z", "hrmi:role", "a", "n", "bad" }, pt.getAttributeNames());
		assertEquals(0, root.childAt(1).getAttributeNames().length);
		assertEquals("server", pt.getAttribute("hrmi:role"));
		assertNull(pt.getAttribute("role"));
		assertEquals(12, pt.getIntAttribute("n"));
		// A value that is not a whole number, and an absent attribute, both read as 0.
		assertEquals(0, pt.getIntAttribute("bad"));
		assertEquals(0L, pt.getLongAttribute("missing"));
		// Child text joins plain text and CDATA content, with the CDATA "<b>" left as text.
		assertEquals("a<b>c", root.getChildText("v"));
		assertNull(root.getChildText("none"));
		assertNull(pt.getText());
	}

	@Test
	public void serializedTreeParsesBack() throws Exception {
		Element root = new ElementImpl("r");
		Element c = new ElementImpl("c");
		// The value holds a quote, markup characters, an apostrophe and a line feed; all must
		// survive serializing and parsing, the line feed coming back as a line feed.
		c.setAttribute("q", "a\"<&>'\nb");
		root.addChild(c);
		root.addChild(new ElementImpl("e"));
		((ElementImpl) c).appendText("x < y && z > \"w\"");
		// null writes without indentation and "  " indents; both outputs must parse to the same
		// values, so indentation must not leak into c's text.
		for (String indent : new String[] { null, "  " }) {
			Serializer ser = new SerializerImpl();
			ser.setIndent(indent);
			StringWriter sw = new StringWriter();
			ser.serialize(sw, root);
			Element back = parse(sw.toString());
			assertEquals(2, back.getChildCount());
			assertEquals("a\"<&>'\nb", back.getChild("c").getAttribute("q"));
			assertEquals("x < y && z > \"w\"", back.getChildText("c"));
		}
	}

	@Test
	public void selectsByPath() throws Exception {
		Element root = parse("<d><portType name='A'><operation name='o1'/></portType>"
				+ "<portType name='B'><operation name='o2'/><operation name='o3'/></portType></d>");
		// A plain path collects matches across every portType, in document order.
		Element[] ops = XPathUtil.selectElements(root, "portType/operation");
		assertEquals(3, ops.length);
		assertEquals("o3", ops[2].getAttribute("name"));
		Element[] b = XPathUtil.selectElements(root, "portType[@name='B']/operation");
		assertEquals(2, b.length);
		// selectSingleElement gives the first match, o2 of the two operations under B.
		assertEquals("o2", XPathUtil.selectSingleElement(root, "portType[@name='B']/operation").getAttribute("name"));
		assertEquals(0, XPathUtil.selectElements(root, "portType[@name='C']").length);
		assertNull(XPathUtil.selectSingleElement(root, "binding"));
		// A null context gives an empty array rather than an error.
		assertEquals(0, XPathUtil.selectElements(null, "part").length);
	}
}
