/*
 * Defines PKCS#11 return codes as int constants and, when the class loads, builds a lookup from
 * the hex text of each code back to its constant name, so a numeric result can be shown by name.
 * The static initializer reads the class's own public fields by reflection, so a new public static
 * int constant joins the map with no other change. Lookups only match if the caller formats the
 * code exactly as Integer.toHexString does.
 */
package no.quanevan.server.constants;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * PKCS#11 error codes
 */
public class PKCS11Errors {
	
	/**
	 * Zero is the success code; its map key is "0", since toHexString drops leading zeros.
	 */
	public static final int CKR_OK = 0x00000000;
	public static final int CKR_CANCEL = 0x00000001;
	public static final int CKR_HOST_MEMORY = 0x00000002;
	public static final int CKR_SLOT_ID_INVALID = 0x00000003;
	public static final int CKR_GENERAL_ERROR = 0x00000005;
	public static final int CKR_FUNCTION_FAILED = 0x00000006;
	public static final int CKR_ARGUMENTS_BAD = 0x00000007;
	public static final int CKR_NO_EVENT = 0x00000008;
	public static final int CKR_NEED_TO_CREATE_THREADS = 0x00000009;
	/**
	 * Hex letters come out lowercase in the map, so this code is keyed as "a", not "A" or
	 * "0000000A".
	 */
	public static final int CKR_CANT_LOCK = 0x0000000A;
	public static final int CKR_ATTRIBUTE_READ_ONLY = 0x00000010;
	public static final int CKR_ATTRIBUTE_SENSITIVE = 0x00000011;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x00000012;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID = 0x00000013;
	public static final int CKR_DATA_INVALID = 0x00000020;
	public static final int CKR_DATA_LEN_RANGE = 0x00000021;
	public static final int CKR_DEVICE_ERROR = 0x00000030;
	public static final int CKR_DEVICE_MEMORY = 0x00000031;
	public static final int CKR_DEVICE_REMOVED = 0x00000032;
	public static final int CKR_ENCRYPTED_DATA_INVALID = 0x00000040;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x00000041;
	public static final int CKR_FUNCTION_CANCELED = 0x00000050;
	public static final int CKR_FUNCTION_NOT_PARALLEL = 0x00000051;
	public static final int CKR_FUNCTION_NOT_SUPPORTED = 0x00000054;
	public static final int CKR_KEY_HANDLE_INVALID = 0x00000060;
	public static final int CKR_KEY_SIZE_RANGE = 0x00000062;
	public static final int CKR_KEY_TYPE_INCONSISTENT = 0x00000063;
	public static final int CKR_KEY_NOT_NEEDED = 0x00000064;
	public static final int CKR_KEY_CHANGED = 0x00000065;
	public static final int CKR_KEY_NEEDED = 0x00000066;
	public static final int CKR_KEY_INDIGESTIBLE = 0x00000067;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x00000068;
	public static final int CKR_KEY_NOT_WRAPPABLE = 0x00000069;
	public static final int CKR_KEY_UNEXTRACTABLE = 0x0000006A;
	public static final int CKR_MECHANISM_INVALID = 0x00000070;
	public static final int CKR_MECHANISM_PARAM_INVALID = 0x00000071;
	public static final int CKR_OBJECT_HANDLE_INVALID = 0x00000082;
	public static final int CKR_OPERATION_ACTIVE = 0x00000090;
	public static final int CKR_OPERATION_NOT_INITIALIZED = 0x00000091;
	public static final int CKR_PIN_INCORRECT = 0x000000A0;
	public static final int CKR_PIN_INVALID = 0x000000A1;
	public static final int CKR_PIN_LEN_RANGE = 0x000000A2;
	public static final int CKR_PIN_EXPIRED = 0x000000A3;
	public static final int CKR_PIN_LOCKED = 0x000000A4;
	public static final int CKR_SESSION_CLOSED = 0x000000B0;
	public static final int CKR_SESSION_COUNT = 0x000000B1;
	public static final int CKR_SESSION_HANDLE_INVALID = 0x000000B3;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
	public static final int CKR_SESSION_READ_ONLY = 0x000000B5;
	public static final int CKR_SESSION_EXISTS = 0x000000B6;
	public static final int CKR_SESSION_READ_ONLY_EXISTS = 0x000000B7;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
	public static final int CKR_SIGNATURE_INVALID = 0x000000C0;
	public static final int CKR_SIGNATURE_LEN_RANGE = 0x000000C1;
	public static final int CKR_TEMPLATE_INCOMPLETE = 0x000000D0;
	public static final int CKR_TEMPLATE_INCONSISTENT = 0x000000D1;
	public static final int CKR_TOKEN_NOT_PRESENT = 0x000000E0;
	public static final int CKR_TOKEN_NOT_RECOGNIZED = 0x000000E1;
	public static final int CKR_TOKEN_WRITE_PROTECTED = 0x000000E2;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;
	public static final int CKR_USER_ALREADY_LOGGED_IN = 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN = 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED = 0x00000102;
	public static final int CKR_USER_TYPE_INVALID = 0x00000103;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES = 0x00000105;
	public static final int CKR_WRAPPED_KEY_INVALID = 0x00000110;
	public static final int CKR_WRAPPED_KEY_LEN_RANGE = 0x00000112;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID = 0x00000113;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE = 0x00000114;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED = 0x00000120;
	public static final int CKR_RANDOM_NO_RNG = 0x00000121;
	public static final int CKR_DOMAIN_PARAMS_INVALID = 0x00000130;
	public static final int CKR_BUFFER_TOO_SMALL = 0x00000150;
	public static final int CKR_SAVED_STATE_INVALID = 0x00000160;
	public static final int CKR_INFORMATION_SENSITIVE = 0x00000170;
	public static final int CKR_STATE_UNSAVEABLE = 0x00000180;
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190;
	public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
	public static final int CKR_MUTEX_BAD = 0x000001A0;
	public static final int CKR_MUTEX_NOT_LOCKED = 0x000001A1;
	public static final int CKR_FUNCTION_REJECTED = 0x00000200;
	/**
	 * This literal sets the sign bit, so as a Java int it is negative (Integer.MIN_VALUE).
	 * toHexString treats the bits as unsigned and still yields the key "80000000".
	 */
	public static final int CKR_VENDOR_DEFINED = 0x80000000;
	
	/**
	 * Keys are the lowercase, unpadded hex text of each code and values are the constant names.
	 * For example, CKR_DATA_LEN_RANGE (0x21) is stored as "21" mapped to "CKR_DATA_LEN_RANGE". If
	 * two constants ever shared a value, the one visited later by the loop would replace the
	 * earlier name.
	 */
	public static HashMap<String, String> P11_ERROR_MAP = new HashMap<String, String>();
	static {
		// One try wraps the whole loop, so the first exception ends the scan and keeps only the
		// entries put before it.
		try {
			// getFields returns every public field of the class, including this map field itself,
			// in no order that reflection guarantees.
			Field[] p11Fields = PKCS11Errors.class.getFields();
			for(int i=0;i<p11Fields.length;i++) {
				// getInt takes null because the fields are static and need no instance. It throws
				// for a field that is not an int, such as the map. Trace for CKR_PIN_LOCKED:
				// getInt gives 164 (0xA4), toHexString gives "a4", and the entry "a4" maps to
				// "CKR_PIN_LOCKED".
				P11_ERROR_MAP.put(Integer.toHexString(p11Fields[i].getInt(null)),p11Fields[i].getName());
			}
		} catch(Exception e) {
			//Static init of map
		}
	}
}
