/*
 * Holds the parameters of one mobile request as a mutable, serializable bean. A caller fills it
 * through the setters, and later code reads the same values back through the getters; nothing is
 * validated or derived in between. Every String field starts as null and both boolean flags start
 * as true, so an instance that is only constructed asks for an alias check and synchronous
 * communication.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

public class MobileInfo implements Serializable{

	/**
	 * Serial Version
	 */
	private static final long serialVersionUID = 1L;
	private String action = null;
	private String locale = null;
	private String url = null;
	private String certType = null;
	private String callback = null;
	private String timeout = null;
	private String sid = null;
	private String phoneNumber = null;
	private String phoneAlias = null;
	private String countryCode = null;
	/**
	 * Defaults to true, so the check stays on unless setDoAliasCheck(false) is called.
	 */
	private boolean doAliasCheck = true;
	/**
	 * Also defaults to true; both setDoSynchronusCommunication and the differently spelled
	 * setDoSynhcronusCommunication write this one field.
	 */
	private boolean doSynchronusCommunication = true;
	private String merchantReference = null;
	private String mitm = null;
	private String mifv = null;
	private String popSignature = null;
	private String popInfo = null;
	private String popParameters = null;
	
	public MobileInfo() {
		
	}
	
	public String getMerchantReference() {
		return merchantReference;
	}
	/**
	 * Reference from merchant application
	 */
	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Although deprecated, the value is still stored and returned unchanged, so callers that set
	 * it keep getting it back.
	 */
	@Deprecated
	public String getTimeout() {
		return timeout;
	}

	@Deprecated
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * The parameter name differs from the field, but the value lands in countryCode exactly as
	 * given, with no format check and null allowed.
	 */
	public void setCountryCode(String country) {
		this.countryCode = country;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean getDoAliasCheck() {
		return doAliasCheck;
	}

	/**
	 * Overwrites the default true, and getDoAliasCheck() then returns exactly this value.
	 */
	public void setDoAliasCheck(boolean aliasCheckRequired) {
		doAliasCheck = aliasCheckRequired;
	}

	public String getPhoneAlias() {
		return phoneAlias;
	}

	public void setPhoneAlias(String phoneAlias) {
		this.phoneAlias = phoneAlias;
	}

	public boolean getDoSynchronusCommunication() {
		return doSynchronusCommunication;
	}

	public void setDoSynchronusCommunication(boolean doSynchronusCommunication) {
		this.doSynchronusCommunication = doSynchronusCommunication;
	}
	/**
	 * Same as {@link #setDoSynchronusCommunication(boolean)}
	 */
	public void setDoSynhcronusCommunication(boolean doSynchronusCommunication) {
		// Delegates instead of assigning the field directly, so both spellings go through one
		// setter and anything added there applies to both.
		setDoSynchronusCommunication(doSynchronusCommunication);
	}

	public void setMifv(String mifv) {
		this.mifv = mifv;
	}

	public void setMitm(String mitm) {
		this.mitm = mitm;
	}

	/**
	 * The parameter is named signature, but it is stored in popSignature as given;
	 * getPopSignature() returns the same reference.
	 */
	public void setPopSignature(String signature) {
		this.popSignature = signature;
	}

	public String getMitm() {
		return mitm;
	}

	public String getMifv() {
		return mifv;
	}

	public String getPopSignature() {
		return popSignature;
	}

	/**
	 * Get popInfo
	 * 
	 * @return POP Info
	 */
	public String getPopInfo() {
		return popInfo;
	}

	/**
	 * Set popInfo
	 */
	public void setPopInfo(String popInfo) {
		this.popInfo = popInfo;
	}

	public String getPopParameters() {
		return popParameters;
	}

	public void setPopParameters(String popParameters) {
		this.popParameters = popParameters;
	}
}
