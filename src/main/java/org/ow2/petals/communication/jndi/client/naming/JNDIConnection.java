package org.ow2.petals.communication.jndi.client.naming;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/* ## Connection to the JNDI agent's server at host:port ## */
public class JNDIConnection implements NamingConnection, Serializable {

	private static final long serialVersionUID = 1L ;

	private int port ;
	private String host ;

	public JNDIConnection ( int port, String host ) {

		this.port = port ;
		this.host = host ;
	}

	/* INVOKE */
	public Object invoke(String operation, Object... args) throws NamingException {

		// 1. a socket for this call
		try ( Socket socket = new Socket( this.host, this.port ) ) {

			// 2. send operation and arguments
			ObjectOutputStream out = new ObjectOutputStream( socket.getOutputStream() ) ;
			// Each call gets a new socket, because the agent reads only one request per
			// connection.
			out.writeObject( operation ) ;
			out.writeObject( args ) ;
			out.flush() ;

			// 3. read the exception thrown in the registry, rethrown from here, then the result
			ObjectInputStream in = new ObjectInputStream( socket.getInputStream() ) ;
			NamingException exception = (NamingException) in.readObject() ;
			// fillInStackTrace replaces the agent-side stack with this call's, so the trace points
			// at the caller. The exception's type and message stay as thrown.
			if ( exception != null ) throw (NamingException) exception.fillInStackTrace() ;
			return in.readObject() ;

		} catch ( IOException | ClassNotFoundException e ) {
			// Any I/O or class failure becomes a CommunicationException with the cause kept as its
			// root cause. This includes no agent listening, or an agent that closed without
			// replying.
			CommunicationException exception = new CommunicationException( "JNDI agent at " + this.host + ":" + this.port + ": " + e ) ;
			exception.setRootCause( e ) ;
			throw exception ;
		}
	}

}
