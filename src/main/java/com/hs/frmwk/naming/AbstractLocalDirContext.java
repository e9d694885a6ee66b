/*
 * Unlike the Context methods inherited from AbstractLocalContext, which reject an empty name and
 * walk a name of several components through the subcontexts, the DirContext methods here do no
 * parsing, checking or walking. A name of any length, the empty one included, and a String name
 * not yet parsed both reach the subclass as the caller gave them. A subclass therefore implements
 * each DirContext operation once per name form and resolves multi-component names itself. The
 * inherited bind, rebind and createSubcontext without attributes still take the
 * component-by-component path and never reach the attribute-taking doLocal methods.
 */
package com.hs.frmwk.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A local context that is also a <code>DirContext</code>: each DirContext
 * method hands its arguments, unchanged, to the <code>doLocal…</code> method
 * of the same name.
 */
public abstract class AbstractLocalDirContext extends AbstractLocalContext implements DirContext {
	/**
	 * parent is null for a root context, which makes the inherited getNameInNamespace return the
	 * empty string.
	 */
	protected AbstractLocalDirContext(Namespace namespace, Hashtable environment, Context parent) {
		super(namespace, environment, parent);
	}

	/**
	 * The String overloads get the caller's text unparsed, so for both forms to name the same
	 * object a subclass has to parse it with the namespace from getNamespace().
	 */
	protected abstract Attributes doLocalGetAttributes(Name name) throws NamingException;
	protected abstract Attributes doLocalGetAttributes(String name) throws NamingException;
	/**
	 * attrIds picks the attributes to return; under the DirContext contract null asks for all of
	 * them and an empty array for none.
	 */
	protected abstract Attributes doLocalGetAttributes(Name name, String[] attrIds) throws NamingException;
	protected abstract Attributes doLocalGetAttributes(String name, String[] attrIds) throws NamingException;
	/**
	 * mod_op is one of DirContext.ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE and applies
	 * to every attribute in attrs.
	 */
	protected abstract void doLocalModifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException;
	protected abstract void doLocalModifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException;
	/**
	 * Each ModificationItem carries its own operation, and the DirContext contract applies them in
	 * array order.
	 */
	protected abstract void doLocalModifyAttributes(Name name, ModificationItem[] mods) throws NamingException;
	protected abstract void doLocalModifyAttributes(String name, ModificationItem[] mods) throws NamingException;
	/**
	 * An overload beside the inherited two-argument doLocalBind, not a replacement: a subclass
	 * provides both, and the inherited bind(Name, Object) only ever reaches the two-argument one.
	 */
	protected abstract void doLocalBind(Name name, Object obj, Attributes attrs) throws NamingException;
	protected abstract void doLocalBind(String name, Object obj, Attributes attrs) throws NamingException;
	/**
	 * The inherited rebind without attributes goes to the two-argument doLocalBind, so this is the
	 * only doLocalRebind and serves only the attribute-taking rebind.
	 */
	protected abstract void doLocalRebind(Name name, Object obj, Attributes attrs) throws NamingException;
	protected abstract void doLocalRebind(String name, Object obj, Attributes attrs) throws NamingException;
	/**
	 * Called instead of newContext and the already-bound check of the inherited
	 * createSubcontext(Name), so creating the context, binding it and refusing a bound name are
	 * all left to the subclass.
	 */
	protected abstract DirContext doLocalCreateSubcontext(Name name, Attributes attrs) throws NamingException;
	protected abstract DirContext doLocalCreateSubcontext(String name, Attributes attrs) throws NamingException;
	protected abstract DirContext doLocalGetSchema(Name name) throws NamingException;
	protected abstract DirContext doLocalGetSchema(String name) throws NamingException;
	protected abstract DirContext doLocalGetSchemaClassDefinition(Name name) throws NamingException;
	protected abstract DirContext doLocalGetSchemaClassDefinition(String name) throws NamingException;
	/**
	 * The name is the context to search, and may have several components or be empty.
	 */
	protected abstract NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(Name name, Attributes matchingAttributes) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(String name, Attributes matchingAttributes) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(Name name, String filter, SearchControls cons) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(String name, String filter, SearchControls cons) throws NamingException;
	/**
	 * filterArgs fill the {0}, {1}, … placeholders of filterExpr, as DirContext.search defines.
	 */
	protected abstract NamingEnumeration doLocalSearch(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException;
	protected abstract NamingEnumeration doLocalSearch(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException;

	/**
	 * Returns the attributes of the named object.
	 */
	public Attributes getAttributes(Name name) throws NamingException {
		// Unlike the inherited lookup, an empty name is passed on here rather than turned into a
		// cloneContext call; what it yields is up to the subclass.
		return doLocalGetAttributes(name);
	}

	public Attributes getAttributes(String name) throws NamingException {
		return doLocalGetAttributes(name);
	}

	/**
	 * Returns the given attributes of the named object.
	 */
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return doLocalGetAttributes(name, attrIds);
	}

	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return doLocalGetAttributes(name, attrIds);
	}

