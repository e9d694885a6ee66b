package com.hs.frmwk.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Static string helpers: property substitution, literal splitting and joining, XML escaping and
 * port range parsing.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Replaces every <code>${name}</code> by the system property of that name. A reference to an
	 * unset property, or one without its closing brace, is kept as it is.
	 *
	 * @param s the text, may be null
	 * @return the text with the properties replaced; null for null
	 */
	public static String replaceByProperties(String s) {
		if (null == s) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int from = 0;
		int start = s.indexOf("${");
		while (start >= 0) {
			int end = s.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			String value = System.getProperty(s.substring(start + 2, end));
			sb.append(s, from, start);
			sb.append(null == value ? s.substring(start, end + 1) : value);
			from = end + 1;
			start = s.indexOf("${", from);
		}
		sb.append(s.substring(from));
		return sb.toString();
	}

	/**
	 * Splits on every occurrence of the whole literal delimiter. Empty tokens are kept, so
	 * <code>"w1,,w3"</code> on <code>","</code> gives three tokens and <code>"hnm://12/x"</code> on
	 * <code>"/"</code> gives <code>"hnm:"</code>, <code>""</code>, <code>"12"</code>,
	 * <code>"x"</code>.
	 *
	 * @param s the text
	 * @param delim the delimiter
	 * @return the tokens; an empty array for "", null for null
	 */
	public static String[] split(String s, String delim) {
		if (null == s) {
			return null;
		}
		if (0 == s.length()) {
			return new String[0];
		}
		List tokens = new ArrayList();
		int from = 0;
		int offset = s.indexOf(delim);
		while (offset >= 0) {
			tokens.add(s.substring(from, offset));
			from = offset + delim.length();
			offset = s.indexOf(delim, from);
		}
		tokens.add(s.substring(from));
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Joins the strings with the delimiter between them.
	 *
	 * @param arr the strings
	 * @param delim the delimiter
	 * @return the joined text
	 */
	public static String join(String[] arr, String delim) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * Escapes the five XML special characters as entities.
	 *
	 * @param s the text
	 * @return the escaped text
	 */
	public static String escapeHTML(String s) {
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&' :
				sb.append("&amp;");
				break;
			case '<' :
				sb.append("&lt;");
				break;
			case '>' :
				sb.append("&gt;");
				break;
			case '"' :
				sb.append("&quot;");
				break;
			case '\'' :
				sb.append("&apos;");
				break;
			default :
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces every occurrence of a character.
	 *
	 * @param s the text
	 * @param oldChar the character to replace
	 * @param newChar its replacement
	 * @return the new text
	 */
	public static String replace(String s, char oldChar, char newChar) {
		return s.replace(oldChar, newChar);
	}

	/**
	 * Parses a port list such as <code>9030</code>, <code>9030-9032</code> or
	 * <code>9030,9035-9036</code>.
	 *
	 * @param s the list
	 * @return the numbers in ascending order, each once; empty for an empty list, never null
	 */
	public static int[] parseNumberRange(String s) {
		TreeSet numbers = new TreeSet();
		String[] items = split(null == s ? "" : s, ",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (0 == item.length()) {
				continue;
			}
			int dash = item.indexOf('-');
			if (dash > 0) {
				int from = Integer.parseInt(item.substring(0, dash).trim());
				int to = Integer.parseInt(item.substring(dash + 1).trim());
				for (int n = from; n <= to; n++) {
					numbers.add(Integer.valueOf(n));
				}
			} else {
				numbers.add(Integer.valueOf(item));
			}
		}
		int[] result = new int[numbers.size()];
		int i = 0;
		for (Iterator it = numbers.iterator(); it.hasNext(); i++) {
			result[i] = ((Integer) it.next()).intValue();
		}
		return result;
	}
}
