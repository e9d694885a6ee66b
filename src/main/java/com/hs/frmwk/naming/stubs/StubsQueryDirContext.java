/*
 * Serves the query contexts that StubsContext returns for names such as "ou=sales,o=orders". Each
 * one keeps a data source name and a query object name and answers attribute-matching searches:
 * the server runs a parameterized SELECT over that object, and each returned row becomes a
 * SearchResult. It opens its own SystemServiceStub to the host and port read from PROVIDER_URL,
 * the same way StubsContext does. Bind, lookup, unbind and listing go to the server's naming calls
 * by first name component. The Name-with-Attributes and String-with-attribute-ids search overloads
 * feed the two-argument String search, which builds its WHERE clause through getWhereClause.
 */
package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.naming.AbstractLocalDirContext;
import com.hs.frmwk.naming.Namespace;
import com.hs.frmwk.naming.NamingEnumerationFromIterator;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.sql.CachedRowSet;
import com.hs.frmwk.util.StringUtils;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class StubsQueryDirContext extends AbstractLocalDirContext {
	private SystemServiceStub  stub           = null;
	private String             host           = "localhost";
	private int                port           = 9030;
	/**
	 * Set from the ou and o parts of the looked-up name; either may be null.
	 */
	private String             dataSourceName = null;
	private String             queryObjectName= null;
	
	protected StubsQueryDirContext(Namespace namespace, Hashtable environment, Context parent, String dataSourceName, String queryObjectName) {
		super(namespace, environment, parent);

		String providerURL = (String)environment.get(PROVIDER_URL);
		if (null != providerURL) {
			String[] tokens = StringUtils.split(providerURL, "://");
			// Same parsing as StubsContext: a token "server:9031/app" after "://" gives host
			// "server" and port 9031, a token without a colon keeps port 9030, and a non-numeric
			// port throws IllegalArgumentException.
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
		// Each query context holds its own stub and connection source; none is shared with the
		// parent StubsContext.
		stub.setConnectionSource(new TcpConnectionSource(host, port));
		
		this.dataSourceName = dataSourceName;
		this.queryObjectName = queryObjectName;
	}

	/**
	 * Returns a new StubsContext with the same namespace, environment
	 * and parent as the current context.
	 */
	@Override
	protected Context newContext() throws NamingException {
		// The result is a plain StubsContext, which carries no data source or query object name.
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
		// As in StubsContext, only the first name component is sent, and any code other than
		// SUCCESS_SUCCESS becomes a NamingException.
		stub.bindNamingObject(name.get(0), objHolder,rc);
		if (ReturnCode.SUCCESS_SUCCESS != rc.getValue()) {
			throw new NamingException("Cannot bind: " + name.get(0));
		}
	}

	/**
	 * Generates a new <code>StubsNamingEnumeration</code> instance.
	 */
	@Override
	protected NamingEnumeration doLocalList() throws NamingException {
		// Listing uses StubsNamingEnumeration, so it enumerates the server's root naming bindings,
		// not the rows of the query object.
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

		ReturnCode rc = new ReturnCode();
		ObjectHolder objHolder = new ObjectHolder();
		// Lookups go straight to the server by first component; unlike StubsContext, names
		// containing "=" do not become further query contexts. A null holder value means
		// NameNotFoundException.
		stub.lookupNamingObject(name.get(0), rc, objHolder);
		object = objHolder.getValue();
		if (null == object) {
			throw new NameNotFoundException(name.get(0));
		}
		return object;
	}

	@Override
	protected void doLocalUnbind(Name name) throws NamingException {
		ReturnCode rc = new ReturnCode();
		stub.removeNamingObject(name.get(0),rc);
	}

	@Override
	protected Attributes doLocalGetAttributes(Name name) throws NamingException {
		return null;
	}

	@Override
	protected Attributes doLocalGetAttributes(String name) throws NamingException {
		return null;
	}

	@Override
	protected Attributes doLocalGetAttributes(Name name, String[] attrIds) throws NamingException {
		return null;
	}

	@Override
	protected Attributes doLocalGetAttributes(String name, String[] attrIds) throws NamingException {
		return null;
	}

	@Override
	protected void doLocalModifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
	
	}

	@Override
	protected void doLocalModifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
	
	}

	@Override
	protected void doLocalModifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
	
	}

	@Override
	protected void doLocalModifyAttributes(String name, ModificationItem[] mods) throws NamingException {
	
	}

	@Override
	protected void doLocalBind(Name name, Object obj, Attributes attrs) throws NamingException {

	}

	@Override
	protected void doLocalBind(String name, Object obj, Attributes attrs) throws NamingException {

	}

	@Override
	protected void doLocalRebind(Name name, Object obj, Attributes attrs) throws NamingException {

	}

	@Override
	protected void doLocalRebind(String name, Object obj, Attributes attrs) throws NamingException {

	}

	@Override
	protected DirContext doLocalCreateSubcontext(Name name, Attributes attrs) throws NamingException {
		return null;
	}

	@Override
	protected DirContext doLocalCreateSubcontext(String name, Attributes attrs) throws NamingException {
		return null;
	}

	@Override
	protected DirContext doLocalGetSchema(Name name) throws NamingException {
		return null;
	}

	@Override
	protected DirContext doLocalGetSchema(String name) throws NamingException {
		return null;
	}

	@Override
	protected DirContext doLocalGetSchemaClassDefinition(Name name) throws NamingException {
		return null;
	}

	@Override
	protected DirContext doLocalGetSchemaClassDefinition(String name) throws NamingException {
		return null;
	}

	@Override
	protected NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return null;
	}

	@Override
	protected NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		// attributesToReturn is not passed on, so every column comes back as an attribute.
		return doLocalSearch(name, matchingAttributes);
	}

	@Override
	protected NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes) throws NamingException {
		// Only the first name component is passed on, and the two-argument String search does not
		// use the name in its SQL.
		return doLocalSearch(name.get(0), matchingAttributes);
	}

	@Override
	protected NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes) throws NamingException {
		NamingEnumeration searchedEnum = null;

		ArrayList params     = new ArrayList();
		// With queryObjectName "orders" and attributes status="open" and region="west", this gives
		// "SELECT * FROM orders WHERE status = ? AND region = ? " with params ["open", "west"], in
		// the order getIDs yields them. Empty attributes give "SELECT * FROM orders " with no
		// params.
		String    sql        = "SELECT * FROM " + this.queryObjectName + " " + getWhereClause(matchingAttributes, params);
		ReturnCode rc        = new ReturnCode();
		ObjectHolder objHolder = new ObjectHolder();
		ObjectHolder paramsHolder = new ObjectHolder(); paramsHolder.setValue(params);
		// rc is not read afterwards; the holder's value is cast below, and a null or
		// non-CachedRowSet value ends in the NamingException from the catch.
		stub.getRowSet(this.dataSourceName, sql, paramsHolder, rc, objHolder);

		// each row becomes a search result whose attributes are the row's columns
		ArrayList list = new ArrayList();
		try {
			CachedRowSet crs = (CachedRowSet)objHolder.getValue();
			ResultSetMetaData rsmd  = crs.getMetaData();
			int               count = rsmd.getColumnCount();
			while(crs.next()) {
				BasicAttributes bas = new BasicAttributes();
				// JDBC columns are numbered from 1, hence 1..count inclusive. Attributes are keyed
				// by column name, so a later column with the same name replaces the earlier one in
				// the BasicAttributes.
				for (int i = 1; i <= count; i++) {
					BasicAttribute ba = new BasicAttribute(rsmd.getColumnName(i), crs.getObject(i));
					bas.put(ba);
				}
				// Every result is named "result" and carries the whole CachedRowSet as its object,
				// the same instance for all rows.
				SearchResult sr = new SearchResult("result", crs, bas);
				list.add(sr);
			}
		} catch(Exception e) {
			// Any failure while reading the rows is printed and rethrown as a NamingException that
			// carries only the original message.
			e.printStackTrace();
			throw new NamingException("Cannot query naming object: " + e.getMessage());
		}
		return new NamingEnumerationFromIterator(list.iterator());
	}

	@Override
	protected NamingEnumeration doLocalSearch(Name name, String filter, SearchControls cons) throws NamingException {
		return null;
	}

	@Override
	protected NamingEnumeration doLocalSearch(String name, String filter, SearchControls cons) throws NamingException {
		return null;
	}

	@Override
	protected NamingEnumeration doLocalSearch(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return null;
	}

	@Override
	protected NamingEnumeration doLocalSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return null;
	}

	/**
	 * Builds a WHERE clause with one "= ?" condition per matching attribute
	 * and adds the attribute values to <code>params</code>.
	 */
	private String getWhereClause(Attributes matchingAttributes, List params) throws NamingException{
		StringBuffer whereClause=null;
		NamingEnumeration ne = matchingAttributes.getIDs();
		while(ne.hasMore()) {
			// The first ID opens the clause with "WHERE " and each later one is prefixed by "AND
			// ", giving for example "WHERE a = ? AND b = ? ".
			if (null==whereClause) {
				whereClause = new StringBuffer("WHERE ");
			} else {
				whereClause.append("AND ");
			}

			Attribute attr = matchingAttributes.get(ne.next().toString());
			whereClause.append(attr.getID()).append(" = ? ");
			// Only the first value of each attribute becomes a parameter, while attribute IDs go
			// into the SQL text as they are.
			params.add(attr.get());
		}
		
		// With no matching attributes the clause is empty and params is left unchanged, so the
		// query selects every row.
		if (null==whereClause) return "";
		
		return whereClause.toString();
	}

}
