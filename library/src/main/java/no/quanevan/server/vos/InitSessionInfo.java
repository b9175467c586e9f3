/*
 * Holds the parameters of a session start as plain strings, one field per parameter, with a getter
 * and setter for each and no validation or conversion. Every field starts null and stays null
 * until its setter runs, so callers must handle null for any value they read. Values such as
 * timeout, clientSessionTimeout and the show and suppress flags are kept as text, and this class
 * never parses them into numbers or booleans.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * Because the class is Serializable, every field must remain a serializable type; all current
 * fields are String.
 */
public class InitSessionInfo implements Serializable {
	/**
	 * Fixed at 1L; changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	private String operation;
	private String sifv;
	private String mifv;
	private String serverInfo;
	private String action;
	private String localeId;
	private String merchantURL;
	private String sid;
	private String certType;
	private String showUnderstanding;
	private String showConfirmation;
	private String userAgent;
	private String nextURL;
	private String certInfo;
	private String popParameters;
	private String popSignature;
	private String nonce;
	private String suppressBroadcast;
	private String extPDFDomain;
	/**
	 * Stored as text, so a caller reading it must parse it itself and must handle null or
	 * non-numeric values.
	 */
	private String timeout;
	private String merchantFEDomain;
	private String docDisplayMode;
	private String withCredentials;
	private String merchantFEAncestors;
	private String clientSessionTimeout;
	private String clientProxyURL;
	/**
	 * The key is kept as whatever string the caller supplies; no decoding or checking happens
	 * here.
	 */
	private String clientProxyPublicKey;
	private String clientVersion;
	private String helperURI;
	private String traceID;
	private String clientID;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSifv() {
		return sifv;
	}

	public void setSifv(String sifv) {
		this.sifv = sifv;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public String getMerchantURL() {
		return merchantURL;
	}

	public void setMerchantURL(String merchantURL) {
		this.merchantURL = merchantURL;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getShowUnderstanding() {
		return showUnderstanding;
	}

	public void setShowUnderstanding(String showUnderstanding) {
		this.showUnderstanding = showUnderstanding;
	}

	public String getShowConfirmation() {
		return showConfirmation;
	}

	public void setShowConfirmation(String showConfirmation) {
		this.showConfirmation = showConfirmation;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getNextURL() {
		return nextURL;
	}

	public void setNextURL(String nextURL) {
		this.nextURL = nextURL;
	}

	public String getMifv() {
		return mifv;
	}

	public void setMifv(String mifv) {
		this.mifv = mifv;
	}

	public String getHelperURI() {
		return helperURI;
	}

	public void setHelperURI(String helperURI) {
		this.helperURI = helperURI;
	}

	public String getPopSignature() {
		return popSignature;
	}

	public void setPopSignature(String popSignature) {
		this.popSignature = popSignature;
	}

	public String getPopParameters() {
		return popParameters;
	}

	public void setPopParameters(String popParameters) {
		this.popParameters = popParameters;
	}

	public String getCertInfo() {
		return certInfo;
	}

	public void setCertInfo(String certInfo) {
		this.certInfo = certInfo;
	}

	public String getTraceID() {
		return traceID;
	}

	public void setTraceID(String traceID) {
		this.traceID = traceID;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getSuppressBroadcast() {
		return suppressBroadcast;
	}

	public String getExtPDFDomain() {
		return extPDFDomain;
	}

	public void setExtPDFDomain(String extPDFDomain) {
		this.extPDFDomain = extPDFDomain;
	}

	/**
	 * This setter pairs with getSuppressBroadcast even though the extPDFDomain accessors sit
	 * between them, and both act on the one field.
	 */
	public void setSuppressBroadcast(String suppressBroadcast) {
		this.suppressBroadcast = suppressBroadcast;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getMerchantFEDomain() {
		return merchantFEDomain;
	}

	public void setMerchantFEDomain(String merchantFEDomain) {
		this.merchantFEDomain = merchantFEDomain;
	}

	public String getDocDisplayMode() {
		return docDisplayMode;
	}

	public void setDocDisplayMode(String docDisplayMode) {
		this.docDisplayMode = docDisplayMode;
	}

	public String getWithCredentials() {
		return withCredentials;
	}

	public void setWithCredentials(String withCredentials) {
		this.withCredentials = withCredentials;
	}

	public String getMerchantFEAncestors() {
		return merchantFEAncestors;
	}

	public void setMerchantFEAncestors(String merchantFEAncestors) {
		this.merchantFEAncestors = merchantFEAncestors;
	}

	/**
	 * Stored independently of timeout, so setting one never changes the other.
	 */
	public String getClientSessionTimeout() {
		return clientSessionTimeout;
	}

	public void setClientSessionTimeout(String clientSessionTimeout) {
		this.clientSessionTimeout = clientSessionTimeout;
	}

	public String getClientProxyURL() {
		return clientProxyURL;
	}

	public void setClientProxyURL(String clientProxyURL) {
		this.clientProxyURL = clientProxyURL;
	}

	public String getClientProxyPublicKey() {
		return clientProxyPublicKey;
	}

	public void setClientProxyPublicKey(String clientProxyPublicKey) {
		this.clientProxyPublicKey = clientProxyPublicKey;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * To add a new parameter, add a field with a getter and setter in the same style. Nothing else
	 * in this class refers to the fields, so no other code here needs updating.
	 */
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
}
