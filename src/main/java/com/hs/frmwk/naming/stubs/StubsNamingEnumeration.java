package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.naming.AbstractNamingEnumeration;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingException;

final class StubsNamingEnumeration extends AbstractNamingEnumeration {
	/**
	 * Lists the server's root context on its shell (command 1), one "name TAB class" line per
	 * binding; the system commands have no list command of their own.
	 */
	private static final String LIST_SCRIPT =
			"e = new javax.naming.InitialContext().list(\"\");"
			+ "while (e.hasMore()) { p = e.next(); print(p.getName() + \"\\t\" + p.getClassName()); }";

	protected Iterator m_names;
	protected boolean m_returnBindings;
	private Context m_owner;

	/**
	 * Reads the names bound on the server when created.
	 *
	 * @throws NamingException if the server cannot list its context
	 */
	public StubsNamingEnumeration(Context owner, Namespace namespace, boolean returnBindings, SystemServiceStub stub) throws NamingException {
		super(owner, namespace);
		m_owner = owner;
		m_returnBindings = returnBindings;

		ReturnCode rc = new ReturnCode(-1);
		StringHolder out = new StringHolder();
		stub.eval("bsh", LIST_SCRIPT, rc, out, new StringHolder());
		if (!rc.isSucceeded()) {
			throw new NamingException("Cannot list the server's naming context");
		}
		List pairs = new ArrayList();
		String[] lines = StringUtils.split(null == out.getValue() ? "" : out.getValue(), "\n");
		for (int i = 0; null != lines && i < lines.length; i++) {
			int tab = lines[i].indexOf('\t');
			if (tab > 0) {
				pairs.add(new NameClassPair(lines[i].substring(0, tab), lines[i].substring(tab + 1).trim()));
			}
		}
		m_names = pairs.iterator();
	}

	public boolean hasMoreElements() {
		return m_names.hasNext();
	}

	/**
	 * A NameClassPair, or for listBindings a Binding whose object is looked up on the server; an
	 * object the server cannot send (not serializable) comes as null with its class name.
	 */
	public Object next() throws NamingException {
		if (!hasMore()) {
			throw new NoSuchElementException();
		}
		NameClassPair pair = (NameClassPair) m_names.next();
		if (!m_returnBindings) {
			return pair;
		}
		Object object = null;
		try {
			object = m_owner.lookup(pair.getName());
		} catch (NamingException e) {
		}
		return new Binding(pair.getName(), pair.getClassName(), object);
	}

	@Override
	public void close() {
		super.close();
	}
}
