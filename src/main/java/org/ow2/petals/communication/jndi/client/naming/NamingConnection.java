package org.ow2.petals.communication.jndi.client.naming;

import javax.naming.NamingException;

/* ## The way a context sends an operation to the JNDI agent ## */
public interface NamingConnection {

	/**
	 * Runs the registry operation of this name with these arguments and returns its result.
	 */
	Object invoke(String operation, Object... args) throws NamingException ;

}
