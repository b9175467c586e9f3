// Stand-in for the PKCS#11 HSM JNI wrapper (a device). Instead of a native PKCS#11 driver it
// works over a software token read from a key file (see SoftTokenFile): real RSA PKCS#1 v1.5
// signing and decryption with the keys in the file, a user PIN check, sessions and object
// handles kept in static state, and PKCS#11 return values (CKR_*) on errors.
package no.quanevan.bankid.jnativecryptoki;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;

/**
 * Static PKCS#11 calls on one software token in slot 0. Order of use: {@link #initializeNativeCryptoki},
 * {@link #loadDriver} (the path of the token key file), {@link #initializeCryptoki}; then sessions.
 * The user login state belongs to the token and is shared by all its sessions, as on a device;
 * closing the last session logs the user out. Private keys are found and used only while the
 * user is logged in. Errors carry the CKR_* value as a decimal string.
 */
public final class JNativeCryptokiWrapper {

	private static final String VERSION = "1.0";

	private static final int SLOT_ID = 0;
	private static final int CKU_USER = 1;
	private static final int SEARCH_PRIVATE_KEY_BY_LABEL = 1;

	private static final int CKR_SLOT_ID_INVALID = 0x03;
	private static final int CKR_GENERAL_ERROR = 0x05;
	private static final int CKR_FUNCTION_FAILED = 0x06;
	private static final int CKR_ARGUMENTS_BAD = 0x07;
	private static final int CKR_DATA_LEN_RANGE = 0x21;
	private static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
	private static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
	private static final int CKR_KEY_HANDLE_INVALID = 0x60;
	private static final int CKR_MECHANISM_INVALID = 0x70;
	private static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
	private static final int CKR_PIN_INCORRECT = 0xA0;
	private static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
	private static final int CKR_USER_NOT_LOGGED_IN = 0x101;
	private static final int CKR_USER_TYPE_INVALID = 0x103;
	private static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
	private static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

	/** State of one open session. */
	private static final class Session {
		long[] found; // results of an active object search, null when none is active
		RSAPrivateKey signKey; // set by signInit until sign
		RSAPrivateKey decryptKey; // set by decryptInit until decrypt
	}

	private static String nativeLibrary;
	private static String driverPath;
	private static SoftTokenFile token;
	private static boolean initialized;
	private static boolean userLoggedIn;
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static long nextSession = 1;

	private JNativeCryptokiWrapper() {
	}

	/**
	 * Loads the native part of the wrapper. The stand-in has none: it records the name.
	 * @param nativeCryptoki name or path of the native library
	 * @throws PKCS11Exception never in the stand-in
	 */
	public static synchronized void initializeNativeCryptoki(String nativeCryptoki) throws PKCS11Exception {
		nativeLibrary = nativeCryptoki;
	}

	/**
	 * Loads the PKCS#11 driver: reads the token key file. Any token loaded before is dropped
	 * with its sessions, and the driver must be initialized again.
	 * @param pkcs11Driver path of the token key file (format in {@link SoftTokenFile})
	 * @throws PKCS11Exception CKR_GENERAL_ERROR if the native part is not loaded or the file
	 *             cannot be read
	 */
	public static synchronized void loadDriver(String pkcs11Driver) throws PKCS11Exception {
		if (nativeLibrary == null) {
			throw new PKCS11Exception("Native cryptoki not loaded", Integer.toString(CKR_GENERAL_ERROR));
		}
		SoftTokenFile t;
		try {
			t = SoftTokenFile.read(new File(pkcs11Driver));
		} catch (Exception e) {
			throw new PKCS11Exception("Unable to load PKCS#11 driver [" + pkcs11Driver + "]: " + e.getMessage(),
					Integer.toString(CKR_GENERAL_ERROR));
		}
		token = t;
		driverPath = pkcs11Driver;
		initialized = false;
		userLoggedIn = false;
		sessions.clear();
	}

	/**
	 * C_Initialize on the loaded driver.
	 * @throws PKCS11Exception CKR_GENERAL_ERROR if no driver is loaded, CKR_CRYPTOKI_ALREADY_INITIALIZED
	 */
	public static synchronized void initializeCryptoki() throws PKCS11Exception {
		if (token == null) {
			throw new PKCS11Exception("No PKCS#11 driver loaded", Integer.toString(CKR_GENERAL_ERROR));
		}
		if (initialized) {
			throw error("C_Initialize", CKR_CRYPTOKI_ALREADY_INITIALIZED, "CKR_CRYPTOKI_ALREADY_INITIALIZED");
		}
		initialized = true;
	}

