package no.quanevan.server.handlers;

import java.io.IOException;

import no.quanevan.bankid.jnativecryptoki.JNativeCryptokiWrapper;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.implementation.BIDFactory;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Handles the communication with the HSM, i.e. sign/decrypt operations 
 */
public class NativeCryptokiHandler {
	
	/**
	 * Loads a particular native cryptoki dll.
	 * @param nativeCryptoki
	 * @throws PKCS11Exception
	 */
	public void loadNativeCryptoki(String nativeCryptoki) throws PKCS11Exception {
		JNativeCryptokiWrapper.initializeNativeCryptoki(nativeCryptoki);
	}
	
	/**
	 * Loads a particular pkcs11 driver. 
	 * @param pkcs11driver
	 * @throws PKCS11Exception
	 */
	public void loadCryptoki(String pkcs11driver) throws PKCS11Exception {
		JNativeCryptokiWrapper.loadDriver(pkcs11driver);
	}
	
	/**
	 * Initializes the pkcs11 driver 
	 * @throws PKCS11Exception
	 */
	public void initializeCryptoki() throws PKCS11Exception {
		JNativeCryptokiWrapper.initializeCryptoki();
	}
	
	/**
	 * Version of the native cryptoki library
	 * @return
	 * @throws PKCS11Exception
	 */
	public String getNativeCryptokiVersion() throws PKCS11Exception {
		return JNativeCryptokiWrapper.getVersion();
	}
	
	/**
	 * Method to find any slots with tokens for a given userPIN and private key. The
	 * provided userPIN must be valid for this operation to succeed.
	 * @param userPIN
	 * @param signPrivateKeyLabel
	 * @param pkcs11Driver
	 * @return
	 * @throws Exception
	 */
	public int findMerchantSlotAndToken(String userPIN, byte[] signPrivateKeyLabel, String pkcs11Driver)
			throws Exception {
		int allslotsWithTokens[] = JNativeCryptokiWrapper.getSlotList(1);
		if (null == allslotsWithTokens) {
			throw new Exception("Found no slots with tokens using PKCS#11 Driver [" + pkcs11Driver + "]");
		}
		
		long session = -1;
		int currslot = -1;
		boolean closeSession = false;
		boolean hasloggedin = false; // Keep track of this so we know if it's an incorrect user pin or something else later on

		for (int i=0;i<allslotsWithTokens.length;i++) {
			closeSession = false;
			boolean addSlotToCache = false;
			currslot = allslotsWithTokens[i];
			
			String tmpSessString = BIDFactory.getInstance().getSlotLoggedInSession(currslot);
			long tmpSess = -1;
			if (null != tmpSessString) {
				tmpSess = Long.parseLong(tmpSessString);
			}
			if (tmpSess > -1) {
				session = JNativeCryptokiWrapper.openSession(currslot);
				closeSession = true; // already authenticated session, assume remove later
			} else {
			
				session = JNativeCryptokiWrapper.openSession(currslot);
				// Try to login. If slot has a token with a different pin, this will fail.
				try {
					JNativeCryptokiWrapper.login(session, 1, userPIN);
					addSlotToCache = true;
				} catch (PKCS11Exception cke) {
					String errorCode = cke.getPkcs11StatusCode();
					if ("160".equals(errorCode)) {
						// Wrong PIN code. Try next.
						JNativeCryptokiWrapper.closeSession(session);
						continue;
					} else {
						// Some other error. Throw to abort.
						throw cke;
					}
				}
			}
			
			hasloggedin = true;
			if (findObject(session, signPrivateKeyLabel, 1) != -1) {
				// Found expected label of the private key on this slot.
				
				if (addSlotToCache) {
					BIDFactory.getInstance().setSlotLoggedInSession(currslot, session);
				}
				if (closeSession) {
					JNativeCryptokiWrapper.closeSession(session);
				}
				return currslot;
			}
			JNativeCryptokiWrapper.closeSession(session);
		}
		
		// If we've found a targetSlot, we already returned. Get here only if no targetSlot is found.
		String errmsg="Did not locate Merchant PrivateKeys on token(s).";
		if (!hasloggedin) {
			errmsg = "Unable to login on token(s). Check that the token userPIN is correct.";
		}
		throw new Exception(errmsg);
	}
	
