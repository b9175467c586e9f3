/*
 * Keeps a process-wide registry of merchant contexts, each built from a merchant configuration,
 * and hands out facades over them by merchant name. Contexts are created by loadBankIDContext
 * (from a properties file) or registerBankIDContext (from a ready MerchantConfig); both go through
 * getContext to load keystore material, locate an HSM slot when token storage is "hsm", and apply
 * granted policy OIDs. The registry, the slot-to-session table and the one-time flags are static,
 * so every caller of the singleton shares them. For HSM use, loadPKCS11Adapter must succeed before
 * any "hsm" context is created. removeBankIDContext logs out and closes the HSM session only when
 * no remaining context uses the same slot.
 */
package no.quanevan.server.implementation;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.NativeCryptokiHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.ConfigUtil;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.Util;
import no.quanevan.server.vos.ContextInfo;
import no.quanevan.server.vos.Env;
import no.quanevan.server.vos.MerchantConfig;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 *
 *	Primary point of access to the BankID server. Responsibility of this class
 *  is to manage(create/store/access) the various BIDContexts. From the calling
 *  client the usual workflow is:<br>
 *  <ul>
 *  <li> loadPKCS11Adapter (HSM only)
 *  <li> loadBankIDContext
 *  <li> getFacade
 *  <li> removeBankIDContext
 *  </ul>
 */
public class BIDFactory {

	/**
	 * Eagerly created singleton; getInstance always returns this object, and the private
	 * constructor keeps callers from making others.
	 */
	private static BIDFactory 				instance   = new BIDFactory();
	/**
	 * Set to true only after registerSecurityProviders returns without throwing, so a failed
	 * attempt is retried on the next context load.
	 */
	private static boolean 					registeredSecurityProviders = false;
	private static boolean 					registeredSSLProviders = false;
	/**
	 * Merchant name to MerchantContext. Being static, it is shared by all callers. Loading a
	 * context under a name already present replaces the stored entry.
	 */
	private static Hashtable contexts 						   = new Hashtable();
	/**
	 * Both key and value are decimal strings, e.g. slot 3 with session handle 42 is stored as "3"
	 * -> "42". Entries are removed by removeBankIDContext before the HSM logout is attempted.
	 */
	private static Hashtable slotsWithTokens = new Hashtable(); // slotid -> loggedInSessionStr
	/**
	 * Becomes true only at the end of a fully successful loadPKCS11Adapter.
	 * getNativeCryptokiVersion and the HSM branch of getContext refuse to work while it is false.
	 */
	public static boolean cryptokiAlreadyLoaded = false;
	public static boolean LOG4J_INITIALIZED = false;
	/**
	 * Driver path recorded by loadPKCS11Adapter and passed to findMerchantSlotAndToken in
	 * getContext. It is assigned before the native library is loaded, so it keeps its value even
	 * when that load later fails.
	 */
	public static String PKCS11DRIVER = null;

	/**
	 * Constructor.
	 *
	 */
    private BIDFactory() {
        super();
    }

    /**
     * getInstance
     *
     * @return BIDFactory
     */
    public static BIDFactory getInstance() {
      return instance;
    }

    /**
     * Returns the session handle stored for the slot as a string, or null when no session was
     * recorded for it. The int is turned into the same decimal key form used by
     * setSlotLoggedInSession.
     */
    public String getSlotLoggedInSession(int slotId) {
       return (String)slotsWithTokens.get(""+slotId);
    }

    /**
     * Stores the session handle as a decimal string so that removeBankIDContext can parse it back
     * with Long.parseLong. A second call for the same slot overwrites the earlier handle.
     */
    public void setSlotLoggedInSession(int slotId, long loggedInSession) {
    	slotsWithTokens.put(""+slotId, ""+loggedInSession);
    }

