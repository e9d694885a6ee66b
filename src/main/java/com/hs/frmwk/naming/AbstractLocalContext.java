package com.hs.frmwk.naming;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * All of <code>javax.naming.Context</code> on top of a few operations on the
 * names bound directly in this context (the <code>doLocal…</code> methods,
 * which always get a name of one component). A name of several components is
 * resolved one component at a time through the subcontexts bound here.
 */
public abstract class AbstractLocalContext implements Context {
	private Namespace namespace;
	private Hashtable environment;
	private Context parent;

	protected AbstractLocalContext(Namespace namespace, Hashtable environment, Context parent) {
		this.namespace = namespace;
		this.environment = environment;
		this.parent = parent;
	}

	/**
	 * Returns a new empty context, to be bound as a subcontext of this one.
	 */
	protected abstract Context newContext() throws NamingException;

	/**
	 * Returns a context that holds the same bindings as this one.
	 */
	protected abstract Context cloneContext() throws NamingException;

	/**
	 * Binds <code>object</code> to a name of one component, replacing any binding.
	 */
	protected abstract void doLocalBind(Name name, Object object) throws NamingException;

	/**
	 * Lists the names bound in this context, as NameClassPairs.
	 */
	protected abstract NamingEnumeration doLocalList() throws NamingException;

	/**
	 * Lists the bindings of this context, as Bindings.
	 */
	protected abstract NamingEnumeration doLocalListBindings() throws NamingException;

	/**
	 * Returns the object bound to a name of one component.
	 *
	 * @throws NameNotFoundException if nothing is bound to it
	 */
	protected abstract Object doLocalLookup(Name name) throws NamingException;

	/**
	 * Removes the binding of a name of one component.
	 */
	protected abstract void doLocalUnbind(Name name) throws NamingException;

	/**
	 * The context this one was created in, null for a root.
	 */
	protected Context getParent() {
		return parent;
	}

	/**
	 * The namespace of this context's tree.
	 */
	protected Namespace getNamespace() {
		return namespace;
	}

	/**
	 * The environment itself, not a copy.
	 */
	protected Hashtable getRawEnvironment() {
		return environment;
	}

	/**
	 * Returns the named object; the empty name gives a copy of this context.
	 */
	public Object lookup(Name name) throws NamingException {
		if (name.isEmpty()) {
			return cloneContext();
		}
		Object object = doLocalLookup(name.getPrefix(1));
		if (1 == name.size()) {
			return object;
		}
		if (!(object instanceof Context)) {
			throw new NotContextException(name.getPrefix(1) + " is not a context");
		}
		return ((Context)object).lookup(name.getSuffix(1));
	}

	public Object lookup(String name) throws NamingException {
		return lookup(parse(name));
	}

	/**
	 * Binds <code>object</code> to <code>name</code>.
	 *
	 * @throws NameAlreadyBoundException if the name is bound already
	 */
	public void bind(Name name, Object object) throws NamingException {
		bind(name, object, false);
	}

	public void bind(String name, Object object) throws NamingException {
		bind(parse(name), object, false);
	}

	/**
	 * Binds <code>object</code> to <code>name</code>, replacing any binding.
	 */
	public void rebind(Name name, Object object) throws NamingException {
		bind(name, object, true);
	}

	public void rebind(String name, Object object) throws NamingException {
		bind(parse(name), object, true);
	}

	/**
	 * Removes the binding of <code>name</code>.
	 */
	public void unbind(Name name) throws NamingException {
		checkNotEmpty(name);
		if (name.size() > 1) {
			lookupContext(name.getPrefix(1)).unbind(name.getSuffix(1));
		} else {
			doLocalUnbind(name);
		}
	}

	public void unbind(String name) throws NamingException {
		unbind(parse(name));
	}

	/**
	 * Binds the object of <code>oldName</code> to <code>newName</code> and
	 * unbinds <code>oldName</code>.
	 */
	public void rename(Name oldName, Name newName) throws NamingException {
		checkNotEmpty(oldName);
		checkNotEmpty(newName);
		Object object = lookup(oldName);
		bind(newName, object);
		unbind(oldName);
	}

