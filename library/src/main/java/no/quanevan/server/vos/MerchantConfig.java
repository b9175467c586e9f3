/*
 * Holds merchant configuration as a mutable bean: installation settings such as keystore,
 * password, trust store and log file, a general proxy and timeout group, and parallel proxy groups
 * for VA, SDM, mobile and service host traffic. Callers create it with the no-argument
 * constructor, fill it through setters in any order and read it back through getters. Each setter
 * only assigns its field, with no parsing, checks or copying, so ports and timeouts stay as text
 * for the reader to convert. Among the text fields, only contextMode and commTimeout start
 * non-null.
 */
package no.quanevan.server.vos;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.implementation.EnvOveride;

/**
 * Wrapper object for configuration.
 */
public class MerchantConfig {
    // Instalation settings
	private String merchantName = null;
	/**
	 * Keystore location and its password are held as plain strings; nothing in this class opens or
	 * checks the keystore, so a wrong path or password surfaces only where the reading code uses
	 * them.
	 */
	private String merchantKeystore = null;
	private String keystorePassword = null;
	private String webAddresses = null;

	/**
	 * Null until setTrustStore, setLogPropFile and the other installation setters run; a getter
	 * called first returns null, so readers must handle the unset case themselves.
	 */
	private String grantedPolicies = null;
	/**
	 * The one installation field with a default, "p12"; setContextMode replaces it with whatever
	 * string it gets, including null, without checking it against any known mode.
	 */
	private String contextMode = "p12";
	private String tokenUserPIN = null;
	private String trustStore = null;
	private String logPropFile = null;

	// Client communication settings
	private String proxyServerSettings = null;
	/**
	 * The general proxy group: server settings, authentication settings, host, port, user and
	 * password. The VA, SDM, mobile and service host groups repeat the same six values under their
	 * own prefix and are stored independently, so setting one group never fills another.
	 */
	private String proxyAuthenticationSettings = null;
	private String proxyHost = null;
	/**
	 * Port is text, not a number, so a value such as "8080" must be parsed by the caller and a
	 * non-numeric value is accepted here unchanged.
	 */
	private String proxyPort = null;
	private String proxyUser = null;
	private String proxyPwd = null;
	/**
	 * Kept as text, so the default of 10000 ms is "10000" and readers must parse it. The VA, SDM,
	 * mobile and service host timeouts start null and are not derived from this value here.
	 */
	private String commTimeout = String.valueOf(JServerConstants.COMMUNICATION_TIMEOUT_MILLIS_DEFAULT);

    // VA settings
	private String vaProxyServerSettings = null;
	private String vaProxyAuthenticationSettings = null;
	private String vaProxyHost = null;
	private String vaProxyPort = null;
	private String vaProxyUser = null;
	private String vaProxyPwd = null;
	/**
	 * Only the VA group carries its own port and an SSL switch; the other groups have just proxy
	 * and timeout fields.
	 */
	private String vaPort = null;
	/**
	 * Defaults to false, so SSL stays enabled for VA traffic unless setVASSLDisabled(true) is
	 * called.
	 */
	private boolean vaSSLDisabled = false;
	/**
	 * Starts null and stays null until setVaCommTimeout is called; the general commTimeout default
	 * is not copied in, so a reader wanting a fallback must apply it itself.
	 */
	private String vaCommTimeout = null;

	// SDM settings
	private String sdmProxyServerSettings = null;
	private String sdmProxyAuthenticationSettings = null;
	private String sdmProxyHost = null;
	private String sdmProxyPort = null;
	private String sdmProxyUser = null;
	private String sdmProxyPwd = null;
	/**
	 * Null until setSdmCommTimeout; as with the other group timeouts, the general default is not
	 * applied here.
	 */
	private String sdmCommTimeout = null;

	// Mobile settings
	private String mobileProxyServerSettings = null;
	private String mobileProxyAuthenticationSettings = null;
	private String mobileProxyHost = null;
	private String mobileProxyPort = null;
	private String mobileProxyUser = null;
	private String mobileProxyPwd = null;
	/**
	 * Null until setMobileCommTimeout; no fallback to commTimeout happens in this class.
	 */
	private String mobileCommTimeout = null;

	// Service host proxy settings
	private String serviceHostProxyHost = null;
	private String serviceHostProxyPort = null;
	private String serviceHostProxyUser = null;
	private String serviceHostProxyPwd = null;
	private String serviceHostProxyServerSettings = null;
	private String serviceHostProxyAuthenticationSettings = null;
	/**
	 * Null until setServiceHostCommTimeout; no fallback to commTimeout happens in this class.
	 */
	private String serviceHostCommTimeout = null;

