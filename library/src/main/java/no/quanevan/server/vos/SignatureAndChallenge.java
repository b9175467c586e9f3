/*
 * Carries a server challenge and a server signature in two independent forms, byte arrays and
 * Strings, each with its own setter and getter. Nothing converts between the forms, so setting the
 * byte[] challenge leaves getB64ServerChallengeAsString() unchanged. The arrays are kept by
 * reference, not copied.
 */
package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * This class contains the serverchallenge and backend signature (communication proof)
 * 
 */
public class SignatureAndChallenge implements Serializable{

	/**
	 * Serial version number
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The b64 serversignature
	 */
	private byte[] b64serverSignature = null;
	/**
	 * The b64 serverchallenge
	 */
	private byte[] b64serverChallenge = null;
	/**
	 * These String forms are filled only by their own setters and stay null even when the matching
	 * byte[] field is set.
	 */
	private String b64ServerSignatureAsString = null;
	private String b64ServerChallengeAsString = null;
	
	public SignatureAndChallenge() {
		
	}
	

	
	public byte[] getB64ServerChallenge() {
		return b64serverChallenge;
	}

	public byte[] getB64ServerSignature() {
		return b64serverSignature;
	}

	public void setB64ServerChallenge(byte[] b64serverChallenge) {
		this.b64serverChallenge = b64serverChallenge;
	}

	public void setB64ServerSignature(byte[] b64serverSignature) {
		this.b64serverSignature = b64serverSignature;
	}

	public void setB64ServerChallengeAsString(String b64ServerChallengeAsString) {
		this.b64ServerChallengeAsString = b64ServerChallengeAsString;
	}
	public String getB64ServerChallengeAsString() {
		return b64ServerChallengeAsString;
	}
	public String getB64ServerSignatureAsString() {
		return b64ServerSignatureAsString;
	}
	public void setB64ServerSignatureAsString(String b64ServerSignatureAsString) {
		this.b64ServerSignatureAsString = b64ServerSignatureAsString;
	}


}
