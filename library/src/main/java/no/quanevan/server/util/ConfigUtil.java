/*
 * Loads a merchant configuration from a properties source into a MerchantConfig, then checks and
 * completes it. getProperties finds the source on the class path or file system and copies the
 * recognised keys, trimmed, into setters. validateConfigProps must run afterwards on that same
 * object: it rejects missing mandatory values, configures log4j, splits each proxy setting into
 * host, port, user and password, and resolves the keystore path. Failures surface as BIDException
 * with a numeric code and a message whose %1/%2 placeholders are filled from the property name or
 * value.
 */
package no.quanevan.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.vos.MerchantConfig;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds no state, so one instance can serve any number of loads and validations.
 */
public class ConfigUtil {
    public ConfigUtil() {
    }

    /**
     * Builds a MerchantConfig from the named properties source. Keys are matched without regard to
     * letter case, values are trimmed, and keys outside the recognised set are ignored without
     * error. A key that is absent leaves the matching field at whatever MerchantConfig's
     * constructor gives it.
     */
    public MerchantConfig getProperties(String file)
            throws BIDException {
        MerchantConfig configuration = new MerchantConfig();

        InputStream in = null;
        // Looked up first through this class's loader, then the system loader, and only then as a
        // path on the file system, so a name found on the class path wins over a file of the same
        // name relative to the working directory.
        try {
            in = getClass().getClassLoader().getResourceAsStream(file);
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream(file);
            }
            // Only this file-system fallback can throw FileNotFoundException, which becomes the
            // "does not exist" error below.
            if (in == null) {
                in = new FileInputStream(new File(file));
            }

            Properties props = new Properties();
            // If the same key appears twice in the source, Properties keeps the later line.
            props.load(in);
            Object[] keys = props.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String key = (String) keys[i];
                String value = (String) props.get(key);
                if (null != value) {
                    value = value.trim();
                }
                // Lower-casing makes two keys that differ only in case, such as WebAddress and
                // webaddress, both reach the same setter; which one is kept then depends on the
                // hash table's iteration order.
                key = key.toLowerCase();

                // The two flag keys, VA_SSL_DISABLED and SSL_PROVIDER_OVERRIDE, become true only
                // for the text "true" in any case, so "yes" or "1" give false. Every other
                // recognised key is stored as the trimmed string, with no parsing here.
                if ("grantedpolicies".equalsIgnoreCase(key))
                    configuration.setGrantedPolicies(value);
                else if ("httpproxysettings".equalsIgnoreCase(key))
                    configuration.setProxyServerSettings(value);
                else if ("httpproxyauth".equalsIgnoreCase(key))
                    configuration.setProxyAuthenticationSettings(value);
                else if ("keystorefile".equalsIgnoreCase(key))
                    configuration.setMerchantKeystore(value);
                else if ("truststorelocation".equalsIgnoreCase(key))
                    configuration.setTrustStore(value);
                else if ("tokenuserpin".equalsIgnoreCase(key))
                    configuration.setTokenUserPIN(value);
                else if ("webaddress".equalsIgnoreCase(key))
                    configuration.setWebAddresses(value);
                else if ("commtimeout".equalsIgnoreCase(key))
                    configuration.setCommTimeout(value);
                else if ("vacommtimeout".equalsIgnoreCase(key))
                    configuration.setVaCommTimeout(value);
                else if ("VA_PORT".equalsIgnoreCase(key))
                    configuration.setVAPort(value);
                else if ("VA_SSL_DISABLED".equalsIgnoreCase(key))
                    configuration.setVASSLDisabled("true".equalsIgnoreCase(value));
                else if ("vaproxysettings".equalsIgnoreCase(key))
                    configuration.setVAProxyServerSettings(value);
                else if ("vaproxyauth".equalsIgnoreCase(key))
                    configuration.setVAProxyAuthenticationSettings(value);
                else if ("mobileproxysettings".equalsIgnoreCase(key))
                    configuration.setMobileProxyServerSettings(value);
                else if ("mobileproxyauth".equalsIgnoreCase(key))
                    configuration.setMobileProxyAuthenticationSettings(value);
                else if ("mobilecommtimeout".equalsIgnoreCase(key))
                    configuration.setMobileCommTimeout(value);
                else if ("servicehostproxysettings".equalsIgnoreCase(key))
                    configuration.setServiceHostProxyServerSettings(value);
                else if ("servicehostproxyauth".equalsIgnoreCase(key))
                    configuration.setServiceHostProxyAuthenticationSettings(value);
                else if ("servicehostcommtimeout".equalsIgnoreCase(key))
                    configuration.setServiceHostCommTimeout(value);
                else if ("sdmproxysettings".equalsIgnoreCase(key))
                    configuration.setSDMProxyServerSettings(value);
                else if ("sdmproxyauth".equalsIgnoreCase(key))
                    configuration.setSDMProxyAuthenticationSettings(value);
                else if ("sdmcommtimeout".equalsIgnoreCase(key))
                    configuration.setSdmCommTimeout(value);
                else if ("logpropfilelocation".equalsIgnoreCase(key))
                    configuration.setLogPropFile(value);
                else if ("loggername".equalsIgnoreCase(key))
                    configuration.setLoggerName(value);
                else if ("SSL_PROVIDER_OVERRIDE".equalsIgnoreCase(key)) {
                    configuration.setRunRegisterSSLProvider("true".equalsIgnoreCase(value));
                }
            }
        } catch (FileNotFoundException e) {
            throw new BIDException(1000, "The configuration file [%1] does not exist.", file);
        } catch (IOException ioe) {
            // Also covers malformed input that Properties.load reports as an IOException; %1 is
            // the name as requested, not a resolved path.
            throw new BIDException(1000, "Failed to read from configuration file (%1). Check if the file is a valid property file", file);
        } finally {
            // Closes whichever stream was opened, on both the success and the error path.
            FileUtil.closeQuetly(in);
        }

        return configuration;
    }

    private void checkIPAndLocalhost(String value)
            throws Exception, BIDException {
        StringTokenizer token = new StringTokenizer(value, ",");
        ArrayList<String> hostAndIP = new ArrayList<String>();
        while (token.hasMoreElements()) {
            String tmpIP = ((String) token.nextElement()).trim();
            if (tmpIP.length() < 4) {
                ArrayList<String> errorParam = new ArrayList<String>();
                errorParam.add(tmpIP);
                errorParam.add("webAddress");
                throw new BIDException(1001, "The value [%1] in configuration property [%2] is invalid or missing.", errorParam);
            }
            hostAndIP.add(tmpIP);
        }

        String hostName = hostAndIP.get(0);
        hostAndIP.remove(0);

        if ((hostName.toLowerCase().indexOf("localhost") != -1) || (hostName.indexOf("127.0.0.1") != -1)) {
            throw new BIDException(1001, "The mandatory configuration parameter \"webaddress\" is set to \"localhost\" or \"127.0.0.1\". This is not allowed due to mandatory man-in-the-middle checking.");
        }

        // Exact, case-sensitive comparison with the remaining entries: "a.example, b.example,
        // a.example" fails, while "a.example, A.example" passes.
        if (hostAndIP.contains(hostName)) {
            throw new BIDException(1001, "The first element of configuration parameter \"webaddress\" is repeated in the same parameter. This is not allowed due to mandatory man-in-the-middle checking.");
        }
    }

    /**
     * Validates the config produced by getProperties and writes derived fields back into the same
     * object, which is also returned. Checks run in a fixed order and stop at the first failure,
     * so an exception can leave fields from earlier steps already written. log4j is configured
     * right after the merchantname check, so every later failure happens with logging in place.
     */
    public MerchantConfig validateConfigProps(MerchantConfig config)
            throws BIDException {
        String merchantName = config.getMerchantName();
        // Only null is rejected here; an empty name passes.
        checkIfNull("merchantname", merchantName);

        // Runs before the remaining checks; it sets BIDFactory.LOG4J_INITIALIZED and, when no log
        // file is configured, writes the logger name into config.
        initLog4j(config);

        String tokenPassphrase = config.getKeystorePassword();
        checkIfNull("tokenpassphrase", tokenPassphrase);

        String trustStore = config.getTrustStore();
        // Optional; when present it must name an existing directory, either on the file system or
        // as a class path resource.
        if (null != trustStore) {
            trustStore = getConfigDirPath("truststorelocation", trustStore);
        }


        String webAddress = config.getWebAddresses();
        checkIfNull("webaddress", webAddress);
        // The rethrow keeps the specific webaddress messages from checkIPAndLocalhost; any other
        // exception, such as the empty-list IndexOutOfBoundsException, is replaced by the generic
        // one.
        try {
            checkIPAndLocalhost(webAddress);
        } catch (BIDException e) {
            throw e;
        } catch (Exception e) {
            throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "webaddress");
        }

        // The same "host:port" parsing is repeated for the http, VA, mobile, service host and SDM
        // proxies, each reporting its own property name. Example: "proxy.local:3128" sets host
        // "proxy.local" and port "3128"; "proxy.local:" or ":3128" yield one token and fail;
        // "h:80:extra" passes with the third part dropped. The port is only checked to parse as an
        // int and is stored as a string.
        String proxySettings = config.getProxyServerSettings();
        if (proxySettings != null) {
            if (proxySettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "httpproxysettings");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxySettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "httpproxysettings");
            }
            String proxyHost = tokenizer.nextToken();
            String proxyPort = tokenizer.nextToken();
            try {
                Integer.parseInt(proxyPort);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "httpproxysettings");
            }
            config.setProxyHost(proxyHost);
            config.setProxyPort(proxyPort);
        }
        String proxyAuthSettings = config.getProxyAuthenticationSettings();
        // proxySettings still holds httpproxysettings here. Credentials are read only when that
        // channel's proxy is set, and are otherwise ignored without error. The format is
        // "user:password", and the password is all after the first colon, so "u:p:q" gives
        // password "p:q".
        if ((proxyAuthSettings != null) && (proxySettings != null)) {
            if (proxyAuthSettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "httpproxyauth");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "httpproxyauth");
            }
            String proxyUser = tokenizer.nextToken();
            // nextToken("") switches to an empty delimiter set, so it returns the rest of the
            // string including the colon that ended the user name, which substring(1) drops. With
            // a doubled colon, "u::p" still counts two tokens and gives user "u" and password
            // ":p".
            String proxyPwd = tokenizer.nextToken("").substring(1);
            config.setProxyUser(proxyUser);
            config.setProxyPwd(proxyPwd);
        }

        // proxySettings is reused, so the VA credential check that follows depends on the VA proxy
        // setting, not on the http one; the same holds for each later channel.
        proxySettings = config.getVAProxyServerSettings();
        if (proxySettings != null) {
            if (proxySettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "vaproxysettings");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxySettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "vaproxysettings");
            }
            String vaProxyHost = tokenizer.nextToken();
            String vaProxyPort = tokenizer.nextToken();
            try {
                Integer.parseInt(vaProxyPort);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "vaproxysettings");
            }
            config.setVAProxyHost(vaProxyHost);
            config.setVAProxyPort(vaProxyPort);
        }
        proxyAuthSettings = config.getVAProxyAuthenticationSettings();
        if ((proxyAuthSettings != null) && (proxySettings != null)) {
            if (proxyAuthSettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "vaproxyauth");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "vaproxyauth");
            }
            String vaProxyUser = tokenizer.nextToken();
            String vaProxyPwd = tokenizer.nextToken("").substring(1);
            config.setVAProxyUser(vaProxyUser);
            config.setVAProxyPwd(vaProxyPwd);
        }

        proxySettings = config.getMobileProxyServerSettings();
        if (proxySettings != null) {
            if (proxySettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "mobileproxysettings");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxySettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "mobileproxysettings");
            }
            String mobileProxyHost = tokenizer.nextToken();
            String mobileProxyPort = tokenizer.nextToken();
            try {
                Integer.parseInt(mobileProxyPort);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "mobileproxysettings");
            }
            config.setMobileProxyHost(mobileProxyHost);
            config.setMobileProxyPort(mobileProxyPort);
        }
        proxyAuthSettings = config.getMobileProxyAuthenticationSettings();
        if ((proxyAuthSettings != null) && (proxySettings != null)) {
            if (proxyAuthSettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "mobileproxyauth");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "mobileproxyauth");
            }
            String mobileProxyUser = tokenizer.nextToken();
            String mobileProxyPwd = tokenizer.nextToken("").substring(1);
            config.setMobileProxyUser(mobileProxyUser);
            config.setMobileProxyPwd(mobileProxyPwd);
        }

        proxySettings = config.getServiceHostProxyServerSettings();
        if (proxySettings != null) {
            if (proxySettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "servicehostproxysettings");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxySettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "servicehostproxysettings");
            }
            String serviceHostProxyHost = tokenizer.nextToken();
            String serviceHostProxyPort = tokenizer.nextToken();
            try {
                Integer.parseInt(serviceHostProxyPort);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "servicehostproxysettings");
            }
            config.setServiceHostProxyHost(serviceHostProxyHost);
            config.setServiceHostProxyPort(serviceHostProxyPort);
        }
        proxyAuthSettings = config.getServiceHostProxyAuthenticationSettings();
        if ((proxyAuthSettings != null) && (proxySettings != null)) {
            if (proxyAuthSettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "servicehostproxyauth");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "servicehostproxyauth");
            }
            String serviceHostProxyUser = tokenizer.nextToken();
            String serviceHostProxyPwd = tokenizer.nextToken("").substring(1);
            config.setServiceHostProxyUser(serviceHostProxyUser);
            config.setServiceHostProxyPwd(serviceHostProxyPwd);
        }

        proxySettings = config.getSDMProxyServerSettings();
        if (proxySettings != null) {
            if (proxySettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "sdmproxysettings");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxySettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "sdmproxysettings");
            }
            String sdmProxyHost = tokenizer.nextToken();
            String sdmProxyPort = tokenizer.nextToken();
            try {
                Integer.parseInt(sdmProxyPort);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "sdmproxysettings");
            }
            config.setSdmProxyHost(sdmProxyHost);
            config.setSdmProxyPort(sdmProxyPort);
        }
        proxyAuthSettings = config.getSdmProxyAuthenticationSettings();
        if ((proxyAuthSettings != null) && (proxySettings != null)) {
            if (proxyAuthSettings.indexOf(":") < 0) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "sdmproxyauth");
            }
            StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings, ":");
            if (tokenizer.countTokens() < 2) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "sdmproxyauth");
            }
            String sdmProxyUser = tokenizer.nextToken();
            String sdmProxyPwd = tokenizer.nextToken("").substring(1);
            config.setSdmProxyUser(sdmProxyUser);
            config.setSdmProxyPwd(sdmProxyPwd);
        }

        // grantedpolicies is mandatory and compared after lower-casing and trimming: it is either
        // exactly "all", in any case, or a comma-separated list of OIDs.
        String grantedACLPolicies = config.getGrantedPolicies();
        checkIfNull("grantedpolicies", grantedACLPolicies);
        grantedACLPolicies = grantedACLPolicies.toLowerCase().trim();
        boolean grantedACLPoliciesAllSet = false;
        if (grantedACLPolicies.indexOf("all") > -1) {
            grantedACLPoliciesAllSet = true;
        }
        // Any value containing "all" and longer than three characters is rejected: "ALL" and " all
        // " pass, while "1.2.3,all" fails, as does any text merely containing those letters, such
        // as "call".
        if ((grantedACLPoliciesAllSet) && (grantedACLPolicies.length() > 3)) {
            throw new BIDException(1001, "The value [%1] in configuration property [%2] is invalid or missing.",
                    Arrays.asList(new String[]{grantedACLPolicies, "grantedpolicies"}));
        }
        if (!grantedACLPoliciesAllSet) {
            // Tokens are not trimmed, so "1.2.3, 1.2.4" hands " 1.2.4" with its leading space to
            // StringUtil.isValidOIDFormat; an empty value yields no tokens and so no check.
            StringTokenizer tokenizer = new StringTokenizer(grantedACLPolicies, ",");
            int numTokens = tokenizer.countTokens();
            for (int x = 0; x < numTokens; x++) {
                String configOID = tokenizer.nextToken();
                if (!StringUtil.isValidOIDFormat(configOID)) {
                    throw new BIDException(1001, "The value [%1] in configuration property [%2] is invalid or missing.", Arrays.asList(new String[]{configOID, "grantedpolicies"}));
                }
            }
        }
        String keystoreFile = config.getMerchantKeystore();
        // Mandatory: a null keystore path fails in checkIfNull, and a path absent from the file
        // system is resolved through the class path.
        keystoreFile = getConfigFilePath("keystorefile", keystoreFile);
        // Writes back only when the result differs from the stored value other than by letter
        // case, for instance when a class path resource was resolved or surrounding spaces were
        // trimmed.
        if (!keystoreFile.equalsIgnoreCase(config.getMerchantKeystore())) {
            config.setMerchantKeystore(keystoreFile);
        }

        String commTimeout = config.getCommTimeout();
        // commtimeout is the only timeout setting checked here; blank counts as unset, and any
        // other value must parse as an int.
        if (!StringUtil.isBlank(commTimeout)) {
            try {
                Integer.parseInt(commTimeout);
            } catch (NumberFormatException nfe) {
                throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", "commtimeout");
            }
        }

        return config;
    }

    /**
     * Configures log4j in one of two modes, chosen by whether logpropfilelocation is set, and sets
     * BIDFactory.LOG4J_INITIALIZED only on success. Every exception inside, including the
     * BIDExceptions raised here with codes 1001, 1003 and 1004, is caught by the outer Throwable
     * handler and reaches the caller as code 1002 with the inner message inside "Reason (...)".
     */
    private void initLog4j(MerchantConfig config)
            throws BIDException {
        try {
            String logPropFile = config.getLogPropFile();
            String loggerName = config.getLoggerName();

            // Without a log file, a logger name on its own is rejected; with neither set, logging
            // goes to a NullAppender.
            if (null == logPropFile) {
                if (loggerName != null) {
                    throw new BIDException(1001, "The configuration property [logpropfilelocation] can not be null if the configuration property [loggername] has a valid value.");
                }

                // Written back so that config's logger name matches the category configured below.
                loggerName = "NullLogAppender";
                config.setLoggerName(loggerName);

                Properties props = new Properties();

                String key = "log4j.category." + loggerName;
                String value = "FATAL, " + loggerName;
                props.setProperty(key, value);

                key = "log4j.loggerFactory";
                value = "no.quanevan.server.logging.BIDLoggerFactory";
                props.setProperty(key, value);

                key = "log4j.additivity." + loggerName;
                value = "false";
                props.setProperty(key, value);

                key = "log4j.appender." + loggerName;
                value = "org.apache.log4j.varia.NullAppender";
                props.setProperty(key, value);

                // Resulting settings: category NullLogAppender at FATAL with a same-named appender
                // that discards output, additivity off so nothing reaches the root logger, and
                // BIDLoggerFactory as the logger factory.
                PropertyConfigurator.configure(props);
            } else {
                if ((loggerName == null) || (loggerName.length() < 1)) {
                    throw new BIDException(1001, "The configuration property [logpropfilelocation] is specified, but the configuration property [loggername] is invalid or missing.");
                }
                File log4jPropFile = new File(logPropFile);
                // Existence, type and read permission are checked before any stream is opened, so
                // these cases get their own message.
                if ((!log4jPropFile.exists()) || (log4jPropFile.isDirectory()) || (!log4jPropFile.canRead())) {
                    throw new BIDException(1003, "Failed to read from configuration file (%1). Check if the file is a valid property file", logPropFile);
                }
                BufferedReader myInput = null;
                boolean loggerNameExists = false;
                try {
                    myInput = new BufferedReader(new InputStreamReader(new FileInputStream(log4jPropFile)));
                    String thisLine = null;
                    while ((thisLine = myInput.readLine()) != null) {
                        // A plain substring search over every line, comments included: the name
                        // only has to appear somewhere in the file, so a short name such as "app"
                        // is found inside "appender".
                        if (thisLine.indexOf(loggerName) != -1) {
                            loggerNameExists = true;
                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    throw new BIDException(1002, "Failed to initialize log4j. FileNotFoundException caught checking the log4j properties file. Reason (" + e.getMessage() + ")");
                } catch (IOException e) {
                    throw new BIDException(1002, "Failed to initialize log4j. IOException caught checking the content in the log4j properties file. Reason (" + e.getMessage() + ")");
                } finally {
                    FileUtil.closeQuetly(myInput);
                }
                InputStream in = null;
                try {
                    // Raised inside this try so the finally block still runs; the outer handler
                    // then rewraps it.
                    if (!loggerNameExists) {
                        throw new BIDException(1004, "The configuration property [loggername] whith the value [" + loggerName + "] can not be found in [" + log4jPropFile + "].");
                    }

                    in = new FileInputStream(log4jPropFile);

                    Properties props = new Properties();
                    props.load(in);

                    // Overrides any loggerFactory set in the file, so loggers are created by
                    // BIDLoggerFactory; the cast to BIDLogger below relies on this.
                    String key = "log4j.loggerFactory";
                    String value = "no.quanevan.server.logging.BIDLoggerFactory";
                    props.setProperty(key, value);

                    PropertyConfigurator.configure(props);

                    // Writes one info line through the configured logger; if the name yields a
                    // logger that is not a BIDLogger, the ClassCastException ends up as code 1002.
                    Logger logger = BIDLogger.getLogger(loggerName);
                    BIDLogger log = (BIDLogger) logger;
                    log.info("Log4J initiated successfully");
                } catch (FileNotFoundException e) {
                    throw new BIDException(1002, "Failed to initialize log4j. FileNotFoundException caught reading the log4j properties file. Reason (" + e.getMessage() + ")");
                } catch (IOException e) {
                    throw new BIDException(1002, "Failed to initialize log4j. IOException caught checking the content in the log4j properties file. Reason (" + e.getMessage() + ")");
                } finally {
                    FileUtil.closeQuetly(in);
                }
            }
        } catch (Throwable e) {
            throw new BIDException(1002, "Failed to initialize log4j. Reason (" + e.getMessage() + "). Throwable caught");
        }
        // Reached only when no exception escaped, so the flag is set only after log4j was
        // configured in one of the two modes.
        BIDFactory.LOG4J_INITIALIZED = true;
    }

    /**
     * A mandatory file path. If it is not on the file system, it must be a class path resource,
     * and the resource's file path is returned. Otherwise the input is returned trimmed.
     */
    private String getConfigFilePath(String configKey, String file)
            throws BIDException {
        checkIfNull(configKey, file);

        String filePath = file.trim();
        try {
            // Existence and the class path lookup both use the untrimmed value, while a path found
            // on disk is returned trimmed.
            if (!new File(file).exists()) {
                URL location = getClass().getClassLoader().getResource(file);
                if (location == null)
                    throw new BIDException(1001, "The configuration property [%1] points to a file/directory that does not exist.", configKey);

                filePath = toFilePath(location);
            }
        } catch (SecurityException se) {
            throw new BIDException(1001, "Failed to read from configuration file/dir (%1). Access Denied.", file);
        }
        return filePath;
    }

    /**
     * The file system path of a class path resource, decoded from its URL. A URL that names no
     * file, such as one inside a jar, gives the URL's path as it is.
     */
    private String toFilePath(URL location) {
        try {
            // toURI keeps percent escapes, which File(URI) then decodes, so a resource under a
            // directory whose name holds a space, encoded as %20 in the URL, yields the real path
            // with the space.
            return new File(location.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return location.getPath();
        }
    }

    /**
     * Like getConfigFilePath, but the value is trimmed before both lookups, and the result,
     * whether from disk or the class path, must be a directory; a plain file or a resource inside
     * a jar fails the final check.
     */
    private String getConfigDirPath(String configKey, String dir)
            throws BIDException {
        checkIfNull(configKey, dir);

        String dirPath = dir.trim();
        try {
            if (!new File(dirPath).exists()) {
                URL location = getClass().getClassLoader().getResource(dirPath);
                if (location == null) {
                    throw new BIDException(1001, "The configuration property [%1] points to a file/directory that does not exist.", configKey);
                }

                dirPath = toFilePath(location);
            }

            if (!new File(dirPath).isDirectory()) {
                throw new BIDException(1001, "The configuration property [%1] points to a file/directory that does not exist.", configKey);
            }
        } catch (SecurityException se) {
            // Reports dirPath, which is already the resolved path if the failure came after class
            // path resolution.
            throw new BIDException(1001, "Failed to read from configuration file/dir (%1). Access Denied.", dirPath);
        }
        return dirPath;
    }

    /**
     * Only null is rejected; empty or blank strings pass and are left to the specific checks.
     */
    private void checkIfNull(String configKey, String configValue)
            throws BIDException {
        if (configValue == null)
            throw new BIDException(1001, "The configuration property [%1] is invalid or missing.", configKey);
    }
}
