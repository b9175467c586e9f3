package no.quanevan.server.handlers;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.CryptoUtil;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;

/**
 *
 * 
 * Help class that checks certificates and verifies certificate chains.
 * 
 *
 */
public class VerifyChainHandler {

	private X509Certificate signerCert = null; // The signing certificate used in
												// all cases

	private X509Certificate bankidRootCertificate = null; // The Default
															// RootCA-cert
	private X509Certificate[] bankidRootCertificates = null; // List of trusted
																// root certificates

	private PKCS7SignedObject pkcs7Wrapper = null; // The PKCS7 object holding
													// the sub CA and root CA
													// certificates.

	private String extendedKeyUsages = null; // The signing certificate
												// extended usages

	/**
	 * 
	 * Constructor.
	 * 
	 * @param passedSignerCert The Singer certificate
	 * @param extendedKeyUsages The Extended Key usages
	 * @param bankidRootCertificate The Default BankID Root CA cert to be used.
	 * @param bankidRootCertificates The alternative trusted Root CA certs, or null
	 */
	public VerifyChainHandler(X509Certificate passedSignerCert,
			String extendedKeyUsages, X509Certificate bankidRootCertificate,
			X509Certificate[] bankidRootCertificates) {
		// This form leaves pkcs7Wrapper null, so only verifySingleCertChain can be used. The other
		// verify methods read the sub-CA and root certificates from the wrapper.
		this.signerCert = passedSignerCert;
		this.extendedKeyUsages = extendedKeyUsages;
		this.bankidRootCertificate = bankidRootCertificate;
		this.bankidRootCertificates = bankidRootCertificates;
	}

	/**
	 * 
	 * Constructor
	 * 
	 * @param passedSignerCert           The Singer certificate
	 * @param pkcs7Wrapper               The PKCS7 Wrapper object
	 * @param extendedKeyUsages          The Extended Key usages
	 * @param bankidRootCertificate      The Default BankID Root CA cert to be
	 *                                   used.
	 * @param bankidRootCertificates     The alternative trusted Root CA certs,
	 *                                   or null
	 */
	public VerifyChainHandler(X509Certificate passedSignerCert,
			PKCS7SignedObject pkcs7Wrapper, String extendedKeyUsages,
			X509Certificate bankidRootCertificate,
			X509Certificate[] bankidRootCertificates) {
		// Needed for verifyCertChain, verifySDOCertChain and verifyMobileSDOCertChain.
		this.signerCert = passedSignerCert;
		this.pkcs7Wrapper = pkcs7Wrapper;
		this.extendedKeyUsages = extendedKeyUsages;
		this.bankidRootCertificate = bankidRootCertificate;
		this.bankidRootCertificates = bankidRootCertificates;
	}