	/**
	 * Adds, replaces or removes the attributes of the named object.
	 */
	public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
		doLocalModifyAttributes(name, mod_op, attrs);
	}

	public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
		doLocalModifyAttributes(name, mod_op, attrs);
	}

	/**
	 * Applies the modifications to the attributes of the named object.
	 */
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		doLocalModifyAttributes(name, mods);
	}

	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		doLocalModifyAttributes(name, mods);
	}

	/**
	 * Binds an object with its attributes.
	 */
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		// Bypasses the private bind of AbstractLocalContext, so neither the empty-name check nor
		// NameAlreadyBoundException comes from here; the three-argument doLocalBind decides both.
		doLocalBind(name, obj, attrs);
	}

	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		doLocalBind(name, obj, attrs);
	}

	/**
	 * Binds an object with its attributes, replacing any binding.
	 */
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		doLocalRebind(name, obj, attrs);
	}

	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		doLocalRebind(name, obj, attrs);
	}

	/**
	 * Creates and binds a subcontext with its attributes.
	 */
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		// The returned DirContext is whatever the subclass builds; newContext is not called, so
		// its parent and namespace depend only on the subclass.
		return doLocalCreateSubcontext(name, attrs);
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		return doLocalCreateSubcontext(name, attrs);
	}

	/**
	 * Returns the schema of the named object.
	 */
	public DirContext getSchema(Name name) throws NamingException {
		return doLocalGetSchema(name);
	}

	public DirContext getSchema(String name) throws NamingException {
		return doLocalGetSchema(name);
	}

	/**
	 * Returns the schema of the named object's classes.
	 */
	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		return doLocalGetSchemaClassDefinition(name);
	}

	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		return doLocalGetSchemaClassDefinition(name);
	}

	/**
	 * Searches the named context for objects with the matching attributes.
	 */
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		// The subclass's raw NamingEnumeration is returned as one of SearchResults with no check
		// of its elements.
		return doLocalSearch(name, matchingAttributes, attributesToReturn);
	}

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
		return doLocalSearch(name, matchingAttributes, attributesToReturn);
	}

	/**
	 * Searches the named context for objects with the matching attributes.
	 */
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
		return doLocalSearch(name, matchingAttributes);
	}

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
		return doLocalSearch(name, matchingAttributes);
	}

	/**
	 * Searches the named context with a filter.
	 */
	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filter, cons);
	}

	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
		// Under the DirContext contract a null cons means default SearchControls.
		return doLocalSearch(name, filter, cons);
	}

	/**
	 * Searches the named context with a filter and its arguments.
	 */
	public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filterExpr, filterArgs, cons);
	}

	public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		return doLocalSearch(name, filterExpr, filterArgs, cons);
	}
}
