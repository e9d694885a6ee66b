package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;

import org.apache.log4j.Logger;

public abstract class AbstractConsumer implements Consumer {

	static Logger logger = Logger.getLogger(AbstractConsumer.class);

	public void initialize() {

	}

	/**
	 * Any exception from consumeInternal is logged and returned as code 5 instead of being thrown.
	 * The stack trace is logged only at debug level.
	 */
	public int consume(ConsumeContext context, Object stuffs) throws AppIntegrationException {
		int sc = 0;

		try {
			sc = consumeInternal(context, stuffs);
		} catch(Exception e) {
			if (logger.isDebugEnabled()) {
				logger.error("Error during consumeInternal: " + e, e);
			} else {
				logger.error("Error during consumeInternal: " + e);
			}

			sc = 5;
		}

		return sc;
	}

	protected abstract int consumeInternal(ConsumeContext context, Object stuffs);
}
