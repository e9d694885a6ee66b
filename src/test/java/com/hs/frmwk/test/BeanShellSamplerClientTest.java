/*
 * Runs BeanShellSamplerClient through the JMeter setup, run and teardown calls and checks success,
 * failure and labels. A script that completes gives a successful sample labelled BeanShellSampler,
 * and one that throws gives a failed sample. A source file is used instead of expr, the label gets
 * the tag appended, and the script writes into the very map passed to setupTest.
 */
package com.hs.frmwk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.jmeter.samplers.SampleResult;
import org.junit.Test;

public class BeanShellSamplerClientTest {

	/** One sample as JMeter takes it: setupTest, runTest and teardownTest. */
	static SampleResult sample(HashMap args) {
		BeanShellSamplerClient client = new BeanShellSamplerClient();
		client.setupTest(args);
		// runTest gets a new empty map, so anything the script sees under arguments has to come
		// from the map given to setupTest.
		SampleResult r = client.runTest(new HashMap());
		client.teardownTest(args);
		return r;
	}

	@Test
	public void aPassingAndAFailingScript() throws Exception {
		HashMap args = new HashMap();
		args.put("expr", "sum = 1 + 2;");
		SampleResult r = sample(args);
		assertTrue(r.isSuccessful());
		assertEquals("BeanShellSampler", r.getSampleLabel());

		args.put("expr", "throw new Exception(\"this sample fails\");");
		assertFalse(sample(args).isSuccessful());
	}

	@Test
	public void sourceWinsOverExprAndScriptSeesSetupArguments() throws Exception {
		File script = File.createTempFile("sampler", ".bsh");
		script.deleteOnExit();
		Files.write(script.toPath(), "arguments.put(\"seen\", arguments.get(\"tag\"));".getBytes("UTF-8"));
		HashMap args = new HashMap();
		args.put("source", script.getPath());
		// This expr would throw; the sample still succeeds only because the source file is run
		// instead.
		args.put("expr", "throw new Exception();");
		args.put("label", "Login");
		args.put("tag", "A");
		SampleResult r = sample(args);
		assertTrue(r.isSuccessful());
		assertEquals("Login A", r.getSampleLabel());
		assertEquals("A", args.get("seen"));
	}
}
