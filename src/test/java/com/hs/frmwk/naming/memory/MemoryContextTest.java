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
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
		return new InitialContext(env);
	}

	private static void assertMissing(Context context, String name) throws NamingException {
		try {
			context.lookup(name);
			fail(name + " should be missing");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void bindRebindUnbindAndMissingName() throws Exception {
		Context context = newContext();
		Object first = new Object();
		context.bind("threadpool.main", first);
		assertSame(first, context.lookup("threadpool.main"));
		context.rebind("threadpool.main", "second");
		assertEquals("second", context.lookup("threadpool.main"));
		context.unbind("threadpool.main");
		assertMissing(context, "threadpool.main");
		assertMissing(context, "no/such/name");
	}

	@Test
	public void subcontextPathAndList() throws Exception {
		Context context = newContext();
		Context sub = context.createSubcontext("sub");
		context.bind("sub/a", "A");
		sub.bind("b", "B");
		assertEquals("B", context.lookup("sub/b"));
		assertEquals("A", ((Context)context.lookup("sub")).lookup("a"));
		Set names = new HashSet();
		for (NamingEnumeration e = context.list("sub"); e.hasMore(); ) {
			names.add(((NameClassPair)e.next()).getName());
		}
		assertEquals(new HashSet(Arrays.asList("a", "b")), names);
	}

	@Test
	public void treeSharedBetweenInitialContexts() throws Exception {
		InitialContext one = newContext();
		one.rebind("COMMAND-SERVICE-SELECTOR", "selector");
		one.close();
		assertEquals("selector", newContext().lookup("COMMAND-SERVICE-SELECTOR"));
	}
}