	/**
	 * @return the version of the wrapper, naming the loaded native library and driver
	 * @throws PKCS11Exception CKR_GENERAL_ERROR if the native part is not loaded
	 */
	public static synchronized String getVersion() throws PKCS11Exception {
		if (nativeLibrary == null) {
			throw new PKCS11Exception("Native cryptoki not loaded", Integer.toString(CKR_GENERAL_ERROR));
		}
		return "JNativeCryptokiWrapper stand-in " + VERSION + " (software token) native [" + nativeLibrary + "] driver ["
				+ (driverPath == null ? "" : driverPath) + "]";
	}

	/**
	 * C_GetSlotList.
	 * @param tokenPresent 1 to list only slots with a token; the one slot always has one
	 * @return the slot ids
	 * @throws PKCS11Exception CKR_CRYPTOKI_NOT_INITIALIZED
	 */
	public static synchronized int[] getSlotList(int tokenPresent) throws PKCS11Exception {
		requireInitialized("C_GetSlotList");
		return new int[] { SLOT_ID };
	}

	/**
	 * C_OpenSession.
	 * @param slotId the slot
	 * @return the new session handle
	 * @throws PKCS11Exception CKR_CRYPTOKI_NOT_INITIALIZED, CKR_SLOT_ID_INVALID
	 */
	public static synchronized long openSession(int slotId) throws PKCS11Exception {
		requireInitialized("C_OpenSession");
		if (slotId != SLOT_ID) {
			throw error("C_OpenSession", CKR_SLOT_ID_INVALID, "CKR_SLOT_ID_INVALID");
		}
		long handle = nextSession++;
		sessions.put(handle, new Session());
		return handle;
	}

	/**
	 * C_Login. Logs the user in on the session's token.
	 * @param sessionId the session
	 * @param userType 1 (CKU_USER)
	 * @param userPIN the user PIN
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_USER_TYPE_INVALID, CKR_ARGUMENTS_BAD,
	 *             CKR_PIN_INCORRECT (160)
	 */
	public static synchronized void login(long sessionId, int userType, String userPIN) throws PKCS11Exception {
		session("C_Login", sessionId);
		if (userType != CKU_USER) {
			throw error("C_Login", CKR_USER_TYPE_INVALID, "CKR_USER_TYPE_INVALID");
		}
		if (userPIN == null) {
			throw error("C_Login", CKR_ARGUMENTS_BAD, "CKR_ARGUMENTS_BAD");
		}
		byte[] given = SoftTokenFile.pinHash(userPIN).getBytes();
		if (!MessageDigest.isEqual(given, token.userPinSha256.getBytes())) {
			throw error("C_Login", CKR_PIN_INCORRECT, "CKR_PIN_INCORRECT");
		}
		userLoggedIn = true;
	}

	/**
	 * C_Logout. Logs the user out of the session's token.
	 * @param sessionId the session
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_USER_NOT_LOGGED_IN
	 */
	public static synchronized void logout(long sessionId) throws PKCS11Exception {
		session("C_Logout", sessionId);
		requireLogin("C_Logout");
		userLoggedIn = false;
	}

	/**
	 * C_CloseSession. Closing the last session logs the user out.
	 * @param sessionId the session
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID
	 */
	public static synchronized void closeSession(long sessionId) throws PKCS11Exception {
		session("C_CloseSession", sessionId);
		sessions.remove(sessionId);
		if (sessions.isEmpty()) {
			userLoggedIn = false;
		}
	}

