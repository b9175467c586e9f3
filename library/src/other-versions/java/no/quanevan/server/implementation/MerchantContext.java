package no.quanevan.server.implementation;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.GrantedCertificatePolicy;

/**
 * The MerchantContext contains all objects and data the Merchant instance needs
 * to do its job.
 * 
 */
public class MerchantContext {

	private String merchantIdentifier = null;
	private String p12Keystore = null;
	private String httpProxyHost = null;
	private String httpProxyPort = null;
	private String httpProxyUsername = null;
	private String httpProxyPassword = null;
	private String vaProxyHost = null;
	private String vaProxyPort = null;
	private String vaProxyUsername = null;
	private String vaProxyPassword = null;
	private String tagProxyHost = null;
	private String tagProxyPort = null;
	private String tagProxyUsername = null;
	private String tagProxyPassword = null;
	private String mobileProxyHost = null;
	private String mobileProxyPort = null;
	private String mobileProxyUsername = null;
	private String mobileProxyPassword = null;
	private String mitmWebAddress = null;
	private String tokenStorage = "p12"; // Default tokenstorage is "p12"
	private boolean isInitialized = false;
	private X509Certificate authCert = null;
	private X509Certificate signCert = null;
	private PrivateKey signCertPrivKey = null;
	private PrivateKey authCertPrivKey = null;
	private PublicKey signCertPubKey = null;
	private PublicKey authCertPubKey = null;
	private X509Certificate[] signCertificateChain = null;
	private X509Certificate[] authCertificateChain = null;
	/**
	 * This list is replaced through initCertificateAccessList by both constructors, so it always
	 * starts with the default OID.
	 */
	private ArrayList<String> grantedCertificateAccessList = new ArrayList<String>();
	private ArrayList<GrantedCertificatePolicy> grantedCertificatePolicies = new ArrayList<GrantedCertificatePolicy>();
	private X509Certificate bankIdRootCertificate = null;
	private X509Certificate[] alternativeBankIdRootCertificates = null;
	private String supportedBankIDCarriers = null;
	private String supportedBankIDCertTypes = null;
	private Env environment = null;
	private String signerCertCN = null;
	/**
	 * Stays -1 until setSlot is called; neither constructor sets it.
	 */
	private int slot = -1;
	private byte[] authPrivKeyLabel = null;
	private byte[] signPrivKeyLabel = null;
	private String tokenUserPIN = null;
	private boolean isRAContext = false;
	private X509Certificate signerCertIssuer = null;
	private String commTimeout = "10000";
	private String vaPort = null;
	private boolean vaSSLDisabled = false;
	/**
	 * Stays 0 until setCertificateKeySize is called; neither constructor sets it.
	 */
	private int certificateKeySize;
	private String truststore = null;
	private TrustManager[] trustManagers = null;
	private String logPropFile = null;
	private String loggerName = null;
	private BIDLogger logger = null;
	private boolean runRegisterSSLProvider = false;
	private HashMap<String,ArrayList<String>> dictionaryMap = new HashMap<String,ArrayList<String>>();
	private HashMap<String,Long> dictionaryTimeStampMap = new HashMap<String,Long>();	

	/**
	 * Default constructor
	 */
	public MerchantContext() {
		// Only the policy list is set up here. Every other field keeps its declared default, for
		// example tokenStorage "p12", slot -1, commTimeout "10000" and certificateKeySize 0.
		initCertificateAccessList();
	}

