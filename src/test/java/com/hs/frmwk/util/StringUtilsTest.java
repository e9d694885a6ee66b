/*
 * Pins down StringUtils behaviour: splitting on a whole delimiter string while keeping empty
 * tokens, ${name} substitution from system properties, number lists and ranges parsed into
 * ascending ints, and escaping of five markup characters.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void splitOnWholeDelimiterKeepsEmptyTokens() {
		assertArrayEquals(new String[] {"w1", "", "w3"}, StringUtils.split("w1,,w3", ","));
		// Two adjacent slashes give one empty token between them.
		assertArrayEquals(new String[] {"hnm:", "", "12", "x"}, StringUtils.split("hnm://12/x", "/"));
		// A multi-character delimiter is matched as a whole, so only "://" splits and the later
		// ':' and '/' stay in the second token.
		assertArrayEquals(new String[] {"stubs", "127.0.0.1:9030/x"},
				StringUtils.split("stubs://127.0.0.1:9030/x", "://"));
		assertArrayEquals(new String[] {"a", "b", "C"}, StringUtils.split("a.b.C", "."));
		// An empty input gives no tokens rather than one empty token.
		assertEquals(0, StringUtils.split("", ",").length);
	}

	@Test
	public void replaceByPropertiesUsesSystemProperties() {
		System.setProperty("su.test.home", "/h");
		assertEquals("/h/conf/x.xml", StringUtils.replaceByProperties("${su.test.home}/conf/x.xml"));
		// An unset property leaves its placeholder as written.
		assertEquals("${su.test.unset}/a", StringUtils.replaceByProperties("${su.test.unset}/a"));
		assertNull(StringUtils.replaceByProperties(null));
		assertEquals("", StringUtils.replaceByProperties(""));
	}

	@Test
	public void parseNumberRangeGivesAscendingNumbers() {
		assertArrayEquals(new int[] {9030}, StringUtils.parseNumberRange("9030"));
		assertArrayEquals(new int[] {9030, 9031, 9032}, StringUtils.parseNumberRange("9030-9032"));
		// Numbers given out of order come back sorted.
		assertArrayEquals(new int[] {9030, 9035, 9036}, StringUtils.parseNumberRange("9036,9030,9035"));
		assertEquals(0, StringUtils.parseNumberRange("").length);
	}

	@Test
	public void escapeHTMLWritesTheFiveEntities() {
		String s = "<a href=\"x\">&'</a>";
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;&lt;/a&gt;", StringUtils.escapeHTML(s));
	}
}