	/**
	 * This method verifies the certificate chain.
	 * 
	 * @param signerCertKU the key usage of the signer certificate
	 * @param checkCertificateExpiration whether the signer certificate validity
	 *                                   period is checked
	 * @throws BIDException
	 */
	public void verifySingleCertChain(final String signerCertKU,
			final boolean checkCertificateExpiration) throws BIDException {
		// Failures here use code 3001; the extension checks add 3002 and 3003. The signer must be
		// issued directly by the root, since no sub-CA certificates are walked.
		try {

			boolean tryAlternativeBankIDRootCerts = false;
			boolean retry = false;
			boolean throwException = false;
			Exception exceptionToThrow = null;
			BIDException bidExceptionToThrow = null;

			// A non-null array, even an empty one, switches to fallback mode. The default root is
			// tried first and, if it fails, each array entry in turn. With an empty array, a
			// failing default root is still reported.
			if (bankidRootCertificates != null) {
				tryAlternativeBankIDRootCerts = true;
				retry = true; // Loop the trusted root certs until we verify or
								// get an exception
			}

			// Only the signer's period is optional; the root's period is always checked.
			if (checkCertificateExpiration) {
				signerCert.checkValidity();
			}

			checkSigningCertExtns(signerCert, signerCertKU);

			// Verify the signer certificate signature with the root
			// certificate public key.
			if (!tryAlternativeBankIDRootCerts) {

				bankidRootCertificate.checkValidity();
				// The count 0 is used because the signer is verified directly against the root,
				// with no sub-CA in between.
				checkCACertExtns(bankidRootCertificate, 0);
				try {
					signerCert.verify(bankidRootCertificate.getPublicKey());
				} catch (Exception e) {
					throw new BIDException(3001,
							"Certificate chain does not verify.");
				}

				if (!CryptoUtil.isSelfSigned(bankidRootCertificate)) {
					throw new BIDException(3001,
							"The Root CA Certificate is not self signed.");
				}

			} else {

				try {
					bankidRootCertificate.checkValidity();
					checkCACertExtns(bankidRootCertificate, 0);
					try {
						signerCert.verify(bankidRootCertificate.getPublicKey());
					} catch (Exception e) {
						throw new BIDException(3001,
								"Certificate chain does not verify.");
					}

					if (!CryptoUtil.isSelfSigned(bankidRootCertificate)) {
						throw new BIDException(3001,
								"The Root CA Certificate is not self signed.");
					}

					// Reached only when the default root passed every check, and it skips the loop
					// over the alternative roots.
					retry = false;

				} catch (BIDException e) {
					bidExceptionToThrow = e;
					exceptionToThrow = null;
					throwException = true;
				} catch (Exception e) {
					exceptionToThrow = e;
					bidExceptionToThrow = null;
					throwException = true;
				}

				// Each failing candidate overwrites the stored exception. When no root verifies,
				// only the last failure is reported.
				if (retry) {
					for (int i = 0; i < bankidRootCertificates.length; i++) {
						try {
							bankidRootCertificates[i].checkValidity();
							checkCACertExtns(bankidRootCertificates[i], 0);
							try {
								signerCert.verify(bankidRootCertificates[i]
										.getPublicKey());
								throwException = false;
								break; // Yay - we verified
							} catch (Exception e) {
								throw new BIDException(3001,
										"Certificate chain does not verify.");
							}
						} catch (BIDException e) {
							bidExceptionToThrow = e;
							exceptionToThrow = null;
							throwException = true;
						} catch (Exception e) {
							exceptionToThrow = e;
							bidExceptionToThrow = null;
							throwException = true;
						}
					}
				}

			}

			// Only the fallback branch sets throwException. A BIDException is rethrown as is. Any
			// other exception, such as an expired root, becomes code 3001 with its raw message
			// instead of the texts in the outer catch blocks.
			if (throwException) {
				if (bidExceptionToThrow != null) {
					throw bidExceptionToThrow;
				} else {
					throw new BIDException(3001,
							exceptionToThrow.getMessage());
				}
			}

		} catch (CertificateNotYetValidException cnve) {
			// Reached only from checkValidity calls outside the inner catch blocks: the signer
			// check and the root check in default mode.
			throw new BIDException(3001,
					"Failed to verify chain. Certificate(s) not valid yet.");
		} catch (CertificateExpiredException cee) {
			throw new BIDException(3001,
					"Failed to verify chain. Certificate(s) expired.");
		}

	} // verifySingleCertChain()

