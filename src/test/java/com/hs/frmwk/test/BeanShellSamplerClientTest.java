package com.hs.frmwk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.jmeter.samplers.SampleResult;
import org.junit.Test;

public class BeanShellSamplerClientTest {

	@Test
	public void examplePrintsASuccessfulAndAFailingSample() throws Exception {
		String out = TestServer.output(TestServer.java(BeanShellSamplerExample.class.getName()));
		assertTrue(out, out.contains("Sum = 3\nSum 1: successful, "));
		assertTrue(out, out.contains("Failing: failed, "));
	}

	@Test
	public void sourceWinsOverExprAndScriptSeesSetupArguments() throws Exception {
		File script = File.createTempFile("sampler", ".bsh");
		script.deleteOnExit();
		Files.write(script.toPath(), "arguments.put(\"seen\", arguments.get(\"tag\"));".getBytes("UTF-8"));
		HashMap args = new HashMap();
		args.put("source", script.getPath());
		args.put("expr", "throw new Exception();");
		args.put("label", "Login");
		args.put("tag", "A");
		BeanShellSamplerClient client = new BeanShellSamplerClient();
		client.setupTest(args);
		SampleResult r = client.runTest(new HashMap());
		client.teardownTest(args);
		assertTrue(r.isSuccessful());
		assertEquals("Login A", r.getSampleLabel());
		assertEquals("A", args.get("seen"));
	}
}
