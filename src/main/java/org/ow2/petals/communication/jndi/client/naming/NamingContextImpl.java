/*
 * Implements a JNDI Context whose every operation runs in the registry. Each Name overload turns
 * its name into a string and calls the String overload, which sends the operation through the
 * NamingConnection with this context's registry name first. Contexts made by createSubcontext
 * share this context's environment table, connection and local flag. list and listBindings get
 * arrays back and wrap them in ArrayEnumeration. Parsing and composing names never reach the
 * registry, and close has nothing to release.
 */
package org.ow2.petals.communication.jndi.client.naming;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/* ## Context of the registry, reached through a NamingConnection ## */
public class NamingContextImpl implements Context, Serializable {

	/**
	 * Serializable lets a context travel in JNDIConnection's object streams. Its connection then
	 * has to be serializable too, which JNDIConnection is and JNDILocalConnection is not.
	 */
	private static final long serialVersionUID = 1L ;

	/**
	 * contextName is this context's registry name, ending in "/" (the root is "/"). Each operation
	 * goes through the connection with contextName as its first argument; local tells the registry
	 * which kind of connection the contexts it returns get.
	 */
	private Hashtable<Object,Object> environment ;
	private NamingConnection connection ;
	private String contextName ;
	private boolean local ;

	public NamingContextImpl ( Hashtable<Object,Object> environment, NamingConnection connection, String contextName, boolean local ) {

		// The environment table is kept, not copied: addToEnvironment changes the caller's table
		// and that of every context created from this one.
		this.environment = environment ;
		this.connection = connection ;
		this.contextName = contextName ;
		this.local = local ;
	}

	/* BIND */
	public void bind(Name name, Object obj) throws NamingException {
		// toString of a CompositeName joins its parts with "/", so CompositeName("a/b") is sent as
		// "a/b".
		this.bind( name.toString(), obj ) ;
	}

	public void bind(String name, Object obj) throws NamingException {
		this.connection.invoke( "bind", this.contextName, name, obj ) ;
	}

	/* REBIND */
	public void rebind(Name name, Object obj) throws NamingException {
		this.rebind( name.toString(), obj ) ;
	}

	public void rebind(String name, Object obj) throws NamingException {
		this.connection.invoke( "rebind", this.contextName, name, obj ) ;
	}

	/* UNBIND */
	public void unbind(Name name) throws NamingException {
		this.unbind( name.toString() ) ;
	}

	public void unbind(String name) throws NamingException {
		this.connection.invoke( "unbind", this.contextName, name ) ;
	}

	/* RENAME */
	public void rename(Name oldName, Name newName) throws NamingException {
		this.rename( oldName.toString(), newName.toString() ) ;
	}

	public void rename(String oldName, String newName) throws NamingException {
		this.connection.invoke( "rename", this.contextName, oldName, newName, this.local ) ;
	}

	/* LOOKUP */
	public Object lookup(Name name) throws NamingException {
		return this.lookup( name.toString() ) ;
	}

	public Object lookup(String name) throws NamingException {
		// A result that is a context comes back ready to use, as the tests check with a lookup of
		// "a/b".
		return this.connection.invoke( "lookup", this.contextName, name, this.local ) ;
	}

	/* LOOKUP LINK */
	public Object lookupLink(Name name) throws NamingException {
		return this.lookupLink( name.toString() ) ;
	}

	public Object lookupLink(String name) throws NamingException {
		return this.connection.invoke( "lookupLink", this.contextName, name, this.local ) ;
	}

	/* LIST */
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		return this.list( name.toString() ) ;
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		// The result is cast to NameClassPair[], so the registry must return exactly that array
		// type.
		return new ArrayEnumeration<NameClassPair>( (NameClassPair[]) this.connection.invoke( "list", this.contextName, name ) ) ;
	}

	/* LIST BINDINGS */
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		return this.listBindings( name.toString() ) ;
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return new ArrayEnumeration<Binding>( (Binding[]) this.connection.invoke( "listBindings", this.contextName, name, this.local ) ) ;
	}

	/* CREATE SUBCONTEXT */
	public Context createSubcontext(Name name) throws NamingException {
		return this.createSubcontext( name.toString() ) ;
	}

	public Context createSubcontext(String name) throws NamingException {

		// the registry returns the new context's name
		String subcontextName = (String) this.connection.invoke( "createSubcontext", this.contextName, name ) ;
		// Only the name differs from this context, and the registry chooses it: "b" under "/a/"
		// gives "/a/b/".
		return new NamingContextImpl( this.environment, this.connection, subcontextName, this.local ) ;
	}

	/* DESTROY SUBCONTEXT */
	public void destroySubcontext(Name name) throws NamingException {
		this.destroySubcontext( name.toString() ) ;
	}

	public void destroySubcontext(String name) throws NamingException {
		this.connection.invoke( "destroySubcontext", this.contextName, name ) ;
	}

	/* NAMES */
	public NameParser getNameParser(Name name) throws NamingException {
		return this.getNameParser( name.toString() ) ;
	}

	public NameParser getNameParser(String name) throws NamingException {
		// The name argument is ignored: every name parses as a CompositeName.
		return CompositeName::new ;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return new CompositeName( this.composeName( name.toString(), prefix.toString() ) ) ;
	}

	/**
	 * The prefix must end in "/", as a context name does: composeName("b", "/a/") gives "/a/b".
	 */
	public String composeName(String name, String prefix) throws NamingException {

		// registry names are composed as the registry does: context name, then name
		return prefix + name ;
	}

	public String getNameInNamespace() throws NamingException {
		// Includes the trailing "/", as in "/a/b/" for a context two levels down.
		return this.contextName ;
	}

	/* ENVIRONMENT */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// Hashtable.put returns the previous value or null, and throws NullPointerException for a
		// null key or value.
		return this.environment.put( propName, propVal ) ;
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return this.environment.remove( propName ) ;
	}

	public Hashtable<?,?> getEnvironment() throws NamingException {
		return this.environment ;
	}

	public void close() throws NamingException {
		// each call opens and closes its own connection: nothing to release
	}

	/* ## Enumeration over the array that list or listBindings returns ## */
	private static class ArrayEnumeration<T> implements NamingEnumeration<T> {

		private Iterator<T> iterator ;

		ArrayEnumeration ( T[] array ) {
			// Arrays.asList wraps the array without copying, so the enumeration reads the array
			// the connection returned.
			this.iterator = Arrays.asList( array ).iterator() ;
		}

		/**
		 * Both pairs, hasMore with next and hasMoreElements with nextElement, share one iterator,
		 * so mixing them moves a single cursor. Past the end, next throws NoSuchElementException.
		 */
		public boolean hasMore() {
			return this.iterator.hasNext() ;
		}

		public T next() {
			return this.iterator.next() ;
		}

		public boolean hasMoreElements() {
			return this.iterator.hasNext() ;
		}

		public T nextElement() {
			return this.iterator.next() ;
		}

		public void close() {
		}

	}

}