	/**
	 * Constructor
	 * Will add the default policy OID "2.16.578.1.16.1.5.1" to the List of
	 * policies the merchant instance will allow.
	 */
	public MerchantContext(String merchantName, String p12Keystore,
			String webAddress, String proxyHost, String proxyPort,
			String proxyUsername, String proxyPassword, String vaProxyHost,
			String vaProxyPort, String vaProxyUsername, String vaProxyPassword,
			String tagProxyHost, String tagProxyPort, String tagProxyUsername,
			String tagProxyPassword, String mobileProxyHost,
			String mobileProxyPort, String mobileProxyUsername,
			String mobileProxyPassword, String tokenUserPIN, String timeout,
			String vaPort, boolean vaSSLDisabled, String truststore, String logPropFile, String loggerName, boolean runRegisterSSLProvider) {
		this.merchantIdentifier = merchantName;
		this.p12Keystore = p12Keystore;
		this.mitmWebAddress = webAddress;
		this.httpProxyHost = proxyHost;
		this.httpProxyPort = proxyPort;
		this.httpProxyUsername = proxyUsername;
		this.httpProxyPassword = proxyPassword;
		this.vaProxyHost = vaProxyHost;
		this.vaProxyPort = vaProxyPort;
		this.vaProxyUsername = vaProxyUsername;
		this.vaProxyPassword = vaProxyPassword;
		this.tagProxyHost = tagProxyHost;
		this.tagProxyPort = tagProxyPort;
		this.tagProxyUsername = tagProxyUsername;
		this.tagProxyPassword = tagProxyPassword;
		this.mobileProxyHost = mobileProxyHost;
		this.mobileProxyPort = mobileProxyPort;
		this.mobileProxyUsername = mobileProxyUsername;
		this.mobileProxyPassword = mobileProxyPassword;
		this.tokenUserPIN = tokenUserPIN;
		// A null timeout keeps the default "10000". Every other argument is stored as given, null
		// included.
		if(null != timeout){
			this.commTimeout = timeout;
		}
		this.vaPort = vaPort;
		this.vaSSLDisabled = vaSSLDisabled;
		this.truststore = truststore;
		this.logPropFile = logPropFile;
		this.loggerName = loggerName;
		this.runRegisterSSLProvider = runRegisterSSLProvider;
		initCertificateAccessList();
	}

	/**
	 * Initiates a new ArrayList<String> () to hold the policies allowed for the
	 * merchant instance. Will immediately add the default policy OID to the
	 * list.
	 */
	public void initCertificateAccessList() {
		// A new list replaces the old one rather than clearing it. A list obtained earlier from
		// getCertificatePolicyAccessList keeps its entries and no longer reflects this context.
		// grantedCertificatePolicies is left as it is, so after a call the two lists can disagree.
		this.grantedCertificateAccessList = new ArrayList<String>();
		// Right after this call the default OID sits at index 0. getGrantedPoliciesAsString skips
		// it wherever it appears.
		this.grantedCertificateAccessList.add("2.16.578.1.16.1.5.1");
	}

