/*
 * Wraps a DOM element as a Swing TreeNode, building the whole subtree in the constructor by
 * wrapping each child element and linking it back as its parent. The label from toString depends
 * on the element name: input and output keep that name, part shows its name attribute followed by
 * its other attribute values in parentheses, and any other element shows its name attribute. Only
 * part nodes are leaves, while the String constructor makes a label-only branch with no element.
 */
package com.hs.frmwk.client.wsdl;

import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Serializer;
import com.hs.frmwk.xml.dom.SerializerImpl;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

class ElementTreeNode implements TreeNode {
	private Element el = null;

	private Vector children = new Vector();

	private ElementTreeNode parent = null;
	
	private String name = "";

	private boolean leafNode = true;

	public ElementTreeNode(String name) {
		this.name = name;
		leafNode = false;
	}
	
	public ElementTreeNode(Element el) {
		this.el = el;
		
		String elName = el.getName();
		if(elName.equals("input")) {
			name = "input";
		} else if(elName.equals("output")) {
			name = "output";
		} else if(elName.equals("part")) {
			// label a part as "name (other attribute values)"
			String[] attrNames = el.getAttributeNames();
			// One slot fewer than the attribute count because the name attribute is skipped; e.g.
			// name plus two other attributes give two slots, joined with a space.
			String[] tempArr = new String[attrNames.length - 1];
			int index = 0;
			for(int i = 0; i < attrNames.length; i++) {
				if("name".equals(attrNames[i]))
					continue;
				
				tempArr[index ++] = el.getAttribute(attrNames[i]);
			}
			
			name = el.getAttribute("name") + " (" + StringUtils.join(tempArr, " ") + ")";
		} else {
			name = el.getAttribute("name");
		}
		
		leafNode = "part".equals(el.getName());
		
		children.clear();
		int childCount = el.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ElementTreeNode child = new ElementTreeNode(el.childAt(i));
			child.parent = this;
			children.add(child);
		}
	}

	public Enumeration children() {
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return !leafNode;
	}

	public TreeNode getChildAt(int childIndex) {
		return (TreeNode) children.get(childIndex);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return leafNode;
	}

	public String toString() {
		return name;
	}

	public String getElementName() {
		return null == el ? null : el.getName();
	}

	public Element getElement() {
		return el;
	}

	/**
	 * Serializes the wrapped element with two-space indentation and no XML declaration; on failure
	 * the trace is printed and whatever was written so far is returned.
	 */
	public String getXml() {
		StringWriter sw = new StringWriter();
		try {
			Serializer ser = new SerializerImpl();
			ser.setIndent("  ");
			ser.setXMLDirectiveIncluded(false);
			ser.serialize(sw, el);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sw.toString();
	}
}
