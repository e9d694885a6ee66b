/*
 * Checks the in-memory JNDI provider chosen through MemoryInitialContextFactory. It covers bind,
 * rebind and unbind, NameNotFoundException for missing names, slash-separated paths into
 * subcontexts, list, and names outliving the InitialContext that bound them.
 */
package com.hs.frmwk.naming.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.junit.Test;

public class MemoryContextTest {
	private static InitialContext newContext() throws NamingException {
		// Only the factory is set. The raw Hashtable is the type InitialContext takes.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
		return new InitialContext(env);
	}

	private static void assertMissing(Context context, String name) throws NamingException {
		try {
			context.lookup(name);
			// A found name reaches fail. Only NameNotFoundException passes; any other exception
			// escapes.
			fail(name + " should be missing");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void bindRebindUnbindAndMissingName() throws Exception {
		Context context = newContext();
		Object first = new Object();
		context.bind("test.pool", first);
		assertSame(first, context.lookup("test.pool"));
		// rebind replaces the Object bound before with a String.
		context.rebind("test.pool", "second");
		assertEquals("second", context.lookup("test.pool"));
		context.unbind("test.pool");
		assertMissing(context, "test.pool");
		// A path of several parts that does not exist also gives NameNotFoundException.
		assertMissing(context, "no/such/name");
	}

	@Test
	public void subcontextPathAndList() throws Exception {
		Context context = newContext();
		Context sub = context.createSubcontext("test.sub");
		// Binding "a" through the parent with a path lands in the same subcontext that "b" is
		// bound in directly.
		context.bind("test.sub/a", "A");
		sub.bind("b", "B");
		assertEquals("B", context.lookup("test.sub/b"));
		assertEquals("A", ((Context)context.lookup("test.sub")).lookup("a"));
		Set names = new HashSet();
		for (NamingEnumeration e = context.list("test.sub"); e.hasMore(); ) {
			names.add(((NameClassPair)e.next()).getName());
		}
		assertEquals(new HashSet(Arrays.asList("a", "b")), names);
	}

	@Test
	public void treeSharedBetweenInitialContexts() throws Exception {
		InitialContext one = newContext();
		one.rebind("test.selector", "selector");
		one.close();
		// A new InitialContext still sees the name after the first one was closed, so the tree is
		// held outside any single context.
		assertEquals("selector", newContext().lookup("test.selector"));
	}
}
