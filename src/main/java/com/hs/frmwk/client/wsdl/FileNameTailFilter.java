/*
 * File chooser filter that shows every directory and any file whose name ends with one of the
 * added tails, compared case-insensitively.
 */
package com.hs.frmwk.client.wsdl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

class FileNameTailFilter extends FileFilter {
	private ArrayList tails = new ArrayList();
	
	/**
	 * Tails are stored upper-cased so accept can match a file named a.WSDL against a tail added as
	 * .wsdl.
	 */
	public void addTail(String tail) {
		tails.add(tail.toUpperCase());
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File f) {
		if(f.isDirectory())
			return true;
		
		String name = f.getName().toUpperCase();
		
		for(Iterator it = tails.iterator(); it.hasNext(); ) {
			if(name.endsWith((String)it.next()))
				return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	public String getDescription() {
		return "WSDL Documents (*.wsdl, *.xml)";
	}
}
