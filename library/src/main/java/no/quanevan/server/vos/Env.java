/*
 * Holds per-environment settings: an environment name, four DNS strings, two root certificates and
 * a key store, all null until set. The seven-argument constructor fills every field at once. The
 * two certificates have no setters, so only that constructor can assign them.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import no.quanevan.server.crypto.KeyStore;

public class Env implements Serializable {

	private static final long serialVersionUID = 1L;

	private String env = null;
	private String serviceHostDNS = null;
	private String sdmDNS = null;
	private String mgmfeDNS = null;
	private String mgmfeUtilDNS = null;
	private X509Certificate bankIDRootCert2048 = null;
	private X509Certificate bankIDRootCert4096 = null;
	private KeyStore keystore = null;

	public Env() {
	}

	/**
	 * rootCerts must hold at least two entries: index 0 becomes the 2048 certificate and index 1
	 * the 4096 one. Any further entries are ignored, and a shorter or null array throws.
	 */
	public Env(String env, String serviceHostDNS, String sdmDNS, String mgmfeDNS, String mgmfeUtilDNS,
			X509Certificate[] rootCerts, KeyStore keyStore) {
		this.env = env;
		this.serviceHostDNS = serviceHostDNS;
		this.sdmDNS = sdmDNS;
		this.mgmfeDNS = mgmfeDNS;
		this.mgmfeUtilDNS = mgmfeUtilDNS;
		this.bankIDRootCert2048 = rootCerts[0];
		this.bankIDRootCert4096 = rootCerts[1];
		this.keystore = keyStore;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String string) {
		env = string;
	}

	public String getMgmfeDNS() {
		return mgmfeDNS;
	}

	public void setMgmfeDNS(String string) {
		mgmfeDNS = string;
	}

	public String getMgmfeUtilDNS() {
		return mgmfeUtilDNS;
	}

	public void setMgmfeUtilDNS(String string) {
		mgmfeUtilDNS = string;
	}

	public X509Certificate getBankIDRootCert2048() {
		return bankIDRootCert2048;
	}

	public X509Certificate getBankIDRootCert4096() {
		return bankIDRootCert4096;
	}

	public String getServiceHostDNS() {
		return serviceHostDNS;
	}

	public void setServiceHostDNS(String serviceHostDNS) {
		this.serviceHostDNS = serviceHostDNS;
	}

	public String getSdmDNS() {
		return sdmDNS;
	}

	public void setSdmDNS(String sdmDNS) {
		this.sdmDNS = sdmDNS;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

}