	/**
	 * This method verifies the certificate chain.
	 * 
	 * @param signerCertKU the key usage of the signer certificate
	 * @throws BIDException
	 */
	public void verifyCertChain(final String signerCertKU) throws BIDException {
		// Failures here use code 3000. The signer and every CA certificate are checked against the
		// current time.
		try {

			signerCert.checkValidity();
			checkSigningCertExtns(signerCert, signerCertKU);

			// Sub-CA certificates are fetched with indexes 1 to numberOfSubCACerts. Each one must
			// have signed the certificate below it, starting with the signer.
			int numberOfSubCACerts = pkcs7Wrapper.getNumberSubCACerts();

			X509Certificate certToVerify = signerCert;

			int i = 0;

			// It starts by verifying that each certificate signature using its
			// public key
			while (i < numberOfSubCACerts) {

				X509Certificate cert = pkcs7Wrapper.getSubCACert(i + 1);

				cert.checkValidity();

				// i is the number of sub-CAs already below this one, used for its
				// pathLenConstraint check.
				checkCACertExtns(cert, i);

				try {
					certToVerify.verify(cert.getPublicKey());
				} catch (Exception e) {
					throw new BIDException(3000,
							"Certificate chain does not verify.");
				}

				certToVerify = cert;

				i++;
			}

			// After the loop, i equals numberOfSubCACerts and certToVerify is the topmost sub-CA,
			// or the signer when there are none. The root must have signed that certificate.
			X509Certificate caCert = pkcs7Wrapper.getRootCACert();

			boolean tryAlternativeBankIDRootCerts = false;
			boolean retry = false;
			boolean throwException = false;
			Exception exceptionToThrow = null;
			BIDException bidExceptionToThrow = null;

			if (bankidRootCertificates != null) {
				tryAlternativeBankIDRootCerts = true;
				retry = true; // Loop the trusted root certs until we verify or
								// get an exception
			}

			if (!tryAlternativeBankIDRootCerts) {

				// A root missing from the PKCS#7 falls back to the default root; a root that is
				// present must equal the default root.
				if (caCert == null) {
					caCert = bankidRootCertificate;
				} else if (!caCert.equals(bankidRootCertificate)) {
					throw new BIDException(3000,
							"Invalid Root CA Certificate.");
				}

				caCert.checkValidity();

				/*
				 * Check that the cert extensions of the CA cert matches both
				 * the BankID default PKI extns and that the pathLengthConstraint
				 * is valid. The pathLengthConstraint has to be greater or equal
				 * then the number of issued sub-ca certs.
				 */
				checkCACertExtns(caCert, i);

				try {
					certToVerify.verify(caCert.getPublicKey());
				} catch (Exception e) {
					throw new BIDException(3000,
							"Certificate chain does not verify.");
				}

				if (!CryptoUtil.isSelfSigned(caCert)) {
					throw new BIDException(3000,
							"The Root CA Certificate is not self signed.");
				}

			} else { // Check against the issuer found among the trusted root
						// certs (or the default). If that fails we retry with
						// each trusted root cert.

				try {
					if (caCert == null) {
						// Index i is the same topmost sub-CA the loop ended with, so the root is
						// picked by that certificate's issuer DN.
						caCert = resolveIssuerCertificateFromTruststore(
								pkcs7Wrapper.getSubCACert(i),
								bankidRootCertificate);
					} else if (!caCert.equals(bankidRootCertificate)) {
						throw new BIDException(3000,
								"Invalid Root CA Certificate.");
					}

					caCert.checkValidity();

					checkCACertExtns(caCert, i);

					try {
						certToVerify.verify(caCert.getPublicKey());
					} catch (Exception e) {
						throw new BIDException(3000,
								"Certificate chain does not verify.");
					}

					if (!CryptoUtil.isSelfSigned(caCert)) {
						throw new BIDException(3000,
								"The Root CA Certificate is not self signed.");
					}

					retry = false;

				} catch (BIDException e) {
					// Every failure clears caCert, so the loop below takes each trusted root from
					// the array instead of the root carried in the PKCS#7.
					caCert = null;
					bidExceptionToThrow = e;
					exceptionToThrow = null;
					throwException = true;
				} catch (Exception e) {
					caCert = null;
					exceptionToThrow = e;
					bidExceptionToThrow = null;
					throwException = true;
				}

				if (retry) {
					for (int j = 0; j < bankidRootCertificates.length; j++) {

						try {

							if (caCert == null) {
								caCert = bankidRootCertificates[j];
							} else if (!caCert
									.equals(bankidRootCertificates[j])) {
								throw new BIDException(3000,
										"Invalid Root CA Certificate.");
							}

							try {
								certToVerify.verify(caCert.getPublicKey());
							} catch (Exception e) {
								throw new BIDException(3000,
										"Certificate chain does not verify.");
							}

							caCert.checkValidity();

							checkCACertExtns(caCert, i);

							if (!CryptoUtil.isSelfSigned(caCert)) {
								throw new BIDException(3000,
										"Failed to verify certificate chain.");
							}

							throwException = false;
							break; // Yay - we verified

						} catch (BIDException e) {
							// Try the next in row.
							caCert = null;
							bidExceptionToThrow = e;
							exceptionToThrow = null;
							throwException = true;
						} catch (Exception e) {
							caCert = null;
							exceptionToThrow = e;
							bidExceptionToThrow = null;
							throwException = true;
						}

					}
				}

			}

			if (throwException) {
				if (bidExceptionToThrow != null) {
					throw bidExceptionToThrow;
				} else {
					throw new BIDException(3000,
							exceptionToThrow.getMessage());
				}
			}

		} catch (CertificateNotYetValidException cnve) {
			throw new BIDException(3000,
					"Failed to verify chain. Certificate(s) not valid yet.");
		} catch (CertificateExpiredException cee) {
			throw new BIDException(3000,
					"Failed to verify chain. Certificate(s) expired.");
		}
	} // verifyCertChain

