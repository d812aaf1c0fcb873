/*
 * Keeps a JNDI-style name registry in the map returned by the agent's getData(). That map is keyed
 * by context names ending in "/", and each context holds a HashMap of key-to-object bindings. A
 * sub-context lives in two places: as a binding in its parent's map, and as its own registry entry
 * under parent name + key + "/", with both holding the same HashMap. lookup, list, listBindings
 * and rename use that registry entry to tell sub-contexts from plain values, and hand sub-contexts
 * back as NamingContextImpl objects over a local or remote connection. Every operation first
 * checks that its arguments are Strings and the name is non-empty; most then split context plus
 * name at the last "/" into a context name and a key. createSubcontext, destroySubcontext, rename
 * and lookupLink are built on bind, unbind and lookup.
 */
package org.ow2.petals.communication.jndi.agent.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.ow2.petals.communication.jndi.agent.JNDIAgentServiceImpl;
import org.ow2.petals.communication.jndi.client.naming.JNDIConnection;
import org.ow2.petals.communication.jndi.client.naming.JNDILocalConnection;
import org.ow2.petals.communication.jndi.client.naming.NamingConnection;
import org.ow2.petals.communication.jndi.client.naming.NamingContextImpl;
import org.ow2.petals.util.LoggingUtil;

/* ## Manipulate registry data ## */
public class RegistryUtil {

	/**
	 * Agent that owns the registry map; every method reads and changes that shared map directly.
	 * It also supplies the log and, for remote connections, the JNDI host and port.
	 */
	private JNDIAgentServiceImpl jndiAgentServiceImpl ;
	/**
	 * Each method calls start on entry and end before returning normally, so nested calls such as
	 * createSubcontext into bind log their own start and end inside the outer pair.
	 */
	private LoggingUtil log ;

	/**
	 * The agent's log is fetched once here and reused by every method.
	 */
	public RegistryUtil ( JNDIAgentServiceImpl jndiAgentServiceImpl ) {

		this.jndiAgentServiceImpl = jndiAgentServiceImpl ;

		this.log = this.jndiAgentServiceImpl.getLog() ;
	}

	/* BIND */
	public void bind(Object context, Object name, Object obj) throws NamingException {

		// Binds obj under the key in an existing context. It fails with NameAlreadyBoundException
		// if the key is present, even when its bound value is null, and with NotContextException
		// if the context is missing. A name with no "/" at all gives an empty context name, which
		// must then exist as a registry key.
		log.start() ;

		// 1. arguments check
		if ( !( name instanceof String ) ) throw new InvalidNameException ("Key must be non null and a String") ;
		// instanceof is false for null, so each check also rejects a null argument.
		if ( !( context instanceof String ) ) throw new InvalidNameException ("Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException ("Key must not be an empty String") ;

		// 2. arguments compilation
		String uriToParse = context + (String) name ;

		// 2.1 context name isolation
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		// The name is split at its last "/": "/a/" + "b/c" gives context "/a/b/" and key "c". When
		// that slash is the first character, the context name is the given context itself.
		if ( uriToParse.lastIndexOf("/") == 0 ) contextName = (String) context ;

		// 2.2 key isolation
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 3. bind
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// This is the same HashMap object held in the registry, so the put below changes it in
			// place; the later put under contextName stores that same object again.
			HashMap<String,Object> currentContext = (HashMap<String,Object>) this.jndiAgentServiceImpl.getData().get( contextName ) ;

			// 3.1 check if already bound
			if ( currentContext.containsKey( key ) ) throw new NameAlreadyBoundException ( key + " is already bound in context " + contextName ) ;

			// 3.2 add important information
			currentContext.put( key, obj ) ;

			// 3.3 alter
			this.jndiAgentServiceImpl.getData().put( contextName, currentContext ) ;

		} else throw new NotContextException ( "Context " + contextName + " does not exists" ) ;

		log.end() ;
	}

