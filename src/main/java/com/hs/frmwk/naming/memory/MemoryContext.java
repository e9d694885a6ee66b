/*
 * Keeps the bindings of one context in a HashMap keyed by the string of a one-component name, and
 * each read or write of it happens while holding the map's own lock. A copy from cloneContext
 * shares the very same map, so a bind through either is seen by both, while a new subcontext gets
 * its own empty map with this context as parent.
 */
package com.hs.frmwk.naming.memory;

import com.hs.frmwk.naming.AbstractLocalContext;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.naming.NamingEnumerationFromIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A context whose bindings live in memory, in this VM. Any object may be
 * bound, null included; subcontexts are MemoryContexts too.
 */
public class MemoryContext extends AbstractLocalContext {
	/**
	 * Also the lock object for every access below.
	 */
	private Map bindings;

	public MemoryContext(Namespace namespace, Hashtable environment, Context parent) {
		this(namespace, environment, parent, new HashMap());
	}

	private MemoryContext(Namespace namespace, Hashtable environment, Context parent, Map bindings) {
		super(namespace, environment, parent);
		this.bindings = bindings;
	}

	/**
	 * Returns a new empty MemoryContext whose parent is this context.
	 */
	@Override
	protected Context newContext() throws NamingException {
		return new MemoryContext(getNamespace(), getRawEnvironment(), this);
	}

	/**
	 * Returns a MemoryContext that shares this context's bindings.
	 */
	@Override
	protected Context cloneContext() throws NamingException {
		return new MemoryContext(getNamespace(), getRawEnvironment(), getParent(), bindings);
	}

	@Override
	protected void doLocalBind(Name name, Object object) throws NamingException {
		synchronized (bindings) {
			bindings.put(name.get(0), object);
		}
	}

	@Override
	protected NamingEnumeration doLocalList() throws NamingException {
		// Entries are copied under the lock, so the returned enumeration can be read after the
		// lock is released, even while other threads bind or unbind.
		List list = new ArrayList();
		synchronized (bindings) {
			for (Iterator i = bindings.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				Object value = entry.getValue();
				// A null value has no class, so its NameClassPair gets a null class name.
				list.add(new NameClassPair((String)entry.getKey(), (null == value) ? null : value.getClass().getName()));
			}
		}
		return new NamingEnumerationFromIterator(list.iterator());
	}

	@Override
	protected NamingEnumeration doLocalListBindings() throws NamingException {
		List list = new ArrayList();
		synchronized (bindings) {
			for (Iterator i = bindings.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				list.add(new Binding((String)entry.getKey(), entry.getValue()));
			}
		}
		return new NamingEnumerationFromIterator(list.iterator());
	}

	@Override
	protected Object doLocalLookup(Name name) throws NamingException {
		String key = name.get(0);
		synchronized (bindings) {
			// containsKey comes first because get alone returns null both for a missing name and
			// for a name bound to null.
			if (!bindings.containsKey(key)) {
				throw new NameNotFoundException(key);
			}
			return bindings.get(key);
		}
	}

	@Override
	protected void doLocalUnbind(Name name) throws NamingException {
		synchronized (bindings) {
			bindings.remove(name.get(0));
		}
	}
}
