/*
 * Groups an environment name, four DNS strings and two X509 root certificates as a serializable
 * bean. The values are set either field by field or all at once through the six-argument
 * constructor.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class Env implements Serializable {
	private static final long serialVersionUID = 1L;

	private String env= null;
	private String tagserverDNS= null;
	private String clientsDNS= null;
	private String mgmfeDNS= null;
	private String mgmfeUtilDNS= null;
		
	private X509Certificate bankIDRootCert2048 = null;
	private X509Certificate bankIDRootCert4096 = null;
	
	/**
	 * Leaves every field null. The two certificates have no setters, so after this constructor
	 * they stay null.
	 */
	public Env() {	}
	
	public Env(String env, String tagDNS, String clientDNS, String mgmfeDNS, String mgmfeUtilDNS, X509Certificate[] certs) {
		this.env = env;
		tagserverDNS = tagDNS;
		clientsDNS = clientDNS;
		this.mgmfeDNS = mgmfeDNS;
		this.mgmfeUtilDNS = mgmfeUtilDNS;

		// Takes certs[0] as the 2048 certificate and certs[1] as the 4096 certificate. An array
		// shorter than two throws ArrayIndexOutOfBoundsException, a null array throws
		// NullPointerException, and further entries are ignored.
		bankIDRootCert2048 = certs[0];
		bankIDRootCert4096 = certs[1];
	}


	public String getClientsDNS() {
		return clientsDNS;
	}
	public String getEnv() {
		return env;
	}
	public String getTagserverDNS() {
		return tagserverDNS;
	}
	public void setClientsDNS(String clientsDNS) {
		this.clientsDNS = clientsDNS;
	}
	public void setEnv(String env) {
		this.env = env;
	}
	public void setTagserverDNS(String tagserverDNS) {
		this.tagserverDNS = tagserverDNS;
	}

	public String getMgmfeDNS() {
		return mgmfeDNS;
	}

	public void setMgmfeDNS(String mgmfeDNS) {
		this.mgmfeDNS = mgmfeDNS;
	}

	public String getMgmfeUtilDNS() {
		return mgmfeUtilDNS;
	}

	public void setMgmfeUtilDNS(String mgmfeUtilDNS) {
		this.mgmfeUtilDNS = mgmfeUtilDNS;
	}

	public X509Certificate getBankIDRootCert2048() {
		return bankIDRootCert2048;
	}

	public X509Certificate getBankIDRootCert4096() {
		return bankIDRootCert4096;
	}

	
}
