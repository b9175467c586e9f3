/*
 * Collects string key/value pairs for a secure channel in a HashMap and can render the entries
 * whose keys start with "c_" as an ampersand-joined string. The no-argument constructor starts
 * with an empty map. The map constructor adopts the caller's map itself, so later changes made
 * through either reference are seen by both.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.util.HashMap;

public class SecureChannelInfo implements Serializable{

	/**
	* Serialized id for this class
	*/
	private static final long serialVersionUID = 1L;
	
	public static final String SECURE_CHANNEL_KEY_SERVERCHALLENGE = "c_sc";
	public static final String SECURE_CHANNEL_KEY_SERVERCHALLENGE_SHA256 = "c_scsha256";
	public static final String SECURE_CHANNEL_KEY_DATATOBESIGNED = "c_tbs";
	public static final String SECURE_CHANNEL_KEY_DATATOBESIGNED_SHA256 = "c_tbssha256";
	@Deprecated
	public static final String SECURE_CHANNEL_KEY_OTPSESSION = "c_otpsession";
	@Deprecated
	public static final String SECURE_CHANNEL_VALUE_OTPSESSION_N = "N";
	@Deprecated
	public static final String SECURE_CHANNEL_VALUE_OTPSESSION_Y = "Y";

	
	private HashMap<String, String>channelInfo = null;

	public SecureChannelInfo() {
		channelInfo = new HashMap<>();
	}

	/**
	 * Throws NullPointerException for an empty map as well as a null one, so this constructor
	 * never produces an empty instance.
	 */
	public SecureChannelInfo(HashMap<String, String> channelInfo) throws NullPointerException {

		if(null == channelInfo || channelInfo.isEmpty()) {
			throw new NullPointerException("Failed to create SecureChannelInfo instance. Input HashMap is null or Empty");
		}
		
		this.channelInfo = channelInfo;
	}

	
	public void addSecureChannelInfo(String key, String value) throws NullPointerException {
		// The key and value rules match: null or "" is rejected with NullPointerException, and the
		// map is left untouched.
		if(null == key || "".equals(key) ) {
			throw new NullPointerException("SecureChannelInfo.addSecureChannelInfo failed. Input key is null or empty");
		}
		if(null == value || "".equals(value)) {
			throw new NullPointerException("SecureChannelInfo.addSecureChannelInfo failed. Input value is null or empty");
		}
		
		// Together with the put below, a repeated key ends up holding only the newest value.
		if(channelInfo.containsKey(key)) {
			channelInfo.remove(key);
		}
		
		channelInfo.put(key, value);
	}

    public String getSCInfoInURLPattern() {

        // An empty map gives null, but a non-empty map with no "c_" keys gives "", so callers must
        // handle both results.
        if (channelInfo.isEmpty()) {
            return null;
        }

        // Entries come out in HashMap iteration order, not insertion order, and are not
        // URL-encoded. For example, {c_sc=abc, x=1} yields "c_sc=abc", and a null value from an
        // adopted map is written as "c_x=null".
        Object[] keys = channelInfo.keySet().toArray();

        StringBuffer b = new StringBuffer();

        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];

            //Only keys starting with "c_" will be returned
            if(null != key && key.startsWith("c_")) {
                if (b.length() > 0) {
                    b.append("&");
                }
                String val = channelInfo.get(key);
                b.append(key).append("=").append(val);
            }
        }

        return b.toString();
	}

	
	public String getValue(String key) {
		
		// A null key returns null here without consulting the map.
		if(null == key) {
			return null;
		}
		
		return channelInfo.get(key);
	}

	public boolean isEmpty() {
		return channelInfo.isEmpty();
	}
}
