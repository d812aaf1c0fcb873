/*
 * Runs every test twice through NamingContextImpl. With local false it goes over JNDIConnection to
 * an agent that main starts in a daemon thread. With local true it goes over JNDILocalConnection
 * to a second agent in this JVM that is never started. Both agents live for the whole class, so
 * bindings left by one test stay. Each test uses names that no other test touches, and each agent
 * sees each test once.
 */
package org.ow2.petals.communication.jndi.client.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assume.assumeFalse;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NotContextException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.ow2.petals.communication.jndi.agent.DomainConfiguration;
import org.ow2.petals.communication.jndi.agent.JNDIAgentServiceImpl;

/* ## Every registry operation from a client: remote on the agent that main starts, and local ## */
@RunWith( Parameterized.class )
public class NamingContextImplTest {

	private static int port ;
	private static JNDIAgentServiceImpl localAgent ;

	@Parameters( name = "local={0}" )
	public static Object[] locals() {
		return new Object[] { false, true } ;
	}

	@Parameter
	public boolean local ;

	private Context root ;

	@BeforeClass
	public static void startAgent() throws Exception {

		// 1. the agent started by main on a free port
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			port = socket.getLocalPort() ;
		}
		// FutureTask lets main's checked IOException be thrown inside a Runnable. Any failure
		// stays in the task, so it shows only as the wait below timing out.
		Thread agent = new Thread( new FutureTask<Void>( () -> {
			JNDIAgentServiceImpl.main( new String[] { "localhost", String.valueOf( port ) } ) ;
			return null ;
		} ) ) ;
		// The thread is a daemon because start's accept loop never returns and would keep the JVM
		// alive after the tests.
		agent.setDaemon( true ) ;
		agent.start() ;

		// 2. wait until it answers
		Context remote = new NamingContextImpl( new Hashtable<Object,Object>(), new JNDIConnection( port, "localhost" ), "/", false ) ;
		// Up to 101 attempts, with 50 ms between them (about 5 s), until list succeeds. The
		// CommunicationException of the last attempt is rethrown.
		for ( int i = 0 ; ; i++ ) {
			try {
				remote.list( "/" ) ;
				break ;
			} catch ( CommunicationException e ) {
				if ( i == 100 ) throw e ;
				Thread.sleep( 50 ) ;
			}
		}

		// 3. an agent in this JVM for the local connection
		localAgent = new JNDIAgentServiceImpl( new DomainConfiguration( "localhost", port ) ) ;
	}

	@Before
	public void connect() {
		NamingConnection connection = this.local ? new JNDILocalConnection( localAgent ) : new JNDIConnection( port, "localhost" ) ;
		this.root = new NamingContextImpl( new Hashtable<Object,Object>(), connection, "/", this.local ) ;
	}

	/* BIND, REBIND, LOOKUP, RENAME, UNBIND */
	@Test
	public void bindings() throws Exception {

		this.root.bind( "x", "X" ) ;
		// rebind replaces X with X2, where bind on a taken name would throw.
		this.root.rebind( "x", "X2" ) ;
		assertEquals( "X2", this.root.lookup( "x" ) ) ;

		this.root.rename( new CompositeName( "x" ), new CompositeName( "y" ) ) ;
		assertEquals( "X2", this.root.lookup( "y" ) ) ;

		this.root.unbind( "y" ) ;
		assertThrows( NameNotFoundException.class, () -> this.root.lookup( "y" ) ) ;
	}

	/* LOOKUP LINK */
	@Test
	public void links() throws Exception {

		this.root.bind( "target", "T" ) ;
		this.root.bind( "link1", new LinkRef( "/target" ) ) ;
		this.root.bind( "link2", new LinkRef( "/link1" ) ) ;
		// lookupLink follows link2 to /link1 and link1 to /target, ending at the value "T".
		assertEquals( "T", this.root.lookupLink( "link2" ) ) ;
	}

	/* CREATE SUBCONTEXT, LIST, LIST BINDINGS, DESTROY SUBCONTEXT */
	@Test
	public void subcontexts() throws Exception {

		// 1. two levels, bound into through the returned context
		Context a = this.root.createSubcontext( "a" ) ;
		Context b = a.createSubcontext( "b" ) ;
		b.bind( "v", "V" ) ;
		assertEquals( "/a/b/", b.getNameInNamespace() ) ;

		// 2. listed as contexts, and usable as returned
		assertEquals( NamingContextImpl.class.getName(), Collections.list( this.root.list( "/" ) ).stream()
				.filter( pair -> pair.getName().equals( "a" ) ).findFirst().get().getClassName() ) ;
		// a holds only b, so the first binding is b. Its object is a working Context even when it
		// came over the socket.
		Binding binding = this.root.listBindings( "a" ).next() ;
		assertEquals( "b", binding.getName() ) ;
		assertEquals( "V", ( (Context) binding.getObject() ).lookup( "v" ) ) ;
		assertEquals( "V", ( (Context) this.root.lookup( "a/b" ) ).lookup( "v" ) ) ;

		// 3. an absolute name from a sub-context
		assertEquals( "/a/", ( (Context) b.lookup( "/a" ) ).getNameInNamespace() ) ;

		// 4. renamed with the context nested in it
		this.root.rename( "a", "c" ) ;
		Context cb = (Context) this.root.lookup( "c/b" ) ;
		assertEquals( "V", cb.lookup( "v" ) ) ;
		// b still names "/a/b/", which the rename removed, so its lookups now throw
		// NotContextException.
		assertThrows( NotContextException.class, () -> b.lookup( "v" ) ) ;

		// 5. destroyed with the context nested in it
		this.root.destroySubcontext( "c" ) ;
		assertThrows( NameNotFoundException.class, () -> this.root.lookup( "c" ) ) ;
		assertThrows( NotContextException.class, () -> cb.lookup( "v" ) ) ;
	}

	/* REGISTRY ERRORS */
	@Test
	public void errors() throws Exception {

		this.root.bind( "taken", "T" ) ;
		this.root.bind( "other", "O" ) ;
		assertThrows( NameAlreadyBoundException.class, () -> this.root.bind( "taken", "U" ) ) ;
		assertThrows( NameNotFoundException.class, () -> this.root.unbind( "free" ) ) ;
		assertThrows( InvalidNameException.class, () -> this.root.lookup( "" ) ) ;
		// "none" is not bound, so NotContextException is expected rather than
		// NameNotFoundException.
		assertThrows( NotContextException.class, () -> this.root.bind( "none/x", "X" ) ) ;

		// a taken name leaves the registry as it was
		assertThrows( NameAlreadyBoundException.class, () -> this.root.rename( "other", "taken" ) ) ;
		assertThrows( NameAlreadyBoundException.class, () -> this.root.createSubcontext( "taken" ) ) ;
		assertEquals( "O", this.root.lookup( "other" ) ) ;
		assertEquals( "T", this.root.lookup( "taken" ) ) ;
	}

	/* UNREACHABLE AGENT */
	@Test
	public void unreachable() throws Exception {

		// JNDILocalConnection has no socket to fail, so the local run is skipped.
		assumeFalse( this.local ) ;
		int closedPort ;
		// A port freed just before use has no listener, so the connection is refused and
		// JNDIConnection turns the IOException into a CommunicationException.
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			closedPort = socket.getLocalPort() ;
		}
		Context context = new NamingContextImpl( new Hashtable<Object,Object>(), new JNDIConnection( closedPort, "localhost" ), "/", false ) ;
		assertThrows( CommunicationException.class, () -> context.lookup( "x" ) ) ;
	}

}
