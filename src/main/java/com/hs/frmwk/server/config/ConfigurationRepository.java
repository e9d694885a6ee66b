/*
 * Loads XML configuration files by path and hands out Configuration wrappers for named children of
 * each file's root element. Parsed roots are cached in a static map keyed by systemId, so a file
 * is parsed once, on its first successful use, and later calls reuse the same tree.
 */
package com.hs.frmwk.server.config;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * Configuration I/O utility methods
 * The Configuration is an Avalon interface
 * and the implementation for this class 
 * is nothing but a simple wrapper for 
 * {@link com.hs.frmwk.xml.dom.Element}
 * 
 */
public class ConfigurationRepository {
	static Logger logger = Logger.getLogger(ConfigurationRepository.class);
	
	/**
	 * Maps each systemId to its parsed root Element; only parses that succeed are stored.
	 */
	private static HashMap elementMap = new HashMap();
	
	private ConfigurationRepository() {
	}
	
	public static Configuration getConfiguration(String systemId, String name) {
		ConfigurationImpl conf = null;
		Element root = (Element)elementMap.get(systemId);
		if (null == root) {
			// On a cache miss the file is parsed now; if parsing fails, null comes back, nothing
			// is cached, and the next call tries again.
			root = initElement(systemId);
		}
		if (null != root) {
			// Only a direct child of the root is looked up; a missing file or a missing child
			// gives null, not an empty configuration.
			Element confElem = root.getChild(name);
			if (null != confElem)
				conf = new ConfigurationImpl(confElem);
		}
		
		return conf;
	}
	
	private static Element initElement(String systemId) {
		Element root = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
		try {
			Parser p = new ParserImpl();
			// systemId is opened as a local file path.
			File file = new File(systemId);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			p.parse(bis);
			root = p.getDocumentElement();
			elementMap.put(systemId, root);
		} catch (Exception e) {
			// Only the path is logged, not the exception, and the method returns null.
			logger.error("Cannot parse " + systemId);
		} finally {
			// The buffered stream is closed first, then the file stream; errors on close are
			// ignored.
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		
		return root;
	}
}
