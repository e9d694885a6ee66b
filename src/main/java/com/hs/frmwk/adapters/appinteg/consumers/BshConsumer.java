package com.hs.frmwk.adapters.appinteg.consumers;

import bsh.Interpreter;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Runs a BeanShell script on each call, exposing consumeContext, returnCode and the stuffs under
 * stuffsPropertyName.
 */
public class BshConsumer implements Consumer {

	static Logger logger = Logger.getLogger(BshConsumer.class);

	private String source = null;
	private String realSource = null;
	private String stuffsPropertyName = "stuffs";
		
	/**
	 * Placeholders are resolved once, when the source is set; getSource returns the unresolved
	 * text.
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

		// A fresh interpreter on each call, so script variables do not carry over between calls.
		Interpreter interpreter = new Interpreter();
		try {
			interpreter.setClassLoader(Thread.currentThread().getContextClassLoader());
		} catch(Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occurred during interpreter.setClassLoader(): " + e.getMessage(), e);
			}
		}
		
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
			interpreter.source(realSource);
			// The result is whatever the script left in returnCode. If the script never sets it,
			// this is ReturnCode's initial value.
			sc = rc.getValue();
		} catch(Exception e) {
			if (logger.isDebugEnabled()) {
				logger.error("Error during interpreting " + realSource + ": " + e.getMessage(), e);
			} else {
				logger.error("Error during interpreting " + realSource + ": " + e.getMessage());
			}
			
			// Any failure setting stuffs or running the script returns 5.
			sc = 5;
		}
		interpreter = null;		
		
		return sc;
	}

}
