package no.quanevan.server.implementation;

import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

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
 * Factory class for BIDFacade instances.
 */

public class BIDFactory
{
	// The singleton BIDFactory instance
	private static BIDFactory instance = new BIDFactory();

	// Indicates whether the security providers have been registered
	private static boolean registeredSecurityProviders = false;

	// Indicates whether the SSLProvider has been registered
	private static boolean registeredSSLProviders = false;

	// The Hashtable that keeps track of the MerchantContext
	// instances that has been created and initialized.
	private static Hashtable<String, MerchantContext> contexts = new Hashtable<String, MerchantContext>();

	// Hashtable<slot,loggedInSession> required for cleanup.
	private static Hashtable<String, String> slotsWithTokens = new Hashtable<String, String>();

	// Used to decide if the native cryptoki driver has been loaded, please see
	// method loadPKCS11Adapter for more information.
	public static boolean cryptokiAlreadyLoaded = false;

	// Flag telling whether Log4J has been initialized
	public static boolean LOG4J_INITIALIZED = false;

	// The PKCS#11 driver passed to loadPKCS11Adapter.
	public static String PKCS11DRIVER = null;

	/**
	 * Private constructor as only the singleton FacadeFactory can construct the
	 * one and only FacadeFactory instance.
	 */
	private BIDFactory()
	{
		// Empty.
	}

	/**
	 * Singleton class only the singleton FacadeFactory can construct the one
	 * and only FacadeFactory instance.
	 * 
	 * @return The FacadeFactory instance.
	 */
	public static BIDFactory getInstance()
	{
		return BIDFactory.instance;
	}

	/**
	 * Gets the logged in session registered for a slot. The sessionid
	 * represent a unique session to a token on a specific slot.
	 * 
	 * @param slotId
	 *            The slot to look up.
	 * @return SessionId of the logged in session for the slot, or null if none
	 *         is registered.
	 */
	public String getSlotLoggedInSession(int slotId)
	{

		return slotsWithTokens.get(String.valueOf(slotId));
	}

	/**
	 * If tokens are stored in HSM then this function must be called after a
	 * successful login to HSM. The sessionid represent a unique session to a
	 * token on a specific slot.
	 * 
	 * @param slotId
	 *            The slot where the user logged in.
	 * @param loggedInSession
	 *            The PKCS11 sessionID from a login towards a slot containing a
	 *            token.
	 */
	public void setSlotLoggedInSession(int slotId, long loggedInSession)
	{
		// Stored as text keyed by the slot number, so a second login on the same slot overwrites
		// the first session id. removeBankIDContext parses the value back with Long.parseLong.
		slotsWithTokens.put(String.valueOf(slotId), String.valueOf(loggedInSession));
	}

	/**
	 * Get the version of the native library.
	 * 
	 * @return The version of the native library.
	 * 
	 * @throws BIDException
	 *             Thrown when operations fails.
	 */
	public String getNativeCryptokiVersion() throws BIDException
	{
		// Requires a successful loadPKCS11Adapter; otherwise this throws 5011 without touching the
		// native layer.
		if (!cryptokiAlreadyLoaded)
		{
			BIDException be = new BIDException(5011, "Unable to get NativeCryptoki version. Call loadPKCS11Adapter first.");

			be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");

			throw be;
		}

		NativeCryptokiHandler p11 = new NativeCryptokiHandler();

		try
		{
			return p11.getNativeCryptokiVersion();
		} catch (PKCS11Exception cke)
		{
			BIDException be = new BIDException(5011, "Failed to get NativeCryptokiVersion. NativeErrorCode [" + cke.getPkcs11StatusCode() + "]"
					+ " Reason (%1).", cke.getMessage());

			be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");

			throw be;

		} catch (Throwable t)
		{
			BIDException be = new BIDException(5011, "Failed to getNativeCryptokiVersion. Unexpected Error. Reason (%1).", t.getMessage());

			be.setMethodIdentifier("BIDFactory.getNativeCryptokiVersion");

			throw be;
		}
	}

	/**
	 * Load the NativeCryptoki through NativeCryptokiHandler and then the
	 * PKCS#11 driver. Does nothing if this has already been done.
	 * 
	 * @param nativeCryptoki
	 *            The NativeCryptoki library to load.
	 * @param p11Driver
	 *            The fully path to the driver given by the merchants HSM
	 *            vendor.
	 * @throws BIDException
	 *             Thrown when operations fails.
	 */
	public synchronized void loadPKCS11Adapter(String nativeCryptoki, String p11Driver) throws BIDException
	{
		// Once loading has succeeded, later calls return here and their arguments are ignored,
		// even a different driver path.
		if (cryptokiAlreadyLoaded)
		{
			return;
		}

		if (StringUtil.isBlank(p11Driver))
		{
			BIDException be = new BIDException(5010, "Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList(new String[] { "p11Driver", "BIDFactory.loadPKCS11Adapter" }), "BIDFactory.loadPKCS11Adapter");

			throw be;
		}

		if (StringUtil.isBlank(nativeCryptoki))
		{
			BIDException be = new BIDException(5010, "Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList(new String[] { "nativeCryptoki", "BIDFactory.loadPKCS11Adapter" }), "BIDFactory.loadPKCS11Adapter");

			throw be;
		}

		// PKCS11DRIVER is set before loading, so after a failed load it still holds the path that
		// failed. getContext logs this value and passes it to the slot search.
		PKCS11DRIVER = p11Driver;
		NativeCryptokiHandler p11 = new NativeCryptokiHandler();

		try
		{
			// The steps run in order: native library, then driver, then initialize. Any failure
			// throws 5010 and leaves cryptokiAlreadyLoaded false, so a later call repeats all
			// three steps.
			p11.loadNativeCryptoki(nativeCryptoki);
		} catch (PKCS11Exception cke)
		{
			BIDException be = new BIDException(5010, "Failed to load NativeCryptoki. Reason (%1).", cke.getMessage());

			be.setMethodIdentifier("BIDFactory.loadPKCS11Adapter");

			throw be;

		} catch (Throwable t)
		{
			BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. Reason: (%2)", Arrays.asList(new String[] { p11Driver,
					t.getMessage() }), "BIDFactory.loadPKCS11Adapter");

			throw be;
		}

