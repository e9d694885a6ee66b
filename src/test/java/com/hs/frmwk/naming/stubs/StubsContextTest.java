/*
 * Tests the naming context reached over HNet on the test server: binding from the client, listing
 * names and bindings, and directory searches the server runs on a data source. remote() starts the
 * server if needed and builds a new InitialContext on each call.
 */
package com.hs.frmwk.naming.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.TestServer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.junit.Test;

/** The remote naming context on the server of conf/. */
public class StubsContextTest {

	private static Context remote() throws Exception {
		TestServer.start();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, StubsInitialContextFactory.class.getName());
		// The provider URL names the test server's host and port with the hnet scheme.
		env.put(Context.PROVIDER_URL, "hnet://" + TestServer.HOST + ":" + TestServer.PORT);
		return new InitialContext(env);
	}

	@Test
	public void listsTheServersBindings() throws Exception {
		Context ctx = remote();
		ctx.bind("stubs.list", "listed");
		try {
			// A plain Object cannot be bound, and the failure surfaces as a NamingException.
			ctx.bind("stubs.object", new Object());
			fail("an object that cannot travel");
		} catch (NamingException expected) {
		}
		Map classes = new HashMap();
		for (NamingEnumeration e = ctx.list(""); e.hasMore(); ) {
			NameClassPair p = (NameClassPair) e.next();
			classes.put(p.getName(), p.getClassName());
		}
		assertEquals("java.lang.String", classes.get("stubs.list"));
		// jdbc.example is bound on the server as a pooling data source; list reports its class
		// name.
		assertEquals("org.apache.commons.dbcp.PoolingDataSource", classes.get("jdbc.example"));
		Map objects = new HashMap();
		for (NamingEnumeration e = ctx.listBindings(""); e.hasMore(); ) {
			Binding b = (Binding) e.next();
			objects.put(b.getName(), b.getObject());
		}
		assertEquals("listed", objects.get("stubs.list"));
		assertTrue(objects.containsKey("shell"));
		// shell appears in listBindings, but with a null object.
		assertNull(objects.get("shell"));
		ctx.unbind("stubs.list");
		// After unbind, no listed name may be stubs.list.
		for (NamingEnumeration e = ctx.list(""); e.hasMore(); ) {
			assertFalse("stubs.list".equals(((NameClassPair) e.next()).getName()));
		}
	}

	@Test
	public void searchRunsTheQueryOnTheServer() throws Exception {
		// The name combines the data source (ou) and the table (o) the search runs on.
		DirContext query = (DirContext) remote().lookup("ou=example,o=PERSON");
		BasicAttributes match = new BasicAttributes();
		match.put("DEPT", "support");
		NamingEnumeration e = query.search("", match);
		assertTrue(e.hasMore());
		SearchResult r = (SearchResult) e.next();
		assertEquals("Park", r.getAttributes().get("NAME").get());
		// SALARY comes back as a BigDecimal with its two decimal places.
		assertEquals(new BigDecimal("2900.75"), r.getAttributes().get("SALARY").get());
		assertFalse(e.hasMore());
		// A department with no rows gives an empty result rather than an error.
		assertFalse(query.search("", new BasicAttributes("DEPT", "none")).hasMore());

		String[] bad = {"ou=no-such-source,o=PERSON", "ou=example,o=NO_SUCH_TABLE"};
		for (int i = 0; i < bad.length; i++) {
			try {
				((DirContext) remote().lookup(bad[i])).search("", match);
				fail(bad[i]);
			} catch (NamingException expected) {
			}
		}
	}
}
