package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;
import org.python.util.PythonInterpreter;

/**
 * Runs a Jython script file on each call, exposing consumeContext, returnCode and the stuffs under
 * stuffsPropertyName.
 */
public class JythonConsumer implements Consumer {

	static Logger logger = Logger.getLogger(JythonConsumer.class);
	
	/**
	 * Properties:
	 * 
	 * source:	The jython script file path
	 */
	private String source = null;
	private String realSource = null;
	private String stuffsPropertyName = "stuffs";
	
	/**
	 * Placeholders are resolved once, when the source is set; getSource returns the unresolved
	 * path.
	 */
	public void setSource(String source) {
		this.source = source;
		this.realSource = StringUtils.replaceByProperties(this.source);
	}
	
	public String getSource() {
		return source;
	}
	
	public void setStuffsPropertyName(String propertyName) {
		this.stuffsPropertyName = propertyName;
	}
	
	public String getStuffsPropertyName() {
		return stuffsPropertyName;
	}

	public void initialize() {
		
	}

	public int consume(ConsumeContext context, Object stuffs) throws AppIntegrationException {
		int sc = 0;
		ReturnCode rc = new ReturnCode();

		// A fresh interpreter on each call, so script state does not carry over between calls.
		PythonInterpreter interpreter = new PythonInterpreter();
		
		try {
			interpreter.set("consumeContext", context);
		} catch(Exception e) {
			logger.error("Cannot set consumeContext " + context + ": " + e.getMessage());
		}

		try {
			interpreter.set("returnCode", rc);
		} catch(Exception e) {
			logger.error("Cannot set returnCode " + realSource + ": " + e.getMessage());
		}

		try {
			interpreter.set(stuffsPropertyName, stuffs);
			interpreter.execfile(realSource);
			// The result is whatever the script left in returnCode, or ReturnCode's initial value
			// if it was never set.
			sc = rc.getValue();
		} catch(Exception e) {
			if (logger.isDebugEnabled()) {
				logger.error("Error during interpreting " + realSource + ": " + e.getMessage(), e);
			} else {
				logger.error("Error during interpreting " + realSource + ": " + e.getMessage());
			}
			
			// Any failure setting stuffs or executing the file returns 5.
			sc = 5;
		}
		interpreter = null;

		return sc;
	}

}
