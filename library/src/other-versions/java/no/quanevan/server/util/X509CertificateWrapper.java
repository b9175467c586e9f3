/*
 * Wraps one X.509 certificate, parsed through the BouncyCastle "BC" provider, and turns its fields
 * and extensions into strings, dates and arrays. The constructors and setCertificate fill two
 * views of the same DER: cert, the JCA object most getters read, and certStructure, an ASN.1 tree
 * that only getSubjectSerial reads. Getters mostly return null when there is no certificate, a
 * value is missing, a value appears more than once or decoding fails; a few return "NA" or a
 * message string instead. Extension getters first unwrap the OCTET STRING that getExtensionValue
 * returns and then decode the inner structure. Parse failures when loading a certificate surface
 * as BIDException code 17000.
 */
package no.quanevan.server.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import no.quanevan.server.exception.BIDException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class X509CertificateWrapper {
	/**
	 * Becomes null if a later setCertificate call gets null back from the factory, which is why
	 * nearly every getter checks it before use.
	 */
	private X509Certificate cert = null;
	/**
	 * Parsed from the same DER as cert by each constructor and by setCertificate.
	 */
	private X509CertificateStructure certStructure = null;

	/**
	 * Dotted object identifiers that callers can pass to getExtension; the QC parsing below
	 * matches statements against BouncyCastle's own identifier constants.
	 */
	public static final String OID_QUALIFIED_CERTIFICATE = "1.3.6.1.5.5.7.1.3";
	public static final String OID_QC_COMPLIANCE = "0.4.0.1862.1.1";
	public static final String OID_QC_LIMIT_VALUE = "0.4.0.1862.1.2";

	/**
	 * Decodes DER or PEM bytes into cert and then re-reads cert's own encoding into certStructure,
	 * so both views describe the same certificate.
	 */
	public X509CertificateWrapper(byte[] certBytes) throws BIDException {
		InputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(certBytes);
			// Requests the BouncyCastle provider by name; if "BC" is not registered, the
			// NoSuchProviderException lands in the catch below and becomes code 17000.
			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					"BC");
			cert = (X509Certificate) cf.generateCertificate(inputStream);
			if (null == cert)

				throw new BIDException(
						17000,
						"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
						"Failed to parse input certificate bytes");
			// Re-encodes the parsed certificate rather than reusing certBytes, so certStructure is
			// built from canonical DER even when the input was PEM.
			certStructure = new X509CertificateStructure(
					(ASN1Sequence) ASN1Util.byteArrayToDer(cert.getEncoded()));
		} catch (Exception e) {
			// Every failure in the try, from the factory, the cast or the ASN.1 re-parse, comes
			// out as code 17000 with the cause's message appended.
			throw new BIDException(
					17000,
					"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
					"Exception creating X509Certificate: " + e.getMessage());
		} finally {
			try {
				// Closing a ByteArrayInputStream has no effect, so ignoring an IOException here
				// loses nothing.
				inputStream.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Keeps the caller's certificate object itself and derives certStructure from its encoding; a
	 * null argument fails on getEncoded and is reported as code 17000.
	 */
	public X509CertificateWrapper(X509Certificate cert) throws BIDException {
		try {
			this.cert = cert;

			certStructure = new X509CertificateStructure(
					(ASN1Sequence) ASN1Util.byteArrayToDer(cert.getEncoded()));
		} catch (Exception e) {
			throw new BIDException(
					17000,
					"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
					"Exception creating X509Certificate: " + e.getMessage());
		}
	}

	/**
	 * Replaces the wrapped certificate using the same steps as the byte-array constructor. cert is
	 * assigned before certStructure is built, so a failure in the second step leaves the new cert
	 * paired with the previous certStructure.
	 */
	public void setCertificate(byte[] certBytes) throws BIDException {
		InputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(certBytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					"BC");
			cert = (X509Certificate) cf.generateCertificate(inputStream);
			if (null == cert)

				throw new BIDException(
						17000,
						"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
						"Failed to parse input certificate bytes");
			certStructure = new X509CertificateStructure(
					(ASN1Sequence) ASN1Util.byteArrayToDer(cert.getEncoded()));
		} catch (Exception e) {
			throw new BIDException(
					17000,
					"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
					"Exception creating X509Certificate: " + e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Returns the DER encoding, or null when no certificate is held; an encoding failure is
	 * reported as code 17001.
	 */
	public byte[] getCertificate() throws BIDException {
		try {
			if (cert == null)
				return null;
			return cert.getEncoded();
		} catch (Exception e) {
			throw new BIDException(
					17001,
					"Failed to get Encoded version (DER) of X509 Certificate. Reason: (%1)",
					"Exception encoding X509Certificate. Message: "
							+ e.getMessage());
		}
	}

	/**
	 * Renders the issuer DN in reversed RDN order with BouncyCastle's default attribute symbols
	 * (such as CN or O). Returns null with no certificate and "NA" when the issuer cannot be
	 * encoded.
	 */
	public String getIssuerName() {
		try {
			if (cert == null)
				return null;
			X509Principal x509Principal = PrincipalUtil
					.getIssuerX509Principal(cert);

			return x509Principal.toString(true, X509Name.DefaultSymbols);
		} catch (CertificateEncodingException e) {
		}
		return "NA";
	}

	/**
	 * Same rendering as getIssuerName, applied to the subject DN.
	 */
	public String getSubjectName() {
		try {
			if (cert == null)
				return null;
			X509Principal x509Principal = PrincipalUtil
					.getSubjectX509Principal(cert);

			return x509Principal.toString(true, X509Name.DefaultSymbols);
		} catch (CertificateEncodingException e) {
		}
		return "NA";
	}

	public Date getValidFromDate() throws BIDException {
		if (cert == null)
			return null;
		Date d = cert.getNotBefore();
		return d;
	}

	public Date getValidToDate() {
		if (cert == null)
			return null;
		return cert.getNotAfter();
	}

	/**
	 * Decimal text of the serial number; for example, serial 0x1F gives "31".
	 */
	public String getSerialNumber() {
		if (cert == null)
			return null;
		BigInteger sn = cert.getSerialNumber();
		if (sn == null)
			return null;
		return sn.toString();
	}

	/**
	 * X509Certificate.getVersion is 1-based, so a v3 certificate yields "3".
	 */
	public String getVersionNumber() {
		if (cert == null)
			return null;
		return "" + cert.getVersion();
	}

	public String getKeyAlgorithm() {
		if (cert == null)
			return null;
		PublicKey pub = cert.getPublicKey();
		if (pub == null)
			return null;
		String pka = pub.getAlgorithm();
		if (pka == null)
			return null;

		return pka;
	}

	/**
	 * Gives the RSA modulus length in bits, such as "2048". Any other algorithm yields a
	 * descriptive string, for example "Invalid PublicKey Algorithm (EC)", rather than null.
	 */
	public String getKeySize() {
		if (cert == null)
			return null;

		PublicKey pub = cert.getPublicKey();

		if (pub == null)
			return null;

		if (pub.getAlgorithm().equalsIgnoreCase("RSA")) {
			if ((((RSAPublicKey) pub).getModulus()) == null)
				return null;
			return "" + ((RSAPublicKey) pub).getModulus().bitLength();
		} else {
			return "Invalid PublicKey Algorithm (" + pub.getAlgorithm() + ")";
		}
	}

	/**
	 * Returns the value exactly as the JCA gives it, a DER OCTET STRING that still wraps the
	 * extension's inner encoding. The caller has to unwrap it, as the typed getters below do.
	 */
	public byte[] getExtension(String oid) throws BIDException {
		if (cert == null)
			return null;
		try {
			byte[] extn = cert.getExtensionValue(oid);
			if (extn != null)
				return extn;

		} catch (Exception e) {
			throw new BIDException(17002,
					"Failed to get X509 Certificate extension. Reason: (%1)",
					"Exception: " + e.getMessage());
		}
		return null;
	}

	public String getEmailAddress() throws BIDException {
		if (cert == null)
			return null;

		String email = null;

		try {

			if (cert != null) {
				// Each entry is a [type, value] list. Only rfc822Name entries are used, and the value
				// of the last such entry with a non-null value is returned. Any failure yields null.
				Collection<List<?>> sub = cert.getSubjectAlternativeNames();

				if (sub != null) {
					ArrayList<List<?>> sanArray = new ArrayList<List<?>>(sub);
					Iterator<List<?>> iter = sanArray.iterator();

					while (iter.hasNext() == true) {
						List<?> list = iter.next();

						// The JCA list holds the name type as an Integer at index 0, so the
						// constant is boxed to let equals match; index 1 holds the value.
						if (list != null && Integer.valueOf(GeneralName.rfc822Name).equals(list.get(0))
								&& list.get(1) != null) {
							email = list.get(1).toString();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return email;
	}

	/**
	 * Returns the policy OID only when the CertificatePolicies extension holds exactly one
	 * PolicyInformation. A certificate listing two policies yields null, as does an empty list or
	 * a decoding error.
	 */
	public String getPolicyOID() {
		if (cert == null)
			return null;

		byte[] extensionValue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
		if (extensionValue == null)
			return null;

		try {
			// fromExtensionValue strips the outer OCTET STRING and parses the inner DER in one
			// step.
			ASN1Sequence policyInfos = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
			if (policyInfos == null || policyInfos.size() == 0)
				return null;

			if (policyInfos.size() > 1)
				return null;

			PolicyInformation policyinfo = PolicyInformation.getInstance(policyInfos .getObjectAt(0));
			if (policyinfo == null || policyinfo.getPolicyIdentifier() == null)
				return null;

			return policyinfo.getPolicyIdentifier().getId();

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Despite the name, returns the URI of the first OCSP access description in Authority
	 * Information Access; caIssuers entries are passed over. Returns null when no such URI exists
	 * or decoding fails.
	 */
	public String getAIALocation() throws BIDException {
		if (cert == null)
			return null;

		byte[] extensionValue = cert
				.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());

		if (extensionValue == null)
			return null;

		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(
					extensionValue));
			// First pass: read the OCTET STRING wrapper that getExtensionValue returns.
			ASN1OctetString aos = ASN1OctetString.getInstance(ais.readObject());
			ais.close();

			if (aos == null)
				return null;

			// Second pass: parse the wrapped bytes as the AuthorityInfoAccess SEQUENCE.
			ais = new ASN1InputStream(aos.getOctetStream());
			ASN1Sequence as = ASN1Sequence.getInstance(ais.readObject());
			ais.close();

			if (as == null)
				return null;

			AuthorityInformationAccess aia = new AuthorityInformationAccess(as);
			AccessDescription[] ad = aia.getAccessDescriptions();
			for (int i = 0; ad != null && i < ad.length; i++) {
				if (AccessDescription.id_ad_ocsp.equals(ad[i].getAccessMethod())) {
					GeneralName gn = ad[i].getAccessLocation();
					// An OCSP entry whose location is not a URI, such as a directory name, is
					// skipped and the search goes on.
					if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
						DERIA5String uriString = DERIA5String.getInstance(
								gn.getDERObject());
						return uriString.getString();
					}
				}
			}
			return null;
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Prefers the subject's SERIALNUMBER attribute and falls back to OU only when SERIALNUMBER is
	 * absent. If the preferred attribute appears twice the result is null with no fallback; for
	 * example, two SERIALNUMBER values and one OU give null.
	 */
	public String getUniqueId() {
		if (cert == null)
			return null;

		try {
			X509Principal subjectX509Principal = PrincipalUtil
					.getSubjectX509Principal(cert);

			Vector<?> serialNumberValues = subjectX509Principal
					.getValues(X509Principal.SERIALNUMBER);

			if (serialNumberValues != null && serialNumberValues.size() > 0) {
				if (serialNumberValues.size() > 1)
					return null;

				return (String) serialNumberValues.get(0);
			}

			Vector<?> ouValues = subjectX509Principal
					.getValues(X509Principal.OU);

			if (ouValues != null && ouValues.size() > 0) {
				if (ouValues.size() > 1)
					return null;

				return (String) ouValues.get(0);
			}

		} catch (CertificateEncodingException e) {
		}
		return null;
	}

	/**
	 * Returns the subject CN only when exactly one is present; zero or several give null.
	 */
	public String getCommonName() {
		if (cert == null)
			return null;
		try {
			X509Principal x509Principal = PrincipalUtil
					.getSubjectX509Principal(cert);

			Vector<?> values = x509Principal.getValues(X509Name.CN);

			if (values == null || values.size() == 0)
				return null;

			if (values.size() > 1)
				return null;

			return (String) values.get(0);
		} catch (CertificateEncodingException cee) {
			cee.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches the Subject Directory Attributes for dateOfBirth and returns it only when it is a
	 * single GeneralizedTime value.
	 */
	public Date getDateOfBirth() {
		if (cert == null)
			return null;

		byte[] extensionValue = cert
				.getExtensionValue(X509Extensions.SubjectDirectoryAttributes.getId());

		if (extensionValue == null)
			return null;

		try {
			SubjectDirectoryAttributes sda = SubjectDirectoryAttributes
					.getInstance(X509ExtensionUtil
							.fromExtensionValue(extensionValue));

			Vector<?> attributes = sda.getAttributes();

			for (int i = 0; (attributes != null && i < attributes.size()); i++) {
				Attribute attribute = (Attribute) attributes.get(i);

				if (X509Name.DATE_OF_BIRTH.equals(attribute.getAttrType())) {
					ASN1Set dobValues = attribute.getAttrValues();

					// An empty value set does not end the search; a later dateOfBirth attribute
					// may still match.
					if (dobValues == null || dobValues.size() == 0)
						continue;

					if (dobValues.size() > 1)
						return null;

					// A value of another ASN.1 type falls through, and the loop carries on to
					// later attributes.
					if (dobValues.getObjectAt(0) instanceof DERGeneralizedTime) {
						DERGeneralizedTime dgt = DERGeneralizedTime
								.getInstance(dobValues.getObjectAt(0));

						return dgt.getDate();
					}
				}
			}

			return null;
		} catch (Exception e1) {
			// Any exception, including a ClassCastException from an unexpected element type,
			// yields null.
			return null;
		}
	}

	/**
	 * parseQCStatementsExtension returns either null or a two-element array, so the result is
	 * "true" exactly when a QcCompliance statement is present.
	 */
	public String getIsQualifiedCertificate() {
		String[] result = parseQCStatementsExtension();
		if (result != null && result.length == 2)
			return "true";
		else
			return "false";
	}

	/**
	 * May be null even for a qualified certificate, when no limit-value statement accompanies the
	 * compliance statement.
	 */
	public String getQcValueLimitAmount() {
		String[] result = parseQCStatementsExtension();
		if (result != null && result.length == 2)
			return result[0];
		return null;
	}

	public String getQcValueLimitCurrency() {
		String[] result = parseQCStatementsExtension();
		if (result != null && result.length == 2)
			return result[1];
		return null;
	}

	/**
	 * Returns the first OCTET STRING element of the extension's SEQUENCE decoded as UTF-8,
	 * skipping elements of other types; null when the extension is absent or no such element
	 * exists.
	 */
	public String getOriginator() throws BIDException {
		if (cert == null)
			return null;

		byte[] extensionValue = cert.getExtensionValue("2.16.578.1.16.2.1");/*
																			 * BID
																			 * Certificate
																			 * Extension
																			 * Originator
																			 */
		if (extensionValue == null)
			return null;

		try {

			ASN1Sequence as = ASN1Sequence.getInstance(X509ExtensionUtil
					.fromExtensionValue(extensionValue));

			for (int i = 0; (as != null && i < as.size()); i++) {
				DEREncodable o = as.getObjectAt(i);

				if (o instanceof ASN1OctetString) {
					return new String(((ASN1OctetString) o).getOctets(), "UTF-8");
				}
			}

			return null;
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Decodes the first element with non-null octets as UTF-8. A non-sequence extension value or a
	 * non-OCTET-STRING element throws a cast exception, which the catch turns into null.
	 */
	public String getBankName() {
		try {
			ASN1Sequence banknameSeq = (ASN1Sequence) ASN1Util.getExtensionValue(this.cert, "2.16.578.1.16.2.2");
			String bankname = null;

			if (banknameSeq != null) {
				for (Enumeration<?> e = banknameSeq.getObjects(); e
						.hasMoreElements();) {
					DEROctetString object = (DEROctetString) e.nextElement();
					byte[] bankNameOctets = object.getOctets();
					if (bankNameOctets != null) {
						bankname = new String(bankNameOctets, "UTF-8");
						break;
					}
				}
			}
			return bankname;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same search as getDateOfBirth, but for telephoneNumber, accepting UTF8String or
	 * PrintableString values; any other string type is skipped and the search continues.
	 */
	public String getPhoneNumber() {
		if (cert == null)
			return null;

		byte[] extensionValue = cert.getExtensionValue(X509Extensions.SubjectDirectoryAttributes.getId());

		if (extensionValue == null)
			return null;

		try {
			SubjectDirectoryAttributes sda = SubjectDirectoryAttributes.getInstance(X509ExtensionUtil
							.fromExtensionValue(extensionValue));

			Vector<?> attributes = sda.getAttributes();

			for (int i = 0; (attributes != null && i < attributes.size()); i++) {
				Attribute attribute = (Attribute) attributes.get(i);

				if (X509Name.TELEPHONE_NUMBER.equals(attribute.getAttrType())) {
					ASN1Set phoneValues = attribute.getAttrValues();

					if (phoneValues == null || phoneValues.size() == 0)
						continue;

					if (phoneValues.size() > 1)
						return null;

					if (phoneValues.getObjectAt(0) instanceof DERUTF8String) {
						DERUTF8String dgt = (DERUTF8String) phoneValues.getObjectAt(0);
						return dgt.getString();
					} else if (phoneValues.getObjectAt(0) instanceof DERPrintableString) {
						DERPrintableString dps = (DERPrintableString) phoneValues.getObjectAt(0);
						return dps.getString();
					}
				}
			}

			return null;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * The JCA array is indexed by KeyUsage bit, for example index 0 for digitalSignature and 1 for
	 * nonRepudiation, and is null when the extension is absent.
	 */
	public boolean[] getkeyUsage() {
		if (cert == null)
			return null;

		return cert.getKeyUsage();
	}

	public String getSubjectSerial() {
		try {
			TBSCertificateStructure tbs = certStructure.getTBSCertificate();
			if (tbs == null)
				return null;

			Vector<?> v = tbs.getSubject().getValues(new DERObjectIdentifier("2.5.4.5"));
			if (v.isEmpty())
				return null;

			String commonName = (String) v.get(0);
			return commonName;
		} catch (Exception ioe) {
		}
		return null;
	}

	/**
	 * Like getKeySize, but returns null instead of a message string for non-RSA keys.
	 */
	public String getRSAPublicKeySize() {
		PublicKey pub = cert.getPublicKey();
		if (pub.getAlgorithm().equalsIgnoreCase("RSA")) {
			if ((((RSAPublicKey) pub).getModulus()) == null)
				return null;

			return "" + ((RSAPublicKey) pub).getModulus().bitLength();
		} else
			return null;
	}

	/**
	 * Collects QC statements into {amount, currency}, or null when no QcCompliance statement
	 * appears. Either element may be null when no limit-value statement is present, and a later
	 * limit-value statement overwrites an earlier one.
	 */
	private String[] parseQCStatementsExtension() {
		if (cert == null)
			return null;

		byte[] extensionValue = cert.
				getExtensionValue(X509Extensions.QCStatements.getId());

		if (extensionValue == null)
			return null;

		try {
			ASN1Sequence qcStatements = ASN1Sequence.getInstance(X509ExtensionUtil.
					fromExtensionValue(extensionValue));

			boolean compliance = false;
			String valueLimitAmount = null;
			String valueLimitCurrency = null;
			for (int i = 0; (qcStatements != null && i < qcStatements.size()); i++) {
				ASN1Sequence as = ASN1Sequence.getInstance(qcStatements.getObjectAt(i));

				QCStatement qcStatement = QCStatement.getInstance(as);

				if (QCStatement.id_etsi_qcs_QcCompliance.equals(qcStatement.getStatementId())) {
					compliance = true;
				} else if (QCStatement.id_etsi_qcs_LimiteValue.equals(qcStatement.getStatementId())) {
					MonetaryValue mv = MonetaryValue.getInstance(qcStatement.getStatementInfo());

					// The amount is rendered in base 10, so an amount of 5000 becomes "5000".
					valueLimitAmount = mv.getAmount().toString(10);
					if (mv.getCurrency().isAlphabetic()) {
						valueLimitCurrency = mv.getCurrency().getAlphabetic();

					} else {
						// A numeric currency code such as 578 is reported as "[ISO4217 nummeric
						// code: 578]".
						valueLimitCurrency = "[ISO4217 nummeric code: "
								+ mv.getCurrency().getNumeric() + "]";
					}
				}
			}
			if (!compliance)
				return null;

			else
				return new String[]{valueLimitAmount, valueLimitCurrency};
		} catch (IOException ioe) {
			return null;
		}
	}
}