	private X509Certificate resolveIssuerCertificateFromTruststore(
			X509Certificate certificate, X509Certificate defaultCertificate) {
		// The first trusted root whose subject DN equals the issuer DN wins. Matching is by name
		// only, and the signature check afterwards decides. When none matches, the default root is
		// returned. Called only when bankidRootCertificates is non-null.
		for (int c = 0; c < bankidRootCertificates.length; c++) {
			X509Certificate issuerCertificate = bankidRootCertificates[c];
			if (issuerCertificate.getSubjectDN().equals(
					certificate.getIssuerDN())) {
				return issuerCertificate;
			}
		}
		return defaultCertificate;
	}

	private void printDebug(X509Certificate certToVerify, X509Certificate cert) {
		System.out.println("-------------------------------------------");
		System.out.println("exception caught:");
		System.out.println("certToVerify.getSubjectDN(): "
				+ certToVerify.getSubjectDN());
		System.out.println("certToVerify.getIssuerDN(): "
				+ certToVerify.getIssuerDN());
		System.out.println("certToVerify.getSerialNumber(): "
				+ certToVerify.getSerialNumber());
		System.out.println("cert.getSubjectDN(): " + cert.getSubjectDN());
		System.out.println("cert.getSerialNumber(): " + cert.getSerialNumber());
		System.out.println("-------------------------------------------");
	}