    /**
     * getNativeCryptokiVersion
     *
     * @return
     * @throws BIDException
     */
    public String getNativeCryptokiVersion() throws BIDException {

        // Guard clause: without a loaded adapter the handler cannot answer, so error 5011 is
        // raised before any native call.
        if(!cryptokiAlreadyLoaded) {
            BIDException be = new BIDException(5011,
                                               "Unable to get NativeCryptoki version. Call loadPKCS11Adapter first.");
            be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");
            throw be;
        }

        // A fresh handler is created per call; the method keeps no handler between calls.
        NativeCryptokiHandler p11 = new NativeCryptokiHandler();
        try {
            return p11.getNativeCryptokiVersion();
        }
        catch(PKCS11Exception cke) {
            ArrayList errparams = new ArrayList();
            errparams.add(cke.getMessage());

            BIDException be = new BIDException(5011,
                                               "Failed to get NativeCryptokiVersion. " +
                                               "NativeErrorCode [" +
                                               cke.getPkcs11StatusCode() +
                                               "] Reason (%1).",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");
            throw be;
        }
        catch (Throwable t) {
            ArrayList errparams = new ArrayList();
            errparams.add(t.getMessage());

            BIDException be = new BIDException(5011,
                                               "Failed to getNativeCryptokiVersion. " +
                                               "Unexpected Error. Reason (%1).",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");
            throw be;
        }
    }

    /**
     * Synchronized so that two threads cannot run the load sequence at the same time on this
     * instance. Steps run in a fixed order: load the native wrapper library, load the PKCS#11
     * driver, then initialize; each step throws code 5010 on failure and stops the sequence.
     */
    public synchronized void loadPKCS11Adapter(String nativeCryptoki,
                                               String p11Driver) throws BIDException {

    	// Repeat calls after a successful load return at once and ignore their arguments, so a
    	// different driver path given later has no effect.
    	if(cryptokiAlreadyLoaded)
    		return;

    	// The driver is checked before the native library, so when both are empty the reported
    	// parameter is "p11Driver".
    	if(null == p11Driver || "".equals(p11Driver)) {
    		ArrayList errParams = new ArrayList();
            errParams.add("p11Driver");
            errParams.add("BIDFactory.loadPKCS11Adapter");
            BIDException be = new BIDException(5010,
                                               "Input parameter (%1) passed to " +
                                               "method (%2) is null or empty",
                                               errParams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }
        if(null == nativeCryptoki || "".equals(nativeCryptoki)) {
            ArrayList errParams = new ArrayList();
            errParams.add("nativeCryptoki");
            errParams.add("BIDFactory.loadPKCS11Adapter");
            BIDException be = new BIDException(5010,
            		"Input parameter (%1) passed to " +
                    "method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
    		throw be;
        }

        // Recorded before the load steps, so getContext logs this value even if the steps below
        // throw.
        PKCS11DRIVER = p11Driver;

        // The same handler instance is used for all three load steps that follow.
        NativeCryptokiHandler p11 = new NativeCryptokiHandler();
        try {
            // Step one: load the native wrapper given by nativeCryptoki. The generic catch below
            // reports p11Driver as the failing item even though this step loads nativeCryptoki.
            p11.loadNativeCryptoki(nativeCryptoki);
        }
        catch (PKCS11Exception cke) {
            ArrayList errParams = new ArrayList();
            errParams.add(cke.getMessage());

            BIDException be = new BIDException(5010, "Failed to load NativeCryptoki. " +
                                               "Reason (%1).",
                                               errParams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }
        catch (Throwable t) {
            ArrayList errParams = new ArrayList();
            errParams.add(p11Driver);
            errParams.add(t.getMessage());
            BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. " +
                                               "Reason: (%2)",
                                               errParams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }

        try {
            // Step two runs only if step one returned normally; the driver is loaded through the
            // wrapper loaded above.
            p11.loadCryptoki(p11Driver);
        }
        catch (PKCS11Exception cke) {
        	ArrayList errparams = new ArrayList();
            errparams.add(p11Driver);
            // Error parameters are positional: (%1) driver path, (%2) PKCS#11 status code, (%3)
            // message.
            errparams.add(cke.getPkcs11StatusCode());
            errparams.add(cke.getMessage());

        	BIDException be = new BIDException(5010, "Failed to load PKCS11Driver (%1). " +
                                               "NativeErrorCode (%2) Reason (%3).",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }
        catch (Throwable t) {
            ArrayList errparams = new ArrayList();
            errparams.add(p11Driver);
            errparams.add(t.getMessage());
            BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. " +
                                               "Reason: (%2)",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }

        try {
            // Step three initializes the loaded driver; only after this returns is the adapter
            // marked as loaded.
            p11.initializeCryptoki();
        }
        catch (PKCS11Exception cke) {
            ArrayList errparams = new ArrayList();
            errparams.add(cke.getPkcs11StatusCode());
            errparams.add(cke.getMessage());
        	BIDException be = new BIDException(5010,
                                               "Failed to initialize NativeCryptoki and PKCS11Driver. " +
                                               "NativeErrorCode (%1) Reason (%2).",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }
        catch (Throwable t) {
            ArrayList errparams = new ArrayList();
            errparams.add(p11Driver);
            errparams.add(t.getMessage());
            BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. " +
                                               "Reason: (%2)",
                                               errparams);
            be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");
            throw be;
        }

        // Reached only when all three steps succeeded; a failure in any step leaves the flag false
        // so a later call repeats the whole sequence.
        cryptokiAlreadyLoaded = true;
    }

    /**
     *
     * @throws BIDException
     */
    private void registerSecurityProviders() throws BIDException {
        // Adds the Bouncy Castle provider under its well-known name "BC" only when no provider by
        // that name is installed yet, so repeated calls do not add it twice.
        try {
            if(null == Security.getProvider("BC")) {
                Security.addProvider(new BouncyCastleProvider());
            }
        }
        catch(SecurityException e) {
            throw new BIDException(5001, "Unable to located Security provider (KeyTools). " +
                                   "Check that KeyTools is in your classpath. Error: (%1)",
                                   e.getMessage(),
                                   "BIDFactory.registerSecurityProvider");
        }
        catch(java.lang.NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to be
            // reported as code 5001 when the Bouncy Castle classes are absent at run time.
            throw new BIDException(5001, "Unable to located Security provider (KeyTools). " +
                                   "Check that KeyTools is in your classpath. Error: (%1)",
                                   e.getMessage(),
                                   "BIDFactory.registerSecurityProvider");
        }
    }

    /**
     *
     * @param logger
     * @throws BIDException
     */
    private void registerSSLProvider(BIDLogger logger) throws BIDException {

        // Tracks whether an IBM JSSE class was picked; it decides which URL protocol handler
        // package is registered further down.
        boolean usingIBMProvider = false;
        Object sslProvider = null;

        // Check if ibmjsse 1.3.x is on the classpath
        if(null == sslProvider) {
            // Candidates are tried by reflection in order: IBM JSSE 1.3.x, IBM JSSE 1.0, then the
            // Sun internal provider. The first one that instantiates wins.
            try {
                logger.debug("Check if ibmjsse 1.3.x is on the classpath");
                sslProvider =
                        Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance();
                if (sslProvider != null) {
                    logger.debug(
                            "[BIDFactory.registerSSLProvider] Using com.ibm.jsse.IBMJSSEProvider");
                    usingIBMProvider = true;
                }
            } catch (InstantiationException ie) {
                BIDException be = new BIDException(5002,
                        "Failed to load SSL provider. Reason: (%1)",
                        ie.getMessage(),
                        "BIDFactory.registerSSLProvider");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(ie.getStackTrace()));
                throw be;
            } catch (IllegalAccessException iae) {
                BIDException be = new BIDException(5002,
                        "Failed to load SSL provider. Reason: (%1)",
                        iae.getMessage(),
                        "BIDFactory.registerSSLProvider");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(iae.getStackTrace()));
                throw be;
            } catch (ClassNotFoundException cnfe) {
                // A missing class is logged at debug level with its stack trace and the search
                // goes on; the built exception is not thrown.
                BIDException be = new BIDException(5002,
                        "Failed to load SSL provider. Reason: (%1)",
                        cnfe.getMessage(),
                        "BIDFactory.registerSSLProvider");
                logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
            }
        }

        // Check if ibmjsse 1.0 is on the classpath
        if(!usingIBMProvider) {
            // Runs only when the 1.3.x class was not found, since usingIBMProvider is still false
            // and sslProvider still null.
            if(null == sslProvider) { // not found, try ibmjsse.jar version 1.0
                try {
                    logger.debug("Check if ibmjsse 1.0 is on the classpath");
                    sslProvider =
                            Class.forName("com.ibm.jsse.JSSEProvider").newInstance();
                    if(sslProvider != null) {
                        logger.debug("[BIDFactory.registerSSLProvider] Using com.ibm.jsse.JSSEProvider");
                        usingIBMProvider = true;
                    }
                } catch (InstantiationException ie) {
                    BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", ie.getMessage(), "BIDFactory.registerSSLProvider");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(ie.getStackTrace()));
                    throw be;
                } catch (IllegalAccessException iae) {
                    BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", iae.getMessage(), "BIDFactory.registerSSLProvider");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(iae.getStackTrace()));
                    throw be;
                } catch (ClassNotFoundException cnfe) {
                    BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", cnfe.getMessage(), "BIDFactory.registerSSLProvider");
                    logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
                }
            }
        }

        // Check if SUN's internal provider jsse.jar is installed
        if(null == sslProvider) { // not found, try sun's internal provider jsse.jar
                try {
                logger.debug("Check if SUN's internal provider jsse.jar is on the classpath");
                // Tried when neither IBM class was found. Picking this candidate leaves
                // usingIBMProvider false, so the Sun handler package is used.
                sslProvider = Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance();
                if(sslProvider != null) {
                    logger.debug("[BIDFactory.regSSLProv] Using com.sun.net.ssl.internal.ssl.Provider");
                }
            } catch (InstantiationException ie) {
            	BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", ie.getMessage(), "BIDFactory.registerSSLProvider");
            	logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(ie.getStackTrace()));
                throw be;
            } catch (IllegalAccessException iae) {
            	BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", iae.getMessage(), "BIDFactory.registerSSLProvider");
            	logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(iae.getStackTrace()));
                throw be;
            } catch (ClassNotFoundException cnfe) {
            	BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", cnfe.getMessage(), "BIDFactory.registerSSLProvider");
            	logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
            }
        }

        // done searching for an SSLProvider, register it to the Java Virtual Machine
        try {
            String handlers = System.getProperty("java.protocol.handler.pkgs");
            String handlerToUse = "com.sun.net.ssl.internal.www.protocol";
            if (usingIBMProvider)
                handlerToUse = "com.ibm.net.ssl.internal.www.protocol";

            if (handlers != null && handlers.length() > 0) {
                // indexOf is a substring test, so a package already listed in the property is not
                // appended a second time.
                if (handlers.indexOf(handlerToUse) == -1)
                    handlers = handlers + "|" + handlerToUse;
            } else {
                handlers = handlerToUse;
            }

            logger.info("Setting System.setProperty(java.protocol.handler.pkgs," + handlers + ")");
            // Setting this property changes URL handling for the whole JVM, not only for the
            // merchant context that triggered the call.
            System.setProperty("java.protocol.handler.pkgs", handlers);

            // add the ssl provider
            if (null == sslProvider || !(sslProvider instanceof Provider)) {
            	// Reached when every candidate class was missing, or when the loaded object is not
            	// a java.security.Provider; the handler property has already been set by this
            	// point.
            	BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", "Check that a SSLProvider is in your classpath.", "BIDFactory.registerSSLProvider");
            	logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }

            // Security.addProvider appends at the lowest preference and returns the 1-based
            // position, or -1 when a provider of that name is already installed.
            int pos = Security.addProvider((Provider) sslProvider);
            logger.info("Added the sslProvider to position [" + pos + "]");
        } catch (SecurityException e) {
        	// A SecurityManager may refuse setProperty or addProvider; that refusal is reported as
        	// code 5002.
        	BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", e.getMessage(), "BIDFactory.registerSSLProvider");
        	logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * getFacade
     *
     * @return BIDFacade
     */
    public BIDFacade getFacade(String merchantName) throws BIDException {
    	// Only null is rejected here; an empty name passes and fails at the lookup below as an
    	// uncreated context.
    	if(null == merchantName) {
    		ArrayList errParams = new ArrayList();
    		errParams.add("merchantName");
    		errParams.add("BIDFactory.getFacade");
    		throw new BIDException(5000, "Input parameter (%1) passed to " +
                    "method (%2) is null or empty", errParams);
    	}

        // The lookup needs a context stored earlier by loadBankIDContext or registerBankIDContext.
        MerchantContext context =
            (MerchantContext) this.contexts.get(merchantName);

        if (null == context)
        	throw new BIDException(5000, "BankID Context (%1) has not been created/initialized.",
        			merchantName, "BIDFactory.getFacade");

        // A new facade is built on every call, but all facades for one merchant share the single
        // stored MerchantContext.
        return new BIDFacade(context);
    }

    /**
     *	Register and initialize a MerchantContext in the BIDFactory. The contexts
     * 	are assigned symbolic names by which they can be retrieved at a later
     * 	point.
     *
     *  @param merchantConfig - MerchantConfig object containing the
     *                         configuration to be used
     *
     * 	@return ContextInfo an object containing some basic
     * 		information about the loaded context.
     *
     * 	@throws BIDException if an error occured creating/initializing the
     * 		context. See the BIDException for additional error information
     */
    public ContextInfo registerBankIDContext(MerchantConfig merchantConfig)
        throws BIDException {

    	// Provider registration happens before the config is checked, so even a call with a null
    	// config installs the Bouncy Castle provider.
    	if(!registeredSecurityProviders) {
        	this.registerSecurityProviders();
        	registeredSecurityProviders = true;
        }

        BIDLogger logger      = null;
        ContextInfo merchantContextToReturn = null;
        boolean runRegisterSSLProvider = false;

        // A null config is rejected with code 5003; unlike the properties-file path, the merchant
        // name inside it is not checked here.
        if(null == merchantConfig) {
            ArrayList errParams = new ArrayList();
            errParams.add("MerchantConfig");
            errParams.add("BIDFactory.registerBankIDContext");
            throw new BIDException(5003,
                                   "Input parameter (%1) passed to " +
                                   "method (%2) is null or empty",
                                   errParams);
        }

        try {
            ConfigUtil configUtil = new ConfigUtil();
            String merchantName = null;

            // validateConfigProps must pass before getContext, since getContext reads the
            // keystore, HSM and policy settings straight from the config.
            configUtil.validateConfigProps(merchantConfig);
            merchantName = merchantConfig.getMerchantName();

            // Create and store the context in a HashTable
            MerchantContext context = this.getContext(merchantName, merchantConfig);
            // getContext loads the keystore and, for HSM storage, finds the slot. The SSL override
            // flag is copied out so it can be acted on after the try block.
            runRegisterSSLProvider = context.isRunRegisterSSLProvider();
            // The context is stored only after getContext succeeded, so a failed load leaves any
            // earlier context under this name in place.
            contexts.put(merchantName, context);

            configUtil = null;
            logger = context.getLogger();
            // getContextInfo also writes the context settings to the merchant logger at info
            // level.
            merchantContextToReturn = this.getContextInfo(merchantName);

        } catch (BIDException be) {
            // BIDExceptions pass through with only the method identifier replaced; any other
            // Throwable becomes code 5003 with its class name and message as parameters.
            be.setMethodIdentifier("BIDFactory.registerBankIDContext");
            throw be;
        } catch (Throwable t) {
        	t.printStackTrace();
        	ArrayList errParams = new ArrayList();
        	errParams.add("BIDFactory.registerBankIDContext");
            errParams.add(t.getClass().getName());
            errParams.add(t.getMessage());
            throw new BIDException(5003,
                                   "Unexpected error caught in method (%1). Exception: (%2) " +
                                   "Message: (%3)",
                                   errParams,"BIDFactory.registerBankIDContext");
        }

        // SSL provider setup runs at most once per JVM, and only when the context asks for it. The
        // context is already stored, so a failure here throws while the context stays registered.
        if(!registeredSSLProviders && runRegisterSSLProvider) {
        	logger.info("[BIDFactory.registerBankIDContext]" +
                        "The bankID server configuration tells me to override the " +
        			    "SSLProvider configuration!");
        	registerSSLProvider(logger);
        	registeredSSLProviders = true;
        }

        return merchantContextToReturn;
    }


    public void removeBankIDContext(String merchantName) throws
        BIDException {

    	// Unlike getFacade, this method also sets the method identifier on the input error (code
    	// 5009).
    	if(null == merchantName) {
    		ArrayList errParams = new ArrayList();
            errParams.add("merchantName");
            errParams.add("BIDFactory.removeBankIDContext");
            BIDException be = new BIDException(5009,
            		"Input parameter (%1) passed to " +
                    "method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFactory.removeBankIDContext");
            throw be;
    	}

    	// An unknown name returns silently, so removing the same merchant twice is harmless.
    	MerchantContext ctx = (MerchantContext) contexts.get(merchantName);
        if (null == ctx)
        	return;

        // The context is removed before the slot check, so isSlotInUse only sees the contexts that
        // remain.
        contexts.remove(merchantName);

        // Cleanup applies only to "hsm" contexts; other storage modes hold no HSM session and end
        // here.
        if("hsm".equalsIgnoreCase(ctx.getTokenStorage())) {
        	int slotid = ctx.getSlot();
	        // A negative slot means no slot was set for this context, so there is nothing to free.
	        if (slotid < 0)
	        	return;

	        // Another HSM context on the same slot still needs the logged-in session, so it is
	        // kept until the last such context is removed.
	        if (isSlotInUse(slotid))
	        	return;

	        // Free up HSM slot/session

	        NativeCryptokiHandler p11 = new NativeCryptokiHandler();
	        // The session handle was stored elsewhere through setSlotLoggedInSession; a missing or
	        // empty entry ends cleanup quietly.
	        String loggedInSessionStr = (String) slotsWithTokens.get("" + slotid);

	        // make sure that this merchantContext has a loggedin session
	        // otherwise it probably didn't use an HSM to store the tokens
	        if (null == loggedInSessionStr || "".equals(loggedInSessionStr))
	        	return;
	        // The table entry is dropped before logout, so even when logout or close fails, the
	        // slot no longer appears to hold a session.
	        slotsWithTokens.remove("" + slotid);

	        // A value that does not parse as a long leaves -1, which is still passed to logout and
	        // closeSession below.
	        long loggedInSession = -1;
	        try {
	        	loggedInSession = Long.parseLong(loggedInSessionStr);
	        } catch(NumberFormatException cke) {
	        }

	        // Logout comes before closing the session. If logout throws, closeSession is still
	        // attempted before the error is reported.
	        try {
	            // Logout comes first; on a logout failure, closeSession is still attempted and its
	            // own error is ignored, then code 5009 reports the logout error while stating that
	            // the context itself was removed.
	            p11.logout(loggedInSession);
	        } catch (PKCS11Exception cke) {
	            try {
	                p11.closeSession(loggedInSession);
	            } catch (PKCS11Exception closeEx) {
	            }
	            ArrayList errParams = new ArrayList();
	            errParams.add("merchantName");
	            errParams.add("BIDFactory.removeBankIDContext");
	            BIDException be = new BIDException(5009, "MerchantContext [" + merchantName +
	                                               "] was successfully removed. " +
	                                               "The HSM cleanup procedure failed " +
	                                               "when logging out HSM session. " +
	                                               "HSM ErrorCode [" + cke.getPkcs11StatusCode() + "]" +
	                                               " HSM ErrMsg [" + cke.getMessage() + "]",
	                                               errParams);
	            be.setMethodIdentifier("BIDFactory.removeBankIDContext");
	            throw be;
	        }

	        try {
	            // Reached only after a successful logout; a close failure is also reported as
	            // 5009, and the context stays removed.
	            p11.closeSession(loggedInSession);
	        }
	        catch (PKCS11Exception cke) {
	            ArrayList errParams = new ArrayList();
	            errParams.add("merchantName");
	            errParams.add("BIDFactory.removeBankIDContext");
	            BIDException be = new BIDException(5009, "MerchantContext [" + merchantName +
	                                               "] was successfully removed. " +
	                                               "The HSM cleanup procedure failed " +
	                                               "when closing HSM session. " +
	                                               "HSM ErrorCode [" + cke.getPkcs11StatusCode() + "]" +
	                                               " HSM ErrMsg [" + cke.getMessage() + "]",
	                                               errParams);
	            be.setMethodIdentifier("BIDFactory.removeBankIDContext");
	            throw be;
	        }
        }
    }

    /**
     *
     * @param slotid
     * @return
     */
    private boolean isSlotInUse(int slotid) {
    	// Scans all stored contexts for an "hsm" context whose slot equals slotid; non-HSM
    	// contexts and those with a negative slot are skipped.
    	if (null == contexts || contexts.isEmpty())
            return false;

        // Keys are copied into an array first, so the loop reads a fixed list of names; a name
        // removed meanwhile gives null from get and is skipped by the check below.
        Object[] allctxsids = this.contexts.keySet().toArray();

    	for (int i=0; i < allctxsids.length; i++) {
    		MerchantContext currCtx = (MerchantContext) contexts.get(allctxsids[i]);
    		if (null == currCtx)
    			continue;
    		if (!"hsm".equalsIgnoreCase(currCtx.getTokenStorage()))
    			continue;

            int ctxSlot = currCtx.getSlot();
            if (ctxSlot < 0)
                continue;

            if (slotid == ctxSlot) {
                    return true;
                }
    	}

        return false;
    }

    /**
     *
     * @return
     */
    public String[] getRegisteredMerchantNames() {
        // Returns null, not an empty array, when no context is registered, so callers must check
        // for null.
        if (null == contexts || contexts.isEmpty())
            return null;

        Object [] tmp = contexts.keySet().toArray();

        int numCtxs = tmp.length;

        String [] registeredContextNames = new String[numCtxs];
        // Copies the Object[] key snapshot into a String[]; this works because only String
        // merchant names are used as keys.
        System.arraycopy(tmp, 0, registeredContextNames, 0, numCtxs);

        return registeredContextNames;
    }

	/**
	 *	Register and initialize a MerchantContext in the BIDFactory. The contexts
     * are assigned symbolic names by which they can be retrieved at a later
     * point.
     *
	 * 	@param configFilePath optional, directory path where the config file is located.
	 * 	Format /opt/BankIDServer/conf/
	 *  @param merchantName - the actual name of your merchant context, used by
     *  the caller to identify which MerchantContext to use.
     *
     * 	@param passphrase password that will be used when doing merchant keystore operations(storing signing credentials, requesting
     * 	certificate, etc...)
     *
	 * 	@return ContextInfo an object containing some basic
	 * 		information about the loaded context.
	 *
	 * 	@throws BIDException if an error occured creating/initializing the
	 * 		context. See the BIDException for additional error information
	 */
	public ContextInfo loadBankIDContext(String configFilePath, String merchantName, String passphrase) throws BIDException {

		// Same one-time provider step as in registerBankIDContext, done before any argument check.
		if(!registeredSecurityProviders) {
        	this.registerSecurityProviders();
        	registeredSecurityProviders = true;
        }

		BIDLogger logger = null;
		ContextInfo merchantContextToReturn = null;
		boolean runRegisterSSLProvider = false;

		try {
			// Both name and passphrase must be non-null and non-empty; either failure is code 5004
			// and names the offending parameter.
			if(null == merchantName || "".equals(merchantName)) {
	    		ArrayList errParams = new ArrayList();
	    		errParams.add("merchantName");
	    		errParams.add("BIDFactory.loadBankIDContext");
	            throw new BIDException(5004, "Input parameter (%1) passed to " +
                        "method (%2) is null or empty", errParams);
	    	}

			if(null == passphrase || "".equals(passphrase)) {
	    		ArrayList errParams = new ArrayList();
	    		errParams.add("passphrase");
	    		errParams.add("BIDFactory.loadBankIDContext");
	            throw new BIDException(5004, "Input parameter (%1) passed to " +
                        "method (%2) is null or empty", errParams);
	    	}

            // Builds the file name as optional directory plus merchant name plus ".props".
            // Example: directory "/opt/conf/" and merchant "shop" give "/opt/conf/shop.props";
            // with a null directory it is just "shop.props", resolved against the working
            // directory.
            StringBuffer buf = new StringBuffer(80);
            if (null != configFilePath) {
                // checkFilePath normalizes the directory before it is joined with the file name.
                configFilePath = StringUtil.checkFilePath(configFilePath);
                buf.append(configFilePath);
            }
            buf.append(merchantName).append(".props");
            String configFile = buf.toString();

			ConfigUtil configUtil = new ConfigUtil();
            // The merchant name and passphrase are passed as arguments, not read from the file;
            // they are set on the loaded config before validation so the validator sees them.
            MerchantConfig config = configUtil.getProperties(configFile);
            config.setMerchantName(merchantName);
            config.setKeystorePassword(passphrase);
            configUtil.validateConfigProps(config);

            // Create and store the context in a HashTable
            MerchantContext context = this.getContext(merchantName, config);
            // Logger and SSL flag are taken from the new context before it is stored; both are
            // needed after the try block.
            logger = context.getLogger();
            runRegisterSSLProvider = context.isRunRegisterSSLProvider();
            // A later load under the same merchant name replaces this entry without running the
            // HSM cleanup that removeBankIDContext performs.
            contexts.put(merchantName, context);

            configUtil = null;
            buf = null;
            config = null;
            merchantContextToReturn = this.getContextInfo(merchantName);

		} catch (BIDException be) {
			// Error handling matches registerBankIDContext, but unexpected errors use code 5004.
			be.setMethodIdentifier("BIDFactory.loadBankIDContext");
			throw be;
		} catch (Throwable t) {
			t.printStackTrace();
			ArrayList errParams = new ArrayList();
			errParams.add("BIDFactory.loadBankIDContext");
			errParams.add(t.getClass().getName());
			errParams.add(t.getMessage());
			throw new BIDException(5004,
                                   "Unexpected error caught in method (%1). Exception: (%2) " +
                                   "Message: (%3)",
                                   errParams,"BIDFactory.loadBankIDContext");
		}

		// Shares the once-per-JVM flag with registerBankIDContext, so whichever method first loads
		// a context asking for the override does the registration.
		if(!registeredSSLProviders && runRegisterSSLProvider) {
        	logger.info("[BIDFactory.loadBankIDContext]" +
        			      "The bankID server configuration tells me to override the " +
        			      "SSLProvider configuration!");
        	registerSSLProvider(logger);
        	registeredSSLProviders = true;
        }

		return merchantContextToReturn;
	}


	/**
	 * Add the input policyOID to the granted policies collection for the input Merchant.
	 *
     * @param merchantName
     * @param policyOID
	 *
	 * @return ContextInfo
     * @throws BIDException
     */
    public ContextInfo addGrantedPolicyIdentifier(String merchantName,
                                                  String policyOID)
        throws BIDException {

    	// Only null is rejected by these checks; an empty OID is left to the format check below.
    	if(null == merchantName) {
    		ArrayList errParams = new ArrayList();
    		errParams.add("merchantName");
    		errParams.add("BIDFactory.addGrantedPolicyIdentifier");
            throw new BIDException(5007, "Input parameter (%1) passed to " +
            		"method (%2) is null or empty", errParams, "BIDFactory.addGrantedPolicyIdentifier");
    	}
    	if(null == policyOID) {
    		ArrayList errParams = new ArrayList();
    		errParams.add("policyOID");
    		errParams.add("BIDFactory.addGrantedPolicyIdentifier");
            throw new BIDException(5007, "Input parameter (%1) passed to " +
            		"method (%2) is null or empty", errParams, "BIDFactory.addGrantedPolicyIdentifier");
    	}

        // The OID is lower-cased before validation and before storage, matching how getContext
        // stores OIDs from the config.
        policyOID = policyOID.toLowerCase();
        // A value that fails isValidOIDFormat is rejected with code 5007, before the merchant
        // lookup.
        if(!StringUtil.isValidOIDFormat(policyOID)) {
        	ArrayList errparams = new ArrayList();
            errparams.add(policyOID);
            errparams.add("BIDFactory.addGrantedPolicyIdentifier");

            throw new BIDException(5007,
                                   "Input parameter value (%1) passed to " +
                                   "method (%2) is invalid",
                                   errparams, "BIDFactory.addGrantedPolicyIdentifier");
        }

        MerchantContext context =
            (MerchantContext) contexts.get(merchantName);

        if(null == context) {
            BIDException be =
                new BIDException(5007, "The input merchantName [" +
                                 merchantName +
                                 "] is not registered.");
            be.setMethodIdentifier("BIDFactory.addGrantedPolicyIdentifier");
            throw be;
        }

        // The granted list is read as a string, so the "all" test below is a substring match on
        // the whole list.
        String grantedACLPolicies = context.getGrantedPoliciesAsString();

        // If "all" is set we don't care

        if(null != grantedACLPolicies) {
            // When the list already holds "all": adding "all" again changes nothing and returns at
            // once, while any other OID first reinitializes the access list through
            // initCertificateAccessList before the new OID is added.
            if(grantedACLPolicies.indexOf("all") > -1) {
                if(policyOID.equals("all")) {
                    return getContextInfo(merchantName);
                } else {
                    context.initCertificateAccessList();
                }
            }
        }

        // Adding "all" also reinitializes the access list before "all" is added, so it is not
        // stored next to the specific OIDs granted before.
        if(policyOID.equals("all")) {
            context.initCertificateAccessList();
        }

        // add the policy ID to the ACL
        context.addGrantedCertificatePolicy(policyOID);

        // this shouldn't be necessary, but add it back in case the
        // context is persisted
        contexts.put(merchantName, context);

        // return context info
        return getContextInfo(merchantName);
    }

    /**
     *
     * @param merchantName
     * @param policyOID
     * @return
     * @throws BIDException
     */
    public ContextInfo removeGrantedPolicyIdentifier(String merchantName,
                                                     String policyOID)
        throws BIDException {

    	if(null == merchantName) {
    		ArrayList errParams = new ArrayList();
    		errParams.add("merchantName");
    		errParams.add("BIDFactory.removeGrantedPolicyIdentifier");
            throw new BIDException(5008, "Input parameter (%1) passed to " +
            		"method (%2) is null or empty", errParams, "BIDFactory.removeGrantedPolicyIdentifier");
    	}
		if(null == policyOID) {
			ArrayList errParams = new ArrayList();
			errParams.add("policyOID");
			errParams.add("BIDFactory.removeGrantedPolicyIdentifier");
			throw new BIDException(5008, "Input parameter (%1) passed to " +
					"method (%2) is null or empty", errParams, "BIDFactory.removeGrantedPolicyIdentifier");
		}

        MerchantContext context =
            (MerchantContext) contexts.get(merchantName);

        if(null == context) {
            BIDException be =
                new BIDException(5008, "The input merchantName [" +
                                 merchantName +
                                 "] is not registered.");
            be.setMethodIdentifier("BIDFactory.removeGrantedPolicyIdentifier");
            throw be;
        }

        // The OID is passed as given, not lower-cased as in addGrantedPolicyIdentifier, so the
        // case of the argument matters for the match.
        context.removeGrantedCertificatePolicy(policyOID);

        // this shouldn't be necessary, but add it back in case the
        // context is persisted
        contexts.put(merchantName, context);

        // return context info
        return getContextInfo(merchantName);
    }

    /**
	 * Role: Helper method that will create a simple value object (ContextInfo)
	 * containing the relevant information to display(or just use in general)
	 * information about a specific context. This method is used by most other
	 * methods in this class
	 *
	 * @param merchantName
	 *            the name of context the caller is interested in.
	 *
	 * @return ContextInfo the ContextInfo for the specified context.
	 */
	public ContextInfo getContextInfo(String merchantName) {

		// Returns null for a null or unknown name rather than throwing; the registration and
		// policy methods return this value directly.
		if (null == merchantName)
            return null;

        MerchantContext context = (MerchantContext) contexts.get(merchantName);
        if (null == context)
            return null;

        // Each call writes every listed setting to the merchant's logger at info level, so every
        // registration and policy change repeats this block in the log. Util.getValueForLog
        // formats each value for the log line.
        BIDLogger logger = (BIDLogger) BIDLogger.getInstance(context.getLoggerName());
		logger.info("config property [commtimeout=" +
                    Util.getValueForLog(context.getCommTimeout()) + "]");
		logger.info("config property [grantedpolicies=" +
                    Util.getValueForLog(context.getGrantedPoliciesAsString()) + "]");
        logger.info("config property [httpproxyhost=" +
                    Util.getValueForLog(context.getHttpProxyHost()) + "]");
        logger.info("config property [httpproxyport=" +
                    Util.getValueForLog(context.getHttpProxyPort()) + "]");
        logger.info("config property [httpproxyuser=" +
                    Util.getValueForLog(context.getHttpProxyUsername()) + "]");
        logger.info("config property [mobileproxyhost=" +
                    Util.getValueForLog(context.getMobileProxyHost()) + "]");
        logger.info("config property [mobileproxyport=" +
                    Util.getValueForLog(context.getMobileProxyPort()) + "]");
        logger.info("config property [mobileproxyuser=" +
                    Util.getValueForLog(context.getMobileProxyUsername()) + "]");
        logger.info("config property [tagproxyhost=" +
                    Util.getValueForLog(context.getTagProxyHost()) + "]");
        logger.info("config property [tagproxyport=" +
                    Util.getValueForLog(context.getTagProxyPort()) + "]");
        logger.info("config property [tagproxyuser=" +
                    Util.getValueForLog(context.getTagProxyUsername()) + "]");
        logger.info("config property [vaproxyhost=" +
                    Util.getValueForLog(context.getVAProxyHost()) + "]");
        logger.info("config property [vaproxyport=" +
                    Util.getValueForLog(context.getVAProxyPort()) + "]");
        logger.info("config property [vaproxyuser=" +
                    Util.getValueForLog(context.getVAProxyUsername()) + "]");
        logger.info("config property [logpropfilelocation=" +
                    Util.getValueForLog(context.getLogPropFile()) + "]");
        logger.info("config property [loggername=" +
                    Util.getValueForLog(context.getLoggerName()) + "]");
        logger.info("config property [webaddress=" +
                    Util.getValueForLog(context.getMitmWebAddress()) + "]");
        logger.info("config property [SSL_PROVIDER_OVERRIDE=" +
                    context.isRunRegisterSSLProvider() + "]");

        logger.info("BankID Server initialization completed!");

		ContextInfo ctxInfo = new ContextInfo();

        // The environment is optional; when the context has none, the info object is left without
        // one.
        Env contextEnv = context.getEnvironment();
        if (null != contextEnv) {
            ctxInfo.setBankidEnvironment(contextEnv.getEnv());
        }
        // The merchant name in the result comes from the context's own identifier, not from the
        // name used as the registry key.
        ctxInfo.setMerchantName(context.getMerchantIdentifier());
        ctxInfo.setMode(context.getTokenStorage());
		ctxInfo.setSignerCertificateCommonName(context.getSignerCertCN());
		ctxInfo.setGrantedCertificatePolicies(context.getGrantedPoliciesAsString());
		// The info object also carries the live context, so changes made through it affect the
		// stored registry entry.
		ctxInfo.setMerchantContext(context);

		return ctxInfo;
	}


	/**
	 * Role: Helper method that takes a MerchantConfig object, creates a
	 * MerchantContext object and loads a signing certificate(public) and
	 * crypto engine(private key) into it if HSM used.
	 *
	 * @param merchantName
	 *            Arbitrary merchantName.
	 * @param config
	 *            MerchantConfig object containing the parameters needed for the
	 *            MitM Server.
	 *
	 * @return MerchantContext contains crypto information and serversetup for a
	 *         specific merchant.
	 *
	 * @throws BIDException
	 */

    private MerchantContext getContext(String merchantName,
                                       MerchantConfig config) throws BIDException {

        MerchantContext context = null;
        // Reads every setting from the config first, then passes them all to the MerchantContext
        // constructor in one call.
        String keyStoreFile     = config.getMerchantKeystore();
        String mitmWebAddress   = config.getWebAddresses();
        String proxyHost		= config.getProxyHost();
        String proxyPort		= config.getProxyPort();
        String proxyUser		= config.getProxyUser();
        String proxyPwd			= config.getProxyPwd();

        String vaProxyHost		= config.getVAProxyHost();
		String vaProxyPort		= config.getVAProxyPort();
		String vaProxyUser		= config.getVAProxyUser();
		String vaProxyPwd		= config.getVAProxyPwd();

		String tagProxyHost		= config.getTagProxyHost();
		String tagProxyPort		= config.getTagProxyPort();
		String tagProxyUser		= config.getTagProxyUser();
		String tagProxyPwd		= config.getTagProxyPwd();

		String mobileProxyHost	= config.getMobileProxyHost();
		String mobileProxyPort	= config.getMobileProxyPort();
		String mobileProxyUser	= config.getMobileProxyUser();
		String mobileProxyPwd	= config.getMobileProxyPwd();

		String tokenUserPIN      = config.getTokenUserPIN();
		String commtimeout      = config.getCommTimeout();

		String vaPort			= config.getVAPort();
		boolean vaSSLDisabled 	= config.isVASSLDisabled();
		String trustStore 		= config.getTrustStore();

		String logPropFile		= config.getLogPropFile();
		String loggerName		= config.getLoggerName();
		boolean runRegisterSSLProvider = config.isRunRegisterSSLProvider();

                // Initialize the context
        context = new MerchantContext(merchantName,
                                      keyStoreFile,
                                      mitmWebAddress,
                                      proxyHost,
                                      proxyPort,
                                      proxyUser,
                                      proxyPwd,
                                      vaProxyHost,
                                      vaProxyPort,
                                      vaProxyUser,
                                      vaProxyPwd,
                                      tagProxyHost,
                                      tagProxyPort,
                                      tagProxyUser,
                                      tagProxyPwd,
                                      mobileProxyHost,
                                      mobileProxyPort,
                                      mobileProxyUser,
                                      mobileProxyPwd,
                                      tokenUserPIN,
                                      commtimeout,
                                      vaPort,
                                      vaSSLDisabled,
                                      trustStore,
                                      logPropFile,
                                      loggerName,
                                      runRegisterSSLProvider);

        // The logger is looked up by the configured name, so contexts that share a logger name log
        // to the same logger.
        BIDLogger logger = (BIDLogger) BIDLogger.getInstance(loggerName);
        context.setMerchantLogger(logger);

        logger.info("Initializing BankID Server");

        CryptoUtil cryptoUtil = new CryptoUtil();

        // Initialize MerchantKeyStore/merchantPubKey
        try {
          // Keystore material is loaded with the config's password before the HSM step;
          // getTokenStorage and getSignPrivKeyLabel are read only after this call, which suggests
          // loadContext fills them in.
          cryptoUtil.loadContext(config.getKeystorePassword(), keyStoreFile, context);
        } catch(BIDException be) {
        	be.setMethodIdentifier("BIDFactory.getContext");
        	logger.error(be.getLoggingMessage());
            throw be;
        }

        // Logs the driver set by loadPKCS11Adapter; this is null when the adapter was never
        // loaded.
        logger.info("config property [PKCS11Driver=" + PKCS11DRIVER + "]");

        // Only HSM storage needs the PKCS#11 adapter and a PIN; other modes skip straight to the
        // policy step.
        if ("hsm".equalsIgnoreCase(context.getTokenStorage())) {
        	if(!cryptokiAlreadyLoaded) {

         		BIDException be = new BIDException(5006, "Failed to create [" + merchantName +
                            "] HSM context. You have to call " +
                            "BIDFactory.loadPKCS11Adapter first.");

         		be.setMethodIdentifier("BIDFactory.getContext");
            	logger.error(be.getLoggingMessage());
            	throw be;
            }

        	// An HSM context without a user PIN fails with code 5006 before any slot search.
        	if (null == tokenUserPIN || "".equals(tokenUserPIN)) {
        		BIDException be = new BIDException(5006, "Failed to create [" + merchantName +
                            "] HSM context. Missing Token UserPIN");
        		be.setMethodIdentifier("BIDFactory.getContext");
            	logger.error(be.getLoggingMessage());
            	throw be;
    		}

    		try {
    			/*
    			 * Locate the HSM slot holding the merchant's signing key.
    			 */
    			logger.debug("Initializing on HSM using SignPrivKeyLabel [" +
                             context.getSignPrivKeyLabel() + "]");
    			NativeCryptokiHandler p11 = new NativeCryptokiHandler();
    			// Finds the slot whose token holds the private key with the given label, using the
    			// PIN and the recorded driver. That slot is later compared by isSlotInUse and
    			// removeBankIDContext.
    			int slot = p11.findMerchantSlotAndToken(tokenUserPIN,
    					                                context.getSignPrivKeyLabel(),
    					                                PKCS11DRIVER);
    			context.setSlot(slot);
    			logger.debug("Initializing on HSM using SLOT [" + slot + "]");
    		} catch (Exception e) {
    			BIDException be = new BIDException(5006, "Failed to create [" + merchantName +
                                                   "] HSM context. Failed to find token that " +
                                                   "contains the merchant PrivateKeys. Reason(" +
                                                   e.getMessage() + ")");
    			be.setMethodIdentifier("BIDFactory.getContext");
            	logger.error(be.getLoggingMessage());
            	throw be;
            }
        }

        // Add the granted policy ids to the context if necessary
        String grantedACLPolicies = config.getGrantedPolicies();
        // Granted policies come as a comma-separated list. StringTokenizer skips empty tokens, so
        // "A,,B" yields 2 tokens; spaces are not trimmed, and each token is lower-cased before it
        // is added.
        if(null != grantedACLPolicies) {
            StringTokenizer tokenizer = new StringTokenizer(grantedACLPolicies,",");
            int numTokens = tokenizer.countTokens();

            for(int x=0; x<numTokens; x++) {
                String configOID = tokenizer.nextToken();
                context.addGrantedCertificatePolicy(configOID.toLowerCase());
            }
        }

        // The returned context is not yet in the registry; the caller decides when to store it.
        return context;
    }
}
