package no.quanevan.server.interfaces;

import java.util.List;

/**
 * Server-wide application context holding the certificate policy access list.
 */


public interface IApplicationContext {

	/**
	 * Gets the INFO field of the access list certificates. Typically the CN or
	 * a substring that identifies the certificate.
	 */
	public List<String> getCertificatePolicyAccessList();
	
	/**
	 * Adds a certificate identifier/info/CN (typically a substring of the subject)
	 * to the list of certificates allowed to access this application/web service.
	 */
	public void addAccessListEntry(String certInfo);

	
}