	/**
	 * Method to find a PKCS11 object with a particular label
	 * @param sessionId
	 * @param label
	 * @param searchMode
	 * @return
	 * @throws PKCS11Exception
	 */
	public long findObject(long sessionId, byte[] label, int searchMode) throws PKCS11Exception {
		JNativeCryptokiWrapper.findObjectsInit(sessionId, new String(label, JServerConstants.CHARSET_ISO_LATIN), 1);
		long[] pkHandle = JNativeCryptokiWrapper.findObjects(sessionId);
		
		if (null == pkHandle || pkHandle.length < 1) {
			return -1;
		}
		
		JNativeCryptokiWrapper.findObjectsFinal(sessionId);
		return pkHandle[0];
	}
	
	/**
	 * Method to sign a data package
	 * @param slotId
	 * @param tbsData
	 * @param privateKeyLabel
	 * @param logger
	 * @return
	 * @throws PKCS11Exception
	 * @throws B64UException
	 * @throws Exception
	 */
	public byte[] sign(int slotId, byte[] tbsData, byte[] privateKeyLabel, String hashAlg, BIDLogger logger) throws PKCS11Exception, B64UException, Exception {
		long session = JNativeCryptokiWrapper.openSession(slotId);
		long privateKeyHandle = 0;
		
		try {
			try {
				privateKeyHandle = findObject(session, privateKeyLabel, 1);
			} catch (PKCS11Exception pke) {
				logger.error("PKCS11Exception caught during sign calling " +
						"findObject. " +
						"[session="  + session + "] " +
						"[slotId=" + slotId + "] " +
						"[privateKeyLabel=" + new String(privateKeyLabel)  + "] " +
						"[errorMsg=" + pke.getMessage() + "] " +
						"[P11StatusCode=" + pke.getPkcs11StatusCode() + "]");
				throw pke;
			} catch (Exception e) {
				logger.error("Exception caught during sign calling " +
						"findObject. " +
						"[session=" + session + "] " +
						"[slotId=" + slotId + "] " +
						"[privateKeyLabel=" + new String(privateKeyLabel) + "]");
				throw e;
			}
			
			try {
				JNativeCryptokiWrapper.signInit(session, privateKeyHandle);
			} catch (PKCS11Exception pke) {
				logger.error("PKCS11Exception caught during sign calling " +
						"JNativeCryptokiWrapper.signInit. " +
						"[session="  +  session + "] " +
						"[privateKeyHandle=" + privateKeyHandle  + "] " +
						"[errorMsg=" + pke.getMessage() + "] " +
						"[P11StatusCode=" + pke.getPkcs11StatusCode() + "]");
				throw pke;
			} catch (Exception e) {
				logger.error("Exception caught during sign calling " +
						"JNativeCryptokiWrapper.signInit. " +
						"[session=" + session + "] " +
						"[privateKeyHandle=" + privateKeyHandle + "]");
				throw e;
			}
			
			byte[] digestInfoBytes = createDigestInfo(tbsData, hashAlg);
			String signature;
			try {
				signature = JNativeCryptokiWrapper.sign(session, digestInfoBytes);
			} catch (PKCS11Exception pke) {
				logger.error("PKCS11Exception caught during sign calling " +
						"JNativeCryptokiWrapper.sign. " +
						"[session=" + session + "] " +
						"[errorMsg=" + pke.getMessage() + "] " +
						"[P11StatusCode=" + pke.getPkcs11StatusCode() + "]");
				throw pke;
			}

			logger.debug("Done signing using HSM. Closeing session [" + session + "]");			
			return Base64Utility.decode(signature.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		} finally {
			JNativeCryptokiWrapper.closeSession(session);
		}
	}
	
	/**
	 * Logs out a particular session
	 * @param sessionId
	 * @throws PKCS11Exception
	 */
	public void logout(long sessionId) throws PKCS11Exception {
		JNativeCryptokiWrapper.logout(sessionId);
	}
	
	/**
	 * Closes a particular session
	 * @param sessionId
	 * @throws PKCS11Exception
	 */
	public void closeSession(long sessionId) throws PKCS11Exception {
		JNativeCryptokiWrapper.closeSession(sessionId);
	}
	
	/**
	 * Decrypts a particular payload.
	 * @param slotId
	 * @param tbsData
	 * @param privateKeyLabel
	 * @param logger
	 * @return
	 * @throws B64UException
	 * @throws PKCS11Exception
	 * @throws Exception
	 */
	public byte[] decrypt(int slotId, byte[] tbsData, byte[] privateKeyLabel, BIDLogger logger) throws B64UException, PKCS11Exception, Exception {
		long session = JNativeCryptokiWrapper.openSession(slotId);
		long privateKeyHandle = 0;
		try {
			privateKeyHandle = findObject(session, privateKeyLabel, 1);
			
			JNativeCryptokiWrapper.decryptInit(session, privateKeyHandle, "rsapkcs");
			
			String decryptedKey = JNativeCryptokiWrapper.decrypt(session, tbsData);
			
			logger.debug("Done decrypt using HSM. Closing session [" + session + "]");
			return Base64Utility.decode(decryptedKey.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		} catch (PKCS11Exception pke) {
			logger.error("PKCS11Exception caught during decrypt. " + 
					"[session=" + session + "] " +
					"[slotId=" + slotId + "] " +
					"[privateKeyHandle=" + privateKeyHandle + "] " +
					"[errorMsg=" + pke.getMessage() + "] " + 
					"[P11StatusCode=" + pke.getPkcs11StatusCode() + "]");
			throw pke;
		} catch (Exception e) {
			logger.error("UnsupportedEncodingException caught during decrypt. " + 
					"[session=" + session + "] " +
					"[slotId=" + slotId + "] " +
					"[privateKeyHandle=" + privateKeyHandle + "]");
			throw e;
		} finally {
			JNativeCryptokiWrapper.closeSession(session);
		}
	}
	
	public byte[] generateSHADigestInfoStructure(byte[] shaDigest, String hashAlg) throws IOException {
		AlgorithmIdentifier shaDigestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		
		if (hashAlg != null && (hashAlg.equalsIgnoreCase("SHA1") || hashAlg.equalsIgnoreCase("SHA-1") || hashAlg.equalsIgnoreCase(OIWObjectIdentifiers.idSHA1.getId()))) {
			shaDigestAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
		} else if (hashAlg != null && (hashAlg.equalsIgnoreCase("SHA-512") || hashAlg.equalsIgnoreCase("SHA512"))) {
			shaDigestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);
		}
		
		ASN1OctetString aos = new DEROctetString(shaDigest);
		
		ASN1EncodableVector v2 = new ASN1EncodableVector();
		v2.add(shaDigestAlg);
		v2.add(aos);
		
		ASN1Sequence s2 = new DERSequence(v2);
		DigestInfo di = new DigestInfo(s2);
		
		return di.getEncoded();
	}
	
	private byte[] createDigestInfo(byte[] tbsData, String hashAlg) throws PKCS11Exception {
		try {
			byte[] tbsDigest = CryptoUtil.hashData(tbsData, hashAlg);
			return generateSHADigestInfoStructure(tbsDigest, hashAlg);
		} catch (Exception e) {
			throw new PKCS11Exception("Unable to construct ASN1Sequence DigestInfo. Reason: [" + e.getMessage() + "]");
		}
	}
}
