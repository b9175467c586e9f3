/*
 * Holds one merchant's settings and loaded credentials: a general HTTP proxy; proxy, timeout and
 * request-factory slots for the VA, SDM, mobile and service-host channels; the auth and sign
 * certificates with their keys and chains; token-slot data, trust managers, a logger and
 * per-locale dictionary caches. Nearly every member is a plain getter or setter, so other code
 * fills the context step by step and sets the initialized flag itself. Both constructors seed the
 * granted certificate policy list with the default OID 2.16.578.1.16.1.5.1. The add methods extend
 * it without duplicates, and the cert-types string is derived from it on each call, leaving the
 * default out.
 */
package no.quanevan.server.implementation;

import com.google.api.client.http.HttpRequestFactory;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.GrantedCertificatePolicy;

/**
 * Holds the configuration and the initialized certificate and key data of a merchant.
 */
public class MerchantContext {

    /**
     * Set from the constructor's merchantName argument or through setMerchantIdentifier.
     */
    private String merchantIdentifier = null;

    private String p12Keystore = null;

    private String httpProxyHost = null;

    /**
     * Ports are held as the strings given; nothing here parses or checks them.
     */
    private String httpProxyPort = null;

    private String httpProxyUsername = null;

    private String httpProxyPassword = null;

    /**
     * Stored as text. It starts as the string form of the library default, and only the full
     * constructor and setCommTimeout change it.
     */
    private String commTimeout = String.valueOf(JServerConstants.COMMUNICATION_TIMEOUT_MILLIS_DEFAULT);

    private String vaProxyHost = null;

    private String vaProxyPort = null;

    private String vaProxyUsername = null;

    private String vaProxyPassword = null;

    private String vaPort = null;

    private boolean vaSSLDisabled = false;

    /**
     * Unlike commTimeout, this has no default and stays null until setVaCommTimeout is called; the
     * same holds for the SDM, mobile and service-host timeouts.
     */
    private String vaCommTimeout = null;
    /**
     * Never built here: it stays null until setVAHttpRequestFactory supplies a Google HTTP client
     * factory, and neither constructor touches it or the other three channel factories.
     */
    private HttpRequestFactory vaHttpRequestFactory;

    private String sdmProxyHost = null;

    private String sdmProxyPort = null;

    private String sdmProxyUsername = null;

    private String sdmProxyPassword = null;

    private String sdmCommTimeout = null;
    private HttpRequestFactory sdmHttpRequestFactory;

    private String mobileProxyHost = null;

    private String mobileProxyPort = null;

    private String mobileProxyUsername = null;

    private String mobileProxyPassword = null;

    private String mobileCommTimeout = null;
    private HttpRequestFactory mobileHttpRequestFactory;

    private String serviceHostProxyHost = null;

    private String serviceHostProxyPort = null;

    private String serviceHostProxyUsername = null;

    private String serviceHostProxyPassword = null;

    private String serviceHostCommTimeout = null;
    private HttpRequestFactory serviceHostHttpRequestFactory;

    /**
     * Filled from the constructor's webAddress argument.
     */
    private String mitmWebAddress = null;

    /*
     * What storage to use for the certificate tokens in use. Defaults to "p12".
     */
    private String tokenStorage = "p12";

    /**
     * Stays false until setInitialized(true) is called; no method here sets it on its own.
     */
    private boolean isInitialized = false;

    /**
     * Certificates and keys start null; nothing here loads them, and they arrive only through
     * their setters.
     */
    private X509Certificate authCert = null;

    private X509Certificate signCert = null;

    private PrivateKey signCertPrivKey = null;

    private PrivateKey authCertPrivKey = null;

    private PublicKey signCertPubKey = null;

    private PublicKey authCertPubKey = null;

    private X509Certificate[] signCertificateChain = null;

    private X509Certificate[] authCertificateChain = null;

    /**
     * Holds the granted OID strings. It is seeded by initCertificateAccessList and handed out live
     * by getCertificatePolicyAccessList, so outside changes to the returned list alter this
     * context.
     */
    private ArrayList<String> grantedCertificateAccessList = new ArrayList<String>();