	/* CREATE SUBCONTEXT */
	public String createSubcontext(Object context, Object name) throws NamingException {

		// Creates an empty HashMap, binds it under the key in the parent, and registers the same
		// map under the full name plus "/". For example, context "/a/" and name "b" bind "b" in
		// "/a/", add registry key "/a/b/", and return "/a/b/". A duplicate key fails inside bind
		// before the registry is touched.
		log.start() ;

		// 1. args check
		if ( !( name instanceof String ) ) throw new InvalidNameException ("Key must be non null and a String") ;
		if ( !( context instanceof String ) ) throw new InvalidNameException ("Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException ("Key must not be an empty String") ;

		// 2. retrieve variables
		String uriToParse = context+(String) name ;
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		// contextName either ends with "/" or is empty, so the contextName + key that bind
		// recombines splits back into the same pair.
		if ( uriToParse.lastIndexOf("/") == 0 ) contextName = (String) context ;
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 3. bind
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// 3.1 create HashMap to store new context data
			HashMap<String,Object> map = new HashMap<String,Object>() ;

			// 3.2 bind NamingContext with datas
			this.bind( contextName, key, map ) ;

			// 3.3 put map in register
			this.jndiAgentServiceImpl.getData().put( uriToParse + "/", map) ;

		} else throw new NotContextException ("Context " + contextName + " does not exists" ) ;

		// The returned name is the new registry key, ending with "/".
		log.end() ;

		// 4. return
		return context + (String) name + "/" ;
	}

	/* DESTROY SUBCONTEXT */
	public void destroySubcontext(Object context, Object name) throws NamingException {

		// Unbinds the key from its parent first, so a key that is not bound fails with
		// NameNotFoundException before any registry entry is removed. It then drops the
		// sub-context's registry entry and every entry nested below it. A key bound to a plain
		// value is only unbound, since no registry key matches.
		log.start() ;

		// 1. argument check
		if ( !( name instanceof String ) ) throw new InvalidNameException ("Key must be non null and a String") ;
		if ( !( context instanceof String ) ) throw new InvalidNameException ("Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException ("Key must not be an empty String") ;

		// 2. compile arguments
		String uriToParse = context+(String) name ;
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		if ( uriToParse.lastIndexOf("/") == 0 ) contextName = (String) context ;
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 3. work
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// 3.1 unbind context
			this.unbind( contextName, key ) ;

			// 3.2 remove context
			this.jndiAgentServiceImpl.getData().remove( uriToParse + "/" ) ;

			// 3.3 remove all occurrences of uri + "/"
			Iterator<String> iterator = this.jndiAgentServiceImpl.getData().keySet().iterator() ;
			String element ;
			// Removal goes through the iterator so the key set can shrink while it is walked.
			while ( iterator.hasNext() ) {
				element = iterator.next() ;
				// The prefix includes the trailing "/": destroying "b" in "/a/" removes "/a/b/"
				// and "/a/b/x/" but keeps "/a/bc/".
				if ( element.startsWith(uriToParse+"/") )
					iterator.remove() ;
			}

		} else throw new NotContextException ("Context " + contextName + " does not exists" ) ;

		log.end() ;
	}

	/* LIST */
	public NameClassPair[] list(Object context, Object name) throws NamingException {

		// Here the name denotes the context to list and is never split into a key. Returns one
		// NameClassPair per binding in the map's iteration order. An existing but empty context
		// gives an empty array; an unknown context gives NotContextException.
		log.start() ;

		// 1. args check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "The name of the context to list must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		// An empty name is rejected, so a context cannot list itself by passing "".
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "You should retrieve this context " + context + " by another way" ) ;

		// 2. create result
		NameClassPair[] result = null ;

		// 3. compile arguments
		String contextName = context + (String) name + "/" ;
		// Here name is the context to list, not a key: "/a/" + "b" lists "/a/b/". Passing
		// exactly "/" lists the root.
		if ( "/".equals(name) ) contextName = (String) name ;

		// 4. does this context name exists ?
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// 4.1 retrieve data
			Map<?,?> map = (Map<?,?>) this.jndiAgentServiceImpl.getData().get( contextName ) ;

			// 4.2 construct result
			result = new NameClassPair[ map.keySet().size() ] ;
			Map.Entry<?,?> entry ;

