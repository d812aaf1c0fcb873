/*
 * Calls RegistryUtil directly on an agent's map, with no socket. JUnit builds a new instance for
 * each test, so each test starts from a registry holding only "/".
 */
package org.ow2.petals.communication.jndi.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.naming.NameAlreadyBoundException;

import org.junit.Test;
import org.ow2.petals.communication.jndi.agent.DomainConfiguration;
import org.ow2.petals.communication.jndi.agent.JNDIAgentServiceImpl;

/* ## Registry rules, on the agent's registry map ## */
public class RegistryUtilTest {

	private JNDIAgentServiceImpl agent = new JNDIAgentServiceImpl( new DomainConfiguration( "localhost", 0 ) ) ;
	/**
	 * A second RegistryUtil over the same agent, so it works on the map that getData returns.
	 */
	private RegistryUtil registry = new RegistryUtil( this.agent ) ;

	/* CREATE SUBCONTEXT on a taken name */
	@Test
	public void createSubcontextOnTakenNameKeepsRegistry() throws Exception {

		this.registry.createSubcontext( "/", "a" ) ;
		this.registry.bind( "/a/", "x", "X" ) ;
		// The failed createSubcontext must leave "/a/" and its binding intact: list still shows
		// the single name x.
		assertThrows( NameAlreadyBoundException.class, () -> this.registry.createSubcontext( "/", "a" ) ) ;
		assertEquals( 1, this.registry.list( "/", "a" ).length ) ;

		this.registry.bind( "/", "y", "Y" ) ;
		assertThrows( NameAlreadyBoundException.class, () -> this.registry.createSubcontext( "/", "y" ) ) ;
		assertEquals( "Y", this.registry.lookup( "/", "y", true ) ) ;
	}

	/* RENAME onto a taken name */
	@Test
	public void renameOntoTakenNameKeepsOldBinding() throws Exception {

		this.registry.createSubcontext( "/", "a" ) ;
		this.registry.bind( "/a/", "x", "X" ) ;
		this.registry.bind( "/a/", "z", "Z" ) ;
		// Renaming x onto the taken z throws, and x stays bound to X.
		assertThrows( NameAlreadyBoundException.class, () -> this.registry.rename( "/a/", "x", "z", true ) ) ;
		assertEquals( "X", this.registry.lookup( "/a/", "x", true ) ) ;
	}

	/* LOOKUP of a one-segment absolute name */
	@Test
	public void lookupAbsoluteNameIgnoresContext() throws Exception {

		this.registry.createSubcontext( "/", "a" ) ;
		this.registry.bind( "/", "y", "Y" ) ;
		// An absolute one-segment name such as "/y" resolves from the root, even from "/a/".
		assertEquals( "Y", this.registry.lookup( "/a/", "/y", true ) ) ;
	}

	/* DESTROY SUBCONTEXT keeps a sibling that shares the prefix */
	@Test
	public void destroySubcontextKeepsPrefixSibling() throws Exception {

		this.registry.createSubcontext( "/", "b" ) ;
		this.registry.createSubcontext( "/b/", "c" ) ;
		this.registry.createSubcontext( "/", "bc" ) ;
		this.registry.destroySubcontext( "/", "b" ) ;
		assertTrue( this.agent.getData().containsKey( "/bc/" ) ) ;
		// Destroying "/b/" also removes "/b/c/" but not "/bc/", whose key begins with "/b" but not
		// with "/b/". Only "/" and "/bc/" remain, hence size 2.
		assertEquals( 2, this.agent.getData().size() ) ;
	}

}
