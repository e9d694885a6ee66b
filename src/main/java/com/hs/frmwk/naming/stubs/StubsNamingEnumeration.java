package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.naming.AbstractNamingEnumeration;
import com.hs.frmwk.naming.Namespace;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NamingException;

final class StubsNamingEnumeration extends AbstractNamingEnumeration {
	protected Iterator m_names;
	protected boolean m_returnBindings;

	public StubsNamingEnumeration(Context owner, Namespace namespace, boolean returnBindings) {
		super(owner, namespace);
		m_returnBindings = returnBindings;
	}

	public boolean hasMoreElements() {
		return m_names.hasNext();
	}

	public Object next() throws NamingException {
		if (!hasMore()) {
			throw new NoSuchElementException();
		}
		
		return null;
	}

	@Override
	public void close() {
		super.close();
	}
}
