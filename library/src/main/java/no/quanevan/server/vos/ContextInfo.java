/*
 * Carries signer, merchant, environment, mode and policy strings plus a MerchantContext between
 * callers as a serializable value object; each field starts null and changes only through its
 * setter, and no setter validates or copies its argument.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

import no.quanevan.server.implementation.MerchantContext;

/**
 * Serializing this object also serializes merchantContext. If that object's class isn't
 * Serializable, writeObject throws NotSerializableException.
 */
public class ContextInfo implements Serializable {
	
	
	/**
	 * Changing this number makes streams written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7347984886599412521L;
	
	private String signerCertificateCommonName = null;
	private String merchantName = null;
	private String bankidEnvironment = null;
	private String mode = null;
	/**
	 * The granted policies are held as a single string and are not split or parsed here.
	 */
	private String grantedCertificatePolicies= null;
	
	/**
	 * Held by reference, so changes made to the MerchantContext after setMerchantContext are seen
	 * through getMerchantContext.
	 */
	private MerchantContext merchantContext = null;
	

	public String getBankidEnvironment() {
		return bankidEnvironment;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public String getSignerCertificateCommonName() {
		return signerCertificateCommonName;
	}

	/**
	 * Accepts any value, including null or an empty string, with no check against known
	 * environments.
	 */
	public void setBankidEnvironment(String bankIDEnv) {
		this.bankidEnvironment = bankIDEnv;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public void setSignerCertificateCommonName(String commonName) {
		this.signerCertificateCommonName = commonName;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getGrantedCertificatePolicies() {
		return grantedCertificatePolicies;
	}
	public void setGrantedCertificatePolicies(String certificatePolicies) {
		this.grantedCertificatePolicies = certificatePolicies;
	}
	public void setMerchantContext(MerchantContext context) {
		this.merchantContext = context;
	}
	
	public MerchantContext getMerchantContext() {
		return merchantContext;
	}
}