			Iterator<?> iterator = map.entrySet().iterator() ;
			int index = 0 ;
			while ( iterator.hasNext() ) {
				entry = (Map.Entry<?,?>) iterator.next() ;

				// A null bound value gets a null class name in its pair.
				if ( entry.getValue() != null ) {

					// 4.2.1 retrieve class
					String className = entry.getValue().getClass().getName() ;

					// 4.2.2 fix for Context objects
					if ( this.jndiAgentServiceImpl.getData().containsKey( contextName + entry.getKey() + "/") ) {
						// A sub-context's bound value is a plain HashMap, so its registry entry
						// under contextName + key + "/" is what marks it. Such entries are
						// reported as NamingContextImpl, the type that lookup hands back for them.
						className = NamingContextImpl.class.getName() ;
					}

					// index advances once per entry in either branch, so the array, sized from the
					// key count, is filled exactly.
					result [index++] = new NameClassPair(
							(String) entry.getKey(),
							className ) ;
				} else
					result [index++] = new NameClassPair(
							(String) entry.getKey(),
							null ) ;
			}

		} else throw new NotContextException( "Context "+ contextName +" does not exists" ) ;

		log.end() ;

		// 5. return
		return result ;
	}

	/* LIST BINDINGS */
	public Binding[] listBindings(Object context, Object name, boolean local) throws NamingException {

		// Same walk as list, but each Binding also carries the object. A sub-context is given as a
		// new NamingContextImpl rather than its raw map. A null value gives a Binding with null
		// class and null object.
		log.start() ;

		// 1. args check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "The name of the context to list must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "You should retrieve this context " + context + " by another way" ) ;

		// 2. create result
		Binding[] result = null ;

		// 3. compile arguments
		String contextName = context + (String) name + "/" ;
		// For context "/a/" and name "b/c" this gives "/a/b/c/", so a nested context can be listed
		// in one call.
		if ( "/".equals(name) ) contextName = (String) name ;

		// 4. does this context name exists ?
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// 4.1 retrieve data
			Map<?,?> map = (Map<?,?>) this.jndiAgentServiceImpl.getData().get( contextName ) ;

			// 4.2 construct result
			result = new Binding[ map.keySet().size() ] ;
			Map.Entry<?,?> entry ;

			Iterator<?> iterator = map.entrySet().iterator() ;
			int index = 0 ;
			while ( iterator.hasNext() ) {
				entry = (Map.Entry<?,?>) iterator.next() ;

				if ( entry.getValue() != null ) {

					// 4.2.1 retrieve class and data
					String className = entry.getValue().getClass().getName() ;
					Object data = entry.getValue() ;

					// 4.2.2 fix for Context objects
					if ( this.jndiAgentServiceImpl.getData().containsKey( contextName + entry.getKey() + "/") ) {
						className = NamingContextImpl.class.getName() ;

						// 4.2.3 determine connection type
						NamingConnection connection ;
						// A new connection is made for each sub-context entry. When local is true
						// it wraps this agent directly; otherwise a JNDIConnection targets the
						// port and host from the agent's domain configuration.
						if (local) connection = new JNDILocalConnection(this.jndiAgentServiceImpl) ;
						else connection = new JNDIConnection(
								this.jndiAgentServiceImpl.getDomainConfiguration().getJndiPort(),
								this.jndiAgentServiceImpl.getDomainConfiguration().getJndiHost()) ;

						// The context gets an empty environment and the sub-context's full
						// registry name, e.g. "/a/b/" for key "b" in "/a/".
						data = new NamingContextImpl(
								new Hashtable<Object,Object>(),
								connection,
								contextName + entry.getKey() + "/",
								local) ;
					}

					result [index++] = new Binding(
							(String) entry.getKey(),
							className,
							data) ;

				} else
					result [index++] = new Binding(
							(String) entry.getKey(),
							null,
							null) ;
			}

		} else throw new NotContextException( "Context "+ contextName +" does not exists" ) ;

		log.end() ;

		// 5. return
		return result ;
	}

	/* LOOKUP */
	public Object lookup(Object context, Object name, boolean local) throws NamingException {

		// Returns a NamingContextImpl for a sub-context, otherwise the stored value, which may be
		// null. The context name here is always the prefix up to and including the last "/". A
		// missing key gives NameNotFoundException; a missing context gives NotContextException.
		log.start() ;

		// 1. args check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "Key must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "You should retrieve this context " + context + " by another way" ) ;

		// 2. create result
		Object result = null ;

		// 3. compile arguments
		// 3.1 deal with "/" or "."
		String uriToParse = context + (String) name ;
		// A name starting with "/" is absolute and ignores the context. A name starting with "."
		// has only its first character dropped and is appended to the context: "/a/" + ".b" gives
		// "/a/b".
		if ( ( (String) name ).startsWith ( "/" ) ) uriToParse = (String) name ;
		else if ( ( (String) name ).startsWith ( "." ) )
			uriToParse = context + ( (String) name ).substring(1) ;

		// 3.2 context name isolation
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		// For example, context "/a/" and name "b/c" give "/a/b/c", context "/a/b/" and key "c". A
		// name ending with "/" leaves an empty key.
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 4. lookup
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// The key must be bound in the parent map, not only registered, so a sub-context is
			// reached only through its parent's binding.
			if ( ((HashMap<?,?>) this.jndiAgentServiceImpl.getData().get( contextName )).containsKey( key ) ) {

				// 4.1 if the key names a sub-context, a context is created using the sub-context's name
				if ( this.jndiAgentServiceImpl.getData().containsKey( contextName + key + "/") ) {

					// 4.1.1 connection defines if local or remote
					NamingConnection connection = null ;
					// Each lookup of a sub-context builds a new connection and a new
					// NamingContextImpl, so the stored map itself is not returned.
					if (local) connection = new JNDILocalConnection(this.jndiAgentServiceImpl) ;
					else connection = new JNDIConnection(this.jndiAgentServiceImpl.getDomainConfiguration().getJndiPort(), this.jndiAgentServiceImpl.getDomainConfiguration().getJndiHost()) ;

					// 4.1.2 create context
					result = new NamingContextImpl(new Hashtable<Object,Object>(), connection, contextName + key + "/", local) ;
				} else result = ((HashMap<?,?>) this.jndiAgentServiceImpl.getData().get( contextName )).get( key ) ;

			} else throw new NameNotFoundException( key + " is not bound in the context " + contextName ) ;

		} else throw new NotContextException( "Context "+ contextName +" does not exists" ) ;

		log.end() ;

		// 5. return
		return result ;
	}

	/* LOOKUP LINK */
	public Object lookupLink(Object context, Object name, boolean local) throws NamingException {

		// Calls lookup repeatedly, following each LinkRef result, and returns the first result
		// that is not a LinkRef. This means the final target is returned, not the link. A plain
		// value or a sub-context returns after a single lookup.
		log.start() ;

		// 1. args check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "Key must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "You should retrieve this context " + context + " by another way" ) ;

		// 2. args
		boolean continuing = true ;
		// loopContext and loopName start as the caller's arguments and are replaced after each
		// LinkRef.
		Object loopObject = null ;
		Object loopContext = context ;
		Object loopName = name ;

		// 3. lookup
		while (continuing) {

			// 3.1 lookup
			loopObject = this.lookup(loopContext, loopName, local) ;

			// 3.2 continuity
			if ( loopObject instanceof LinkRef ) {

				// 3.2.3 change name
				loopContext = "/" ;
				// Link names are resolved from the root: the first character is dropped and "/" is
				// used as the context, so "/x/y" is looked up as "/" + "x/y" = "/x/y". A link name
				// of just "/" leaves an empty name, which lookup rejects with
				// InvalidNameException.
				loopName = ( (LinkRef) loopObject ).getLinkName().substring(1) ;
			} else continuing = false ;
		}

		log.end() ;

		// 4. return
		return loopObject ;
	}

	/* REBIND */
	public void rebind(Object context, Object name, Object obj) throws NamingException {

		// Same split as bind, but an existing key is overwritten instead of raising
		// NameAlreadyBoundException; the context must still exist. Registry entries under
		// contextName + key + "/" are left as they are, so if the key named a sub-context, lookup
		// still returns a context for it.
		log.start() ;

		// 1. check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "Key must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "Key must not be an empty String" ) ;

		// 2. compile arguments
		String uriToParse = context+(String) name ;
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		if ( uriToParse.lastIndexOf("/") == 0 ) contextName = (String) context ;
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 3. bind
		if ( this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			HashMap<String, Object> currentContext = (HashMap<String,Object>) this.jndiAgentServiceImpl.getData().get( contextName ) ;

			// 3.1 add important information
			currentContext.put( key, obj ) ;

			// 3.2 alter
			this.jndiAgentServiceImpl.getData().put( contextName, currentContext ) ;

		} else throw new NotContextException ( "Context " + contextName + " does not exists" ) ;

		log.end() ;
	}

	/* RENAME */
	public void rename(Object context, Object oldName, Object newName, boolean local) throws NamingException {

		// The new key is bound in the same context as the old one.
		log.start() ;

		// 1. check args
		if ( ! (oldName instanceof String) ) throw new InvalidNameException(  "Old key must be non null and a String") ;
		if ( ! (newName instanceof String) ) throw new InvalidNameException(  "New key must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) oldName ).length()==0 ) throw new InvalidNameException( "Old key must not be an empty String" ) ;
		// The lookup below fails with NameNotFoundException when the old key is missing, and bind
		// fails with NameAlreadyBoundException when the new key is taken. Both happen before
		// anything in the registry changes.
		if ( ( (String) newName ).length()==0 ) throw new InvalidNameException( "New key must not be an empty String" ) ;

		// 2. lookup value
		Object element = this.lookup(context, oldName, local) ;

		// 2.1 a sub-context is bound by its map, not by the context that lookup returns
		String oldContextName = context + (String) oldName + "/" ;
		// oldContextName comes straight from context + oldName, e.g. "/a/" + "b" gives "/a/b/".
		// Binding that registry map under the new key keeps the parent binding and the registry
		// entry sharing one object.
		if ( this.jndiAgentServiceImpl.getData().containsKey( oldContextName ) ) element = this.jndiAgentServiceImpl.getData().get( oldContextName ) ;

		// 3. bind
		this.bind(context, newName, element) ;

		// 4. unbind
		this.unbind(context, oldName) ;

		// 5. move the registry entries of the sub-context and of those nested in it to the new name
		for ( String name : this.jndiAgentServiceImpl.getData().keySet().toArray( new String[0] ) )
			if ( name.startsWith( oldContextName ) )
				this.jndiAgentServiceImpl.getData().put( context + (String) newName + "/" + name.substring( oldContextName.length() ), this.jndiAgentServiceImpl.getData().remove( name ) ) ;

		// By here the registry entries have moved. With context "/a/", old "b" and new "c",
		// "/a/b/" became "/a/c/" and "/a/b/x/" became "/a/c/x/". The keys were copied to an array
		// first, so entries could be removed and added while looping.
		log.end() ;
	}

	/* UNBIND */
	public void unbind(Object context, Object name) throws NamingException {

		// Removes only the key from its parent map. Registry entries for a sub-context under that
		// key stay; destroySubcontext removes them after calling this. A missing key gives
		// NameNotFoundException; a missing context gives NotContextException.
		log.start() ;

		// 1. check
		if ( ! (name instanceof String) ) throw new InvalidNameException(  "Key must be non null and a String") ;
		if ( ! (context instanceof String) ) throw new InvalidNameException( "Context name must be non null and a String") ;
		if ( ( (String) name ).length()==0 ) throw new InvalidNameException( "You should retrieve this context " + context + " by another way" ) ;

		// 2. compile arguments
		String uriToParse = context+(String) name ;
		String contextName = uriToParse.substring( 0, uriToParse.lastIndexOf("/")+1 ) ;
		if ( uriToParse.lastIndexOf("/") == 0 ) contextName = (String) context ;
		String key = uriToParse.substring( uriToParse.lastIndexOf("/")+1 ) ;

		// 3. does this context exists ?
		if (  this.jndiAgentServiceImpl.getData().containsKey( contextName ) ) {

			// 4. lookup
			if ( ((HashMap<?,?>) this.jndiAgentServiceImpl.getData().get( contextName )).containsKey( key ) ) {

				HashMap<String, Object> currentContext = (HashMap<String, Object>) this.jndiAgentServiceImpl.getData().get( contextName ) ;

				currentContext.remove( key ) ;

				// 4.1 alter
				this.jndiAgentServiceImpl.getData().put( contextName, currentContext ) ;

			} else throw new NameNotFoundException( key + " is not bound in the context " + contextName ) ;

		} else throw new NotContextException( "Context "+ contextName +" does not exists" ) ;

		log.end() ;
	}

}
