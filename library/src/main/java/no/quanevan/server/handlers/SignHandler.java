/*
 * Signs data either with a soft private key or with an HSM key reached through the native PKCS#11
 * handler, and builds detached PKCS#7 signatures through a sign service chosen by CMS format. The
 * raw-signature methods choose soft or HSM signing from whether a key label is given. The PKCS#7
 * methods reject a soft key combined with HSM slot or key id arguments. Failures become
 * BIDException with a method-specific code.
 */
package no.quanevan.server.handlers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.sign.SignService;
import no.quanevan.server.handlers.sign.SignServiceFactory;
import no.quanevan.server.implementation.MerchantContext;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.vos.CMSFormat;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignHandler {

	private MerchantContext context = null;
	private BIDLogger		 logger = null;

	public SignHandler(MerchantContext context) {
		this.context = context;
		this.logger  = context.getLogger();
	}

	/**
	 * Signs with the soft key when no private key label is given, otherwise with the HSM key in the given slot.
	 */
	public byte[] signPKCS1 ( PrivateKey priv, byte[] tbsData, int slot, byte[] privateKeyLabel, String hashAlg ) throws BIDException {

		// A null label means soft signing with priv; with a label, priv is ignored and slot and
		// label select the HSM key.
		if ( privateKeyLabel == null ) {
			try {

				logger.debug("Signing using soft keys");
				String privAlg = priv.getAlgorithm();

				String algName;

				if (privAlg.equalsIgnoreCase("RSA")) {
					// Case-insensitive: RSA with "sha1" gives SHA1withRSA, while RSA with any
					// other value, such as "SHA512", gives SHA256withRSA.
					algName = hashAlg.equalsIgnoreCase( "SHA1" ) ? "SHA1withRSA" : "SHA256withRSA";
				} else if (privAlg.equalsIgnoreCase("DSA")) {
					algName = hashAlg.equalsIgnoreCase( "SHA1" ) ? "DSAwithSHA1" : "SHA256withDSA";
				} else {
					// Other key algorithms fail with 11002; this BIDException is not a
					// GeneralSecurityException, so it passes through the catch below unchanged.
					throw new BIDException(11002, "Failed to sign data. Reason (%1).", "Invalid PrivateKey algorithm: " + privAlg);
				}
				return CryptoUtil.signData(tbsData, algName, priv);

			} catch (GeneralSecurityException se) {
				throw new BIDException(11002, "Failed to sign data. Reason (%1).", se.getMessage());
			}
		} else {
			try {
				// A new handler per call; hashAlg and the logger are passed through to it.
				NativeCryptokiHandler p11 = new NativeCryptokiHandler();
				return p11.sign(slot, tbsData, privateKeyLabel, hashAlg, logger);

			} catch (PKCS11Exception e) {

				// The PKCS#11 status code is put into the message so the native error can be
				// identified.
				String errmsg = "Failed to sign data using HSM. NativeErrorCode [" + e.getPkcs11StatusCode() + "] NativeErrorMessage [" + e.getMessage() + "]";
				throw new BIDException(11002, "Failed to sign data. Reason (%1).", errmsg);

			} catch (Exception e) {
				throw new BIDException(11002, "Failed to sign data. Reason (%1).", e.getMessage());
			}

		}
	}

	/**
	 * Signs with the soft key when no private key label is given, otherwise with the HSM key in the given slot.
	 */
	public byte[] sign(PrivateKey priv, byte[] tbsData, int slot, byte[] privateKeyLabel, String hashAlg) throws BIDException {

		// Same soft and HSM selection as signPKCS1, but every failure uses code 11000 and no debug
		// line is logged.
		if (privateKeyLabel == null) {
			try {

				String privAlg = priv.getAlgorithm();

				String algName;

				if (privAlg.equalsIgnoreCase("RSA")) {
					algName = hashAlg.equalsIgnoreCase( "SHA1" ) ? "SHA1withRSA" : "SHA256withRSA";
				} else if (privAlg.equalsIgnoreCase("DSA")) {
					algName = hashAlg.equalsIgnoreCase( "SHA1" ) ? "DSAwithSHA1" : "SHA256withDSA";
				} else {
					throw new BIDException(11000, "Failed to sign data. Reason (%1).", "Invalid PrivateKey algorithm: " + privAlg);
				}

				return CryptoUtil.signData(tbsData, algName, priv);

			} catch (GeneralSecurityException nsae) {
				throw new BIDException(11000, "Failed to sign data. Reason (%1).", nsae.getMessage());
			}
		} else {
			try {
				NativeCryptokiHandler p11 = new NativeCryptokiHandler();

				return p11.sign(slot, tbsData, privateKeyLabel, hashAlg, logger);
			} catch (PKCS11Exception e) {

				String errmsg = "Failed to sign data using HSM. NativeErrorCode [" + e.getPkcs11StatusCode() + "] NativeErrorMessage [" + e.getMessage() + "]";
				throw new BIDException(11000, "Failed to sign data. Reason (%1).", errmsg);

			} catch (Exception e) {
				throw new BIDException(11000, "Failed to sign data. Reason (%1).", e.getMessage());
			}
		}
	}

	public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned, X509Certificate[] certificateChain,
											 X509Certificate signerCertificate, PrivateKey privateKey, int slotId, byte[] privateKeyId,
											 boolean includeBSSChannelOID, CMSFormat cmsFormat) throws BIDException {
		try {
			// A slot id of -1 with a null key id means no HSM; a soft key together with either HSM
			// argument, for example slot 0, fails as ambiguous with 11001.
			if (null != privateKey && (slotId != -1 || privateKeyId != null)) {
				throw new BIDException(11001, "Failed to sign data and create PKCS#7. Reason (%1).",
						"Ambiguous use of method. Unable to determine signing method (soft or hsm)");
			}

			// The CMS format alone selects the service that builds the signature.
			SignService signService = SignServiceFactory.getSignService(cmsFormat, logger);
			return signService.signAndCreateDetachedPKCS7(dataToBeSigned, certificateChain, signerCertificate, privateKey, slotId, privateKeyId, includeBSSChannelOID);

		} catch (BIDException e) {
			// Rethrown as is so the service's own code and message survive; anything else is
			// wrapped as 11001.
			throw e;
		} catch (Exception e) {
			throw new BIDException(11001, "Failed to sign data and create PKCS#7. Reason (%1).",
					"PKCS7Generator failed to signAndCreatePKCS7. Reason: " + e.getMessage());
		}
	}

	public byte[] signFromHashAndCreateDetachedPKCS7(AlgorithmIdentifier digestAlgorithm, ASN1OctetString digest,
			X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotId,
			byte[] privateKeyId, boolean includeBSSChannelOID, CMSFormat cmsFormat) throws BIDException, CertificateEncodingException, B64UException, IOException {

		try {
			// Same ambiguity rule as the data variant, applied before signing the given digest.
			if (null != privateKey && (slotId != -1 || privateKeyId != null)) {
				throw new BIDException(11001, "Failed to sign data and create PKCS#7. Reason (%1).",
						"Ambiguous use of method. Unable to determine signing method (soft or hsm)");
			}

			SignService signService = SignServiceFactory.getSignService(cmsFormat, logger);
			return signService.signFromHashAndCreateDetachedPKCS7(digestAlgorithm, digest, certificateChain, signerCertificate, privateKey, slotId, privateKeyId, includeBSSChannelOID);
		
		} catch (BIDException e) {
			throw e;
		} catch (Exception e) {
			// Unlike the data variant, the reason here is only the caught exception's message.
			throw new BIDException(11001, "Failed to sign data and create PKCS#7. Reason (%1).", e.getMessage());
		}
	}

}