	// Log properties
	private String loggerName = null;

	// Register SSL related props
	private boolean runRegisterSSLProvider = false;

	// Environment override settings
	private EnvOveride envOverride = null;

	/**
	 * Leaves every field at its initializer: contextMode "p12", commTimeout equal to the default
	 * constant as text, both booleans false and everything else null.
	 */
	public MerchantConfig(){}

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

	public String getWebAddresses() {
		return webAddresses;
	}
	/**
	 * Accepts any string; there is no validation, so an unsupported mode is only noticed by code
	 * that later reads getContextMode.
	 */
	public void setContextMode(String contextMode) {
		this.contextMode = contextMode;
	}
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
	public void setProxyAuthenticationSettings(String proxyAuthentication) {
		this.proxyAuthenticationSettings = proxyAuthentication;
	}
	public void setProxyServerSettings(String proxyServerSettings) {
		this.proxyServerSettings = proxyServerSettings;
	}

	public void setWebAddresses(String webAddresses) {
		this.webAddresses = webAddresses;
	}
	public String getTokenUserPIN() {
		return tokenUserPIN;
	}
	public void setTokenUserPIN(String tokenUserPIN) {
		this.tokenUserPIN = tokenUserPIN;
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
	/**
	 * Returns the text form of the timeout, "10000" when left at the default, so callers parse it
	 * to milliseconds themselves.
	 */
	public String getCommTimeout() {
        return commTimeout;
    }
	/**
	 * Stores the string as given; a value like "abc" or null is accepted and only fails where a
	 * reader parses it.
	 */
	public void setCommTimeout(String commTimeout) {
        this.commTimeout = commTimeout;
    }

	/**
	 * Port text for VA traffic; stays null unless set, with no parsing or range check on the
	 * value.
	 */
	public void setVAPort(String port) {
		this.vaPort = port;
	}
	public String getVAPort() {
		return this.vaPort;
	}
	/**
	 * Passing true turns SSL off for VA connections; the flag is independent of the VA proxy
	 * settings.
	 */
	public void setVASSLDisabled(boolean disabled) {
		this.vaSSLDisabled = disabled;
	}
	public boolean isVASSLDisabled() {
		return vaSSLDisabled;
	}
	public String getVaCommTimeout() {
        return vaCommTimeout;
    }
	public  void setVaCommTimeout(String vaCommTimeout) {
        this.vaCommTimeout = vaCommTimeout;
    }
	public void setVAProxyServerSettings(String proxyServerSettings) {
		this.vaProxyServerSettings = proxyServerSettings;
	}
	public String getVAProxyServerSettings() {
		return vaProxyServerSettings;
	}
	public void setMobileProxyServerSettings(String proxyServerSettings) {
		this.mobileProxyServerSettings = proxyServerSettings;
	}
	public String getMobileProxyServerSettings() {
		return mobileProxyServerSettings;
	}
	public String getVAProxyAuthenticationSettings() {
		return vaProxyAuthenticationSettings;
	}
	public void setVAProxyAuthenticationSettings(String vaProxyAuthenticationSettings) {
		this.vaProxyAuthenticationSettings = vaProxyAuthenticationSettings;
	}
	public String getMobileProxyAuthenticationSettings() {
		return mobileProxyAuthenticationSettings;
	}
	public void setMobileProxyAuthenticationSettings(String proxyAuthenticationSettings) {
		this.mobileProxyAuthenticationSettings = proxyAuthenticationSettings;
	}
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
	public void setVAProxyPwd(String vaProxyPwd) {
		this.vaProxyPwd = vaProxyPwd;
	}
	public void setVAProxyUser(String vaProxyUser) {
		this.vaProxyUser = vaProxyUser;
	}
	public String getMobileProxyHost() {
		return mobileProxyHost;
	}
	public String getMobileProxyPort() {
		return mobileProxyPort;
	}
	public void setMobileProxyHost(String proxyHost) {
		this.mobileProxyHost = proxyHost;
	}
	public void setMobileProxyPort(String proxyPort) {
		this.mobileProxyPort = proxyPort;
	}
	public String getMobileProxyPwd() {
		return mobileProxyPwd;
	}
	public String getMobileProxyUser() {
		return mobileProxyUser;
	}
	public void setMobileProxyPwd(String proxyPwd) {
		this.mobileProxyPwd = proxyPwd;
	}
	public void setMobileProxyUser(String proxyUser) {
		this.mobileProxyUser = proxyUser;
	}
	public String getMobileCommTimeout() {
        return mobileCommTimeout;
    }
	public void setMobileCommTimeout(String mobileCommTimeout) {
        this.mobileCommTimeout = mobileCommTimeout;
    }
	public String getTrustStore() {
		return trustStore;
	}
	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}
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
	 * Stores the flag that records whether an SSL provider should be registered; defaults to
	 * false, and this class only keeps the value without acting on it.
	 */
	public void setRunRegisterSSLProvider(boolean runRegisterSSLProvider) {
		this.runRegisterSSLProvider = runRegisterSSLProvider;
	}

