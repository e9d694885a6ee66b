/*
 * Checks that ConfigurationImpl, built over a parsed DOM element, reads booleans and numbers from
 * attributes and child values, and uses the given default when a value is absent or unusable.
 */
package com.hs.frmwk.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.StringReader;

import org.apache.avalon.framework.configuration.Configuration;
import org.junit.Test;

public class ConfigurationImplTest {

	/**
	 * Package-private helper: parses the XML and wraps its document element.
	 */
	static Configuration conf(String xml) throws Exception {
		ParserImpl p = new ParserImpl();
		p.parse(new StringReader(xml));
		return new ConfigurationImpl(p.getDocumentElement());
	}

	@Test
	public void booleansFallBackToTheirDefaultOnlyWhenAbsent() throws Exception {
		Configuration c = conf("<c on='false'><flag>false</flag><yes>TRUE</yes></c>");
		assertTrue(c.getAttributeAsBoolean("missing", true));
		// A present "false" wins over a true default, and "TRUE" in upper case reads as true.
		assertFalse(c.getAttributeAsBoolean("on", true));
		assertTrue(c.getChild("missing").getValueAsBoolean(true));
		assertFalse(c.getChild("flag").getValueAsBoolean(true));
		assertTrue(c.getChild("yes").getValueAsBoolean(false));
	}

	@Test
	public void numbersFallBackToTheirDefault() throws Exception {
		Configuration c = conf("<c port='9030' bad='x'><n>12</n><z>0</z></c>");
		assertEquals(9030, c.getAttributeAsInteger("port", 1));
		// 'x' is not a number, so the default 7 comes back. A missing child gives 4000. The child
		// z holds 0, and the test expects getValueAsLong to return the default 5 for it.
		assertEquals(7, c.getAttributeAsInteger("bad", 7));
		assertEquals(12, c.getChild("n").getValueAsInteger(4000));
		assertEquals(4000, c.getChild("missing").getValueAsInteger(4000));
		assertEquals(5L, c.getChild("z").getValueAsLong(5L));
	}
}