	/**
	 * This method verifies the certificate chain.
	 * 
	 * @param signerCertKU the key usage of the signer certificate
	 * @throws BIDException
	 */
	public void verifySDOCertChain(final String signerCertKU)
			throws BIDException {
		// Failures here use code 3004. Only the root is checked against the current time. The
		// signer is instead checked against the PKCS#7 signing time at the end, and the sub-CAs
		// get no period check.
		try {

			checkSigningCertExtns(signerCert, signerCertKU);

			int numberOfSubCACerts = pkcs7Wrapper.getNumberSubCACerts();
			X509Certificate certToVerify = signerCert;
			int i = 0;

			// It starts by verifying that each certificate signature using its
			// public key
			while (i < numberOfSubCACerts) {

				X509Certificate cert = pkcs7Wrapper.getSubCACert(i + 1);
				checkCACertExtns(cert, i);

				try {
					certToVerify.verify(cert.getPublicKey());
				} catch (Exception e) {

					throw new BIDException(3004,
							"Certificate chain does not verify.");

				}

				certToVerify = cert;
				i++;
			}

			X509Certificate caCert = pkcs7Wrapper.getRootCACert();

			boolean tryAlternativeBankIDRootCerts = false;
			boolean retry = false;
			boolean throwException = false;
			Exception exceptionToThrow = null;
			BIDException bidExceptionToThrow = null;

			if (bankidRootCertificates != null) {
				tryAlternativeBankIDRootCerts = true;
				retry = true; // Loop the trusted root certs until we verify or
								// get an exception
			}

			if (!tryAlternativeBankIDRootCerts) {

				if (caCert == null) {
					caCert = bankidRootCertificate;
				} else if (!caCert.equals(bankidRootCertificate)) {
					throw new BIDException(3004,
							"Invalid Root CA Certificate.");
				}

				caCert.checkValidity();

				/*
				 * Check that the cert extensions of the CA cert matches both
				 * the BankID default PKI extns and that the pathLengthConstraint
				 * is valid. The pathLengthConstraint has to be greater or equal
				 * then the number of issued sub-ca certs.
				 */
				checkCACertExtns(caCert, i);

				try {
					certToVerify.verify(caCert.getPublicKey());
				} catch (Exception e) {
					throw new BIDException(3004,
							"Certificate chain does not verify.");
				}

				if (!CryptoUtil.isSelfSigned(caCert)) {
					throw new BIDException(3004,
							"The Root CA Certificate is not self signed.");
				}

			} else { // Check against the default CA Certificate. If that fails
						// we retry with each trusted root cert.

				try {

					if (caCert == null) {
						caCert = bankidRootCertificate;
					} else if (!caCert.equals(bankidRootCertificate)) {
						throw new BIDException(3004,
								"Invalid Root CA Certificate.");
					}

					caCert.checkValidity();

					checkCACertExtns(caCert, i);

					try {
						certToVerify.verify(caCert.getPublicKey());
					} catch (Exception e) {
						throw new BIDException(3004,
								"Failed to verify certificate chain.");
					}

					if (!CryptoUtil.isSelfSigned(caCert)) {
						throw new BIDException(3004,
								"The Root CA Certificate is not self signed.");
					}

					retry = false;

				} catch (BIDException e) {
					// Every failure clears caCert, so the loop below takes each trusted root from
					// the array instead of the root carried in the PKCS#7.
					caCert = null;
					bidExceptionToThrow = e;
					exceptionToThrow = null;
					throwException = true;
				} catch (Exception e) {
					caCert = null;
					exceptionToThrow = e;
					bidExceptionToThrow = null;
					throwException = true;
				}

				if (retry) {
					for (int j = 0; j < bankidRootCertificates.length; j++) {

						try {

							if (caCert == null) {
								caCert = bankidRootCertificates[j];
							} else if (!caCert
									.equals(bankidRootCertificates[j])) {
								throw new BIDException(3004,
										"Invalid Root CA Certificate.");
							}

							caCert.checkValidity();

							checkCACertExtns(caCert, i);

							try {
								certToVerify.verify(caCert.getPublicKey());
							} catch (Exception e) {
								throw new BIDException(3004,
										"Failed to verify certificate chain.");
							}

							throwException = false;
							break; // Yay - we verified

						} catch (BIDException e) { // Try the next in row.
							caCert = null;
							bidExceptionToThrow = e;
							exceptionToThrow = null;
							throwException = true;
						} catch (Exception e) {
							caCert = null;
							exceptionToThrow = e;
							bidExceptionToThrow = null;
							throwException = true;
						}

					}
				}

				if (throwException) {
					if (bidExceptionToThrow != null) {
						throw bidExceptionToThrow;
					} else {
						throw new BIDException(3004,
								exceptionToThrow.getMessage());
					}
				}
			}

			/*
			 * As we have a completely verified CertChain we now ensure that the
			 * signature was generated during the validity period of the signing
			 * cert.
			 * 
			 * signingTime is the signing time taken from the PKCS#7 object.
			 */

			Date signCertNotBefore = signerCert.getNotBefore();
			Date signCertNotAfter = signerCert.getNotAfter();
			Date signingTime = pkcs7Wrapper.getSigningTime();

			// Both bounds are inclusive: a signing time equal to notBefore or notAfter is
			// accepted.
			if (signingTime.before(signCertNotBefore)) {
				throw new BIDException(
						3004,
						"Failed to verify CertificateChain in the SDO PKCS#7. The signature was generated "
								+ "BEFORE the signing certificate was valid. "
								+ "SigningTime in millis ["
								+ signingTime.getTime()
								+ "] "
								+ "SignCert NotBefore in mills ["
								+ signCertNotBefore.getTime() + "]");
			}
			if (signingTime.after(signCertNotAfter)) {
				throw new BIDException(
						3004,
						"Failed to verify CertificateChain in the SDO PKCS#7. The signature was generated "
								+ "AFTER the signing certificate has expired. "
								+ "SigningTime in millis ["
								+ signingTime.getTime()
								+ "] "
								+ "SignCert NotAfter in mills ["
								+ signCertNotAfter.getTime() + "]");
			}

		} catch (CertificateNotYetValidException cnve) {
			// The exception message is passed on as a parameter, unlike in verifyCertChain and
			// verifySingleCertChain.
			throw new BIDException(3004,
					"Failed to verify chain. Certificate(s) not valid yet.",
					cnve.getMessage());
		} catch (CertificateExpiredException cee) {
			throw new BIDException(3004,
					"Failed to verify chain. Certificate(s) expired.",
					cee.getMessage());
		}

	} // verifySDOCertChain()

