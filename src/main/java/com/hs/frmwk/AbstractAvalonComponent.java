package com.hs.frmwk;

import java.util.Map;

import org.apache.avalon.framework.logger.AbstractLogEnabled;

public abstract class AbstractAvalonComponent extends AbstractLogEnabled {

	protected boolean storeAvalonDependences = false;
	protected Map avalonDependences;

	public void setStoreDependences(boolean storeDependences) {
		this.storeAvalonDependences = storeDependences;
	}
	
	public boolean getStoreDependences() {
		return storeAvalonDependences;
	}
	
	/**
	 * Ignored unless setStoreDependences(true) was called first, so the call order matters;
	 * otherwise getDependences stays null.
	 */
	public void setDependences(Map dependences) {
		if (storeAvalonDependences) {
			this.avalonDependences = dependences;
		}
	}
	
	public Map getDependences() {
		return avalonDependences;
	}
	
}