		try
		{
			p11.loadCryptoki(p11Driver);
		} catch (PKCS11Exception cke)
		{
			BIDException be = new BIDException(5010, "Failed to load PKCS11Driver (%1). NativeErrorCode (%2) Reason (%3).",
					Arrays.asList(new String[] { p11Driver, cke.getPkcs11StatusCode(), cke.getMessage() }), "BIDFactory.loadPKCS11Adapter");

			throw be;

		} catch (Throwable t)
		{
			BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. Reason: (%2)", Arrays.asList(new String[] { p11Driver,
					t.getMessage() }), "BIDFactory.loadPKCS11Adapter");

			throw be;
		}

		try
		{
			p11.initializeCryptoki();
		} catch (PKCS11Exception cke)
		{
			BIDException be = new BIDException(5010, "Failed to initialize NativeCryptoki and PKCS11Driver. NativeErrorCode (%1) Reason (%2).",
					Arrays.asList(new String[] { cke.getPkcs11StatusCode(), cke.getMessage() }), "BIDFactory.loadPKCS11Adapter");

			throw be;

		} catch (Throwable t)
		{
			BIDException be = new BIDException(5010, "Failed to load PKCS#11 driver [%1]. Reason: (%2)", Arrays.asList(new String[] { p11Driver,
					t.getMessage() }), "BIDFactory.loadPKCS11Adapter");

			throw be;
		}

		// If we came this far we have successfully loaded the NativeCryptoki
		// and PKCS#11 driver and we don't need to do it again.
		cryptokiAlreadyLoaded = true;
	}

	/**
	 * Register the SecurityProviders so we can use The Bouncy Castle
	 * Cryptography API.
	 * 
	 * @throws BIDException
	 */
	private void registerSecurityProviders() throws BIDException
	{
		try
		{
			Security.addProvider(new BouncyCastleProvider());
		} catch (SecurityException e)
		{
			throw new BIDException(5001,
					"Unable to located Security provider (KeyTools). Check that KeyTools is in your classpath. Error: (%1)",
					e.getMessage(), "BIDFactory.registerSecurityProvider");
		} catch (NoClassDefFoundError e)
		{
			throw new BIDException(5001,
					"Unable to located Security provider (KeyTools). Check that KeyTools is in your classpath. Error: (%1)",
					e.getMessage(), "BIDFactory.registerSecurityProvider");
		}
	}

	/**
	 * Looks up an available SSL provider, sets the matching protocol handler
	 * and registers the provider. An exception is thrown if no provider is
	 * found.
	 * 
	 * @throws BIDException
	 */
	private void registerSSLProvider(BIDLogger logger) throws BIDException
	{
		boolean usingIBMProvider = false;

		// Get the SSL provider
		// Setting property java.protocol.handler.pkgs to explicitly point out
		// where the Java internal SSL stack handler can be found.
		Object sslProvider = null;

		// Check if it is ibmjsse 1.3.x first
		if (sslProvider == null)
		{
			// The probe order is IBM JSSE 1.3.x, then IBM JSSE 1.0, then the Sun internal
			// provider, and the first class that instantiates wins. A missing class moves on to
			// the next candidate, while instantiation or access failures abort with 5002.
			try
			{
				logger.debug("Check if ibmjsse 1.3.x is on the classpath");

				if ((sslProvider = Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance()) != null)
				{
					logger.debug("[BIDFactory.registerSSLProvider] Using com.ibm.jsse.IBMJSSEProvider");
					usingIBMProvider = true;
				}
			} catch (InstantiationException ie)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", ie.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(ie.getStackTrace()));
				}

				throw be;
			} catch (IllegalAccessException iae)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", iae.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(iae.getStackTrace()));
				}

				throw be;
			} catch (ClassNotFoundException cnfe)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", cnfe.getMessage(),
						"BIDFactory.registerSSLProvider");
				// Log this only if Debug Mode is enabled
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
				}

				// Continue since this might not really be an exception.
			}
		}

		// Check if it is ibmjsse 1.0 second
		if (!usingIBMProvider && (sslProvider == null))
		{
			try
			{
				logger.debug("Check if ibmjsse 1.0 is on the classpath");

				if ((sslProvider = Class.forName("com.ibm.jsse.JSSEProvider").newInstance()) != null)
				{
					logger.debug("[BIDFactory.registerSSLProvider] Using com.ibm.jsse.JSSEProvider");
					usingIBMProvider = true;
				}
			} catch (InstantiationException ie)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", ie.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(ie.getStackTrace()));
				}

				throw be;
			} catch (IllegalAccessException iae)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", iae.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(iae.getStackTrace()));
				}

				throw be;
			} catch (ClassNotFoundException cnfe)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", cnfe.getMessage(),
						"BIDFactory.registerSSLProvider");

				// Log this only if Debug Mode is enabled
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
				}

				// Continue since this might not really be an exception.
			}
		}

		// Check if it is SUN internal third
		if (sslProvider == null)
		{
			try
			{
				logger.debug("Check if SUN's internal provider jsse.jar is on the classpath");

				if ((sslProvider = Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance()) != null)
				{
					logger.debug("[BIDFactory.regSSLProv] Using com.sun.net.ssl.internal.ssl.Provider");
				}
			} catch (InstantiationException ie)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", ie.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(ie.getStackTrace()));
				}

				throw be;
			} catch (IllegalAccessException iae)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", iae.getMessage(),
						"BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(iae.getStackTrace()));
				}

				throw be;
			} catch (ClassNotFoundException cnfe)
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", cnfe.getMessage(),
						"BIDFactory.registerSSLProvider");

				// Log this only if Debug Mode is enabled
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(cnfe.getStackTrace()));
				}

				// Continue since this might not really be an exception.
			}
		}

		try
		{
			String handlers = System.getProperty("java.protocol.handler.pkgs");
			String handlerToUse = "com.sun.net.ssl.internal.www.protocol";

			// The handler package follows the chosen provider: the IBM package for either IBM
			// provider, and the Sun package otherwise, including when no provider was found.
			if (usingIBMProvider)
			{
				handlerToUse = "com.ibm.net.ssl.internal.www.protocol";
			}

			if (StringUtil.isBlank(handlers))
			{
				handlers = handlerToUse;
			}
			else
			{
				// Only mess around with the protocol handler if not already set
				if (handlers.indexOf(handlerToUse) == -1)
				{
					// Appended only when not already present as a substring, so repeated calls do
					// not keep growing the property.
					handlers = handlers + "|" + handlerToUse;
				}
			}

			logger.info("Setting System.setProperty(java.protocol.handler.pkgs," + handlers + ")");

			// The property is written before the provider check below, so it is changed even when
			// registration then fails.
			System.setProperty("java.protocol.handler.pkgs", handlers);

			// sslProvider is still null here when no candidate class was found, and null is not a
			// Provider, so that case throws 5002.
			if (!(sslProvider instanceof Provider))
			{
				BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)",
						"Check that a SSLProvider is in your classpath.", "BIDFactory.registerSSLProvider");

				logger.error(be.getLoggingMessage());

				// Only print the entire stack trace in debug mode.
				if (logger.isDebugEnabled())
				{
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
				}

				throw be;
			}

			// addProvider appends at the lowest preference and returns -1 if a provider with the
			// same name is already installed.
			int pos = Security.addProvider((Provider) sslProvider);
			logger.info("Added the sslProvider to position [" + pos + "]");
		} catch (SecurityException e)
		{
			BIDException be = new BIDException(5002, "Failed to load SSL provider. Reason: (%1)", e.getMessage(),
					"BIDFactory.registerSSLProvider");

			logger.error(be.getLoggingMessage());

			// Only print the entire stack trace in debug mode.
			if (logger.isDebugEnabled())
			{
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}

			throw be;
		}
	}

	/**
	 * Gets the BIDFacade instance for the BankID context.
	 * 
	 * @param merchantName
	 *            the merchant identifier for the context in question.
	 * @return the BIDFacade instance for the context/merchant.
	 * @throws BIDException
	 *             thrown in case this is called with a merchant name which is
	 *             not previously registered.
	 */
	public BIDFacade getFacade(String merchantName) throws BIDException
	{
		// Only null is rejected here; an empty name just fails the lookup below with 5000.
		if (merchantName == null)
		{
			throw new BIDException(5000, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"merchantName", "BIDFactory.getFacade" }));
		}

		MerchantContext context = contexts.get(merchantName);

		if (context == null)
		{
			throw new BIDException(5000, "BankID Context (%1) has not been created/initialized.", merchantName, "BIDFactory.getFacade");
		}

		// A new facade is made on each call, and all of them share the one registered context.
		return new BIDFacade(context);
	}

	/**
	 * Registers a BankID context for the merchant described by the given
	 * configuration. Must be called before BankID transactions are done.
	 * 
	 * @param merchantConfig
	 *            The Merchant configuration.
	 * @return The ContextInfo instance
	 * @throws BIDException
	 */
	public ContextInfo registerBankIDContext(MerchantConfig merchantConfig) throws BIDException
	{
		// The flag is set only after registration returns, so a failed registration is attempted
		// again on the next call.
		if (!registeredSecurityProviders)
		{
			registerSecurityProviders();
			registeredSecurityProviders = true;
		}

		BIDLogger logger = null;
		ContextInfo merchantContextToReturn = null;
		boolean runRegisterSSLProvider = false;

		if (merchantConfig == null)
		{
			throw new BIDException(5003, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"MerchantConfig", "BIDFactory.registerBankIDContext" }));
		}

		try
		{
			ConfigUtil configUtil = new ConfigUtil();
			// Validate and add data to properties class
			configUtil.validateConfigProps(merchantConfig);

			String merchantName = merchantConfig.getMerchantName();

			MerchantContext context = this.getContext(merchantName, merchantConfig);

			// Override of environmental settings?
			if (merchantConfig.getEnvOverride() != null)
			{
				// The override is given the loaded environment, and the Env it builds from both
				// replaces it in the context.
				context.setEnvironment(merchantConfig.getEnvOverride().overrideEnv(context.getEnvironment()));
			}

			runRegisterSSLProvider = context.isRunRegisterSSLProvider();

			// A context already registered under the same merchant name is replaced, and the
			// replaced one gets no HSM cleanup here.
			contexts.put(merchantName, context);

			configUtil = null;

			logger = context.getLogger();

			merchantContextToReturn = getContextInfo(merchantName);

		} catch (BIDException be)
		{
			be.setMethodIdentifier("BIDFactory.registerBankIDContext");

			throw be;
		} catch (Throwable t)
		{
			t.printStackTrace();

			throw new BIDException(5003, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList(new String[] { "BIDFactory.registerBankIDContext", t.getClass().getName(), t.getMessage() }),
					"BIDFactory.registerBankIDContext");
		}

		// SSL provider registration happens only once, for the first context whose configuration
		// asks for it. It runs after the context has been stored, so if it throws, the new context
		// stays registered while the call fails.
		if (!registeredSSLProviders && runRegisterSSLProvider)
		{
			logger.info("[BIDFactory.registerBankIDContext]The bankID server configuration tells me to override the SSLProvider configuration!");

			registerSSLProvider(logger);
			registeredSSLProviders = true;
		}

		return merchantContextToReturn;
	}

	/**
	 * Remove the context and log out the merchant's session from HSM when its
	 * slot is no longer in use.
	 * 
	 * @param merchantName
	 *            The name of the merchant that should be removed.
	 * @throws BIDException
	 */
	public void removeBankIDContext(String merchantName) throws BIDException
	{
		if (merchantName == null)
		{
			BIDException be = new BIDException(5009, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"merchantName", "BIDFactory.removeBankIDContext" }), "BIDFactory.removeBankIDContext");

			throw be;
		}

		MerchantContext ctx = contexts.get(merchantName);

		if (ctx == null)
		{
			// No context with such a name exists, anyways were done!
			return;
		}

		// The context is removed before the slot check so that isSlotInUse sees only the other
		// contexts. Otherwise this merchant's own entry would always report the slot as in use,
		// and the HSM session would never be logged out.
		contexts.remove(merchantName);

		if ("hsm".equalsIgnoreCase(ctx.getTokenStorage()))
		{
			int slotid = ctx.getSlot();

			// A negative slot is treated as no HSM slot, so there is nothing to log out.
			if (slotid < 0)
			{
				return;
			}

			// Another registered HSM context shares this slot, so the logged-in session is left
			// open for it.
			if (this.isSlotInUse(slotid))
			{
				return;
			}

			NativeCryptokiHandler p11 = new NativeCryptokiHandler();
			String loggedInSessionStr = slotsWithTokens.get(String.valueOf(slotid));

			if (StringUtil.isBlank(loggedInSessionStr))
			{
				return;
			}

			// Clean up
			slotsWithTokens.remove(String.valueOf(slotid));

			long loggedInSession = -1;

			try
			{
				// If parsing fails, loggedInSession stays -1, and that value is what logout and
				// closeSession receive.
				loggedInSession = Long.parseLong(loggedInSessionStr);
			} catch (NumberFormatException nfe)
			{
				// Go on anyways
			}

			// LogOut from HSM session
			try
			{
				p11.logout(loggedInSession);
			} catch (PKCS11Exception cke)
			{
				try
				{
					p11.closeSession(loggedInSession);
				} catch (PKCS11Exception closeEx)
				{
				}
				BIDException be = new BIDException(5009, "MerchantContext [" + merchantName + "] was successfully removed. "
						+ "The HSM cleanup procedure failed when logging out HSM session. HSM ErrorCode [" + cke.getPkcs11StatusCode() + "] "
						+ "HSM ErrMsg [" + cke.getMessage() + "]", Arrays.asList(new String[] { "merchantName",
						"BIDFactory.removeBankIDContext" }), "BIDFactory.removeBankIDContext");

				throw be;
			}

			try
			{
				p11.closeSession(loggedInSession);
			} catch (PKCS11Exception cke)
			{
				BIDException be = new BIDException(5009, "MerchantContext [" + merchantName + "] was successfully removed. "
						+ "The HSM cleanup procedure failed when closing HSM session. HSM ErrorCode [" + cke.getPkcs11StatusCode() + "] "
						+ "HSM ErrMsg [" + cke.getMessage() + "]", Arrays.asList(new String[] { "merchantName",
						"BIDFactory.removeBankIDContext" }), "BIDFactory.removeBankIDContext");

				throw be;
			}
		}
	}

	/**
	 * Checks whether any registered HSM context still uses the given slot.
	 * 
	 * @param slotid
	 *            the slot which we look up in contexts.
	 * @return true if and only if the slot is used by a registered HSM
	 *         context, otherwise false.
	 */
	private boolean isSlotInUse(int slotid)
	{
		if ((contexts == null) || (contexts.isEmpty()) || slotid < 0)
		{
			return false;
		}

		for (MerchantContext currCtx : contexts.values())
		{
			// Only HSM contexts count; contexts with another token storage are ignored even when
			// their slot number matches.
			if (currCtx != null && "hsm".equalsIgnoreCase(currCtx.getTokenStorage()) && slotid == currCtx.getSlot())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the names of all currently registered merchants.
	 * 
	 * @return The list of registered merchants or null if none exists.
	 */
	public String[] getRegisteredMerchantNames()
	{
		// Returns null rather than an empty array when nothing is registered; otherwise the result
		// is an array of the names at the time of the call.
		if ((contexts == null) || (contexts.isEmpty()))
		{
			return null;
		}

		return contexts.keySet().toArray(new String[contexts.size()]);
	}

	/**
	 * Load the needed configuration for a registered merchant.
	 * 
	 * @param configFilePath
	 *            only the path where the config props file exists.
	 * @param merchantName
	 *            The name of the merchant, this is assumed to also be the name
	 *            of the config props file + .props.
	 * @param passphrase
	 *            The passphrase used to protect the merchants key store.
	 * @return A ContextInfo object that contain few properties of the context.
	 * @throws BIDException
	 *             in case of problems.
	 */
	public ContextInfo loadBankIDContext(String configFilePath, String merchantName, String passphrase) throws BIDException
	{
		if (!registeredSecurityProviders)
		{
			registerSecurityProviders();
			registeredSecurityProviders = true;
		}

		BIDLogger logger = null;
		ContextInfo merchantContextToReturn = null;

		boolean runRegisterSSLProvider = false;

		try
		{
			if (StringUtil.isBlank(merchantName))
			{
				throw new BIDException(5004, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
						"merchantName", "BIDFactory.loadBankIDContext" }));
			}

			if (StringUtil.isBlank(passphrase))
			{
				throw new BIDException(5004, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
						"passphrase", "BIDFactory.loadBankIDContext" }));
			}

			StringBuilder buf = new StringBuilder(80);

			if (!StringUtil.isBlank(configFilePath))
			{
				configFilePath = StringUtil.checkFilePath(configFilePath);

				buf.append(configFilePath);
			}

			// The config file name is the checked path followed by merchantName + ".props". With a
			// blank path, merchant "shop" reads just "shop.props".
			buf.append(merchantName).append(".props");

			String configFile = buf.toString();

			ConfigUtil configUtil = new ConfigUtil();

			// The argument merchantName and passphrase are set on the loaded config before
			// validateConfigProps runs, so validation sees those values.
			MerchantConfig config = configUtil.getProperties(configFile);

			// Set the merchant name
			config.setMerchantName(merchantName);

			// Set the merchants passphrase
			config.setKeystorePassword(passphrase);

			// Validate and add data to properties class
			configUtil.validateConfigProps(config);

			MerchantContext context = this.getContext(merchantName, config);

			logger = context.getLogger();

			runRegisterSSLProvider = context.isRunRegisterSSLProvider();
			// Register for later use
			contexts.put(merchantName, context);

			configUtil = null;

			buf = null;

			config = null;

			merchantContextToReturn = getContextInfo(merchantName);

		} catch (BIDException be)
		{
			be.setMethodIdentifier("BIDFactory.loadBankIDContext");

			throw be;
		} catch (Throwable t)
		{
			t.printStackTrace();

			throw new BIDException(5004, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList(new String[] { "BIDFactory.loadBankIDContext", t.getClass().getName(), t.getMessage() }),
					"BIDFactory.loadBankIDContext");
		}

		// Same once-only SSL registration as in registerBankIDContext, also after the context has
		// been stored.
		if (!registeredSSLProviders && runRegisterSSLProvider)
		{
			logger.info("[BIDFactory.loadBankIDContext]The bankID server configuration tells me to override the SSLProvider configuration!");

			registerSSLProvider(logger);
			registeredSSLProviders = true;
		}

		return merchantContextToReturn;
	}

	/**
	 * Adds a granted certificate policy to a registered merchant.
	 * 
	 * @param merchantName
	 *            The merchantName in question
	 * @param policyOID
	 *            The certificate policy OID to add.
	 * @return ContextInfo with information regarding the specified merchant
	 *         name.
	 * @throws BIDException
	 *             thrown in case of invalid argument(s) or an unregistered
	 *             merchant name.
	 */
	public ContextInfo addGrantedPolicyIdentifier(String merchantName, String policyOID) throws BIDException
	{
		if (merchantName == null)
		{
			throw new BIDException(5007, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"merchantName", "BIDFactory.addGrantedPolicyIdentifier" }), "BIDFactory.addGrantedPolicyIdentifier");
		}

		if (policyOID == null)
		{
			throw new BIDException(5007, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"policyOID", "BIDFactory.addGrantedPolicyIdentifier" }), "BIDFactory.addGrantedPolicyIdentifier");
		}

		// Lowercased before validation so that "ALL" is treated as "all"; policies from the config
		// are lowercased the same way in getContext.
		policyOID = policyOID.toLowerCase();

		if (!StringUtil.isValidOIDFormat(policyOID))
		{
			throw new BIDException(5007, "Input parameter value (%1) passed to method (%2) is invalid", Arrays.asList(new String[] { policyOID,
					"BIDFactory.addGrantedPolicyIdentifier" }), "BIDFactory.addGrantedPolicyIdentifier");
		}

		MerchantContext context = contexts.get(merchantName);

		if (context == null)
		{
			BIDException be = new BIDException(5007, "The input merchantName [" + merchantName + "] is not registered.");

			be.setMethodIdentifier("BIDFactory.addGrantedPolicyIdentifier");

			throw be;
		}

		// Check if we already have 'all' in there. The granted certificate
		// policies are returned as a comma separated string
		String grantedACLPolicies = context.getGrantedPoliciesAsString();

		if ((grantedACLPolicies != null) && (grantedACLPolicies.indexOf("all") > -1))
		{
			// 'all' is already granted, nothing to add
			if (policyOID.equals("all"))
			{
				return getContextInfo(merchantName);
			}

			// 'all' is granted so the certAccessList is re-initialized
			// withOUT 'all' before the specific policy is added
			context.initCertificateAccessList();
		}

		// Granting 'all' replaces any specific policies
		if (policyOID.equals("all"))
		{
			context.initCertificateAccessList();
		}

		context.addGrantedCertificatePolicy(policyOID);

		// Re-puts the same instance, which was already changed in place, so the mapping itself
		// stays the same.
		contexts.put(merchantName, context);

		return getContextInfo(merchantName);
	}

	/**
	 * Removes a granted certificate policy from a registered merchant.
	 * 
	 * @param merchantName
	 *            The merchantName in question.
	 * @param policyOID
	 *            The certificate policy OID to remove.
	 * @return ContextInfo with information regarding the specified merchant
	 *         name.
	 * @throws BIDException
	 *             thrown in case of invalid argument(s) or an unregistered
	 *             merchant name.
	 */
	public ContextInfo removeGrantedPolicyIdentifier(String merchantName, String policyOID) throws BIDException
	{
		if (merchantName == null)
		{
			throw new BIDException(5008, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] {
					"merchantName", "BIDFactory.removeGrantedPolicyIdentifier" }), "BIDFactory.removeGrantedPolicyIdentifier");
		}

		if (policyOID == null)
		{
			throw new BIDException(5008, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList(new String[] { "policyOID",
					"BIDFactory.removeGrantedPolicyIdentifier" }), "BIDFactory.removeGrantedPolicyIdentifier");
		}

		MerchantContext context = contexts.get(merchantName);

		if (context == null)
		{
			BIDException be = new BIDException(5008, "The input merchantName [" + merchantName + "] is not registered.");

			be.setMethodIdentifier("BIDFactory.removeGrantedPolicyIdentifier");

			throw be;
		}

		// Unlike addGrantedPolicyIdentifier, the OID here is neither lowercased nor format-checked
		// before removal.
		context.removeGrantedCertificatePolicy(policyOID);

		contexts.put(merchantName, context);

		return getContextInfo(merchantName);
	}

	/**
	 * Get information regarding the specified merchant name.
	 * 
	 * @param merchantName
	 *            the name of the merchant in question.
	 * @return a ContextInfo object with information regarding the specified
	 *         merchant name or null if the merchant name is not registered.
	 */
	public ContextInfo getContextInfo(String merchantName)
	{
		if (merchantName == null)
		{
			return null;
		}

		MerchantContext context = contexts.get(merchantName);

		if (context == null)
		{
			return null;
		}

		// Log the config properties to the actual loglevel
		BIDLogger logger = (BIDLogger) BIDLogger.getInstance(context.getLoggerName());

		// Every call logs the whole configuration at info level, including calls made from the
		// policy methods. Proxy users are logged but proxy passwords are not.
		logger.info("config property [commtimeout=" + Util.getValueForLog(context.getCommTimeout()) + "]");
		logger.info("config property [grantedpolicies=" + Util.getValueForLog(context.getGrantedPoliciesAsString()) + "]");

		logger.info("config property [httpproxyhost=" + Util.getValueForLog(context.getHttpProxyHost()) + "]");
		logger.info("config property [httpproxyport=" + Util.getValueForLog(context.getHttpProxyPort()) + "]");
		logger.info("config property [httpproxyuser=" + Util.getValueForLog(context.getHttpProxyUsername()) + "]");

		logger.info("config property [mobileproxyhost=" + Util.getValueForLog(context.getMobileProxyHost()) + "]");
		logger.info("config property [mobileproxyport=" + Util.getValueForLog(context.getMobileProxyPort()) + "]");
		logger.info("config property [mobileproxyuser=" + Util.getValueForLog(context.getMobileProxyUsername()) + "]");
		logger.info("config property [mobilecommtimeout=" + Util.getValueForLog(context.getMobileCommTimeout()) + "]");

		logger.info("config property [vaproxyhost=" + Util.getValueForLog(context.getVAProxyHost()) + "]");
		logger.info("config property [vaproxyport=" + Util.getValueForLog(context.getVAProxyPort()) + "]");
		logger.info("config property [vaproxyuser=" + Util.getValueForLog(context.getVAProxyUsername()) + "]");
		logger.info("config property [vacommtimeout=" + Util.getValueForLog(context.getVaCommTimeout()) + "]");

		logger.info("config property [servicehostproxyhost=" + Util.getValueForLog(context.getServiceHostProxyHost()) + "]");
		logger.info("config property [servicehostproxyport=" + Util.getValueForLog(context.getServiceHostProxyPort()) + "]");
		logger.info("config property [servicehostproxyuser=" + Util.getValueForLog(context.getServiceHostProxyUsername()) + "]");
		logger.info("config property [servicehostcommtimeout=" + Util.getValueForLog(context.getServiceHostCommTimeout()) + "]");

		logger.info("config property [sdmproxyhost=" + Util.getValueForLog(context.getSdmProxyHost()) + "]");
		logger.info("config property [sdmproxyport=" + Util.getValueForLog(context.getSdmProxyPort()) + "]");
		logger.info("config property [sdmproxyuser=" + Util.getValueForLog(context.getSdmProxyUsername()) + "]");
		logger.info("config property [sdmcommtimeout=" + Util.getValueForLog(context.getSdmCommTimeout()) + "]");

		logger.info("config property [logpropfilelocation=" + Util.getValueForLog(context.getLogPropFile()) + "]");
		logger.info("config property [loggername=" + Util.getValueForLog(context.getLoggerName()) + "]");
		logger.info("config property [webaddress=" + Util.getValueForLog(context.getMitmWebAddress()) + "]");
		logger.info("config property [SSL_PROVIDER_OVERRIDE=" + context.isRunRegisterSSLProvider() + "]");

		if (logger.isDebugEnabled())
		{
			try
			{
				Provider[] providers = Security.getProviders();

				for (int i = 0; i < providers.length; i++)
				{
					logger.debug("Provider [" + providers[i].getName() + "]" + " Version [" + providers[i].getVersion() + "]");
				}
			} catch (Exception e)
			{
				// Log it to debug and continue.
				logger.debug("Exception caught printing the security providers. Message: " + e.getMessage());
			}
		}

		logger.info("BankID Server initialization completed!");

		ContextInfo ctxInfo = new ContextInfo();

		Env contextEnv = context.getEnvironment();

		if (contextEnv != null)
		{
			ctxInfo.setBankidEnvironment(contextEnv.getEnv());
		}

		// The merchant name in the result comes from the context's identifier, not from the
		// argument.
		ctxInfo.setMerchantName(context.getMerchantIdentifier());

		ctxInfo.setMode(context.getTokenStorage());
		ctxInfo.setSignerCertificateCommonName(context.getSignerCertCN());
		ctxInfo.setGrantedCertificatePolicies(context.getGrantedPoliciesAsString());
		ctxInfo.setMerchantContext(context);

		return ctxInfo;
	}

	/**
	 * Create a new context for this particular merchant
	 * 
	 * @param merchantName
	 *            The name of the merchant.
	 * @param config
	 *            The Merchant configuration.
	 * @return An instance of a MerchantContext.
	 * @throws BIDException
	 *             Thrown when operations fails.
	 */
	private MerchantContext getContext(String merchantName, MerchantConfig config) throws BIDException
	{
		MerchantContext context = null;

		String keyStoreFile = config.getMerchantKeystore();
		String mitmWebAddress = config.getWebAddresses();
		String proxyHost = config.getProxyHost();
		String proxyPort = config.getProxyPort();
		String proxyUser = config.getProxyUser();
		String proxyPwd = config.getProxyPwd();
		String vaProxyHost = config.getVAProxyHost();
		String vaProxyPort = config.getVAProxyPort();
		String vaProxyUser = config.getVAProxyUser();
		String vaProxyPwd = config.getVAProxyPwd();
		String serviceHostProxyHost = config.getServiceHostProxyHost();
		String serviceHostProxyPort = config.getServiceHostProxyPort();
		String serviceHostProxyUser = config.getServiceHostProxyUser();
		String serviceHostProxyPwd = config.getServiceHostProxyPwd();
		String sdmProxyHost = config.getSdmProxyHost();
		String sdmProxyPort = config.getSdmProxyPort();
		String sdmProxyUser = config.getSdmProxyUser();
		String sdmProxyPwd = config.getSdmProxyPwd();
		String mobileProxyHost = config.getMobileProxyHost();
		String mobileProxyPort = config.getMobileProxyPort();
		String mobileProxyUser = config.getMobileProxyUser();
		String mobileProxyPwd = config.getMobileProxyPwd();
		String tokenUserPIN = config.getTokenUserPIN();
		String commTimeout = config.getCommTimeout();
		String vaPort = config.getVAPort();
		boolean vaSSLDisabled = config.isVASSLDisabled();
		String trustStore = config.getTrustStore();
		String logPropFile = config.getLogPropFile();
		String loggerName = config.getLoggerName();
		boolean runRegisterSSLProvider = config.isRunRegisterSSLProvider();

		context = new MerchantContext(merchantName, keyStoreFile, mitmWebAddress, proxyHost, proxyPort, proxyUser, proxyPwd, vaProxyHost,
				vaProxyPort, vaProxyUser, vaProxyPwd, serviceHostProxyHost, serviceHostProxyPort, serviceHostProxyUser, serviceHostProxyPwd,
				sdmProxyHost, sdmProxyPort, sdmProxyUser, sdmProxyPwd, mobileProxyHost, mobileProxyPort, mobileProxyUser, mobileProxyPwd,
				tokenUserPIN, commTimeout, vaPort, vaSSLDisabled, trustStore, logPropFile, loggerName, runRegisterSSLProvider);

		// The logger is attached to the context before the key store is loaded, so failures from
		// here on go to the merchant's own logger.
		BIDLogger logger = (BIDLogger) BIDLogger.getInstance(loggerName);

		context.setMerchantLogger(logger);

		logger.info("Initializing BankID Server");

		CryptoUtil cryptoUtil = new CryptoUtil();

		try
		{
			cryptoUtil.loadContext(config.getKeystorePassword(), keyStoreFile, context);
		} catch (BIDException be)
		{
			be.setMethodIdentifier("BIDFactory.getContext");

			logger.error(be.getLoggingMessage());

			throw be;
		}

		logger.info("config property [PKCS11Driver=" + PKCS11DRIVER + "]");

		// If option hsm is set we need to check so we already have
		// loaded PKCS#11 driver.
		if ("hsm".equalsIgnoreCase(context.getTokenStorage()))
		{
			// HSM contexts need the PKCS#11 adapter loaded and a non-blank user PIN before the
			// slot search; either failure is 5006.
			if (!cryptokiAlreadyLoaded)
			{
				BIDException be = new BIDException(5006, "Failed to create [" + merchantName + "] HSM context. "
						+ "You have to call BIDFactory.loadPKCS11Adapter first.");

				be.setMethodIdentifier("BIDFactory.getContext");

				logger.error(be.getLoggingMessage());

				throw be;
			}

			if (StringUtil.isBlank(tokenUserPIN))
			{
				BIDException be = new BIDException(5006, "Failed to create [" + merchantName + "] HSM context. " + "Missing Token UserPIN");

				be.setMethodIdentifier("BIDFactory.getContext");

				logger.error(be.getLoggingMessage());

				throw be;
			}

			try
			{
				// Find the correct slot based on the label
				// of the signing PrivateKey
				if (logger.isDebugEnabled())
				{
					logger.debug("Initializing on HSM using SignPrivKeyLabel [" + context.getSignPrivKeyLabel() + "]");
				}

				NativeCryptokiHandler p11 = new NativeCryptokiHandler();

				// The slot is found with the user PIN and the label of the signing private key.
				// Any exception from the search becomes 5006, and the context is not returned.
				int slot = p11.findMerchantSlotAndToken(tokenUserPIN, context.getSignPrivKeyLabel(), PKCS11DRIVER);

				// Save it so it's ready for later usage
				context.setSlot(slot);

				if (logger.isDebugEnabled())
				{
					logger.debug("Initializing on HSM using SLOT [" + slot + "]");
				}
			} catch (Exception e)
			{
				BIDException be = new BIDException(5006, "Failed to create [" + merchantName + "] HSM context. "
						+ "Failed to find token that contains the merchant PrivateKeys. Reason(" + e.getMessage() + ")");

				be.setMethodIdentifier("BIDFactory.getContext");

				logger.error(be.getLoggingMessage());

				throw be;
			}
		}

		// Set of the 'grantedpolicies'
		String grantedACLPolicies = config.getGrantedPolicies();

		if (grantedACLPolicies != null)
		{
			// The grantedACLPolicies can contain 'all' as well
			StringTokenizer tokenizer = new StringTokenizer(grantedACLPolicies.toLowerCase(), ",");

			// Tokens come from the lowercased list split on commas. StringTokenizer skips empty
			// tokens but does not trim, so "1.2, 1.3" yields " 1.3" with its leading space.
			while (tokenizer.hasMoreTokens())
			{
				String configOID = tokenizer.nextToken();

				context.addGrantedCertificatePolicy(configOID);
			}
		}

		// Set various timeouts from config or defaulted to commtimeout.
		context.setVaCommTimeout(StringUtil.defaultString(config.getVaCommTimeout(), config.getCommTimeout()));
		context.setSdmCommTimeout(StringUtil.defaultString(config.getSdmCommTimeout(), config.getCommTimeout()));
		context.setMobileCommTimeout(StringUtil.defaultString(config.getMobileCommTimeout(), config.getCommTimeout()));
		context.setServiceHostCommTimeout(StringUtil.defaultString(config.getServiceHostCommTimeout(), config.getCommTimeout()));

		// Any failure while building the factories, including a non-numeric proxy port, is
		// reported as 5006.
		try
		{
			final Map<String, PasswordAuthentication> auths = new HashMap<String, PasswordAuthentication>();
			// Each channel uses either all of its own proxy settings or all of the general ones,
			// chosen only by whether its own proxy host is blank. Example: vaproxyhost blank and
			// vaproxyport 8080 give a VA factory using proxyhost and proxyport, and the 8080 is
			// not used.
			context.setVAHttpRequestFactory(StringUtil.isBlank(vaProxyHost) ? createRequestFactory(context, proxyHost, proxyPort, proxyUser,
					proxyPwd, context.getVaCommTimeout(), auths) : createRequestFactory(context, vaProxyHost, vaProxyPort, vaProxyUser,
					vaProxyPwd, context.getVaCommTimeout(), auths));
			context.setMobileHttpRequestFactory(StringUtil.isBlank(mobileProxyHost) ? createRequestFactory(context, proxyHost, proxyPort,
					proxyUser, proxyPwd, context.getMobileCommTimeout(), auths) : createRequestFactory(context, mobileProxyHost,
					mobileProxyPort, mobileProxyUser, mobileProxyPwd, context.getMobileCommTimeout(), auths));
			context.setSdmHttpRequestFactory(StringUtil.isBlank(sdmProxyHost) ? createRequestFactory(context, proxyHost, proxyPort, proxyUser,
					proxyPwd, context.getSdmCommTimeout(), auths) : createRequestFactory(context, sdmProxyHost, sdmProxyPort, sdmProxyUser,
					sdmProxyPwd, context.getSdmCommTimeout(), auths));
			context.setServiceHostHttpRequestFactory(StringUtil.isBlank(serviceHostProxyHost) ? createRequestFactory(context, proxyHost,
					proxyPort, proxyUser, proxyPwd, context.getServiceHostCommTimeout(), auths) : createRequestFactory(context,
					serviceHostProxyHost, serviceHostProxyPort, serviceHostProxyUser, serviceHostProxyPwd, context.getServiceHostCommTimeout(),
					auths));

			// Sets the java.util.logging level of the HttpTransport logger to SEVERE, so
			// lower-level request and response logging from the HTTP library is not emitted. The
			// setting applies to the whole JVM, not to one merchant.
			Logger.getLogger(HttpTransport.class.getName()).setLevel(Level.SEVERE);

			// No Authenticator is touched when no channel configured a proxy user.
			if (!auths.isEmpty())
			{
				Object fromBefore = null;
				try
				{
					// Reads the current JVM-wide default Authenticator. Any exception here is
					// ignored and leaves fromBefore null, which leads to a new default being
					// installed below.
					fromBefore = Authenticator.getDefault();
				} catch (Exception e)
				{
					// ignore
				}
				if (fromBefore != null)
				{
					// An Authenticator that is already installed is left in place, so the proxy
					// users collected in auths are not supplied through this code.
					logger.warn("Default java.net.Authenticator already installed. It will be used to provide all proxy authentications: "
							+ fromBefore);
				}
				else
				{
					// Authenticator.setDefault is process-wide, so this instance answers proxy
					// challenges for every merchant context and any other java.net client in the
					// JVM. It returns credentials only for PROXY requests using the basic scheme,
					// and only for host:port pairs in the auths map captured here; everything else
					// gets null.
					Authenticator.setDefault(new Authenticator()
					{
						@Override
						protected PasswordAuthentication getPasswordAuthentication()
						{
							return this.getRequestorType() == RequestorType.PROXY && "basic".equalsIgnoreCase(this.getRequestingScheme()) ? auths
									.get(this.getRequestingHost() + ":" + this.getRequestingPort()) : null;
						}
					});
					logger.debug("Defined default java.net.Authenticator. It will be used to provide all proxy authentications");
				}
			}

		} catch (Exception e)
		{
			BIDException be = new BIDException(5006, "Failed to create [" + merchantName + "] HttpRequestFactory: " + e);
			be.setMethodIdentifier("BIDFactory.getContext");
			logger.error(be.getLoggingMessage());
			throw be;
		}

		return context;
	}

	private HttpRequestFactory createRequestFactory(MerchantContext context, String proxyHost, String proxyPort, String proxyUser,
			String proxyPwd, String timeout, Map<String, PasswordAuthentication> auths) throws Exception
	{
		NetHttpTransport.Builder factory = new NetHttpTransport.Builder();
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. Servers are checked against the
		// context's trust managers, and the null random source selects the default SecureRandom.
		sslContext.init(null, context.getTrustManagers(), null);
		factory.setSslSocketFactory(sslContext.getSocketFactory());

		if (!StringUtil.isBlank(proxyHost))
		{
			// A blank port defaults to 80, and a non-numeric port throws NumberFormatException to
			// the caller. InetSocketAddress resolves the host name at this point.
			InetSocketAddress sa = new InetSocketAddress(proxyHost, StringUtil.isBlank(proxyPort) ? 80 : Integer.parseInt(proxyPort.trim()));
			factory.setProxy(new Proxy(Proxy.Type.HTTP, sa));

			if (!StringUtil.isBlank(proxyUser))
			{
				// The key is host name plus port, for example "proxyhost:3128". The Authenticator
				// below looks credentials up with getRequestingHost() + ":" + getRequestingPort(),
				// so both sides must produce the same text. All four channels share this map, so
				// two channels with the same proxy host and port but different users end up with
				// the credentials added last.
				auths.put(sa.getHostName() + ":" + sa.getPort(), new PasswordAuthentication(proxyUser, proxyPwd == null ? null : proxyPwd
						.toCharArray()));
			}
		}

		// Timeouts are in milliseconds. The given timeout is used first. If it is not a number,
		// the general commtimeout is tried, and 10000 is the last resort. Example: timeout "abc"
		// with commtimeout "30000" gives 30000 and a warning, while a blank timeout gives 10000
		// without consulting commtimeout.
		int timeoutValue = 10000;
		if (!StringUtil.isBlank(timeout))
		{
			try
			{
				timeoutValue = Integer.parseInt(timeout.trim());
			} catch (NumberFormatException w)
			{
				if (!StringUtil.isBlank(context.getCommTimeout()))
				{
					// Fall back to the general commtimeout
					try
					{
						timeoutValue = Integer.parseInt(context.getCommTimeout().trim());
					} catch (NumberFormatException e)
					{
						// ignore - keep the default
					}
				}
				context.getLogger().warn("Illegal timeout value '" + timeout + "' is ignored. Using default " + timeoutValue);
			}
		}
		// Copied to a final local so the anonymous initializer can capture it; the same value
		// serves as both connect and read timeout.
		final int timeoutInt = timeoutValue;

		HttpTransport transport = factory.build();
		return transport.createRequestFactory(new HttpRequestInitializer()
		{
			@Override
			public void initialize(HttpRequest request) throws IOException
			{
				// Disable caching
				request.getHeaders().setCacheControl("no-cache");
				request.getHeaders().set("Pragma", "no-cache");

				request.setReadTimeout(timeoutInt);
				request.setConnectTimeout(timeoutInt);

				request.setLoggingEnabled(false);
				request.getHeaders().set("Connection", "Keep-Alive");
				request.getHeaders().set("Keep-Alive", "timeout=600");

				// Suffix suppression keeps the User-Agent exactly as set, without the library
				// appending its own identifier.
				request.getHeaders().setUserAgent("bidjserver/5.3.3");
				request.setSuppressUserAgentSuffix(true);

				// With this set, a non-success HTTP status makes execute() throw
				// HttpResponseException instead of returning the response.
				request.setThrowExceptionOnExecuteError(true);

				// The library makes no automatic retries. The back-off handler below waits 100 ms
				// every time, since multiplier 1.0 and randomization 0.0 keep each interval at the
				// initial value.
				request.setNumberOfRetries(0);

				// back off with a fixed interval on IO errors
				request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler( //
						new ExponentialBackOff.Builder() //
								.setInitialIntervalMillis(100) //
								.setRandomizationFactor(0.0) // no randomization
								.setMultiplier(1.0) // no increase
								.build() //
						));

			}
		});
	}
}
