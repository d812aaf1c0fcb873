/*
 * Keeps the naming registry in one map keyed by context name and runs registry operations on it.
 * start serves one request for each accepted connection: it reads an operation name and an
 * argument array, runs them through invoke, which calls the RegistryUtil method of that name, and
 * writes back the NamingException or null, then the result or null. A client in the same JVM calls
 * invoke directly instead. main reads host and port, then stays in start's loop.
 */
package org.ow2.petals.communication.jndi.agent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.ow2.petals.communication.jndi.agent.util.RegistryUtil;
import org.ow2.petals.util.LoggingUtil;

/* ## JNDI agent: holds the registry and serves its operations ## */
public class JNDIAgentServiceImpl {

	private static final Logger LOGGER = Logger.getLogger( JNDIAgentServiceImpl.class.getName() ) ;

	/**
	 * The registry: context names ending in "/" to the map of each context.
	 */
	private Map<String,Object> data = new ConcurrentHashMap<String,Object>() ;
	private LoggingUtil log = new LoggingUtil( LOGGER ) ;
	private DomainConfiguration domainConfiguration ;
	private RegistryUtil registryUtil ;

	/**
	 * The root map is put before RegistryUtil is built, so the registry holds "/" before any
	 * operation can reach it.
	 */
	public JNDIAgentServiceImpl ( DomainConfiguration domainConfiguration ) {

		this.domainConfiguration = domainConfiguration ;

		// the root context exists from the start
		this.data.put( "/", new HashMap<String,Object>() ) ;

		this.registryUtil = new RegistryUtil( this ) ;
	}

	public Map<String,Object> getData() {
		return this.data ;
	}

	public LoggingUtil getLog() {
		return this.log ;
	}

	public DomainConfiguration getDomainConfiguration() {
		return this.domainConfiguration ;
	}

	/* INVOKE */
	public Object invoke(String operation, Object[] args) throws NamingException {

		// the RegistryUtil operation of the same name, with the arguments as they come
		switch ( operation ) {
			// args[0] is always the calling context's name, in the order NamingContextImpl sends.
			// A shorter array throws ArrayIndexOutOfBoundsException, which start logs.
			case "bind" : this.registryUtil.bind( args[0], args[1], args[2] ) ; return null ;
			case "rebind" : this.registryUtil.rebind( args[0], args[1], args[2] ) ; return null ;
			case "unbind" : this.registryUtil.unbind( args[0], args[1] ) ; return null ;
			case "rename" : this.registryUtil.rename( args[0], args[1], args[2], (Boolean) args[3] ) ; return null ;
			case "lookup" : return this.registryUtil.lookup( args[0], args[1], (Boolean) args[2] ) ;
			case "lookupLink" : return this.registryUtil.lookupLink( args[0], args[1], (Boolean) args[2] ) ;
			case "createSubcontext" : return this.registryUtil.createSubcontext( args[0], args[1] ) ;
			case "destroySubcontext" : this.registryUtil.destroySubcontext( args[0], args[1] ) ; return null ;
			case "list" : return this.registryUtil.list( args[0], args[1] ) ;
			case "listBindings" : return this.registryUtil.listBindings( args[0], args[1], (Boolean) args[2] ) ;
			// OperationNotSupportedException is a NamingException, so start sends it back to the
			// client rather than logging it.
			default : throw new OperationNotSupportedException( operation ) ;
		}
	}

	/* START */
	public void start() throws IOException {

		// 1. listen on the JNDI host and port
		try ( ServerSocket serverSocket = new ServerSocket( this.domainConfiguration.getJndiPort(), 50,
				InetAddress.getByName( this.domainConfiguration.getJndiHost() ) ) ) {

			LOGGER.info( "JNDI agent listening on " + serverSocket.getLocalSocketAddress() ) ;

			// 2. one request for each connection: operation and arguments in, exception and result out
			while ( true ) {
				// The socket closes after one reply, so each client call has to open its own
				// connection.
				try ( Socket socket = serverSocket.accept() ) {

					// The input stream is read first, in the order the client writes: operation,
					// then arguments.
					ObjectInputStream in = new ObjectInputStream( socket.getInputStream() ) ;
					String operation = (String) in.readObject() ;
					Object[] args = (Object[]) in.readObject() ;

					Object result = null ;
					NamingException exception = null ;
					try {
						result = this.invoke( operation, args ) ;
					} catch ( NamingException e ) {
						exception = e ;
					}

					ObjectOutputStream out = new ObjectOutputStream( socket.getOutputStream() ) ;
					// The exception slot is written even when null, so the client can always read
					// two objects in this order.
					out.writeObject( exception ) ;
					out.writeObject( result ) ;
					out.flush() ;

				} catch ( IOException | ClassNotFoundException | RuntimeException e ) {
					// A failed request is logged and the loop goes on; the client sees its stream
					// end, which JNDIConnection reports as a CommunicationException.
					LOGGER.log( Level.WARNING, "Request failed", e ) ;
				}
			}
		}
	}

	/* MAIN */
	public static void main(String[] args) throws IOException {

		// 1. domain configuration: JNDI host, then port
		if ( args.length != 2 ) {
			System.err.println( "Usage: JNDIAgentServiceImpl <host> <port>" ) ;
			System.exit( 1 ) ;
		}
		DomainConfiguration domainConfiguration = new DomainConfiguration( args[0], Integer.parseInt( args[1] ) ) ;

		// 2. create the agent and serve until the process is stopped
		new JNDIAgentServiceImpl( domainConfiguration ).start() ;
	}

}
