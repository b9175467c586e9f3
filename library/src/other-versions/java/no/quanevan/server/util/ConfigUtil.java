/*
 * Loads merchant settings from a properties source into a MerchantConfig, then validates them and
 * derives values from them while setting up log4j. getProperties only copies the keys it
 * recognises. validateConfigProps reads those fields afterwards and stops at the first bad one
 * with a BIDException. Along the way it fills in split proxy host, port, user and password fields
 * and may replace the keystore path. Log4j setup runs inside validation, just after the merchant
 * name check, and sets BIDFactory.LOG4J_INITIALIZED when it succeeds. The path helpers try the
 * file system first and then fall back to a class path resource.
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
import java.util.Properties;
import java.util.StringTokenizer;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.vos.MerchantConfig;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ConfigUtil {

	/**
	 * Builds a MerchantConfig from a properties source without validating anything; keys not
	 * matched below are silently ignored.
	 */
	public MerchantConfig getProperties(String file) throws BIDException {

		MerchantConfig configuration = new MerchantConfig();

		try {

			// Looks the name up as a resource of this class's loader, then of the system loader,
			// and only then as a file path. A missing file raises FileNotFoundException, reported
			// below as code 1000.
			InputStream in = getClass().getClassLoader().getResourceAsStream(file);

			if(in == null){

				in = ClassLoader.getSystemResourceAsStream(file);
			}

			if(null == in){

				in = new FileInputStream(new File(file));
			}

			Properties props = new Properties();
			// The stream is closed even when loading fails; a read error during load becomes code
			// 1000 below.
			try {
				props.load(in);
			} finally {
				in.close();
			}

			Object[] keys = props.keySet().toArray();

			for(int i = 0;i < keys.length;i++){

				String key = (String) keys[i];
				String value = (String) props.get(key);

					if(null != value){

						value = value.trim();

					}

				// Matching is case-insensitive anyway, so mixed-case keys such as VA_PORT or
				// KeyStoreFile reach the same setter.
				key = key.toLowerCase();

				if("grantedpolicies".equalsIgnoreCase(key)){

					configuration.setGrantedPolicies(value);

				} else if("httpproxysettings".equalsIgnoreCase(key)){

					configuration.setProxyServerSettings(value);

				} else if("httpproxyauth".equalsIgnoreCase(key)){

					configuration.setProxyAuthenticationSettings(value);

				} else if("keystorefile".equalsIgnoreCase(key)){

					configuration.setMerchantKeystore(value);

				} else if("tagcachelocation".equalsIgnoreCase(key)){

					configuration.setTagcacheLocation(value);
					

				} else if("truststorelocation".equalsIgnoreCase(key)){

					configuration.setTrustStore(value);

				} else if("tokenuserpin".equalsIgnoreCase(key)){

					configuration.setTokenUserPIN(value);

				} else if("webaddress".equalsIgnoreCase(key)){

					configuration.setWebAddresses(value);

				} else if("commtimeout".equalsIgnoreCase(key)){

					configuration.setCommTimeout(value);

				}
				else if("VA_PORT".equalsIgnoreCase(key)){

					configuration.setVAPort(value);

				}
				else if("VA_SSL_DISABLED".equalsIgnoreCase(key)){

					try{

						// Boolean.valueOf gives true only for "true" in any letter case; any other
						// text, such as "yes" or "1", gives false.
						configuration.setVASSLDisabled(Boolean.valueOf(value));

					}
					catch(Exception e){

						System.out.println("Exception caught trying to convert [" + key + "] to boolean value [" + value + "]. Setting value to false.");

						configuration.setVASSLDisabled(false);
					}
				}
				else if("vaproxysettings".equalsIgnoreCase(key)){

					configuration.setVAProxyServerSettings(value);

				} else if("vaproxyauth".equalsIgnoreCase(key)){

					configuration.setVAProxyAuthenticationSettings(value);

				}
				else if("tagproxysettings".equalsIgnoreCase(key)){

					configuration.setTagProxyServerSettings(value);

				} else if("tagproxyauth".equalsIgnoreCase(key)){

					configuration.setTagProxyAuthenticationSettings(value);

				}
				else if("mobileproxysettings".equalsIgnoreCase(key)){

					configuration.setMobileProxyServerSettings(value);

				} else if("mobileproxyauth".equalsIgnoreCase(key)){

					configuration.setMobileProxyAuthenticationSettings(value);

				} 
				else if("logpropfilelocation".equalsIgnoreCase(key)){

					configuration.setLogPropFile(value);

				}
				else if("loggername".equalsIgnoreCase(key)){

					configuration.setLoggerName(value);

				}
				else if("SSL_PROVIDER_OVERRIDE".equalsIgnoreCase(key)){

					try{

						// Same conversion as VA_SSL_DISABLED: only "true", ignoring case, turns
						// the override on.
						configuration.setRunRegisterSSLProvider(Boolean.valueOf(value));

					}
					catch(Exception e){

						System.out.println("Exception caught trying to convert [" + key + "] to boolean value [" + value + "]. Setting value to false.");

						configuration.setRunRegisterSSLProvider(false);
					}
				}
			}

			return configuration;

		} catch (FileNotFoundException e)  {

			throw new BIDException(1000,"The configuration file [%1] does not exist.",file);

		} catch (IOException ioe) {

			throw new BIDException(1000,"Failed to read from configuration file (%1). Check if the file is a valid property file",file);

		}

	}

	private void checkIPAndLocalhost(String value) throws Exception, BIDException{

		//the first element in the webaddress property can not be localhost and can not be repeated

		StringTokenizer token = new StringTokenizer(value, ",");

		ArrayList<String> hostAndIP = new ArrayList<String>();
		String tmpIP = null;
		while (token.hasMoreElements()) {
			//each element in the comma delimited webaddress property
			tmpIP = ((String) token.nextElement()).trim();

			// Entries shorter than four characters fail with code 1001 naming the entry; this
			// includes a whitespace-only entry that trims to "".
			if(tmpIP.length() < 4)
			{
				ArrayList<String> errparams = new ArrayList<String>();
				errparams.add(tmpIP);
				errparams.add("webaddress");
				throw new BIDException(1001,"The value [%1] in configuration property [%2] is invalid or missing." ,errparams);
			}

			hostAndIP.add(tmpIP);
			tmpIP = null;
		}

		//the first element in the webaddress property

		String hostName = hostAndIP.get(0);

		//remove the first element from the list

		hostAndIP.remove(0);

		//check the string
		if((hostName.toLowerCase()).indexOf("localhost") != -1 || (hostName.indexOf("127.0.0.1")) != -1){

			throw new BIDException(1001,"The mandatory configuration parameter \"webaddress\" is set to \"localhost\" or \"127.0.0.1\". This is not allowed due to mandatory man-in-the-middle checking.");

		}

		// contains uses exact, case-sensitive equality, unlike the localhost test, so "Abcd,abcd"
		// passes.
		if(hostAndIP.contains(hostName)){

			throw new BIDException(1001,"The first element of configuration parameter \"webaddress\" is repeated in the same parameter. This is not allowed due to mandatory man-in-the-middle checking.");

		}
		else
		{
			return;
		}
	}


	/**
	 * Checks the loaded settings in a fixed order and stops at the first failure with a
	 * BIDException, mostly code 1001. Along the way it splits each proxy and proxy auth string
	 * into separate fields and may replace the keystore path. It returns the same config object it
	 * was given.
	 */
	public MerchantConfig validateConfigProps(MerchantConfig config) throws BIDException {

		String merchantName = config.getMerchantName();

		// Only null is rejected here, and this check has to pass before log4j is set up.
		checkIfNull("merchantname", merchantName);

		//init the log before any logging can be done from here
		initLog4j(config);

		// tokenpassphrase

		String tokenPassphrase = config.getKeystorePassword();

		checkIfNull("tokenpassphrase", tokenPassphrase);

		//get the Trust Store
		String trustStore = config.getTrustStore();
		if(null != trustStore){
			
			// Throws code 1001 unless the trimmed value names a directory, either directly or
			// through the class path.
			trustStore = getConfigDirPath("truststorelocation", trustStore);
		}

		String webAddress = config.getWebAddresses();

		checkIfNull("webaddress", webAddress);

		/*
		 * Check that this is not a localhost ip address
		 */
		try {
			// An empty webaddress yields no entries, so the list lookup inside checkIPAndLocalhost
			// throws IndexOutOfBoundsException. The generic catch below turns that into code 1001,
			// while BIDExceptions pass through unchanged.
			checkIPAndLocalhost(webAddress);

		} catch(BIDException e){

			throw e;
		} catch (Exception e) {
			throw new BIDException(1001,"The configuration property [%1] is invalid or missing." , "webaddress");
		}


		// proxysettings

		String proxySettings = config.getProxyServerSettings();

		if(null != proxySettings){

			/*
			 * should be on the format host:port
			 * of course host can also be an ip
			 * The proxy validations performed here is just a simple check to see that it looks correct
			 */

			if(proxySettings.indexOf(":") < 0){
				throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","httpproxysettings");
			}

			// Splits on every colon and takes the first two tokens: "proxy:8080" gives host
			// "proxy" and port "8080". "proxy:8080:x" also passes and drops "x". Leading colons
			// are skipped, so ":8080" has one token and fails.
			StringTokenizer tokenizer = new StringTokenizer(proxySettings,":");

			if(tokenizer.countTokens() < 2){
				throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","httpproxysettings");
			}

			String proxyHost = tokenizer.nextToken();
			String proxyPort = tokenizer.nextToken();

			try{

				// Only checks that the port parses as an int; the port is stored in its string
				// form.
				Integer.parseInt(proxyPort);

			}catch(NumberFormatException nfe){

				throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","httpproxysettings");
			}

			config.setProxyHost(proxyHost);

			config.setProxyPort(proxyPort);

		}

		//httpproxyauth

		String proxyAuthSettings = config.getProxyAuthenticationSettings();

		if(null != proxyAuthSettings){

			//username:password

			if(null != proxySettings){

				// Auth is parsed only when the matching proxy settings are present; otherwise it
				// is ignored without any error.
				if(proxyAuthSettings.indexOf(":") < 0){

					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","httpproxyauth");

				}

				StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings,":");

				if(tokenizer.countTokens() < 2){

					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","httpproxyauth");

				}
				String proxyUser = tokenizer.nextToken();
				// nextToken("") switches to no delimiters and returns the rest of the string,
				// leading colon included, which substring(1) drops. The password may therefore
				// contain colons: "user:pa:ss" gives user "user" and password "pa:ss".
				String proxyPwd = tokenizer.nextToken("").substring(1);

				config.setProxyUser(proxyUser);

				config.setProxyPwd(proxyPwd);
			}
		}

		
		// vaproxysettings

			proxySettings = config.getVAProxyServerSettings();

			// The same host:port and user:password rules repeat for the VA, tag and mobile
			// proxies, each naming its own property in errors.
			if(null != proxySettings){

				/*
				 * should be on the format host:port
				 * of course host can also be an ip
				 * The proxy validations performed here is just a simple check to see that it looks correct
				 */

				if(proxySettings.indexOf(":") < 0){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","vaproxysettings");
				}

				StringTokenizer tokenizer = new StringTokenizer(proxySettings,":");

				if(tokenizer.countTokens() < 2){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","vaproxysettings");
				}

				String vaProxyHost = tokenizer.nextToken();
				String vaProxyPort = tokenizer.nextToken();

				try{

					Integer.parseInt(vaProxyPort);

				}catch(NumberFormatException nfe){

					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","vaproxysettings");
				}

				config.setVAProxyHost(vaProxyHost);

				config.setVAProxyPort(vaProxyPort);

			}

			//vaproxyauth

			proxyAuthSettings = config.getVAProxyAuthenticationSettings();

			if(null != proxyAuthSettings){

				//username:password

				if(null != proxySettings){

					// proxySettings now holds the VA value, so VA auth is parsed only when the VA
					// proxy is set, whatever the HTTP proxy is.
					if(proxyAuthSettings.indexOf(":") < 0){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","vaproxyauth");

					}

					StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings,":");

					if(tokenizer.countTokens() < 2){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","vaproxyauth");

					}
					String vaProxyUser = tokenizer.nextToken();
					String vaProxyPwd = tokenizer.nextToken("").substring(1);

					config.setVAProxyUser(vaProxyUser);

					config.setVAProxyPwd(vaProxyPwd);
				}
			}

		
	
		
			// tagproxysettings

			proxySettings = config.getTagProxyServerSettings();

			if(null != proxySettings){

				/*
				 * should be on the format host:port
				 * of course host can also be an ip
				 * The proxy validations performed here is just a simple check to see that it looks correct
				 */

				if(proxySettings.indexOf(":") < 0){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","tagproxysettings");
				}

				StringTokenizer tokenizer = new StringTokenizer(proxySettings,":");

				if(tokenizer.countTokens() < 2){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","tagproxysettings");
				}

				String tagProxyHost = tokenizer.nextToken();
				String tagProxyPort = tokenizer.nextToken();

				try{

					Integer.parseInt(tagProxyPort);

				}catch(NumberFormatException nfe){

					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","tagproxysettings");
				}

				config.setTagProxyHost(tagProxyHost);

				config.setTagProxyPort(tagProxyPort);

			}

			//tagproxyauth

			proxyAuthSettings = config.getTagProxyAuthenticationSettings();

			if(null != proxyAuthSettings){

				//username:password

				if(null != proxySettings){

					// Likewise, tag proxy auth depends only on tagproxysettings being present.
					if(proxyAuthSettings.indexOf(":") < 0){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","tagproxyauth");

					}

					StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings,":");

					if(tokenizer.countTokens() < 2){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","tagproxyauth");

					}
					String tagProxyUser = tokenizer.nextToken();
					String tagProxyPwd = tokenizer.nextToken("").substring(1);

					config.setTagProxyUser(tagProxyUser);

					config.setTagProxyPwd(tagProxyPwd);
				}
			}

		
		

			// mobileproxysettings

			proxySettings = config.getMobileProxyServerSettings();

			if(null != proxySettings){

				/*
				 * should be on the format host:port
				 * of course host can also be an ip
				 * The proxy validations performed here is just a simple check to see that it looks correct
				 */

				if(proxySettings.indexOf(":") < 0){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","mobileproxysettings");
				}

				StringTokenizer tokenizer = new StringTokenizer(proxySettings,":");

				if(tokenizer.countTokens() < 2){
					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","mobileproxysettings");
				}

				String mobileProxyHost = tokenizer.nextToken();
				String mobileProxyPort = tokenizer.nextToken();

				try{

					Integer.parseInt(mobileProxyPort);

				}catch(NumberFormatException nfe){

					throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","mobileproxysettings");
				}

				config.setMobileProxyHost(mobileProxyHost);

				config.setMobileProxyPort(mobileProxyPort);

			}

			//mobileproxyauth

			proxyAuthSettings = config.getMobileProxyAuthenticationSettings();

			if(null != proxyAuthSettings){

				//username:password

				if(null != proxySettings){

					// Likewise, mobile proxy auth depends only on mobileproxysettings being
					// present.
					if(proxyAuthSettings.indexOf(":") < 0){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","mobileproxyauth");

					}

					StringTokenizer tokenizer = new StringTokenizer(proxyAuthSettings,":");

					if(tokenizer.countTokens() < 2){

						throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","mobileproxyauth");

					}
					String mobileProxyUser = tokenizer.nextToken();
					String mobileProxyPwd = tokenizer.nextToken("").substring(1);

					config.setMobileProxyUser(mobileProxyUser);

					config.setMobileProxyPwd(mobileProxyPwd);
				}
			}

		

		// grantedpolicies

		String grantedACLPolicies = config.getGrantedPolicies();

		// Granted policies are required, and they are lowercased and trimmed before the checks
		// below.
		checkIfNull("grantedpolicies", grantedACLPolicies);

		grantedACLPolicies = grantedACLPolicies.toLowerCase().trim();

		boolean grantedACLPoliciesAllSet = false;

		// Any occurrence of "all" sets the flag, so only the exact value "all" survives the next
		// test. For example, "all,1.2.3" and "allx" are longer than three characters and fail with
		// code 1001.
		if(grantedACLPolicies.indexOf("all") > -1){

			grantedACLPoliciesAllSet = true;

		}

		if(grantedACLPoliciesAllSet && grantedACLPolicies.length() > 3){

			ArrayList<String> errparams = new ArrayList<String>();
			errparams.add(grantedACLPolicies);
			errparams.add("grantedpolicies");
			throw new BIDException(1001,"The value [%1] in configuration property [%2] is invalid or missing." ,errparams);

		}


		if(!grantedACLPoliciesAllSet){

			// Each comma-separated entry must pass StringUtil.isValidOIDFormat. Entries are not
			// trimmed, so in "1.2, 3.4" the second is checked as " 3.4". An empty value yields no
			// entries and passes.
			StringTokenizer tokenizer = new StringTokenizer(grantedACLPolicies,",");

			int numTokens = tokenizer.countTokens();

			for(int x = 0; x < numTokens; x++ ){

				String configOID = tokenizer.nextToken();

				if(!StringUtil.isValidOIDFormat(configOID)){

					ArrayList<String> errparams = new ArrayList<String>();
					errparams.add(configOID);
					errparams.add("grantedpolicies");
					throw new BIDException(1001,"The value [%1] in configuration property [%2] is invalid or missing." ,errparams);

				}

			}
		}

		// keystorefile

		String keystoreFile = config.getMerchantKeystore();

		// Null is rejected with code 1001; otherwise the path is resolved against the file system
		// first and then the class path.
		keystoreFile = getConfigFilePath("keystorefile", keystoreFile);

		// The config is updated only when the resolved path differs from the original, ignoring
		// case.
		if(!keystoreFile.equalsIgnoreCase(config.getMerchantKeystore())){

			config.setMerchantKeystore(keystoreFile);

		}

		//timeout

		String commtimeout = config.getCommTimeout();

		// The timeout is optional, but when given it must parse as an int, so "30s" fails with
		// code 1001.
		if(null != commtimeout && !"".equals(commtimeout)){


			try{

				Integer.parseInt(commtimeout);

			}catch(NumberFormatException nfe){

				throw new BIDException(1001,"The configuration property [%1] is invalid or missing.","commtimeout");
			}
		}

		
		return config;

	}

	/**
	 * Configures log4j from the merchant settings. With neither a log property file nor a logger
	 * name, it routes a generated logger to a null appender. A logger name without a file is
	 * rejected, and a file requires a non-empty logger name that appears in it. The outer
	 * Throwable handler catches every failure inside, including the BIDExceptions with codes 1001,
	 * 1003 and 1004 thrown here. It rethrows each one as code 1002 carrying the original message.
	 */
	private void initLog4j(MerchantConfig config) throws BIDException {

		try{

			String logPropFile = config.getLogPropFile();

			String loggerName = config.getLoggerName();

			if(null == logPropFile)
			{

				/*
				 * Check that the logger name is null, if so set to null appender
				 */

				if(loggerName != null){

					throw new BIDException(1001,"The configuration property [logpropfilelocation] can not be null if the configuration property [loggername] has a valid value.");

				}
				else
				{
					// The generated name is stored in the config, replacing the null logger name.
					loggerName = "NullLogAppender";

					config.setLoggerName(loggerName);

					Properties props = new Properties();

					// The resulting properties set the category to FATAL with an appender of the
					// same name. They turn off additivity so events stop at this logger, use
					// BIDLoggerFactory as logger factory, and bind that appender to a NullAppender
					// that discards output.
					String key = "log4j.category." + loggerName;

					String value = "FATAL, " + loggerName;

					props.setProperty(key,value);

					key = "log4j.loggerFactory";
					value =  "no.quanevan.server.logging.BIDLoggerFactory";
					props.setProperty(key, value);


					key = "log4j.additivity." + loggerName;

					value = "false";

					props.setProperty(key,value);

					key = "log4j.appender." + loggerName;

					value = "org.apache.log4j.varia.NullAppender";

					props.setProperty(key,value);

					PropertyConfigurator.configure(props);

				}
			}
			else
			{
				/*
				 * The location of the log prop is set, this means i also need a logger name
				 */

				if(loggerName == null || loggerName.length() < 1){

					throw new BIDException(1001,"The configuration property [logpropfilelocation] is specified, but the configuration property [loggername] is invalid or missing.");

				}

				File log4jPropFile = new File(logPropFile);

				// The file must exist, be readable, and not be a directory.
				if(!log4jPropFile.exists() || log4jPropFile.isDirectory() || !log4jPropFile.canRead()){

					throw new BIDException(1003,"Failed to read from configuration file (%1). Check if the file is a valid property file",logPropFile);

				}

				

				

				/*
				 * Check that the given logger name actually exists in the properties file
				 */

				FileInputStream in = null;

				boolean loggerNameExists = false;

				try
				{
					in = new FileInputStream(log4jPropFile);

					String thisLine = null;

					BufferedReader myInput = new BufferedReader(new InputStreamReader(in));

					// The name check is a plain substring search on each line, so a match inside a
					// comment or a longer name also counts, for example "bid" within "bidserver".
					while ((thisLine = myInput.readLine()) != null) {

						if(thisLine.indexOf(loggerName) != -1){

							loggerNameExists = true;

							break;
						}
					}
				} catch (FileNotFoundException e) {

					throw new BIDException(1002, "Failed to initialize log4j. FileNotFoundException caught checking the log4j propertie file. Reason (" + e.getMessage() + ")");

				} catch (IOException e) {

					throw new BIDException(1002, "Failed to initialize log4j. IOException caught checking the content in the log4j propertie file. Reason (" + e.getMessage() + ")");

				} finally {

					// Close failures are printed and ignored, so they do not replace the outcome
					// of the check.
					if (in != null) {
						try {
							in.close();
						} catch (IOException ignore) {
							ignore.printStackTrace();
							in = null;
						}
					}

				}

				try
				{
					if(!loggerNameExists){

						throw new BIDException(1004,"The configuration property [loggername] whith the value [" + loggerName + "] can not be found in [" + log4jPropFile + "].");

					}

					/*
					 * load the property
					 */

					in = new FileInputStream(log4jPropFile);

					Properties props = new Properties();

					props.load(in);

					// Overrides any factory given in the file so that log4j creates loggers
					// through BIDLoggerFactory, which the BIDLogger cast below expects.
					String key = "log4j.loggerFactory";
					String value =  "no.quanevan.server.logging.BIDLoggerFactory";
					props.setProperty(key, value);

					PropertyConfigurator.configure(props);

					Logger logger = BIDLogger.getLogger(loggerName);

					BIDLogger log = (BIDLogger)logger;

					log.info ("Log4J initiated successfully");

				} catch (FileNotFoundException e) {

					throw new BIDException(1002, "Failed to initialize log4j. FileNotFoundException caught reading the log4j propertie file. Reason (" + e.getMessage() + ")");

				} catch (IOException e) {

					throw new BIDException(1002, "Failed to initialize log4j. IOException caught checking the content in the log4j propertie file. Reason (" + e.getMessage() + ")");

				} finally {

					if (in != null) {
						try {
							in.close();
						} catch (IOException ignore) {
							ignore.printStackTrace();
							in = null;
						}
					}

				}
			}
		}catch(Throwable e ){

			throw new BIDException(1002, "Failed to initialize log4j. Reason (" + e.getMessage() + "). Throwable caught");

		}
		// Reached only when nothing was thrown, so the flag is set only after a successful setup.
		BIDFactory.LOG4J_INITIALIZED = true;

	}

	/**
	 * Returns the trimmed value when the name exists on the file system. Otherwise it looks the
	 * name up as a class path resource and converts the resource URL to a path. A name missing in
	 * both places gives code 1001, and a SecurityException while probing becomes code 1001 with an
	 * access denied message.
	 */
	private  String getConfigFilePath(String configKey, String file) throws BIDException {

			checkIfNull(configKey, file);

			String filePath = file.trim();

			try {

				/*
				 * Check if the filePath represents an absolute path
				 */

				if (new File(file).exists() == false) {
					//The file does not exist in its own right, check if it can be found on the classpath
					if(null == getClass().getClassLoader().getResource(file))
					{
						throw new BIDException(1001,"The configuration property [%1] points to a file/directory that does not exist.",configKey);
					}
					else
					{
						/*
						 * Try the classpath defined
						 */
						URL location = getClass().getClassLoader().getResource(file);

						filePath = toFilePath(location);
					}
				}

				return filePath;

			} catch (SecurityException se) {

				throw new BIDException(1001,"Failed to read from configuration file/dir (%1). Access Denied.", file);

			}
	}

	/**
	 * The file system path of a class path resource, decoded from its URL. A URL that names no
	 * file, such as one inside a jar, gives the URL's path as it is.
	 */
	private String toFilePath(URL location) {
		try {
			// File(URI) decodes escapes, so "file:/opt/my%20conf/k.jks" gives "/opt/my
			// conf/k.jks". A "jar:" URL is not a file URI, so File(URI) throws
			// IllegalArgumentException and the fallback is used.
			return new File(location.toURI()).getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return location.getPath();
		}
	}

	/**
	 * Resolves the same way as getConfigFilePath, but the result, whether found directly or
	 * through the class path, must also be a directory, else code 1001.
	 */
	private  String getConfigDirPath(String configKey, String dir) throws BIDException {

			checkIfNull(configKey, dir);

			String dirPath = dir.trim();

			try {

				/*
				 * Check if the dirPath represents an absolute path
				 */
				if (new File(dirPath).exists() == false) {
					//The directory does not exist in its own right, check if it can be found on the classpath

					if(null == getClass().getClassLoader().getResource(dirPath))
					{
						throw new BIDException(1001,"The configuration property [%1] points to a file/directory that does not exist.",configKey);
					}
					else
					{
						URL location = getClass().getClassLoader().getResource(dir);

						dirPath = toFilePath(location);

					}

				}

				if(!new File(dirPath).isDirectory()){

					throw new BIDException(1001,"The configuration property [%1] points to a file/directory that does not exist.",configKey);

				}

				return dirPath;

			} catch (SecurityException se) {

				throw new BIDException(1001,"Failed to read from configuration file/dir (%1). Access Denied.", dirPath);

			}
	}

	/**
	 * Only null fails, so an empty string passes; the error names the property key.
	 */
	private  void checkIfNull(String configKey, String configValue) throws BIDException {
			if (null == configValue) {
				throw new BIDException(1001,"The configuration property [%1] is invalid or missing.", configKey);
			}
	}

}
