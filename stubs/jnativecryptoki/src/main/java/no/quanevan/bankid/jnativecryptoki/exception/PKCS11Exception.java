// Stand-in for the exception of the PKCS#11 HSM JNI wrapper (a device). Thrown by the stand-in
// JNativeCryptokiWrapper, which works over a software token read from a key file.
package no.quanevan.bankid.jnativecryptoki.exception;

/**
 * A failed PKCS#11 call. Carries the PKCS#11 return value (CKR_*) as a decimal string, e.g.
 * "160" for CKR_PIN_INCORRECT (0xA0).
 */
public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private final String pkcs11StatusCode;

	/**
	 * An error raised outside a PKCS#11 call; it has no status code.
	 * @param message what failed
	 */
	public PKCS11Exception(String message) {
		this(message, null);
	}

	/**
	 * An error returned by a PKCS#11 call.
	 * @param message what failed
	 * @param pkcs11StatusCode the CKR_* value as a decimal string, or null if there is none
	 */
	public PKCS11Exception(String message, String pkcs11StatusCode) {
		super(message);
		this.pkcs11StatusCode = pkcs11StatusCode;
	}

	/**
	 * @return the PKCS#11 return value (CKR_*) as a decimal string, or null when the error did
	 *         not come from a PKCS#11 call
	 */
	public String getPkcs11StatusCode() {
		return pkcs11StatusCode;
	}
}
