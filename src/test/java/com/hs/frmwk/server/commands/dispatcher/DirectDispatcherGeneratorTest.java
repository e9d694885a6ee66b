/*
 * Tests the dispatcher generators by running them over WSDL documents, compiling what they write,
 * and serving the result. The parts helper builds part elements from type names for the
 * argument-order check. serve starts a selector that picks up the generated dispatcher classes
 * through a given class loader and answers on a loopback port from a daemon thread. ping calls a
 * stub by reflection, so a stub from any class loader can be used. The end-to-end tests generate
 * into a temp folder, compile with GeneratedSources, load through a child URLClassLoader, and
 * check a ping or a typed call round trip.
 */
package com.hs.frmwk.server.commands.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.HNetProcessor;
import com.hs.frmwk.server.commands.GeneratedSources;
import com.hs.frmwk.server.commands.wsdl.BizflowWsdlToJava;
import com.hs.frmwk.server.commands.wsdl.WSDLCommandServiceSelector;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

public class DirectDispatcherGeneratorTest {

	/**
	 * Builds an input element with one part per type name, named p0, p1 and so on, parses it and
	 * returns the part children. For example, parts("xsd:integer") parses <input><part name="p0"
	 * type="xsd:integer"/></input>. With no types the input is empty and no parts come back.
	 */
	private static Element[] parts(String... types) throws Exception {
		StringBuilder sb = new StringBuilder("<input>");
		for (int i = 0; i < types.length; i++) {
			sb.append("<part name=\"p").append(i).append("\" type=\"").append(types[i]).append("\"/>");
		}
		Parser p = new ParserImpl();
		p.parse(new StringReader(sb.append("</input>").toString()));
		return XPathUtil.selectElements(p.getDocumentElement(), "part");
	}

	@Test
	public void fileParametersMustComeLast() throws Exception {
		DirectDispatcherGenerator g = new DirectDispatcherGenerator();
		// Two scalar parts followed by two file parts must pass, and so must an empty part list;
		// either call throwing fails the test.
		g._checkValidArgOrder(parts("xsd:integer", "hrmi:string", "hrmi:file", "hrmi:com.hs.frmwk.hnet.HNetFileArrayList"));
		g._checkValidArgOrder(parts());
		// generateAll refuses an operation that takes a file before an integer
		File wsdl = File.createTempFile("order", ".wsdl");
		// The single operation lists the file part doc before the integer part n, which is the
		// order generateAll is expected to reject.
		Files.write(wsdl.toPath(), ("<definitions><portType name=\"P\" hrmi:role=\"gen.P\" hrmi:server=\"gen.PImpl\">"
				+ "<operation name=\"put\" hrmi:command=\"7\"><input><part name=\"doc\" type=\"hrmi:file\"/>"
				+ "<part name=\"n\" type=\"xsd:integer\"/></input></operation></portType></definitions>").getBytes());
		g.setWsdlPath(wsdl.getPath());
		g.setGenerationDirPath(Files.createTempDirectory("order").toString());
		g.setPackageName("gen");
		try {
			g.generateAll();
			// Reached only if generateAll accepts the bad order.
			fail();
		} catch (InvalidArgumentOrderException e) {
			// The message is expected to name each part as name(type), in WSDL order, separated by
			// a space.
			assertTrue(e.getMessage(), e.getMessage().contains("doc(hrmi:file) n(xsd:integer)"));
		}
	}

	@Test
	public void aSelectorWithoutItsWsdlFailsToInitialize() throws Exception {
		WSDLCommandServiceSelector selector = new WSDLCommandServiceSelector();
		selector.setWsdlPath("no-such.wsdl");
		try {
			selector.initialize();
			fail("no WSDL");
		} catch (FileNotFoundException expected) {
		}
	}

