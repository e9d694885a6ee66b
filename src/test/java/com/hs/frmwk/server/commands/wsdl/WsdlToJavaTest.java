/*
 * Tests the WSDL-to-Java generators. BizflowWsdlToJava's main is run in a separate JVM three ways:
 * with flags, with -h, and with answers piped to its prompts. A WsdlToJava stub is compiled and
 * its eval is called on the running test server through an isolated loader. Finally, every output
 * kind for the types WSDL is generated and compiled.
 */
package com.hs.frmwk.server.commands.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.server.commands.GeneratedSources;
import com.hs.frmwk.xml.dom.Element;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class WsdlToJavaTest {

	/**
	 * The class name TestServer.java starts in a separate process.
	 */
	private static final String MAIN = BizflowWsdlToJava.class.getName();

	@Test
	public void commandLineGenerator() throws Exception {
		File dir = Files.createTempDirectory("wsdl2java").toFile();
		Process p = TestServer.java(MAIN, "-w", "conf/services.wsdl", "-i", "-I", "-s", "-p", "-b", dir + "/src");
		String printed = TestServer.output(p);
		// The printed output is the assertion message, so a failed run shows what the generator
		// wrote.
		assertEquals(printed, 0, p.exitValue());
		String[] files = new File(dir, "src").list();
		// File.list gives no fixed order, so the names are sorted before the comparison.
		Arrays.sort(files);
		assertEquals("[DocumentPublish.java, DocumentPublishImpl.java, DocumentPublishStub.java, SystemService.java, "
				+ "SystemServiceImpl.java, SystemServiceStub.java]", Arrays.toString(files));
		GeneratedSources.compile(new File(dir, "src"), new File(dir, "classes"));

		p = TestServer.java(MAIN, "-h");
		printed = TestServer.output(p);
		assertEquals(0, p.exitValue());
		assertTrue(printed, printed.contains("usage: bfwsdl2java"));

		// without -w it asks: WSDL, port type, interface, server interface, stub, proxy, jws, folder
		p = TestServer.java(MAIN);
		// The blank interface answer and "no" to the next four questions are expected to leave
		// only SystemService.java in the asked folder. Closing the stream ends the input.
		try (OutputStream in = p.getOutputStream()) {
			in.write(("conf/services.wsdl\nSystemService\n\nno\nno\nno\nno\n" + dir + "/asked\n").getBytes());
		}
		printed = TestServer.output(p);
		assertEquals(printed, 0, p.exitValue());
		assertTrue(printed, printed.contains("Enter the WSDL document path: "));
		assertEquals("[SystemService.java]", Arrays.toString(new File(dir, "asked").list()));
	}

	@Test
	public void generatedStubCallsTheServer() throws Exception {
		TestServer.start();
		File dir = Files.createTempDirectory("wsdltojava").toFile();
		new WsdlToJava("conf/services.wsdl", "SystemService", false, true, false, true, false, false, dir + "/src", false)
				.generate();
		ClassLoader cl = GeneratedSources.isolated(GeneratedSources.compile(new File(dir, "src"), new File(dir, "classes")));
		Class<?> stubClass = cl.loadClass("com.hs.frmwk.server.services.stub.SystemServiceStub");
		// Confirms the stub came from the compiled folder and not from the project class of the
		// same name.
		assertEquals(new File(dir, "classes").toURI().toURL(), stubClass.getProtectionDomain().getCodeSource().getLocation());
		Object stub = stubClass.getConstructor().newInstance();
		stubClass.getMethod("setActionOnException", int.class).invoke(stub, 1);
		Class<?> rcClass = cl.loadClass("com.hs.frmwk.hnet.ReturnCode");
		Class<?> shClass = cl.loadClass("com.hs.frmwk.hnet.StringHolder");
		Object rc = rcClass.getConstructor().newInstance();
		Object out = shClass.getConstructor().newInstance();
		Object err = shClass.getConstructor().newInstance();
		stubClass.getMethod("eval", String.class, String.class, rcClass, shClass, shClass)
				.invoke(stub, "bsh", "6 * 7", rc, out, err);
		assertEquals(0, rcClass.getMethod("getValue").invoke(rc));
		// The script "6 * 7" is expected to give "42" in the out holder.
		assertEquals("42", shClass.getMethod("getValue").invoke(out));
	}

	@Test
	public void everyPartTypeCompiles() throws Exception {
		String wsdl = new File(getClass().getResource("/com/hs/frmwk/server/commands/types.wsdl").toURI()).getPath();
		File dir = Files.createTempDirectory("wsdltypes").toFile();
		// The returned port-type elements carry a jws-file attribute with the path of each written
		// JWS source.
		Element[] portTypes = new WsdlToJava(wsdl, "Types", false, true, true, true, true, true, dir + "/src", false)
				.generate();
		// a JWS source is a class of the default package named after the interface
		File jws = new File(portTypes[0].getAttribute("jws-file"));
		assertEquals("gen.Types.jws", jws.getName());
		new File(dir, "src/jws").mkdir();
		// compile only picks up .java files, so the JWS source is moved under src as Types.java, a
		// name that matches its class.
		Files.move(jws.toPath(), new File(dir, "src/jws/Types.java").toPath());
		GeneratedSources.compile(new File(dir, "src"), new File(dir, "classes"));
	}
}
