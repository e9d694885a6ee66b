/*
 * Stand-in for the old JMeter Java sampler API (HashMap arguments) that
 * com.hs.frmwk.test.BeanShellSamplerClient is written for; no served JMeter has it.
 */
package org.apache.jmeter.protocol.java.sampler;

import java.util.HashMap;

import org.apache.jmeter.samplers.SampleResult;

/**
 * A Java sampler: set up once, run once per sample, torn down at the end.
 */
public interface JavaSamplerClient {

	/**
	 * Prepares the sampler with the test's arguments.
	 */
	void setupTest(HashMap arguments);

	/**
	 * Takes one sample.
	 */
	SampleResult runTest(HashMap arguments);

	/**
	 * Ends the test.
	 */
	void teardownTest(HashMap arguments);
}