    /**
     * Filled only by the GrantedCertificatePolicy overload of addGrantedCertificatePolicy. The
     * String overload, removeGrantedCertificatePolicy and initCertificateAccessList leave it as it
     * is, so it can fall out of step with the OID list.
     */
    private ArrayList<GrantedCertificatePolicy> grantedCertificatePolicies = new ArrayList<GrantedCertificatePolicy>();

    /*
     * The public root certificate from BankID.
     */
    private X509Certificate bankIdRootCertificate = null;

    private X509Certificate[] alternativeBankIdRootCertificates = null;

    /**
     * The type of supported BankID device carriers.
     *
     */
    private String supportedBankIDCarriers = null;

    /**
     * The supported BankID certificate types.
     *
     */
    private String supportedBankIDCertTypes = null;

    private Env environment = null;

    /*
     * The CN of the signer certificate.
     */
    private String signerCertCN = null;

    /**
     * Stays -1 until setSlot is called.
     */
    private int slot = -1;

    /**
     * Key labels are kept as raw byte arrays and are stored and returned by reference.
     */
    private byte[] authPrivKeyLabel = null;

    private byte[] signPrivKeyLabel = null;

    private String tokenUserPIN = null;

    /*
     * Whether this is a registration authority context.
     */
    private boolean isRAContext = false;

    private X509Certificate signerCertIssuer = null;

    /**
     * Stays 0 until setCertificateKeySize is called.
     */
    private int certificateKeySize;

    /*
     * The truststore to use.
     */
    private String truststore = null;

    /**
     * Null until setTrustManagers is called; the truststore string above is only kept as given and
     * is never turned into these here.
     */
    private TrustManager[] trustManagers = null;

    /*
     * The log properties file to use.
     */
    private String logPropFile = null;

    /*
     * The name of the logger (BIDLogger implementation) to use.
     */
    private String loggerName = null;

    /**
     * The cached logger; it is null until setMerchantLogger or the first getLogger call fills it.
     */
    private BIDLogger logger = null;

    /**
     * Only recorded here; it is set by the full constructor or by setRunRegisterSSLProvider.
     */
    private boolean runRegisterSSLProvider = false;
    /**
     * Holds the dictionaries for the different languages.
     */
    private HashMap<String, ArrayList<String>> dictionaryMap = new HashMap<String, ArrayList<String>>();
    /**
     * Keyed by the same locale strings as dictionaryMap but written separately by
     * updateTimeStampMap, so the two maps agree only if callers update both; nothing here removes
     * entries from either.
     */
    private HashMap<String, Long> dictionaryTimeStampMap = new HashMap<String, Long>();

    /**
     * Leaves every field at its initializer and seeds the policy list with the default OID.
     */
    public MerchantContext() {
        super();
        initCertificateAccessList();
    }