	private void checkCACertExtns(final X509Certificate cert,
			final int numPrevious) throws BIDException {

		try {
			// Re-parses the encoded certificate with Bouncy Castle to read BasicConstraints,
			// including the path length.
			Certificate certStructure = Certificate.getInstance(cert
					.getEncoded());
			BasicConstraints bc = BasicConstraints.fromExtensions(certStructure
					.getTBSCertificate().getExtensions());
			if (bc == null) {
				throw new BIDException(
						3003,
						"Failed to verify certificate chain. The CA certificate (%1) does not contain BasiConstraints Extensions.",
						cert.getSubjectDN().getName());
			}

			if (!bc.isCA()) {
				throw new BIDException(3003,
						"The CA certificate has invalid basic constraints extensions.");
			}

			// A missing pathLenConstraint means no limit
			int pathLen = bc.getPathLenConstraint() == null ? -1 : bc
					.getPathLenConstraint().intValue();
			// numPrevious is the number of sub-CA certificates between this CA and the signer. For
			// a chain signer -> sub-CA -> root, the sub-CA is checked with 0 and the root with 1.
			// A root with pathLenConstraint 0 then fails, while 1 or an absent value (-1) passes.
			if (pathLen > -1 && pathLen < numPrevious) {
				// pathLenConstraints value: If the value of index 0 is
				// 1,then
				// only 1 subCA can be issued below this CA index1 : end
				// entity certificate - THAT CERT DOES NOT NEED A
				// CONSTRAINT
				throw new BIDException(
						3003,
						"Failed to verify certificate chain. The CA pathLengthConstraints are violated. Too many sub ca certificates are issued.");
			}

			boolean[] ku = cert.getKeyUsage();
			// getKeyUsage returns null when the certificate has no key usage extension.
			if (null == ku) {
				// No keyusage specified - not ok
				throw new BIDException(3003,
						"The CA certificate keyusage extension is missing.");
			}

			// Bit 5 is keyCertSign
			if (!ku[5]) {
				// No correct bit set - not ok
				throw new BIDException(
						3003,
						"The CA certificate does not have the correct key usage.");
			}

		} catch (Exception e) {
			// Every exception raised in the try block lands here, including the BIDExceptions
			// thrown by the checks above. Callers therefore always see code 3003 with this generic
			// text, plus the original class name and message as parameters.
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("VerifyChainHandler.checkCACertExtns");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());

			BIDException be = new BIDException(3003,
					"Unexpected error caught in method (%1). "
							+ "Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("VerifyChainHandler.checkCACertExtns");
			throw be;
		}

	} // checkCACertExtns()