	/** Serves the WSDL's commands on a free port with the dispatchers the pattern names. */
	private static int serve(String wsdl, ClassLoader loader, String pattern, boolean serverMarks) throws Exception {
		// Only the selector's construction runs with the given loader as the thread's context
		// class loader. The previous loader is restored before the rest of the setup, so the test
		// thread itself keeps its own loader.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		WSDLCommandServiceSelector selector = new WSDLCommandServiceSelector();
		Thread.currentThread().setContextClassLoader(old);
		selector.setWsdlPath(wsdl);
		selector.setUseDirectDispatcher(true);
		// With a number as argument 0, the MessageFormat pattern {0,number,0000} pads it to four
		// digits; 7 gives gen.DirectDispatcher0007. The Bf pattern below pads to five digits.
		selector.setDirectDispatcherClass(pattern);
		selector.initialize();
		final HNetProcessor processor = new HNetProcessor();
		processor.setCommandServiceSelector(selector);
		// Passed true for the plain dispatcher and false for the Bf dispatcher in the tests below.
		processor.setSendServerMarks(serverMarks);
		// Port 0 lets the system choose a free port, with a backlog of 50 and bound to loopback
		// only. The chosen port is what serve returns.
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					// Each accepted socket is handed to the processor from this one thread. The
					// loop ends only when an IOException escapes, and that exception is dropped.
					// The daemon flag set below keeps this thread from holding the JVM open.
					while (true) {
						processor.process(ss.accept());
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/** Calls ping through a stub of any class loader and returns the ReturnCode's value. */
	private static int ping(Object stub, int port) throws Exception {
		// Every class is loaded through the stub's own loader. A stub from the isolated loader has
		// its own copies of ConnectionSource and ReturnCode, so this test's classes would not fit
		// its method signatures.
		ClassLoader cl = stub.getClass().getClassLoader();
		Class<?> csClass = cl.loadClass("com.hs.frmwk.hrmi.ConnectionSource");
		Object cs = cl.loadClass("com.hs.frmwk.hrmi.TcpConnectionSource").getConstructor(String.class, int.class)
				.newInstance("127.0.0.1", port);
		stub.getClass().getMethod("setConnectionSource", csClass).invoke(stub, cs);
		stub.getClass().getMethod("setActionOnException", int.class).invoke(stub, 1);
		Class<?> rcClass = cl.loadClass("com.hs.frmwk.hnet.ReturnCode");
		Object rc = rcClass.getConstructor().newInstance();
		// The value is read back after the call; the tests expect 0.
		rcClass.getMethod("init", boolean.class).invoke(rc, false);
		stub.getClass().getMethod("ping", rcClass).invoke(stub, rc);
		return (Integer) rcClass.getMethod("getValue").invoke(rc);
	}

	@Test
	public void generatedDispatchersServeThroughTheSelector() throws Exception {
		File dir = Files.createTempDirectory("dispatchers").toFile();
		DirectDispatcherGenerator[] generators = {new DirectDispatcherGenerator(), new DirectBfDispatcherGenerator()};
		for (DirectDispatcherGenerator g : generators) {
			// Both generators write into the same src/gen folder and gen package; the two patterns
			// passed to serve below name their DirectDispatcher and DirectBfDispatcher classes.
			g.setWsdlPath("conf/services.wsdl");
			g.setGenerationDirPath(dir + "/src/gen");
			g.setPackageName("gen");
			g.generateAll();
		}
		// the command-line generator's stub speaks the protocol of the DirectBfDispatcher
		new BizflowWsdlToJava("conf/services.wsdl", "SystemService", false, false, false, true, false, false,
				dir + "/src/bf", false).generate();
		// The gen and bf outputs compile together in one javac run against the test classpath.
		File classes = GeneratedSources.compile(new File(dir, "src"), new File(dir, "classes"));
		// A URLClassLoader asks its parent first. Generated classes that the project lacks come
		// from the classes folder, but a class sharing a project class's name resolves to the
		// project's.
		ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());

		int port = serve("conf/services.wsdl", loader, "gen.DirectDispatcher{0,number,0000}", true);
		// The project's own SystemServiceStub talks to the plain dispatcher, served with server
		// marks on.
		assertEquals(0, ping(new com.hs.frmwk.server.services.stub.SystemServiceStub(), port));

		port = serve("conf/services.wsdl", loader, "gen.DirectBfDispatcher{0,number,00000}", false);
		// The generated stub has the same qualified name as the project's. It must therefore come
		// from the isolated loader, which looks in the classes folder first; the parent-first
		// loader above would return the project's class.
		Object bfStub = GeneratedSources.isolated(classes).loadClass("com.hs.frmwk.server.services.stub.SystemServiceStub")
				.getConstructor().newInstance();
		// The superclass name is how the test tells the generated stub from the project's.
		assertEquals("com.hs.frmwk.hrmi.BfStubBase", bfStub.getClass().getSuperclass().getName());
		assertEquals(0, ping(bfStub, port));
	}

	/**
	 * A hand-written BfTypes server: each puts the input's length into oi and its upper-cased
	 * bytes into obytes, and files does nothing.
	 */
	private static final String IMPL = "package gen;\nimport com.hs.frmwk.hnet.*;\n"
			+ "public class BfTypesImpl extends com.hs.frmwk.hrmi.BfProxyBase implements BfTypes {\n"
			+ "  public void each(String s, byte[] bytes, ReturnCode rc, IntHolder oi, ByteArrayHolder obytes) {\n"
			+ "    oi.setValue(s.length()); obytes.setValue(s.toUpperCase().getBytes()); }\n"
			+ "  public void files(int i, StringBuffer fs, HNetFileArrayList fa, ReturnCode rc, StringBuffer ofs, byte[] obb,"
			+ " HNetFileArrayList ofa) {}\n}\n";

	@Test
	public void everyPartTypeCompilesAndUnmarshalEachReadsPartByPart() throws Exception {
		// The generators take a file path, so the classpath resource is turned into one.
		String wsdl = new File(getClass().getResource("/com/hs/frmwk/server/commands/types.wsdl").toURI()).getPath();
		File dir = Files.createTempDirectory("types").toFile();
		DirectDispatcherGenerator[] generators = {new DirectDispatcherGenerator(), new DirectBfDispatcherGenerator()};
		for (DirectDispatcherGenerator g : generators) {
			g.setWsdlPath(wsdl);
			g.setGenerationDirPath(dir + "/src/gen");
			g.setPackageName("gen");
			g.generateAll();
		}
		new BizflowWsdlToJava(wsdl, null, false, true, true, true, true, false, dir + "/src/bf", false).generate();
		String stub = new String(Files.readAllBytes(new File(dir, "src/bf/BfTypesStub.java").toPath()));
		// each output part is received alone, so its copy-back reads the only parameter there is
		assertTrue(stub, stub.contains("ofs.append(((StringHolder) paramList.get( 0))")
				&& stub.contains("(((ByteArrayHolder) paramList.get(0)).getValue(), 0, obb,"));
		// Written into the bf source folder as BfTypesImpl.java, so the served call returns known
		// values.
		Files.write(new File(dir, "src/bf/BfTypesImpl.java").toPath(), IMPL.getBytes());
		File classes = GeneratedSources.compile(new File(dir, "src"), new File(dir, "classes"));
		ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());

		int port = serve(wsdl, loader, "gen.DirectBfDispatcher{0,number,00000}", false);
		// BfTypesStub has no project class of the same name, so the parent-first loader finds it
		// in the classes folder. The cast to StubBase works because that class comes from the
		// shared parent.
		Object bfStub = loader.loadClass("gen.BfTypesStub").getConstructor().newInstance();
		((StubBase) bfStub).setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		((StubBase) bfStub).setActionOnException(StubBase.HANDLE_EXCEPTION_THROW);
		ReturnCode rc = new ReturnCode();
		rc.init(false);
		IntHolder oi = new IntHolder();
		ByteArrayHolder obytes = new ByteArrayHolder();
		// Through IMPL, "abc" yields oi 3 and obytes "ABC", which the assertions below check.
		bfStub.getClass().getMethod("each", String.class, byte[].class, ReturnCode.class, IntHolder.class, ByteArrayHolder.class)
				.invoke(bfStub, "abc", new byte[] {1, 2}, rc, oi, obytes);
		assertEquals(0, rc.getValue());
		assertEquals("ABC", new String(obytes.getValue()));
		assertEquals(3, oi.getValue());
	}
}
