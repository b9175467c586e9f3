/*
 * Holds a merchant's configuration as a mutable bean of strings and flags. It covers identity and
 * keystore, a general proxy plus separate VA, tag and mobile proxies, a communication timeout, a
 * trust store, logging, and an SSL provider switch. Every value is stored and returned as given,
 * with no parsing or validation, so ports and the timeout stay strings that consuming code must
 * convert. Most fields start null; the exceptions are contextMode "p12", commTimeout "10000",
 * vaPort "443", and the two booleans, which start false.
 */
package no.quanevan.server.vos;

public class MerchantConfig {

	private String merchantName = null;
	private String merchantKeystore = null;
	private String keystorePassword = null;
	private String webAddresses = null;
	private String tagcacheLocation = null;
	/**
	 * Each proxy group keeps both a combined settings string and separate host, port, user and
	 * password fields. The class never derives one form from the other, so setting only the
	 * settings string leaves host and port null.
	 */
	private String proxyServerSettings = null;
	private String proxyAuthenticationSettings = null;
	private String vaProxyServerSettings = null;
	private String vaProxyAuthenticationSettings = null;
	private String tagProxyServerSettings = null;
	private String tagProxyAuthenticationSettings = null;
	private String mobileProxyServerSettings = null;
	private String mobileProxyAuthenticationSettings = null;
	private String grantedPolicies = null;
	/**
	 * The default "p12" holds until setContextMode is called. Calling it with null replaces the
	 * default rather than restoring it.
	 */
	private String contextMode = "p12";
	private String tokenUserPIN = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String proxyUser = null;
	private String proxyPwd = null;
	private String vaProxyHost = null;
	private String vaProxyPort = null;
	private String vaProxyUser = null;
	private String vaProxyPwd = null;
	private String tagProxyHost = null;
	private String tagProxyPort = null;
	private String tagProxyUser = null;
	private String tagProxyPwd = null;
	private String mobileProxyHost = null;
	private String mobileProxyPort = null;
	private String mobileProxyUser = null;
	private String mobileProxyPwd = null;
	/**
	 * This is a String, default "10000", with no check that it is numeric. A malformed value only
	 * fails in code that converts it.
	 */
	private String commTimeout = "10000";
	/**
	 * The default "443" is a String, and setVAPort replaces it without any range or format check.
	 */
	private String vaPort = "443";
	/**
	 * Starts false; this class only records the flag and returns it from isVASSLDisabled().
	 */
	private boolean vaSSLDisabled = false;
	private String trustStore = null;
	private String logPropFile = null;
	private String loggerName = null;
	private boolean runRegisterSSLProvider = false;
	
	public MerchantConfig() {
		
	}

	public String getContextMode() {
		return contextMode;
	}

