/*
 * Contract for a serializable transformer holding a stylesheet id and a stylesheet-PI flag, whose
 * transform writes either to a given Result or with no target.
 */
package com.hs.frmwk.transform;

import java.io.Serializable;
import java.util.Map;

public interface Transformer extends Serializable {
	public void setXslSystemId(String systemId);
	
	public String getXslSystemId();
	
	public void setUseStylesheetPI(boolean useStylesheetPI);
	
	public boolean getUseStylesheetPI();
	
	public void transform(Source source, Result target, Map params) throws Exception;
	
	public void transform(Source source, Map params) throws Exception;
}
