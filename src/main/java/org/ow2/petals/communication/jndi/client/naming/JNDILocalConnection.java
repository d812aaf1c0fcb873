/*
 * Runs each registry operation on an agent object in this JVM by calling its invoke directly, so
 * arguments and results pass as references, with no socket or serialization.
 */
package org.ow2.petals.communication.jndi.client.naming;

import javax.naming.NamingException;

import org.ow2.petals.communication.jndi.agent.JNDIAgentServiceImpl;

/* ## Connection to the JNDI agent in this JVM ## */
public class JNDILocalConnection implements NamingConnection {

	private JNDIAgentServiceImpl jndiAgentServiceImpl ;

	public JNDILocalConnection ( JNDIAgentServiceImpl jndiAgentServiceImpl ) {

		this.jndiAgentServiceImpl = jndiAgentServiceImpl ;
	}

	/* INVOKE */
	public Object invoke(String operation, Object... args) throws NamingException {

		return this.jndiAgentServiceImpl.invoke( operation, args ) ;
	}

}