    /**
     * Copies each argument straight into its field. Note the renames: merchantName goes to
     * merchantIdentifier, webAddress to mitmWebAddress, and proxyHost, proxyPort, proxyUsername
     * and proxyPassword to the general httpProxy fields. Per-channel timeouts, request factories,
     * certificates and keys are left unset.
     */
    public MerchantContext(String merchantName, String p12Keystore, String webAddress, String proxyHost,
                           String proxyPort, String proxyUsername, String proxyPassword, String vaProxyHost, String vaProxyPort,
                           String vaProxyUsername, String vaProxyPassword, String serviceHostProxyHost, String serviceHostProxyPort,
                           String serviceHostProxyUsername, String serviceHostProxyPassword, String sdmProxyHost,
                           String sdmProxyPort,  String sdmProxyUsername,  String sdmProxyPassword,
                           String mobileProxyHost, String mobileProxyPort, String mobileProxyUsername,
                           String mobileProxyPassword, String tokenUserPIN, String timeout, String vaPort,
                           boolean vaSSLDisabled, String truststore, String logPropFile, String loggerName,
                           boolean runRegisterSSLProvider) {
        super();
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
        this.serviceHostProxyHost = serviceHostProxyHost;
        this.serviceHostProxyPort = serviceHostProxyPort;
        this.serviceHostProxyUsername = serviceHostProxyUsername;
        this.serviceHostProxyPassword = serviceHostProxyPassword;
        this.sdmProxyHost = sdmProxyHost;
        this.sdmProxyPort = sdmProxyPort;
        this.sdmProxyUsername = sdmProxyUsername;
        this.sdmProxyPassword = sdmProxyPassword;
        this.mobileProxyHost = mobileProxyHost;
        this.mobileProxyPort = mobileProxyPort;
        this.mobileProxyUsername = mobileProxyUsername;
        this.mobileProxyPassword = mobileProxyPassword;
        this.tokenUserPIN = tokenUserPIN;
        // The field's initializer has already set the default string, which is passed to
        // StringUtil.defaultString together with the timeout argument.
        this.commTimeout = StringUtil.defaultString(timeout, this.commTimeout);
        this.vaPort = vaPort;
        this.vaSSLDisabled = vaSSLDisabled;
        this.truststore = truststore;
        this.logPropFile = logPropFile;
        this.loggerName = loggerName;
        this.runRegisterSSLProvider = runRegisterSSLProvider;
        // Runs after all the assignments and replaces the list created by the field initializer
        // with one holding just the default OID.
        initCertificateAccessList();
    }

    /**
     * Discards the current OID list and starts a new one containing only 2.16.578.1.16.1.5.1, so
     * any OIDs added earlier are lost while grantedCertificatePolicies keeps its entries. A list
     * obtained earlier from getCertificatePolicyAccessList still refers to the old object.
     */
    public void initCertificateAccessList() {
        grantedCertificateAccessList = new ArrayList<String>();
        grantedCertificateAccessList.add("2.16.578.1.16.1.5.1");
    }

    /**
     * Joins every OID except the default with commas: it prefixes each with a comma, then drops
     * the leading comma at the end. For example, the list [2.16.578.1.16.1.5.1, A, B] builds
     * ",A,B" and returns "A,B". A list holding only the default, or an empty list, returns "". The
     * 100 is only the builder's initial capacity.
     */
    public String getGrantedPoliciesAsString() {
        StringBuilder sb = new StringBuilder(100);
        for (String currOID : grantedCertificateAccessList) {
            if (!("2.16.578.1.16.1.5.1".equals(currOID))) {
                sb.append(",").append(currOID);
            }
        }
        return sb.length() == 0 ? "" : sb.substring(1);
    }

    /**
     * Ignores null and any policy whose OID is already in the access list, including an OID added
     * earlier through the String overload; otherwise it records both the policy object and its
     * OID.
     */
    public void addGrantedCertificatePolicy(GrantedCertificatePolicy policy) {
        if (policy == null)
            return;
        String oid = policy.getCertificatePolicyOID();
        if (grantedCertificateAccessList.contains(oid))
            return;
        grantedCertificatePolicies.add(policy);
        grantedCertificateAccessList.add(oid);

        /*
         * The granted policies changed, so reset the supported carriers and certificate types.
         */
        supportedBankIDCarriers = null;
        supportedBankIDCertTypes = null;
    }

    /**
     * Adds only the OID string: it neither records a policy object nor clears the supported
     * carriers and cert-types fields. Null and OIDs already present are ignored.
     */
    public void addGrantedCertificatePolicy(String certificatePolicyOID) {
        if (certificatePolicyOID == null)
            return;
        if (grantedCertificateAccessList.contains(certificatePolicyOID))
            return;
        grantedCertificateAccessList.add(certificatePolicyOID);
    }

    /**
     * Removes the first equal entry from the OID list only, and will remove the default OID if
     * asked. grantedCertificatePolicies is untouched, and an OID that is not present changes
     * nothing.
     */
    public void removeGrantedCertificatePolicy(String certificatePolicyAccess_oid) {
        boolean oidFound = grantedCertificateAccessList.remove(certificatePolicyAccess_oid);
        if (!oidFound)
            return;
    }

