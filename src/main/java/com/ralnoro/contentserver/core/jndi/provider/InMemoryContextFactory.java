/*
 * Implements a JNDI provider held entirely in a static map. getInitialContext picks or creates one
 * flat binding map per provider URL and wraps it in an InMemoryContext with an empty prefix. Each
 * context resolves a name by prepending its prefix, so sub contexts are only views over the same
 * map, marked by a sentinel entry, and every access to a binding map is synchronized on that map.
 * References bound here are turned into objects by NamingManager on lookup.
 */
package com.ralnoro.contentserver.core.jndi.provider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Binding;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * JNDI provider holding its names in memory, with sub contexts ("sas/jdbc/..."). One name space
 * per provider URL ("localhost" when none is given), shared by every InitialContext of this
 * process.
 */
public class InMemoryContextFactory implements InitialContextFactory {

	/**
	 * Maps a provider URL to its binding map; entries are never removed, so bindings last as long
	 * as the class stays loaded.
	 */
	private static final Map<String, Map<String, Object>> namespaces = new HashMap<String, Map<String, Object>>();

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
		// A null environment or a missing URL falls back to the same key, so all such callers
		// share one name space.
		String key = url == null ? "localhost" : url.toString();
		synchronized (namespaces) {
			Map<String, Object> bindings = namespaces.get(key);
			if (bindings == null) {
				bindings = new HashMap<String, Object>();
				namespaces.put(key, bindings);
			}
			return new InMemoryContext(bindings, "", environment);
		}
	}

	/**
	 * A context of the name space: its names are the full names below its prefix.
	 */
	private static class InMemoryContext implements Context {
		/**
		 * Stored as the value under a sub context's own name and compared by identity in lookup.
		 */
		private static final Object SUBCONTEXT = new Object();
		private static final NameParser PARSER = new NameParser() {
			public Name parse(String name) throws NamingException {
				return new CompositeName(name);
			}
		};

		/**
		 * Keys are full names from the name space root, for example "sas/jdbc/ds"; a context with
		 * prefix "sas/jdbc/" looking up "ds" and the root context looking up "sas/jdbc/ds" reach
		 * the same entry.
		 */
		private final Map<String, Object> bindings;
		private final String prefix;
		/**
		 * Each context holds its own copy, so addToEnvironment changes only this context and the
		 * contexts derived from it afterwards.
		 */
		private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

		InMemoryContext(Map<String, Object> bindings, String prefix, Hashtable<?, ?> environment) {
			this.bindings = bindings;
			this.prefix = prefix;
			if (environment != null) {
				this.environment.putAll(environment);
			}
		}

		private String fullName(String name) {
			return prefix + name;
		}

		public Object lookup(String name) throws NamingException {
			if (name.length() == 0) {
				return new InMemoryContext(bindings, prefix, environment);
			}
			String full = fullName(name);
			Object obj;
			synchronized (bindings) {
				if (!bindings.containsKey(full)) {
					throw new NameNotFoundException(name);
				}
				obj = bindings.get(full);
			}
			// A bound sentinel yields a context whose prefix is the full name plus a slash.
			if (obj == SUBCONTEXT) {
				return new InMemoryContext(bindings, full + "/", environment);
			}
			if (obj instanceof Reference) {
				try {
					// The object factory receives the relative name as passed in, not the full
					// name.
					return NamingManager.getObjectInstance(obj, new CompositeName(name), this, environment);
				} catch (NamingException e) {
					throw e;
				} catch (Exception e) {
					throw new NamingExceptionWrapper(name, e);
				}
			}
			return obj;
		}

		public Object lookup(Name name) throws NamingException {
			return lookup(name.toString());
		}

		public void bind(String name, Object obj) throws NamingException {
			synchronized (bindings) {
				// A duplicate name fails here; rebind is the variant that overwrites.
				if (bindings.containsKey(fullName(name))) {
					throw new NameAlreadyBoundException(name);
				}
				bindings.put(fullName(name), obj);
			}
		}

		public void bind(Name name, Object obj) throws NamingException {
			bind(name.toString(), obj);
		}

		public void rebind(String name, Object obj) throws NamingException {
			synchronized (bindings) {
				bindings.put(fullName(name), obj);
			}
		}

		public void rebind(Name name, Object obj) throws NamingException {
			rebind(name.toString(), obj);
		}

		public void unbind(String name) throws NamingException {
			synchronized (bindings) {
				bindings.remove(fullName(name));
			}
		}

		public void unbind(Name name) throws NamingException {
			unbind(name.toString());
		}

		public void rename(String oldName, String newName) throws NamingException {
			// The map lock is held across lookup, bind and unbind, which re-enter it on the same
			// thread, so other threads never see both names or neither name during the rename.
			synchronized (bindings) {
				Object obj = lookup(oldName);
				bind(newName, obj);
				unbind(oldName);
			}
		}

		public void rename(Name oldName, Name newName) throws NamingException {
			rename(oldName.toString(), newName.toString());
		}

		public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
			throw new OperationNotSupportedException("listBindings");
		}

		public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
			throw new OperationNotSupportedException("listBindings");
		}

		public void destroySubcontext(String name) throws NamingException {
			// Children are found by key prefix, so destroying "sas" removes "sas/jdbc" and
			// "sas/jdbc/ds" but not "sasx"; the sentinel entry is removed last.
			String full = fullName(name) + "/";
			synchronized (bindings) {
				for (java.util.Iterator<String> it = bindings.keySet().iterator(); it.hasNext();) {
					if (it.next().startsWith(full)) {
						it.remove();
					}
				}
				bindings.remove(fullName(name));
			}
		}

		public void destroySubcontext(Name name) throws NamingException {
			destroySubcontext(name.toString());
		}

		public Context createSubcontext(String name) throws NamingException {
			bind(name, SUBCONTEXT);
			// bind fails first if the name is already taken, so an existing binding or sub context
			// is never replaced.
			return new InMemoryContext(bindings, fullName(name) + "/", environment);
		}

		public Context createSubcontext(Name name) throws NamingException {
			return createSubcontext(name.toString());
		}

		public Object lookupLink(String name) throws NamingException {
			return lookup(name);
		}

		public Object lookupLink(Name name) throws NamingException {
			return lookup(name);
		}

		public NameParser getNameParser(String name) {
			return PARSER;
		}

		public NameParser getNameParser(Name name) {
			return PARSER;
		}

		public Name composeName(Name name, Name prefix) throws NamingException {
			// The clone leaves the caller's prefix Name unchanged, because addAll modifies the
			// Name it is called on.
			return ((Name) prefix.clone()).addAll(name);
		}

		public String composeName(String name, String prefix) {
			return prefix.length() == 0 ? name : prefix + "/" + name;
		}

		public Object addToEnvironment(String propName, Object propVal) {
			return environment.put(propName, propVal);
		}

		public Object removeFromEnvironment(String propName) {
			return environment.remove(propName);
		}

		public Hashtable<?, ?> getEnvironment() {
			return (Hashtable<?, ?>) environment.clone();
		}

		public void close() {
		}

		public String getNameInNamespace() {
			// Empty for the root context; otherwise the full path with a trailing slash, for
			// example "sas/jdbc/".
			return prefix;
		}
	}
}