	/**
	 * Will build a String representation of the granted policies, where the
	 * entries are separated by a comma ",". The default policy OID is left out.
	 */
	public String getGrantedPoliciesAsString() {
		// Null is returned only if the list field is null. Neither constructor nor
		// initCertificateAccessList leaves it null.
		if (null == this.grantedCertificateAccessList) {
			return null;
		}

		StringBuffer buffer = new StringBuffer(100);
		for (int i = 0; i < this.grantedCertificateAccessList.size(); i++) {
			String currOID = this.grantedCertificateAccessList.get(i);

			// Skip the default policy OID
			if ("2.16.578.1.16.1.5.1".equals(currOID)) {
				continue;
			}

			// The comma goes before every OID written after the first one. The buffer length check
			// keeps the skipped default OID at index 0 from causing a leading comma. For
			// ["2.16.578.1.16.1.5.1", "A", "B"] the result is "A,B". With only the default OID in
			// the list it is the empty string, not null.
			if (i > 0) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
			}
			buffer.append(currOID);
		}
		return buffer.toString();
	}

	/**
	 * Utility method to check if the oid entered by the user of this class
	 * already exists in the granted OID list
	 * 
	 * @param oid
	 * @return true if the oid is already in the list
	 */
	private boolean oidExists(String oid) {
		for (int i = 0; i < this.grantedCertificateAccessList.size(); i++) {
			String oidInList = this.grantedCertificateAccessList.get(i);
			if (oid.equals(oidInList))
				return true;
		}
		return false;
	}

	/**
	 * Adds a new certificate policy to the internal list(s) that keep track of
	 * those
	 * 
	 * @param policy
	 */
	public void addGrantedCertificatePolicy(GrantedCertificatePolicy policy) {
		if (null == policy) {
			return;
		}

		// The duplicate check runs against the OID access list, not against
		// grantedCertificatePolicies. A policy whose OID was already added through the String
		// overload is never stored as an object, and neither is one carrying the default OID.
		String oid = policy.getCertificatePolicyOID();

		// We don't want to add the same policy twice
		if (oidExists(oid)) {
			return;
		}

		this.grantedCertificatePolicies.add(policy);
		this.grantedCertificateAccessList.add(oid);

		// Reset the cached supported carriers and cert types
		this.supportedBankIDCarriers = null;
		this.supportedBankIDCertTypes = null;
	}

	/**
	 * Adds a new certificate policy to the internal list(s) that keep track of
	 * those
	 * 
	 * @param certificatePolicyOID
	 */
	public void addGrantedCertificatePolicy(String certificatePolicyOID) {
		if (null == certificatePolicyOID) {
			return;
		}

		// We don't want to add the same policy twice
		if (oidExists(certificatePolicyOID)) {
			return;
		}

		// Only the OID list grows here. grantedCertificatePolicies and the supportedBankIDCarriers
		// and supportedBankIDCertTypes fields are left as they are.
		this.grantedCertificateAccessList.add(certificatePolicyOID);
	}

	/**
	 * Will remove a certificate policy from the internal List(s)
	 * 
	 * @param oid
	 */
	public void removeGrantedCertificatePolicy(String oid) {
		if (null == oid) {
			return;
		}

		boolean foundOid = false;
		// Only the first equal entry is removed. grantedCertificatePolicies is not touched, so a
		// policy object added earlier stays in that list after its OID is gone. The default OID
		// can be removed this way as well.
		for (int i = 0; i < this.grantedCertificateAccessList.size(); i++) {
			String currOID = this.grantedCertificateAccessList.get(i);
			if (currOID.equals(oid)) {
				this.grantedCertificateAccessList.remove(i);
				foundOid = true;
				break;
			}
		}
		if (!foundOid) {
			return;
		}
	}

	public String getSupportedBankIDCarriers() {
		// Always the fixed value "NC", whatever policies have been granted.
		return "NC";
	}

	public String getSupportedBankIDCertTypes() {
		// Built anew on every call from the current OID list, so it always matches the latest adds
		// and removes.
		return getGrantedPoliciesAsString();
	}

	public String getAppletTagCacheLocation() {
		// Always null. setAppletTagCacheLocation stores nothing, so a value set there is never
		// returned.
		return null;
	}

	public String getHttpProxyPassword() {
		return httpProxyPassword;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public String getHttpProxyPort() {
		return httpProxyPort;
	}

	public String getHttpProxyUsername() {
		return httpProxyUsername;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	public String getMitmWebAddress() {
		return mitmWebAddress;
	}

	public String getP12Keystore() {
		return p12Keystore;
	}

	/**
	 * Does nothing; the cache location is not stored.
	 * 
	 * @param cacheLocation
	 */
	public void setAppletTagCacheLocation(String cacheLocation) {
	}

	public void setHttpProxyPassword(String httpProxyPassword) {
		this.httpProxyPassword = httpProxyPassword;
	}

	public void setHttpProxyHost(String proxyHost) {
		this.httpProxyHost = proxyHost;
	}

	public void setHttpProxyPort(String proxyPort) {
		this.httpProxyPort = proxyPort;
	}

	public void setHttpProxyUsername(String proxyUsername) {
		this.httpProxyUsername = proxyUsername;
	}

	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public void setMerchantIdentifier(String merchantIdentifier) {
		this.merchantIdentifier = merchantIdentifier;
	}

	public void setMitmWebAddress(String mitmWebAddress) {
		this.mitmWebAddress = mitmWebAddress;
	}

	public void setP12Keystore(String p12Keystore) {
		this.p12Keystore = p12Keystore;
	}

	public PublicKey getAuthCertPubKey() {
		return authCertPubKey;
	}

	public X509Certificate getSignCert() {
		return signCert;
	}

	public PrivateKey getSignCertPrivKey() {
		return signCertPrivKey;
	}

	public PublicKey getSignCertPubKey() {
		return signCertPubKey;
	}

	public void setAuthCertPubKey(PublicKey authCertPubKey) {
		this.authCertPubKey = authCertPubKey;
	}

	public void setSignCert(X509Certificate signCert) {
		this.signCert = signCert;
	}

	public void setSignCertPrivKey(PrivateKey signCertPrivKey) {
		this.signCertPrivKey = signCertPrivKey;
	}

	public void setSignCertPubKey(PublicKey signCertPubKey) {
		this.signCertPubKey = signCertPubKey;
	}

	public X509Certificate getAuthCert() {
		return authCert;
	}

	public PrivateKey getAuthCertPrivKey() {
		return authCertPrivKey;
	}

	public void setAuthCert(X509Certificate authCert) {
		this.authCert = authCert;
	}

	public void setAuthCertPrivKey(PrivateKey authCertPrivKey) {
		this.authCertPrivKey = authCertPrivKey;
	}

	/**
	 * The stored array itself is returned, so changes to its elements show up in this context.
	 */
	public X509Certificate[] getAuthCertificateChain() {
		return authCertificateChain;
	}

	/**
	 * The stored array itself is returned, so changes to its elements show up in this context.
	 */
	public X509Certificate[] getSignCertificateChain() {
		return signCertificateChain;
	}

	public void setAuthCertificateChain(X509Certificate[] authCertificateChain) {
		this.authCertificateChain = authCertificateChain;
	}

	public void setSignCertificateChain(X509Certificate[] signCertificateChain) {
		this.signCertificateChain = signCertificateChain;
	}

	/**
	 * Returns the live list, so changes made through it take effect here without the null and
	 * duplicate checks of the add methods.
	 */
	public List<String> getCertificatePolicyAccessList() {
		return this.grantedCertificateAccessList;
	}

	public String getTokenStorage() {
		return tokenStorage;
	}

	public void setTokenStorage(String tokenStorage) {
		this.tokenStorage = tokenStorage;
	}

	public X509Certificate getBankIdRootCertificate() {
		return this.bankIdRootCertificate;
	}

	public void setBankIdRootCertificate(X509Certificate rootCert) {
		this.bankIdRootCertificate = rootCert;
	}

	public Env getEnvironment() {
		return this.environment;
	}

	public void setEnvironment(Env env) {
		this.environment = env;
	}

	public String getSignerCertCN() {
		return signerCertCN;
	}

	public void setSignerCertCN(String signerCertCN) {
		this.signerCertCN = signerCertCN;
	}

	public byte[] getAuthPrivKeyLabel() {
		return authPrivKeyLabel;
	}

	public byte[] getSignPrivKeyLabel() {
		return signPrivKeyLabel;
	}

	public int getSlot() {
		return slot;
	}

	public void setAuthPrivKeyLabel(byte[] authPrivKeyLabel) {
		this.authPrivKeyLabel = authPrivKeyLabel;
	}

	public void setSignPrivKeyLabel(byte[] signPrivKeyLabel) {
		this.signPrivKeyLabel = signPrivKeyLabel;

	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public String getTokenUserPIN() {
		return tokenUserPIN;
	}

	public void setTokenUserPIN(String tokenUserPIN) {
		this.tokenUserPIN = tokenUserPIN;
	}

	/**
	 * This method indicates whether or not this is an RA Context
	 * 
	 * @return boolean true if this is a context for an RA
	 */
	public boolean isRAContext() {
		return isRAContext;
	}

	/**
	 * This method can be used to tell if the context we work with is an RA
	 * context
	 * 
	 * @param raContext
	 */
	public void setRAContext(boolean raContext) {
		this.isRAContext = raContext;
	}

	/**
	 * @return the signerCertIssuer
	 */
	public X509Certificate getSignerCertIssuer() {
		return signerCertIssuer;
	}

	/**
	 * @param signerCertIssuer
	 *            the signerCertIssuer to set
	 */
	public void setSignerCertIssuer(X509Certificate signerCertIssuer) {
		this.signerCertIssuer = signerCertIssuer;
	}

	/**
	 * 
	 * @return The commTimeout
	 */
	public String getCommTimeout() {
		return commTimeout;
	}

	/**
	 * 
	 * @param commTimeout
	 *            the timeout to set
	 */
	public void setCommTimeout(String commTimeout) {
		this.commTimeout = commTimeout;
	}

	/**
	 * The port number (as a string) to use for the VA
	 * 
	 * @return the vaPort
	 */
	public String getVaPort() {
		return this.vaPort;
	}

	public void setVaPort(String vaPort) {
		this.vaPort = vaPort;
	}

	/**
	 * @return the vaSSLDisabled
	 */
	public boolean isVASSLDisabled() {
		return vaSSLDisabled;
	}

	/**
	 * @param vaSSLDisabled
	 *            the vaSSLDisabled to set
	 */
	public void setVaSSLDisabled(boolean vaSSLDisabled) {
		this.vaSSLDisabled = vaSSLDisabled;
	}

	/**
	 * @return password for VA tunnel
	 */
	public String getVAProxyPassword() {
		return vaProxyPassword;
	}

	/**
	 * @return host for VA tunnel
	 */
	public String getVAProxyHost() {
		return vaProxyHost;
	}

	/**
	 * @return port for VA tunnel
	 */
	public String getVAProxyPort() {
		return vaProxyPort;
	}

	/**
	 * @return username for VA tunnel
	 */
	public String getVAProxyUsername() {
		return vaProxyUsername;
	}

	/**
	 * @param vaProxyPassword
	 *            password for VA tunnel
	 */
	public void setVAProxyPassword(String vaProxyPassword) {
		this.vaProxyPassword = vaProxyPassword;
	}

	/**
	 * @param vaProxyHost
	 *            host for VA tunnel
	 */
	public void setVAProxyHost(String vaProxyHost) {
		this.vaProxyHost = vaProxyHost;
	}

	/**
	 * @param vaProxyPort
	 *            port for VA tunnel
	 */
	public void setVAProxyPort(String vaProxyPort) {
		this.vaProxyPort = vaProxyPort;
	}

	/**
	 * @param vaProxyUsername
	 *            username for VA tunnel
	 */
	public void setVAProxyUsername(String vaProxyUsername) {
		this.vaProxyUsername = vaProxyUsername;
	}

	public String getTagProxyPassword() {
		return tagProxyPassword;
	}

	public String getTagProxyHost() {
		return tagProxyHost;
	}

	public String getTagProxyPort() {
		return tagProxyPort;
	}

	public String getTagProxyUsername() {
		return tagProxyUsername;
	}

	public void setTagProxyPassword(String tagProxyPassword) {
		this.tagProxyPassword = tagProxyPassword;
	}

	public void setTagProxyHost(String tagProxyHost) {
		this.tagProxyHost = tagProxyHost;
	}

	public void setTagProxyPort(String tagProxyPort) {
		this.tagProxyPort = tagProxyPort;
	}

	public void setTagProxyUsername(String tagProxyUsername) {
		this.tagProxyUsername = tagProxyUsername;
	}

	/**
	 * @return the mobileProxyPassword
	 */
	public String getMobileProxyPassword() {
		return mobileProxyPassword;
	}

	/**
	 * @return the mobileProxyHost
	 */
	public String getMobileProxyHost() {
		return mobileProxyHost;
	}

	/**
	 * @return the mobileProxyPort
	 */
	public String getMobileProxyPort() {
		return mobileProxyPort;
	}

	/**
	 * @return the mobileProxyUsername
	 */
	public String getMobileProxyUsername() {
		return mobileProxyUsername;
	}

	/**
	 * @param mobileProxyPassword
	 *            the mobileProxyPassword to set
	 */
	public void setMobileProxyPassword(String mobileProxyPassword) {
		this.mobileProxyPassword = mobileProxyPassword;
	}

	/**
	 * @param mobileProxyHost
	 *            the mobileProxyHost to set
	 */
	public void setMobileProxyHost(String mobileProxyHost) {
		this.mobileProxyHost = mobileProxyHost;
	}

	/**
	 * @param mobileProxyPort
	 *            the mobileProxyPort to set
	 */
	public void setMobileProxyPort(String mobileProxyPort) {
		this.mobileProxyPort = mobileProxyPort;
	}

	/**
	 * @param mobileProxyUsername
	 *            the mobileProxyUsername to set
	 */
	public void setMobileProxyUsername(String mobileProxyUsername) {
		this.mobileProxyUsername = mobileProxyUsername;
	}

	public void setCertificateKeySize(int certificateKeySize) {
		this.certificateKeySize = certificateKeySize;
	}

	public int getCertificateKeySize() {
		return this.certificateKeySize;
	}

	public String getTrustStore() {
		return this.truststore;
	}

	public void setAlternativeBankIdRootCertificate(
			X509Certificate[] alternativeBankIdRootCertificate) {
		this.alternativeBankIdRootCertificates = alternativeBankIdRootCertificate;
	}

	public X509Certificate[] getAlternativeBankIdRootCertificate() {
		return this.alternativeBankIdRootCertificates;
	}

	public void setTrustManagers(TrustManager[] tmf) {
		this.trustManagers = tmf;
	}

	public TrustManager[] getTrustManagers() {
		return this.trustManagers;
	}

	public String getLogPropFile() {
		return logPropFile;
	}

	public void setLogPropFile(String logPropFile) {
		this.logPropFile = logPropFile;
	}

	public void setMerchantLogger(BIDLogger merchantlogger) {
		this.logger = merchantlogger;
	}

	public BIDLogger getLogger() {
		return this.logger;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * Returns the live map, so changes made through it bypass updateDictionaryMap.
	 */
	public HashMap<String, ArrayList<String>> getDictionaryMap() {
		return dictionaryMap;
	}

	/**
	 * Returns the live map, so changes made through it bypass updateTimeStampMap.
	 */
	public HashMap<String, Long> getDictionaryTimeStampMap() {
		return dictionaryTimeStampMap;
	}

	/**
	 * put replaces any dictionary already stored for the same locale. The timestamp map is not
	 * touched here and changes only through updateTimeStampMap.
	 */
	public void updateDictionaryMap(String locale, ArrayList<String> dictionary) {
		this.dictionaryMap.put(locale, dictionary);
		
	}

	/**
	 * put replaces any earlier timestamp stored for the same locale.
	 */
	public void updateTimeStampMap(String locale, long currentTimeMillis) {
		this.dictionaryTimeStampMap.put(locale, new Long(currentTimeMillis));
		
	}

	public void setRunRegisterSSLProvider(boolean runRegisterSSLProvider) {
		this.runRegisterSSLProvider = runRegisterSSLProvider;
	}

	public boolean isRunRegisterSSLProvider() {
		return runRegisterSSLProvider;
	}

}