    /**
     * The supported carrier is always "NC".
     *
     * @return the supported BankID carriers
     */
    public String getSupportedBankIDCarriers() {
        return "NC";
    }

    /**
     * The granted certificate policy OIDs, except the default 2.16.578.1.16.1.5.1, as a comma-separated list.
     *
     * @return the supported BankID certificate types
     */
    public String getSupportedBankIDCertTypes() {
        // Recomputed from the OID list on every call rather than read from the
        // supportedBankIDCertTypes field, so OIDs added or removed since the last call take effect
        // at once.
        return getGrantedPoliciesAsString();
    }

    /* Proxy settings */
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

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public void setHttpProxyPort(String httpProxyport) {
        this.httpProxyPort = httpProxyport;
    }

    public void setHttpProxyUsername(String httpProxyUsername) {
        this.httpProxyUsername = httpProxyUsername;
    }

    public void setInitialized(boolean initialized) {
        this.isInitialized = initialized;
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

    public X509Certificate[] getAuthCertificateChain() {
        return authCertificateChain;
    }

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
     * Returns the live list, not a copy, so changes made through it bypass the null and duplicate
     * checks of addGrantedCertificatePolicy.
     */
    public List<String> getCertificatePolicyAccessList() {
        return grantedCertificateAccessList;
    }

    public String getTokenStorage() {
        return tokenStorage;
    }

    public void setTokenStorage(String tokenStorage) {
        this.tokenStorage = tokenStorage;
    }

    public X509Certificate getBankIdRootCertificate() {
        return bankIdRootCertificate;
    }

    public void setBankIdRootCertificate(X509Certificate bankIdRootCertificate) {
        this.bankIdRootCertificate = bankIdRootCertificate;
    }

    /**
     * Null until setEnvironment is called; neither constructor sets it.
     */
    public Env getEnvironment() {
        return environment;
    }

    public void setEnvironment(Env environment) {
        this.environment = environment;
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

    public boolean isRAContext() {
        return isRAContext;
    }

    public void setRAContext(boolean isRAContext) {
        this.isRAContext = isRAContext;
    }

    public X509Certificate getSignerCertIssuer() {
        return signerCertIssuer;
    }

    public void setSignerCertIssuer(X509Certificate signerCertIssuer) {
        this.signerCertIssuer = signerCertIssuer;
    }

    public String getCommTimeout() {
        return commTimeout;
    }

    public void setCommTimeout(String commTimeout) {
        this.commTimeout = commTimeout;
    }

    public String getVaPort() {
        return vaPort;
    }

    public void setVaPort(String vaPort) {
        this.vaPort = vaPort;
    }

    /**
     * False unless the full constructor or setVaSSLDisabled has changed it.
     */
    public boolean isVASSLDisabled() {
        return vaSSLDisabled;
    }

    public void setVaSSLDisabled(boolean vaSSLDisabled) {
        this.vaSSLDisabled = vaSSLDisabled;
    }

    public String getVaCommTimeout() {
        return vaCommTimeout;
    }

    public void setVaCommTimeout(String vaCommTimeout) {
        this.vaCommTimeout = vaCommTimeout;
    }

    public String getVAProxyPassword() {
        return this.vaProxyPassword;
    }

    public String getVAProxyHost() {
        return this.vaProxyHost;
    }

    public String getVAProxyPort() {
        return this.vaProxyPort;
    }

    public String getVAProxyUsername() {
        return this.vaProxyUsername;
    }

    public void setVAProxyPassword(String vaProxyPassword) {
        this.vaProxyPassword = vaProxyPassword;
    }

    public void setVAProxyHost(String vaProxyHost) {
        this.vaProxyHost = vaProxyHost;
    }

    public void setVAProxyPort(String vaProxyPort) {
        this.vaProxyPort = vaProxyPort;
    }

    public void setVAProxyUsername(String vaProxyUsername) {
        this.vaProxyUsername = vaProxyUsername;
    }

    public HttpRequestFactory getVAHttpRequestFactory() {
        return vaHttpRequestFactory;
    }

    public void setVAHttpRequestFactory(HttpRequestFactory vaHttpRequestFactory) {
        this.vaHttpRequestFactory = vaHttpRequestFactory;
    }

      public String getMobileProxyPassword() {
        return this.mobileProxyPassword;
    }

    public String getMobileProxyHost() {
        return this.mobileProxyHost;
    }

    public String getMobileProxyPort() {
        return this.mobileProxyPort;
    }

    public String getMobileProxyUsername() {
        return this.mobileProxyUsername;
    }

    public void setMobileProxyPassword(String mobileProxyPassword) {
        this.mobileProxyPassword = mobileProxyPassword;
    }

    public void setMobileProxyHost(String mobileProxyHost) {
        this.mobileProxyHost = mobileProxyHost;
    }

    public void setMobileProxyPort(String mobileProxyPort) {
        this.mobileProxyPort = mobileProxyPort;
    }

    public void setMobileProxyUsername(String mobileProxyUsername) {
        this.mobileProxyUsername = mobileProxyUsername;
    }

    public String getMobileCommTimeout() {
        return mobileCommTimeout;
    }

    public void setMobileCommTimeout(String mobileCommTimeout) {
        this.mobileCommTimeout = mobileCommTimeout;
    }

    public HttpRequestFactory getMobileHttpRequestFactory() {
        return mobileHttpRequestFactory;
    }

    public void setMobileHttpRequestFactory(HttpRequestFactory mobileHttpRequestFactory) {
        this.mobileHttpRequestFactory = mobileHttpRequestFactory;
    }

    public void setCertificateKeySize(int certificateKeySize) {
        this.certificateKeySize = certificateKeySize;
    }

    public int getCertificateKeySize() {
        return certificateKeySize;
    }

    /**
     * Returns the truststore string exactly as given to the full constructor; the class has no
     * setter for it.
     */
    public String getTrustStore() {
        return truststore;
    }

    /**
     * Stores the given array reference itself, so later changes to the caller's array show through
     * getAlternativeBankIdRootCertificate.
     */
    public void setAlternativeBankIdRootCertificate(X509Certificate[] alternativeBankIdRootCertificates) {
        this.alternativeBankIdRootCertificates = alternativeBankIdRootCertificates;
    }

    public X509Certificate[] getAlternativeBankIdRootCertificate() {
        return alternativeBankIdRootCertificates;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public String getLogPropFile() {
        return logPropFile;
    }

    public void setLogPropFile(String logProfFile) {
        this.logPropFile = logProfFile;
    }

    /**
     * A logger set here takes priority over loggerName, because getLogger only looks one up by
     * name while this field is null.
     */
    public void setMerchantLogger(BIDLogger merchantLogger) {
        this.logger = merchantLogger;
    }

    /**
     * On first use, calls BIDLogger.getInstance(loggerName) and caches the result, so a later
     * setLoggerName has no effect once a logger is held. If no logger has been set, the lookup
     * uses whatever loggerName holds, which may be null.
     */
    public BIDLogger getLogger() {
        if (logger == null) {
            logger = (BIDLogger) BIDLogger.getInstance(loggerName);
        }
        return logger;
    }

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Only matters before the first getLogger call or a setMerchantLogger call; a logger that is
     * already cached is kept.
     */
    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * @return the dictionaryMap
     */
    public HashMap<String, ArrayList<String>> getDictionaryMap() {
        // Returns the live map, so callers can read and change the cached dictionaries directly.
        return dictionaryMap;
    }

    /**
     * @return the dictionaryTimeStampMap
     */
    public HashMap<String, Long> getDictionaryTimeStampMap() {
        return dictionaryTimeStampMap;
    }

    /**
     * Replaces any dictionary stored for the locale; the matching timestamp lives in a separate
     * map and is not changed here.
     */
    public void updateDictionaryMap(String locale, ArrayList<String> dictionary) {
        this.dictionaryMap.put(locale, dictionary);
    }

    /**
     * The primitive time is boxed to a Long and replaces any earlier timestamp for the locale.
     */
    public void updateTimeStampMap(String locale, long timeMillis) {
        this.dictionaryTimeStampMap.put(locale, timeMillis);
    }

    public void setRunRegisterSSLProvider(boolean runRegisterSSLProvider) {
        this.runRegisterSSLProvider = runRegisterSSLProvider;
    }

    public boolean isRunRegisterSSLProvider() {
        return runRegisterSSLProvider;
    }

    public String getServiceHostProxyHost() {
        return serviceHostProxyHost;
    }

    public void setServiceHostProxyHost(String serviceHostProxyHost) {
        this.serviceHostProxyHost = serviceHostProxyHost;
    }

    public String getServiceHostProxyPort() {
        return serviceHostProxyPort;
    }

    public void setServiceHostProxyPort(String serviceHostProxyPort) {
        this.serviceHostProxyPort = serviceHostProxyPort;
    }

    public String getServiceHostProxyUsername() {
        return serviceHostProxyUsername;
    }

    public void setServiceHostProxyUsername(String serviceHostProxyUsername) {
        this.serviceHostProxyUsername = serviceHostProxyUsername;
    }

    public String getServiceHostProxyPassword() {
        return serviceHostProxyPassword;
    }

    public void setServiceHostProxyPassword(String serviceHostProxyPassword) {
        this.serviceHostProxyPassword = serviceHostProxyPassword;
    }

    /**
     * Null until setServiceHostCommTimeout is called; no default like commTimeout's is applied.
     */
    public String getServiceHostCommTimeout() {
        return serviceHostCommTimeout;
    }

    public void setServiceHostCommTimeout(String serviceHostCommTimeout) {
        this.serviceHostCommTimeout = serviceHostCommTimeout;
    }

    /**
     * Null until setServiceHostHttpRequestFactory supplies a factory from outside.
     */
    public HttpRequestFactory getServiceHostHttpRequestFactory() {
        return serviceHostHttpRequestFactory;
    }

    public void setServiceHostHttpRequestFactory(HttpRequestFactory serviceHostHttpRequestFactory) {
        this.serviceHostHttpRequestFactory = serviceHostHttpRequestFactory;
    }

    public String getSdmProxyHost() {
        return sdmProxyHost;
    }

    public void setSdmProxyHost(String sdmProxyHost) {
        this.sdmProxyHost = sdmProxyHost;
    }

    public String getSdmProxyPort() {
        return sdmProxyPort;
    }

    public void setSdmProxyPort(String sdmProxyPort) {
        this.sdmProxyPort = sdmProxyPort;
    }

    public String getSdmProxyUsername() {
        return sdmProxyUsername;
    }

    public void setSdmProxyUsername(String sdmProxyUsername) {
        this.sdmProxyUsername = sdmProxyUsername;
    }

    public String getSdmProxyPassword() {
        return sdmProxyPassword;
    }

    public void setSdmProxyPassword(String sdmProxyPassword) {
        this.sdmProxyPassword = sdmProxyPassword;
    }

    /**
     * Null until setSdmCommTimeout is called; no default like commTimeout's is applied.
     */
    public String getSdmCommTimeout() {
        return sdmCommTimeout;
    }

    public void setSdmCommTimeout(String sdmCommTimeout) {
        this.sdmCommTimeout = sdmCommTimeout;
    }

    public HttpRequestFactory getSdmHttpRequestFactory() {
        return sdmHttpRequestFactory;
    }

    /**
     * Like the other channel factories, this is only stored here and never created by this class.
     */
    public void setSdmHttpRequestFactory(HttpRequestFactory sdmHttpRequestFactory) {
        this.sdmHttpRequestFactory = sdmHttpRequestFactory;
    }
}
