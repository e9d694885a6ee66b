/*
 * Stand-in for JMeter's part in running com.hs.frmwk.test.BeanShellSamplerClient: JMeter with the
 * old Java-sampler API cannot be had (see the stand-ins in org.apache.jmeter). Like JMeter's Java
 * sampler it sets a client up with the test's arguments, takes a sample, tears it down, and shows
 * the SampleResult.
 */
package com.hs.frmwk.test;

import java.util.HashMap;

import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.samplers.SampleResult;

/**
 * Runs BeanShellSamplerClient samples and prints their results.
 */
public class BeanShellSamplerExample {

	/**
	 * Runs one sample: setupTest, runTest and teardownTest with the same arguments.
	 *
	 * @param arguments the sampler's arguments (expr or source, label, tag)
	 * @return the sample's result
	 */
	public static SampleResult sample(HashMap arguments) {
		JavaSamplerClient client = new BeanShellSamplerClient();
		client.setupTest(arguments);
		SampleResult result = client.runTest(arguments);
		client.teardownTest(arguments);
		System.out.println(result.getSampleLabel() + ": "
				+ (result.isSuccessful() ? "successful" : "failed") + ", " + result.getTime() + " ms");
		return result;
	}

	/**
	 * <code>BeanShellSamplerExample [name=value ...]</code>: one sample with these arguments, or,
	 * without any, a successful sample and a failing one.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			HashMap arguments = new HashMap();
			for (int i = 0; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				arguments.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
			sample(arguments);
			return;
		}

		HashMap ok = new HashMap();
		ok.put("label", "Sum");
		ok.put("tag", "1");
		ok.put("expr", "sum = 1 + 2; print(arguments.get(\"label\") + \" = \" + sum);");
		sample(ok);

		HashMap failing = new HashMap();
		failing.put("label", "Failing");
		failing.put("expr", "throw new Exception(\"this sample fails\");");
		sample(failing);
	}
}