	private void checkSigningCertExtns(final X509Certificate cert,
			String signerCertKeyUsages) throws BIDException {

		try {
			Certificate certStructure = Certificate.getInstance(cert
					.getEncoded());
			BasicConstraints bc = BasicConstraints.fromExtensions(certStructure
					.getTBSCertificate().getExtensions());
			// A signer without BasicConstraints is accepted; only an explicit CA flag is rejected.
			if (bc != null && bc.isCA()) {
				throw new BIDException(3002,
						"The signing certificate has invalid basic constraints.");
			}

			// Any value of signerCertKeyUsages other than the three below, including null, skips
			// the bit checks. In that case only the presence of the key usage extension is
			// required.
			boolean[] certKeyUsages = cert.getKeyUsage();
			if (null == certKeyUsages) {
				throw new BIDException(3002,
						"The signing certificate key usage(s) is missing.");
			}

			// Bit 0 is digitalSignature, bit 1 is nonRepudiation
			if ("digitalSignature,keyAgreement".equals(signerCertKeyUsages)) {
				if (certKeyUsages[0] == false) {
					throw new BIDException(
							3002,
							"The signing certificate does not have the correct key usage bit set (%1).",
							"digitalSignature");
				}
			} else if ("nonRepudiation".equals(signerCertKeyUsages)) {
				if (certKeyUsages[1] == false) {
					throw new BIDException(
							3002,
							"The signing certificate does not have the correct key usage bit set (%1).",
							"nonRepudiation");
				}

			} else if ("digitalSignature,nonRepudiation"
					.equals(signerCertKeyUsages)) {
				if (certKeyUsages[0] == false) {
					throw new BIDException(
							3002,
							"The signing certificate does not have the correct key usage bit set (%1).",
							"digitalSignature");
				}
				if (certKeyUsages[1] == false) {
					throw new BIDException(
							3002,
							"The signing certificate does not have the correct key usage bit set (%1).",
							"nonRepudiation");
				}
			}

			// A null extendedKeyUsages skips this check. Otherwise every OID mapped from it must
			// appear in the certificate; extra OIDs in the certificate are allowed.
			if (null != extendedKeyUsages) {
				List<String> extKu = cert.getExtendedKeyUsage();
				String[] extUsagesOids = CryptoUtil
						.getOIDsForExKeyUsages(extendedKeyUsages);
				if (null == extUsagesOids || null == extKu) {
					throw new BIDException(3002,
							"The signing certificate extended key usage(s) is missing.");
				}

				for (int i = 0; i < extUsagesOids.length; i++) {
					if (!extKu.contains(extUsagesOids[i])) {
						throw new BIDException(3002,
								"The signing certificate does not have the expected Extended KeyUsage.");
					}
				}
			}

		} catch (CertificateParsingException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("VerifyChainHandler.checkSigningCertExtns");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());

			BIDException be = new BIDException(3002,
					"Unexpected error caught in method (%1). "
							+ "Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("VerifyChainHandler.checkSigningCertExtns");
			throw be;
		} catch (Exception e) {
			// The BIDExceptions thrown by the checks above are caught here too. They reach the
			// caller as code 3002 with the generic text, and their own message becomes the third
			// parameter.
			e.printStackTrace();
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("VerifyChainHandler.checkSigningCertExtns");
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());

			BIDException be = new BIDException(3002,
					"Unexpected error caught in method (%1). "
							+ "Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("VerifyChainHandler.checkSigningCertExtns");
			throw be;
		}
	} // checkSigningCertExtns()