	public boolean isRunRegisterSSLProvider() {
		return this.runRegisterSSLProvider;
	}
	public void setServiceHostProxyServerSettings(String serviceHostProxyServerSettings) {
		this.serviceHostProxyServerSettings = serviceHostProxyServerSettings;
	}
	public void setServiceHostProxyAuthenticationSettings(String serviceHostProxyAuthenticationSettings) {
		this.serviceHostProxyAuthenticationSettings = serviceHostProxyAuthenticationSettings;
	}
	public String getServiceHostProxyServerSettings() {
		return serviceHostProxyServerSettings;
	}
	/**
	 * SDM server and authentication setters and their getters use the SDM spelling, while the SDM
	 * authentication getter, host, port, user, password and timeout accessors use Sdm; search both
	 * spellings when changing this group.
	 */
	public void setSDMProxyServerSettings(String proxyServerSettings) {
		this.sdmProxyServerSettings = proxyServerSettings;
	}
	public void setSDMProxyAuthenticationSettings(String proxyAuthenticationSettings) {
		this.sdmProxyAuthenticationSettings = proxyAuthenticationSettings;
	}
	public String getSDMProxyServerSettings() {
		return sdmProxyServerSettings;
	}
	public String getServiceHostProxyAuthenticationSettings() {
		return serviceHostProxyAuthenticationSettings;
	}

	/**
	 * Service host proxy fields are set and read one by one in any order; nothing here combines
	 * host and port into an address.
	 */
	public void setServiceHostProxyHost(String serviceHostProxyHost) {
    this.serviceHostProxyHost = serviceHostProxyHost;
  }

	public String getServiceHostProxyPort() {
    return serviceHostProxyPort;
  }

	public void setServiceHostProxyPort(String serviceHostProxyPort) {
    this.serviceHostProxyPort = serviceHostProxyPort;
  }

	public String getServiceHostProxyUser() {
    return serviceHostProxyUser;
  }

	public void setServiceHostProxyUser(String serviceHostProxyUser) {
    this.serviceHostProxyUser = serviceHostProxyUser;
  }

	public String getServiceHostProxyPwd() {
    return serviceHostProxyPwd;
  }

	public void setServiceHostProxyPwd(String serviceHostProxyPwd) {
    this.serviceHostProxyPwd = serviceHostProxyPwd;
  }

	public String getServiceHostProxyHost() {
    return serviceHostProxyHost;
  }

	public String getServiceHostCommTimeout() {
		return serviceHostCommTimeout;
	}

	public void setServiceHostCommTimeout(String serviceHostCommTimeout) {
		this.serviceHostCommTimeout = serviceHostCommTimeout;
	}

	public String getSdmProxyAuthenticationSettings() {
		return sdmProxyAuthenticationSettings;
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

	public String getSdmProxyUser() {
		return sdmProxyUser;
	}

	public void setSdmProxyUser(String sdmProxyUser) {
		this.sdmProxyUser = sdmProxyUser;
	}

	public String getSdmProxyPwd() {
		return sdmProxyPwd;
	}

	public void setSdmProxyPwd(String sdmProxyPwd) {
		this.sdmProxyPwd = sdmProxyPwd;
	}

	public String getSdmCommTimeout() {
		return sdmCommTimeout;
	}

	public void setSdmCommTimeout(String sdmCommTimeout) {
		this.sdmCommTimeout = sdmCommTimeout;
	}

	/**
	 * Keeps the given EnvOveride reference as is; getEnvOverride returns that same object, or null
	 * if this setter was never called.
	 */
	public void setEnvOverride(EnvOveride override) {
		envOverride = override;
	}

	public EnvOveride getEnvOverride() {
		return envOverride;
	}
}
