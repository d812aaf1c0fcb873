package org.ow2.petals.communication.jndi.agent;

/* ## Host and port the JNDI agent serves on ## */
public class DomainConfiguration {

	private String jndiHost ;
	private int jndiPort ;

	/**
	 * The values are kept as given; start() resolves the host and binds the port, and port 0 there
	 * takes any free port.
	 */
	public DomainConfiguration ( String jndiHost, int jndiPort ) {

		this.jndiHost = jndiHost ;
		this.jndiPort = jndiPort ;
	}

	public String getJndiHost() {
		return this.jndiHost ;
	}

	public int getJndiPort() {
		return this.jndiPort ;
	}

}