	/**
	 * This method verifies the certificate chain.
	 * 
	 * @param signerCertKU the key usage of the signer certificate
	 * @throws BIDException
	 */
	public void verifyMobileSDOCertChain(final String signerCertKU)
			throws BIDException {
		// Failures here use code 3004. As in verifySDOCertChain, the signer and the sub-CAs are
		// not checked against the current time. No signing-time comparison follows the chain
		// check.
		try {

			checkSigningCertExtns(signerCert, signerCertKU);

			int numberOfSubCACerts = pkcs7Wrapper.getNumberSubCACerts();
			X509Certificate certToVerify = signerCert;
			int i = 0;

			// It starts by verifying that each certificate signature using its
			// public key
			while (i < numberOfSubCACerts) {

				X509Certificate cert = pkcs7Wrapper.getSubCACert(i + 1);

				// Checks that the key usage and the basic constraints are
				// correct.
				checkCACertExtns(cert, i);

				try {
					certToVerify.verify(cert.getPublicKey());
				} catch (Exception e) {

					throw new BIDException(3004,
							"Certificate chain does not verify.");

				}

				certToVerify = cert;
				i++;
			}

			X509Certificate caCert = pkcs7Wrapper.getRootCACert();

			boolean tryAlternativeBankIDRootCerts = false;
			boolean retry = false;
			boolean throwException = false;
			Exception exceptionToThrow = null;
			BIDException bidExceptionToThrow = null;

			if (bankidRootCertificates != null) {
				tryAlternativeBankIDRootCerts = true;
				retry = true;
			}

			if (!tryAlternativeBankIDRootCerts) {

				if (caCert == null) {
					caCert = bankidRootCertificate;
				} else if (!caCert.equals(bankidRootCertificate)) {
					throw new BIDException(3004,
							"Invalid Root CA Certificate.");
				}

				caCert.checkValidity();

				/*
				 * Check that the cert extensions of the CA cert matches both
				 * the BankID default PKI extns and that the pathLengthConstraint
				 * is valid. The pathLengthConstraint has to be greater or equal
				 * then the number of issued sub-ca certs.
				 */
				checkCACertExtns(caCert, i);

				try {
					certToVerify.verify(caCert.getPublicKey());
				} catch (Exception e) {
					throw new BIDException(3004,
							"Certificate chain does not verify.");
				}

				if (!CryptoUtil.isSelfSigned(caCert)) {
					throw new BIDException(3004,
							"The Root CA Certificate is not self signed.");
				}

			} else { // Check against the default CA Certificate. If that fails
						// we retry with each trusted root cert.

				try {

					if (caCert == null) {
						caCert = bankidRootCertificate;
					} else if (!caCert.equals(bankidRootCertificate)) {
						throw new BIDException(3004,
								"Invalid Root CA Certificate.");
					}

					caCert.checkValidity();

					checkCACertExtns(caCert, i);

					try {
						certToVerify.verify(caCert.getPublicKey());
					} catch (Exception e) {
						throw new BIDException(3004,
								"Failed to verify certificate chain.");
					}

					if (!CryptoUtil.isSelfSigned(caCert)) {
						throw new BIDException(3004,
								"The Root CA Certificate is not self signed.");
					}

					retry = false;

				} catch (BIDException e) {
					// Every failure clears caCert, so the loop below takes each trusted root from
					// the array instead of the root carried in the PKCS#7.
					caCert = null;
					bidExceptionToThrow = e;
					exceptionToThrow = null;
					throwException = true;
				} catch (Exception e) {
					caCert = null;
					exceptionToThrow = e;
					bidExceptionToThrow = null;
					throwException = true;
				}

				if (retry) {
					for (int j = 0; j < bankidRootCertificates.length; j++) {

						try {

							if (caCert == null) {
								caCert = bankidRootCertificates[j];
							} else if (!caCert
									.equals(bankidRootCertificates[j])) {
								throw new BIDException(3004,
										"Invalid Root CA Certificate.");
							}

							caCert.checkValidity();

							checkCACertExtns(caCert, i);

							try {
								certToVerify.verify(caCert.getPublicKey());
							} catch (Exception e) {
								throw new BIDException(3004,
										"Failed to verify certificate chain.");
							}

							throwException = false;
							break; // WE verified

						} catch (BIDException e) {
							caCert = null;
							bidExceptionToThrow = e;
							exceptionToThrow = null;
							throwException = true;
						} catch (Exception e) {
							caCert = null;
							exceptionToThrow = e;
							bidExceptionToThrow = null;
							throwException = true;
						}

					}
				}

				if (throwException) {
					if (bidExceptionToThrow != null) {
						throw bidExceptionToThrow;
					} else {
						throw new BIDException(3004,
								exceptionToThrow.getMessage());
					}
				}
			}

		} catch (CertificateNotYetValidException cnve) {
			throw new BIDException(3004,
					"Failed to verify chain. Certificate(s) not valid yet.",
					cnve.getMessage());
		} catch (CertificateExpiredException cee) {
			throw new BIDException(3004,
					"Failed to verify chain. Certificate(s) expired.",
					cee.getMessage());
		}

	} // verifyMobileSDOCertChain()
	
}
