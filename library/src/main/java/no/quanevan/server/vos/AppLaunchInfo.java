/*
 * Carries a group of text values and one SignatureAndData reference as a serializable bean that
 * can be stored or sent as a unit. Each instance field starts as null and is read and written
 * through a plain getter and setter pair. There is no validation, conversion or check between
 * fields, so callers decide what each text value means. toString reports only one field, and the
 * uri field is reached through accessors whose names differ from it.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

public class AppLaunchInfo  implements Serializable {
	
	
	/**
	 * Fixed stream identifier: Java serialization rejects previously written instances if this
	 * number changes, so keep it unless old serialized data may be dropped.
	 */
	private static final long serialVersionUID = -5826587799582563080L;
	
	private String clientType = null;
	private String userAgent = null;
	private String userProfile = null;	
	private String action = null;
	private String url = null;
	private String nextURL = null;
	private String sid = null;
	private String certType = null;
	private String infoFromServer = null;	
	private String clientInfoFromServer = null;
	private String exceptionInfoFromServer = null;
	/**
	 * Kept as text even though it names a duration. Nothing here parses or range-checks it, so a
	 * non-numeric value is stored as is and only fails where a caller converts it.
	 */
	private String timeout = null;
	
	/**
	 * These display flags are Strings rather than booleans, so they are null until set and
	 * otherwise hold whatever text the caller stored, which this class does not interpret.
	 */
	private String showUnderStanding= null;
	private String showConfirmation= null;
	private String showBigWindow= null;
	private String popInfo= null;
	private String popParameters= null;
	private String popSignature= null;

	private String mitm= null;
	private String mifv= null;
	
	/**
	 * The only non-String field. The setter stores the caller's reference, so later changes to
	 * that object are visible through the getter.
	 */
	private SignatureAndData signatureAndData= null;
	
	private String traceID = null;
	
	/**
	 * Exposed as getAppLaunchUri and setAppLaunchUri, not getUri, so bean-style property mapping
	 * sees it as appLaunchUri.
	 */
	private String uri = null;
	private String appLaunchParams = null;
	
	public SignatureAndData getSignatureAndData() {
		return signatureAndData;
	}
	public void setSignatureAndData(SignatureAndData signatureAndData) {
		this.signatureAndData = signatureAndData;
	}
	
	public String getClientType() {
		return clientType;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setClientType(String clientType) {
		this.clientType = clientType;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public String getAction() {
		return action;
	}
	public String getNextURL() {
		return nextURL;
	}
	public String getSid() {
		return sid;
	}
	public String getUrl() {
		return url;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public void setNextURL(String nextURL) {
		this.nextURL = nextURL;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getInfoFromServer() {
		return infoFromServer;
	}
	public String getClientInfoFromServer() {
		return clientInfoFromServer;
	}
	public String getExceptionInfoFromServer() {
		return exceptionInfoFromServer;
	}
	public void setInfoFromServer(String infoFromServer) {
		this.infoFromServer = infoFromServer;
	}
	public void setClientInfoFromServer(String clientInfoFromServer) {
		this.clientInfoFromServer = clientInfoFromServer;
	}
	public void setExceptionInfoFromServer(String exceptionInfoFromServer) {
		this.exceptionInfoFromServer = exceptionInfoFromServer;
	}
	/**
	 * Prints only the action: action "login" gives "Action     : login\n" and an unset action
	 * gives "Action     : null\n". Every other field, including sid, is left out of the output.
	 */
	public String toString () {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Action     : ").append(this.action).append("\n");
		
		return buf.toString();
	}
	
	
	public String getCertType() {
		return certType;
	}
	
	public void setCertType(String certType) {
		this.certType = certType;
	}
	
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	
	
	public String getShowConfirmation() {
		return showConfirmation;
	}
	public String getShowBigWindow() {
		return showBigWindow;
	}
	public String getShowUnderStanding() {
		return showUnderStanding;
	}
	public void setShowConfirmation(String showConfirmation) {
		this.showConfirmation = showConfirmation;
	}
	public void setShowBigWindow(String showBigWindow) {
		this.showBigWindow = showBigWindow;
	}
	public void setShowUnderStanding(String showUnderStanding) {
		this.showUnderStanding = showUnderStanding;
	}
	
	public String getPopInfo() {
		return popInfo;
	}
	public void setPopInfo(String popInfo) {
		this.popInfo = popInfo;
	}
	public String getPopParameters() {
		return popParameters;
	}
	public void setPopParameters(String popParameters) {
		this.popParameters = popParameters;
	}
	public String getPopSignature() {
		return popSignature;
	}
	public void setPopSignature(String popSignature) {
		this.popSignature = popSignature;
	}
	public String getMitm() {
		return mitm;
	}
	public void setMitm(String mitm) {
		this.mitm = mitm;
	}
	public String getMifv() {
		return mifv;
	}
	public void setMifv(String mifv) {
		this.mifv = mifv;
	}
	
	public String getTraceID() {
		return traceID;
	}
	public void setTraceID(String traceID) {
		this.traceID = traceID;
	}
	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
	public String getUserProfile() {
		return userProfile;
	}
	
	public String getAppLaunchUri() {
		return uri;
	}
	public void setAppLaunchUri(String uri) {
		this.uri = uri;
	}
	
	public void setAppLaunchParams(String appLaunchParams) {
		this.appLaunchParams = appLaunchParams;
	}
	public String getAppLaunchParams() {
		return appLaunchParams;
	}
}