	public String getGrantedPolicies() {
		return grantedPolicies;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getMerchantKeystore() {
		return merchantKeystore;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getProxyAuthenticationSettings() {
		return proxyAuthenticationSettings;
	}

	public String getProxyServerSettings() {
		return proxyServerSettings;
	}

	/**
	 * @deprecated TagCache is deprecated.
	 */
	@Deprecated
	public String getTagcacheLocation() {
		// Still returns whatever setTagcacheLocation stored, even though both accessors are
		// deprecated.
		return tagcacheLocation;
	}

	public String getWebAddresses() {
		return webAddresses;
	}

	public void setContextMode(String contextMode) {
		this.contextMode = contextMode;
	}

	/**
	 * Policies are kept as one String. Any splitting into individual policies is left to the code
	 * that reads it.
	 */
	public void setGrantedPolicies(String grantedPolicies) {
		this.grantedPolicies = grantedPolicies;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public void setMerchantKeystore(String merchantKeystore) {
		this.merchantKeystore = merchantKeystore;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setProxyAuthenticationSettings(String proxyAuthenticationSettings) {
		this.proxyAuthenticationSettings = proxyAuthenticationSettings;
	}

	public void setProxyServerSettings(String proxyServerSettings) {
		this.proxyServerSettings = proxyServerSettings;
	}

	/**
	* @deprecated TagCache is deprecated.
	*/
	@Deprecated
	public void setTagcacheLocation(String tagcacheLocation) {
		this.tagcacheLocation = tagcacheLocation;
	}

	public void setWebAddresses(String webAddresses) {
		this.webAddresses = webAddresses;
	}

	public String getTokenUserPIN() {
		return tokenUserPIN;
	}

	/**
	 * The parameter is named token, but the value is stored in tokenUserPIN.
	 */
	public void setTokenUserPIN(String token) {
		this.tokenUserPIN = token;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyPwd() {
		return proxyPwd;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getCommTimeout() {
		return commTimeout;
	}

	public void setCommTimeout(String commTimeout) {
		this.commTimeout = commTimeout;
	}

	/**
	 * The accessors use upper-case VA while the field is vaPort. Standard JavaBeans introspection
	 * therefore exposes the property as "VAPort", not "vaPort", and the other VA accessors follow
	 * the same pattern.
	 */
	public void setVAPort(String port) {
		vaPort = port;
	}

	public String getVAPort() {
		return vaPort;
	}

	public void setVASSLDisabled(boolean disabled) {
		vaSSLDisabled = disabled;
	}

	public boolean isVASSLDisabled() {
		return vaSSLDisabled;
	}

	/**
	 * This is independent of vaProxyHost and vaProxyPort; setting this string does not fill those
	 * fields.
	 */
	public void setVAProxyServerSettings(String vaProxyServerSettings) {
		this.vaProxyServerSettings = vaProxyServerSettings;
	}

	public String getVAProxyServerSettings(){
		return vaProxyServerSettings;
	}

	/**
	 * Stored apart from tagProxyHost and tagProxyPort, which keep their own values or null.
	 */
	public void setTagProxyServerSettings(String tagProxyServerSettings) {
		this.tagProxyServerSettings = tagProxyServerSettings;
	}

	public String getTagProxyServerSettings(){
		return tagProxyServerSettings;
	}

	/**
	 * Stored apart from mobileProxyHost and mobileProxyPort, which are not derived from it.
	 */
	public void setMobileProxyServerSettings(String mobileProxyServerSettings) {
		this.mobileProxyServerSettings = mobileProxyServerSettings;
	}

	public String getMobileProxyServerSettings(){
		return mobileProxyServerSettings;
	}

	public String getVAProxyAuthenticationSettings() {
		return vaProxyAuthenticationSettings;
	}

	public void setVAProxyAuthenticationSettings(String vaProxyAuthenticationSettings) {
		this.vaProxyAuthenticationSettings = vaProxyAuthenticationSettings;
	}

	public String getTagProxyAuthenticationSettings() {
		return tagProxyAuthenticationSettings;
	}

	public void setTagProxyAuthenticationSettings(String tagProxyAuthenticationSettings) {
		this.tagProxyAuthenticationSettings = tagProxyAuthenticationSettings;
	}

	public String getMobileProxyAuthenticationSettings() {
		return mobileProxyAuthenticationSettings;
	}

	public void setMobileProxyAuthenticationSettings(String mobileProxyAuthenticationSettings) {
		this.mobileProxyAuthenticationSettings = mobileProxyAuthenticationSettings;
	}

	/**
	 * Returns null until setVAProxyHost is called; it is not taken from
	 * getVAProxyServerSettings().
	 */
	public String getVAProxyHost() {
		return vaProxyHost;
	}

	public String getVAProxyPort() {
		return vaProxyPort;
	}

	public void setVAProxyHost(String vaProxyHost) {
		this.vaProxyHost = vaProxyHost;
	}

	public void setVAProxyPort(String vaProxyPort) {
		this.vaProxyPort = vaProxyPort;
	}

	public String getVAProxyPwd() {
		return vaProxyPwd;
	}

	public String getVAProxyUser() {
		return vaProxyUser;
	}

	/**
	 * Passwords for each proxy group sit in plain String fields for the object's lifetime, and
	 * nothing in this class clears them.
	 */
	public void setVAProxyPwd(String vaProxyPwd) {
		this.vaProxyPwd = vaProxyPwd;
	}

	public void setVAProxyUser(String vaProxyUser) {
		this.vaProxyUser = vaProxyUser;
	}

	/**
	 * Returns null until setTagProxyHost is called, whatever getTagProxyServerSettings() holds.
	 */
	public String getTagProxyHost() {
		return tagProxyHost;
	}

	public String getTagProxyPort() {
		return tagProxyPort;
	}

	public void setTagProxyHost(String tagProxyHost) {
		this.tagProxyHost = tagProxyHost;
	}

	public void setTagProxyPort(String tagProxyPort) {
		this.tagProxyPort = tagProxyPort;
	}

	public String getTagProxyPwd() {
		return tagProxyPwd;
	}

	public String getTagProxyUser() {
		return tagProxyUser;
	}

	public void setTagProxyPwd(String tagProxyPwd) {
		this.tagProxyPwd = tagProxyPwd;
	}

	public void setTagProxyUser(String tagProxyUser) {
		this.tagProxyUser = tagProxyUser;
	}

	/**
	 * Returns null until setMobileProxyHost is called, independent of the mobile settings string.
	 */
	public String getMobileProxyHost() {
		return mobileProxyHost;
	}

	public String getMobileProxyPort() {
		return mobileProxyPort;
	}

	public void setMobileProxyHost(String mobileProxyHost) {
		this.mobileProxyHost = mobileProxyHost;
	}

	public void setMobileProxyPort(String mobileProxyPort) {
		this.mobileProxyPort = mobileProxyPort;
	}

	public String getMobileProxyPwd() {
		return mobileProxyPwd;
	}

	public String getMobileProxyUser() {
		return mobileProxyUser;
	}

	public void setMobileProxyPwd(String mobileProxyPwd) {
		this.mobileProxyPwd = mobileProxyPwd;
	}

	public void setMobileProxyUser(String mobileProxyUser) {
		this.mobileProxyUser = mobileProxyUser;
	}

	/**
	 * The trust store value is stored as given; this class neither opens it nor checks that it
	 * exists.
	 */
	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	/**
	 * Stored as given; the class itself reads no logging configuration from this value.
	 */
	public String getLogPropFile() {
		return logPropFile;
	}

	public void setLogPropFile(String logPropFile) {
		this.logPropFile = logPropFile;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * The default is false, and isRunRegisterSSLProvider() just reports the stored flag without
	 * registering anything itself.
	 */
	public void setRunRegisterSSLProvider(boolean runRegisterSSLProvider) {
		this.runRegisterSSLProvider = runRegisterSSLProvider;
	}

	public boolean isRunRegisterSSLProvider() {
		return runRegisterSSLProvider;
	}

}