	/**
	 * C_FindObjectsInit: starts a search for private keys with a label. Finds nothing while the
	 * user is not logged in (private objects).
	 * @param sessionId the session
	 * @param label the label, compared exactly
	 * @param searchMode 1: private keys by label
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_ARGUMENTS_BAD
	 */
	public static synchronized void findObjectsInit(long sessionId, String label, int searchMode) throws PKCS11Exception {
		Session s = session("C_FindObjectsInit", sessionId);
		if (searchMode != SEARCH_PRIVATE_KEY_BY_LABEL || label == null) {
			throw error("C_FindObjectsInit", CKR_ARGUMENTS_BAD, "CKR_ARGUMENTS_BAD");
		}
		List<Long> hits = new ArrayList<Long>();
		if (userLoggedIn) {
			for (int i = 0; i < token.labels.size(); i++) {
				if (label.equals(token.labels.get(i))) {
					hits.add(Long.valueOf(i + 1));
				}
			}
		}
		s.found = new long[hits.size()];
		for (int i = 0; i < s.found.length; i++) {
			s.found[i] = hits.get(i);
		}
	}

	/**
	 * C_FindObjects.
	 * @param sessionId the session
	 * @return the handles not yet returned by this search (empty when none are left)
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_OPERATION_NOT_INITIALIZED
	 */
	public static synchronized long[] findObjects(long sessionId) throws PKCS11Exception {
		Session s = session("C_FindObjects", sessionId);
		if (s.found == null) {
			throw error("C_FindObjects", CKR_OPERATION_NOT_INITIALIZED, "CKR_OPERATION_NOT_INITIALIZED");
		}
		long[] result = s.found;
		s.found = new long[0];
		return result;
	}

	/**
	 * C_FindObjectsFinal.
	 * @param sessionId the session
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_OPERATION_NOT_INITIALIZED
	 */
	public static synchronized void findObjectsFinal(long sessionId) throws PKCS11Exception {
		Session s = session("C_FindObjectsFinal", sessionId);
		if (s.found == null) {
			throw error("C_FindObjectsFinal", CKR_OPERATION_NOT_INITIALIZED, "CKR_OPERATION_NOT_INITIALIZED");
		}
		s.found = null;
	}

	/**
	 * C_SignInit with CKM_RSA_PKCS.
	 * @param sessionId the session
	 * @param privateKeyHandle the private key
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_USER_NOT_LOGGED_IN, CKR_KEY_HANDLE_INVALID
	 */
	public static synchronized void signInit(long sessionId, long privateKeyHandle) throws PKCS11Exception {
		Session s = session("C_SignInit", sessionId);
		requireLogin("C_SignInit");
		s.signKey = key("C_SignInit", privateKeyHandle);
	}

	/**
	 * C_Sign with CKM_RSA_PKCS: PKCS#1 v1.5 (block type 1) signature over the given bytes as
	 * they are, normally a DER DigestInfo, so the result verifies as SHAxxxwithRSA. Ends the
	 * signing operation.
	 * @param sessionId the session
	 * @param data the bytes to sign, at most the key's modulus length less 11
	 * @return the signature, Base64
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_OPERATION_NOT_INITIALIZED,
	 *             CKR_ARGUMENTS_BAD, CKR_DATA_LEN_RANGE, CKR_FUNCTION_FAILED
	 */
	public static synchronized String sign(long sessionId, byte[] data) throws PKCS11Exception {
		Session s = session("C_Sign", sessionId);
		RSAPrivateKey k = s.signKey;
		if (k == null) {
			throw error("C_Sign", CKR_OPERATION_NOT_INITIALIZED, "CKR_OPERATION_NOT_INITIALIZED");
		}
		s.signKey = null;
		if (data == null) {
			throw error("C_Sign", CKR_ARGUMENTS_BAD, "CKR_ARGUMENTS_BAD");
		}
		if (data.length > modulusLength(k) - 11) {
			throw error("C_Sign", CKR_DATA_LEN_RANGE, "CKR_DATA_LEN_RANGE");
		}
		try {
			Signature sig = Signature.getInstance("NONEwithRSA");
			sig.initSign(k);
			sig.update(data);
			return Base64.getEncoder().encodeToString(sig.sign());
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception("C_Sign returned CKR_FUNCTION_FAILED: " + e.getMessage(), Integer.toString(CKR_FUNCTION_FAILED));
		}
	}

