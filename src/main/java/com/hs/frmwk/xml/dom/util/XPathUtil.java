package com.hs.frmwk.xml.dom.util;

import com.hs.frmwk.xml.dom.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Selects elements below a context element by a path of child names separated by '/', e.g.
 * "input/part". A step may carry one attribute test, e.g. "portType[@name='Echo']". Matches come
 * in document order.
 */
public class XPathUtil {

	private XPathUtil() {
	}

	/**
	 * @param context the element the path starts from; null gives an empty array
	 * @param path child names separated by '/'
	 * @return the matching elements, never null
	 */
	public static Element[] selectElements(Element context, String path) {
		List current = new ArrayList();
		if (null != context)
			current.add(context);
		List steps = splitSteps(path);
		for (int s = 0; s < steps.size(); s++) {
			String step = (String) steps.get(s);
			if (current.isEmpty())
				break;
			String name = step;
			String attrName = null;
			String attrValue = null;
			int bracket = step.indexOf('[');
			if (-1 != bracket) {
				name = step.substring(0, bracket);
				// the test looks like @attr='v' (or "v")
				String test = step.substring(bracket + 1, step.lastIndexOf(']')).trim();
				int eq = test.indexOf('=');
				attrName = test.substring(1, eq).trim();
				attrValue = test.substring(eq + 1).trim();
				attrValue = attrValue.substring(1, attrValue.length() - 1);
			}
			List next = new ArrayList();
			for (Iterator it = current.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				int count = el.getChildCount();
				for (int i = 0; i < count; i++) {
					Element child = el.childAt(i);
					if (child.getName().equals(name)
							&& (null == attrName || attrValue.equals(child.getAttribute(attrName))))
						next.add(child);
				}
			}
			current = next;
		}
		return (Element[]) current.toArray(new Element[current.size()]);
	}

	/**
	 * @return the first element that {@link #selectElements} finds, or null when none
	 */
	public static Element selectSingleElement(Element context, String path) {
		Element[] els = selectElements(context, path);
		return 0 == els.length ? null : els[0];
	}

	/** Splits the path on '/' outside quoted attribute values. */
	private static List splitSteps(String path) {
		List steps = new ArrayList();
		StringBuffer sb = new StringBuffer();
		char quote = 0;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (0 != quote) {
				if (c == quote)
					quote = 0;
			} else if ('\'' == c || '"' == c) {
				quote = c;
			} else if ('/' == c) {
				steps.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		steps.add(sb.toString());
		return steps;
	}
}