	public void rename(String oldName, String newName) throws NamingException {
		rename(parse(oldName), parse(newName));
	}

	/**
	 * Lists the names bound in the named context, as NameClassPairs.
	 */
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		if (name.isEmpty()) {
			return doLocalList();
		}
		return lookupContext(name).list("");
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return list(parse(name));
	}

	/**
	 * Lists the bindings of the named context.
	 */
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		if (name.isEmpty()) {
			return doLocalListBindings();
		}
		return lookupContext(name).listBindings("");
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return listBindings(parse(name));
	}

	/**
	 * Removes the named subcontext; nothing happens if the name is not bound.
	 *
	 * @throws NotContextException if the name is bound to something else
	 * @throws ContextNotEmptyException if the subcontext still has bindings
	 */
	public void destroySubcontext(Name name) throws NamingException {
		checkNotEmpty(name);
		if (name.size() > 1) {
			lookupContext(name.getPrefix(1)).destroySubcontext(name.getSuffix(1));
			return;
		}
		Object object;
		try {
			object = doLocalLookup(name);
		} catch (NameNotFoundException e) {
			return;
		}
		if (!(object instanceof Context)) {
			throw new NotContextException(name + " is not a context");
		}
		if (((Context)object).list("").hasMore()) {
			throw new ContextNotEmptyException(name.toString());
		}
		doLocalUnbind(name);
	}

	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(parse(name));
	}

	/**
	 * Creates a new context and binds it to <code>name</code>.
	 *
	 * @throws NameAlreadyBoundException if the name is bound already
	 */
	public Context createSubcontext(Name name) throws NamingException {
		checkNotEmpty(name);
		if (name.size() > 1) {
			return lookupContext(name.getPrefix(1)).createSubcontext(name.getSuffix(1));
		}
		if (isBound(name)) {
			throw new NameAlreadyBoundException(name.toString());
		}
		Context context = newContext();
		doLocalBind(name, context);
		return context;
	}

	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(parse(name));
	}

	/**
	 * Same as <code>lookup</code>: links are not followed specially.
	 */
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	/**
	 * The namespace's parser, the same for every context of the tree.
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		return namespace;
	}

	public NameParser getNameParser(String name) throws NamingException {
		return namespace;
	}

	/**
	 * Returns <code>prefix</code> followed by <code>name</code>.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		Name result = (Name)prefix.clone();
		result.addAll(name);
		return result;
	}

	public String composeName(String name, String prefix) throws NamingException {
		return composeName(parse(name), parse(prefix)).toString();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	/**
	 * A copy of the environment.
	 */
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return (Hashtable)environment.clone();
	}

	/**
	 * Does nothing: the bindings of a tree outlive the contexts that reach them.
	 */
	public void close() throws NamingException {
	}

	/**
	 * The empty string for a root; other contexts do not know their full name.
	 */
	public String getNameInNamespace() throws NamingException {
		if (null == parent) {
			return "";
		}
		throw new OperationNotSupportedException("getNameInNamespace");
	}

	private Name parse(String name) throws NamingException {
		return namespace.parse(name);
	}

	private void checkNotEmpty(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new InvalidNameException("Empty name");
		}
	}

	private boolean isBound(Name name) throws NamingException {
		try {
			doLocalLookup(name);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private Context lookupContext(Name name) throws NamingException {
		Object object = lookup(name);
		if (!(object instanceof Context)) {
			throw new NotContextException(name + " is not a context");
		}
		return (Context)object;
	}

	private void bind(Name name, Object object, boolean rebind) throws NamingException {
		checkNotEmpty(name);
		if (name.size() > 1) {
			Context context = lookupContext(name.getPrefix(1));
			if (rebind) {
				context.rebind(name.getSuffix(1), object);
			} else {
				context.bind(name.getSuffix(1), object);
			}
			return;
		}
		if (!rebind && isBound(name)) {
			throw new NameAlreadyBoundException(name.toString());
		}
		doLocalBind(name, object);
	}
}
