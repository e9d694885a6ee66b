/*
 * Maps JNDI operations onto a remote server's naming service. Each context owns a
 * SystemServiceStub connected over TCP to the host and port taken from PROVIDER_URL. Bind, lookup
 * and unbind forward the first name component to that stub, and listings are handed to
 * StubsNamingEnumeration with the same stub. A lookup of a name containing an equals sign instead
 * builds a StubsQueryDirContext for a data source and query object.
 */
package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.naming.AbstractLocalContext;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class StubsContext extends AbstractLocalContext {
	private SystemServiceStub  stub=null;
	private String host = "localhost";
	/**
	 * These defaults apply when PROVIDER_URL is absent; the port also stays 9030 when the URL
	 * gives no colon after the host.
	 */
	private int port    = 9030;
	
	protected StubsContext(Namespace namespace, Hashtable environment, Context parent) {
		super(namespace, environment, parent);

		String providerURL = (String)environment.get(PROVIDER_URL);
		if (null != providerURL) {
			String[] tokens = StringUtils.split(providerURL, "://");
			// Parses the token after "://": "server:9031/app" gives host "server" and port 9031,
			// "server/app" gives host "server" with port 9030, and a non-numeric port makes
			// construction fail with IllegalArgumentException.
			if (tokens.length > 1) {
				int offset= tokens[1].indexOf(":");
				if (offset>0) {
					this.host = tokens[1].substring(0,offset);
					String[] tokens2 = StringUtils.split(tokens[1].substring(offset+1), "/");
					try{
						this.port = Integer.parseInt(tokens2[0]);
					} catch(Exception e) {
						throw new IllegalArgumentException("Invalid port in provider URL", e);
					}
				} else {
					String[] tokens2 = StringUtils.split(tokens[1], "/");
					this.host = tokens2[0];
				}
			}
		}
		
		stub = new SystemServiceStub();
		stub.setConnectionSource(new TcpConnectionSource(host, port));
	}

	/**
	 * Returns a new StubsContext with the same namespace, environment
	 * and parent as the current context.
	 */
	@Override
	protected Context newContext() throws NamingException {
		// Each new or cloned context builds its own stub and parses PROVIDER_URL again from the
		// raw environment.
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}

	@Override
	protected Context cloneContext() throws NamingException {
		return new StubsContext(getNamespace(), getRawEnvironment(), getParent());
	}

	@Override
	protected void doLocalBind(Name name, Object object) throws NamingException {
		ReturnCode rc = new ReturnCode();
		// Stays a failure unless the server's reply says otherwise.
		rc.init(false);
		ObjectHolder objHolder = new ObjectHolder();objHolder.setValue(object);
		// Only the first name component is sent to the server; any further components are not
		// used.
		stub.bindNamingObject(name.get(0), objHolder,rc);
		// Any code other than SUCCESS_SUCCESS ends the bind with a NamingException.
		if (ReturnCode.SUCCESS_SUCCESS != rc.getValue()) {
			throw new NamingException("Cannot bind: " + name.get(0));
		}
	}

	/**
	 * Generates a new <code>StubsNamingEnumeration</code> instance.
	 */
	@Override
	protected NamingEnumeration doLocalList() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), false, stub);
	}

	/**
	 * Generates a new <code>StubsNamingEnumeration</code> instance.
	 */
	@Override
	protected NamingEnumeration doLocalListBindings() throws NamingException {
		return new StubsNamingEnumeration(this, getNamespace(), true, stub);
	}

	@Override
	protected Object doLocalLookup(Name name) throws NamingException {
		Object object = null;

		// names such as "ou=<data source>,o=<query object>" denote a query context
		if (name.toString().indexOf("=") > 0) {
			String dsn = null;
			String qon = null;
			// For example, "ou=sales,o=orders" yields dsn "sales" and qon "orders". Keys and
			// values are trimmed, other keys are ignored, and a missing ou or o part leaves that
			// value null.
			String[] tokens = StringUtils.split(name.toString(), ",");
			for(int i = 0; i < tokens.length; i++) {
				String[] tokens2 = StringUtils.split(tokens[i], "=");
				String key = tokens2[0].trim();
				if ("ou".equals(key)) {
					dsn = tokens2[1].trim();
				} else if ("o".equals(key)) {
					qon = tokens2[1].trim();
				}
			}
			object = new StubsQueryDirContext(getNamespace(), getEnvironment(), this, dsn, qon);
		} else {
			ReturnCode rc = new ReturnCode();
			ObjectHolder objHolder = new ObjectHolder();
			// The return code is not consulted here; a null value left in the holder is what turns
			// into NameNotFoundException.
			stub.lookupNamingObject(name.get(0), rc, objHolder);
			object = objHolder.getValue();
			if (null == object) {
				throw new NameNotFoundException(name.get(0));
			}
		}
		return object;
	}

	@Override
	protected void doLocalUnbind(Name name) throws NamingException {
		ReturnCode rc = new ReturnCode();
		stub.removeNamingObject(name.get(0),rc);
	}
}
