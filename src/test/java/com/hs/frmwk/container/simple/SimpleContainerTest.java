/*
 * Starts SimpleContainer from inline assembly XML with an empty config. It checks how roles
 * resolve between blocks, and that a block whose class has no descriptor makes start fail.
 * Consumer stores whatever its lookup of PROVIDER returned in a static field, which the test reads
 * and resets between containers.
 */
package com.hs.frmwk.container.simple;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.StringReader;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.junit.Test;

public class SimpleContainerTest {

	/** A block that looks up role "PROVIDER" when it is serviced. */
	public static class Consumer implements Serviceable {
		/**
		 * Static so the test can read it after the container has serviced the block; it must be
		 * reset before the next start.
		 */
		static Object found;

		public void service(ServiceManager manager) throws ServiceException {
			found = manager.lookup("PROVIDER");
		}
	}

	static Element xml(String s) throws Exception {
		ParserImpl p = new ParserImpl();
		p.parse(new StringReader(s));
		return p.getDocumentElement();
	}

	static SimpleContainer start(String blocks) throws Exception {
		SimpleContainer c = new SimpleContainer(xml("<a>" + blocks + "</a>"), xml("<c/>"));
		c.start();
		return c;
	}

	static final String PROVIDER = "<b name='p' class='com.hs.frmwk.container.simple.Provider'/>";
	static final String CONSUMER = "<b name='c' class='com.hs.frmwk.container.simple.SimpleContainerTest$Consumer'/>";

	@Test
	public void rolesResolveToEarlierBlocksOnly() throws Exception {
		SimpleContainer c = start(PROVIDER + CONSUMER);
		// The Provider block is reachable both by its service name and by the role name that
		// Consumer looks up.
		assertSame(c.lookup("test.provider"), Consumer.found);
		assertSame(c.lookup("PROVIDER"), Consumer.found);

		Consumer.found = null;
		// With the consumer listed first, found stays null, because the provider comes later in
		// the assembly.
		start(CONSUMER + PROVIDER);
		assertNull(Consumer.found);
	}

	@Test
	public void blockWithoutXinfoFailsStart() throws Exception {
		try {
			// ArrayList has no xinfo description, so start throws.
			start("<b name='x' class='java.util.ArrayList'/>");
			fail();
		} catch (Exception expected) {
		}
	}
}

/** A block that offers the service "test.provider". */
class Provider {
}
