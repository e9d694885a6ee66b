/*
 * Applies an XSLT stylesheet through JAXP to documents named by system id. The stylesheet is
 * resolved once per instance, on the first transform. It is found either by parsing the
 * xslSystemId file into a namespace-aware DOM or, with useStylesheetPI, from the stylesheet
 * instruction of the source being transformed. It is reused until setXslSystemId clears it. A
 * transform whose target equals its source is rewritten in place through a temporary file.
 */
package com.hs.frmwk.transform.transformer;

import com.hs.frmwk.transform.Result;
import com.hs.frmwk.transform.Transformer;
import com.hs.frmwk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XSLTransformer implements Transformer {
	static Logger logger = Logger.getLogger(XSLTransformer.class);
	
	// 工厂对象由所有实例共用，首次使用时创建
	private static DocumentBuilderFactory dFactory = null;
	private static TransformerFactory tFactory = null;

	private String xslSystemId = null;
	private boolean useStylesheetPI = false;
	private javax.xml.transform.Source xslSource = null;
	
	public void transform(com.hs.frmwk.transform.Source source, Result target, Map params) throws Exception {
		long t1 = 0;
		long t2 = 0;
		
		if (logger.isDebugEnabled()) {
			t1 = System.currentTimeMillis();
		}
		
		// Equal source and target ids go to the in-place overload rather than reading and writing
		// the same file in one pass.
		if (source.getSystemId().equals(target.getSystemId())) {
			transform(source, params);
			return;
		}
		
		javax.xml.transform.Source xmlSource = new StreamSource(
				source.getSystemId());
		javax.xml.transform.Result xmlResult = new StreamResult(
				target.getSystemId());
		
		if (null == tFactory) {
			tFactory = TransformerFactory.newInstance();
		}
		
		if (null == xslSource) {
			// tFactory was ensured just above, which initXslSource needs when it asks the factory
			// for the associated stylesheet. With useStylesheetPI, the stylesheet found in this
			// first source is kept for later sources too.
			initXslSource(source);
		}
		
		// A new JAXP transformer is made for each call from the cached stylesheet; every params
		// key must be a String and becomes a stylesheet parameter.
		javax.xml.transform.Transformer xslTransformer =
				tFactory.newTransformer(xslSource);
		
		if (null != params) {
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}
		
		xslTransformer.transform(xmlSource, xmlResult);
		
		if (logger.isDebugEnabled()) {
			t2 = System.currentTimeMillis();
			logger.debug("XSL Transformation laps: " + (t2 - t1) + " ms.");
		}
	}
	
	public void transform(com.hs.frmwk.transform.Source source, Map params) throws Exception {
		File sourceFile = new File(source.getSystemId());
		// Output goes to a temporary file obtained from IOUtils using the source path, and
		// afterwards replaces the source.
		File targetFile = IOUtils.createTempFile(source.getSystemId(), ".tmp");
		String targetFilePath = targetFile.getCanonicalPath();
		
		javax.xml.transform.Source xmlSource = new StreamSource(
				source.getSystemId());
		javax.xml.transform.Result xmlResult = new StreamResult(
				targetFilePath);
		
		if (null == tFactory) {
			tFactory = TransformerFactory.newInstance();
		}
		
		if (null == xslSource) {
			initXslSource(source);
		}
		
		javax.xml.transform.Transformer xslTransformer =
				tFactory.newTransformer(xslSource);
		
		if (null != params) {
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}
		
		// One lock per file path, so in-place transforms of the same file run one at a time.
		synchronized (sourceFile.getCanonicalPath().intern()) {
			xslTransformer.transform(xmlSource, xmlResult);

			// If the source cannot be deleted, the error is only logged: the source stays
			// unchanged and the output stays in the temporary file.
			if (sourceFile.delete()) {
				File targetToBeRemoved = new File(targetFilePath);
				// If the rename fails, the output stays in the temporary file.
				if (!targetFile.renameTo(sourceFile)) {
					throw new IOException("Cannot rename " + targetFilePath + " to " + sourceFile);
				}
				targetToBeRemoved.delete();
			} else {
				logger.error("Cannot delete source file: " + sourceFile);
			}
		}
	}

	/**
	 * Uses the given stylesheet directly, bypassing xslSystemId, useStylesheetPI and the cached
	 * stylesheet, and caches nothing.
	 */
	public void transform(javax.xml.transform.Source xslSource,
			javax.xml.transform.Source xmlSource,
			javax.xml.transform.Result result,
			Map params) throws Exception {
		if (null == tFactory) {
			tFactory = TransformerFactory.newInstance();
		}
		
		javax.xml.transform.Transformer xslTransformer =
				tFactory.newTransformer(xslSource);
		
		if (null != params) {
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Object value = params.get(name);
				xslTransformer.setParameter(name, value);
			}
		}
		
		xslTransformer.transform(xmlSource, result);
	}
	
	public void setXslSystemId(String systemId) {
		// Clearing the cached stylesheet makes the next transform load it again from the new id.
		xslSource = null;
		xslSystemId = systemId;
	}
	
	public String getXslSystemId() {
		return xslSystemId;
	}
	
	public void setUseStylesheetPI(boolean useStylesheetPI) {
		this.useStylesheetPI = useStylesheetPI;
	}
	
	public boolean getUseStylesheetPI() {
		return useStylesheetPI;
	}
	
	private void initXslSource(com.hs.frmwk.transform.Source source) throws Exception {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		if (!useStylesheetPI) {
			try {
				File file = new File(xslSystemId);
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				
				InputSource in = new InputSource(bis);
				
				if (null == dFactory) {
					dFactory =
							DocumentBuilderFactory.newInstance();
					dFactory.setNamespaceAware(true);
				}
				
				Document doc = dFactory.newDocumentBuilder().parse(in);
				
				xslSource = new DOMSource(doc);
			} catch (Exception e) {
				// a stylesheet that cannot be read or parsed leaves xslSource unset
				throw e;
			} finally {
				// Errors on closing are ignored, including when the streams were never opened
				// because the file could not be read.
				try {
					bis.close();
					fis.close();
				} catch (Exception e) { }
			}
		} else {
			String media = null;
			String title = null;
			String charset = null;
			// Media, title and charset are all null, so no preference narrows which stylesheet
			// instruction is chosen.
			xslSource = tFactory.getAssociatedStylesheet(
					new StreamSource(source.getSystemId()), media, title, charset);
		}
	}

}