	/**
	 * C_DecryptInit.
	 * @param sessionId the session
	 * @param privateKeyHandle the private key
	 * @param mechanism "rsapkcs" (CKM_RSA_PKCS)
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_MECHANISM_INVALID, CKR_USER_NOT_LOGGED_IN,
	 *             CKR_KEY_HANDLE_INVALID
	 */
	public static synchronized void decryptInit(long sessionId, long privateKeyHandle, String mechanism) throws PKCS11Exception {
		Session s = session("C_DecryptInit", sessionId);
		if (!"rsapkcs".equalsIgnoreCase(mechanism)) {
			throw error("C_DecryptInit", CKR_MECHANISM_INVALID, "CKR_MECHANISM_INVALID");
		}
		requireLogin("C_DecryptInit");
		s.decryptKey = key("C_DecryptInit", privateKeyHandle);
	}

	/**
	 * C_Decrypt with CKM_RSA_PKCS (PKCS#1 v1.5 block type 2). Ends the decryption operation.
	 * @param sessionId the session
	 * @param encryptedData the ciphertext as Base64 text (the form the library passes)
	 * @return the plaintext, Base64
	 * @throws PKCS11Exception CKR_SESSION_HANDLE_INVALID, CKR_OPERATION_NOT_INITIALIZED, CKR_ARGUMENTS_BAD,
	 *             CKR_ENCRYPTED_DATA_INVALID, CKR_ENCRYPTED_DATA_LEN_RANGE, CKR_FUNCTION_FAILED
	 */
	public static synchronized String decrypt(long sessionId, byte[] encryptedData) throws PKCS11Exception {
		Session s = session("C_Decrypt", sessionId);
		RSAPrivateKey k = s.decryptKey;
		if (k == null) {
			throw error("C_Decrypt", CKR_OPERATION_NOT_INITIALIZED, "CKR_OPERATION_NOT_INITIALIZED");
		}
		s.decryptKey = null;
		if (encryptedData == null) {
			throw error("C_Decrypt", CKR_ARGUMENTS_BAD, "CKR_ARGUMENTS_BAD");
		}
		byte[] cipherText;
		try {
			cipherText = Base64.getMimeDecoder().decode(encryptedData);
		} catch (IllegalArgumentException e) {
			throw error("C_Decrypt", CKR_ENCRYPTED_DATA_INVALID, "CKR_ENCRYPTED_DATA_INVALID");
		}
		if (cipherText.length != modulusLength(k)) {
			throw error("C_Decrypt", CKR_ENCRYPTED_DATA_LEN_RANGE, "CKR_ENCRYPTED_DATA_LEN_RANGE");
		}
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, k);
			return Base64.getEncoder().encodeToString(c.doFinal(cipherText));
		} catch (BadPaddingException e) {
			throw error("C_Decrypt", CKR_ENCRYPTED_DATA_INVALID, "CKR_ENCRYPTED_DATA_INVALID");
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception("C_Decrypt returned CKR_FUNCTION_FAILED: " + e.getMessage(), Integer.toString(CKR_FUNCTION_FAILED));
		}
	}

	private static PKCS11Exception error(String function, int ckr, String name) {
		return new PKCS11Exception(function + " returned " + name + " (0x" + Integer.toHexString(ckr) + ")", Integer.toString(ckr));
	}

	private static void requireInitialized(String function) throws PKCS11Exception {
		if (!initialized) {
			throw error(function, CKR_CRYPTOKI_NOT_INITIALIZED, "CKR_CRYPTOKI_NOT_INITIALIZED");
		}
	}

	private static Session session(String function, long sessionId) throws PKCS11Exception {
		requireInitialized(function);
		Session s = sessions.get(sessionId);
		if (s == null) {
			throw error(function, CKR_SESSION_HANDLE_INVALID, "CKR_SESSION_HANDLE_INVALID");
		}
		return s;
	}

	private static void requireLogin(String function) throws PKCS11Exception {
		if (!userLoggedIn) {
			throw error(function, CKR_USER_NOT_LOGGED_IN, "CKR_USER_NOT_LOGGED_IN");
		}
	}

	private static RSAPrivateKey key(String function, long handle) throws PKCS11Exception {
		if (handle < 1 || handle > token.keys.size()) {
			throw error(function, CKR_KEY_HANDLE_INVALID, "CKR_KEY_HANDLE_INVALID");
		}
		return token.keys.get((int) handle - 1);
	}

	private static int modulusLength(RSAPrivateKey k) {
		return (k.getModulus().bitLength() + 7) / 8;
	}
}
