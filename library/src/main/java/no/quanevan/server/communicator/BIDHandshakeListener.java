/*
 * Counts completed SSL handshakes in a static counter that all instances share. The constructor
 * stores a host string, and the two getters return a verification flag and a certificate host
 * name, which nothing here sets.
 */
package no.quanevan.server.communicator;

import java.io.Serializable;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * 
 * Listener for completed SSL handshakes.
 * 
 */
public class BIDHandshakeListener implements
		HandshakeCompletedListener, Serializable{

	private static final long serialVersionUID = 1L;
	private String hostName = null;
	private boolean isHostNameVerified = false;
	private String certHostName = null;
	/**
	 * Static, so each handshake on any instance adds to the same count.
	 */
	private static int counter = 0;
	
	public BIDHandshakeListener(String host){
		hostName = host;
	}
	
	/**
	 * Method will be executed at Successful handshake.
	 */
	public void handshakeCompleted(HandshakeCompletedEvent e) {
		// Runs on every completed handshake. It only increments the shared counter and does not
		// look at the event.
		counter++;
	}

	public boolean isHostNameVerified() {
		return isHostNameVerified;
	}
	
	public String getHostName() {
		return certHostName;
	}
}
