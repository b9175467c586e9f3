package no.quanevan.server.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.BIDException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * Wrapps an X509 Certificate and retrieves specific information.
 * 
 * Also provides a few utility functions.
 * 
 */
public class X509CertificateWrapper {
	
	public static final String OID_QUALIFIED_CERTIFICATE	= "1.3.6.1.5.5.7.1.3";
	public static final String OID_QC_COMPLIANCE			= "0.4.0.1862.1.1";
	public static final String OID_QC_LIMIT_VALUE			= "0.4.0.1862.1.2";


	private X509Certificate cert = null;
	private Certificate certStructure = null;
	private Extensions extensions = null;

	/**
	 * Create a X509Certificate using supplied bytes.
	 * 
	 * @param certBytes DER encoded X509 Certificate
	 * @throws BIDException If error, or unable to parse supplied certificate.
	 */
	public X509CertificateWrapper(byte[] certBytes) throws BIDException {
		InputStream inputStream = new ByteArrayInputStream(certBytes);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					"BC");
			cert = (X509Certificate) cf.generateCertificate(inputStream);
			if (cert == null)
				throw new BIDException(
						17000,
						"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
						"Failed to parse input certificate bytes");

			// The certificate is parsed again from its encoding into the Bouncy Castle structure.
			// The name, policy and extension getters read from that structure, not from the JDK
			// object.
			certStructure = Certificate.getInstance(cert.getEncoded());
			extensions = certStructure.getTBSCertificate().getExtensions();

		} catch (Exception e) {
			throw new BIDException(
					17000,
					"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
					"Exception creating X509Certificate: " + e.getMessage());
		}finally{
			// The stream is closed on both success and failure.
			FileUtil.closeQuetly(inputStream);
		}
	}

	/**
	 * Create X509Certificate out of java X509Certificate object
	 * 
	 * @param cert
	 *            The java X509Certificate object, may be null
	 * @throws BIDException
	 */
	public X509CertificateWrapper(X509Certificate cert) throws BIDException {
		try {
			this.cert = cert;
			// A null certificate is accepted. Then certStructure and extensions stay null, and the
			// getters return null, or "false" for the qualified check.
			if (null != cert) {
				certStructure = Certificate.getInstance(cert.getEncoded());

				extensions = certStructure.getTBSCertificate().getExtensions();

			}

		} catch (Exception e) {
			throw new BIDException(
					17000,
					"Failed to parse/re-create X509 Certificate. Invalid Certificate bytes. Reason: (%1)",
					"Exception creating X509Certificate: " + e.getMessage());
		}
	}

	/**
	 * Get the X509Certificate, handed in the constructor
	 * 
	 * @return DER encoded X509 Certificate, or null if not initiated
	 * @throws BIDException
	 *             If cannot get encoded version (DER)
	 */
	public byte[] getCertificate() throws BIDException {
		if (cert == null)
			return null;
		try {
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
	 * Get the X500 Name for this X509 Certificate Issuer.
	 * 
	 * @return The Issuer string, or null if no certificate handed.
	 */
	public String getIssuerName() {
				
		if (certStructure == null)
			return null;
		
		// RDNs are rendered in reverse order
		RDN[] rDNs = certStructure.getIssuer().getRDNs().clone();
		Collections.reverse(Arrays.asList(rDNs));
		return BCStyle.INSTANCE.toString( new X500Name(rDNs));
	}

	/**
	 * Get the X500 Name for this X509 Certificate Subject.
	 * 
	 * @return The Subject string, or null if no certificate handed.
	 */
	public String getSubjectName() {
		if (certStructure == null)
			return null;

		// RDNs are rendered in reverse order
		RDN[] rDNs = certStructure.getSubject().getRDNs().clone();
		Collections.reverse(Arrays.asList(rDNs));			
		return BCStyle.INSTANCE.toString( new X500Name(rDNs));
	}

	/**
	 * Get the Date when the certificate becomes valid.
	 * 
	 * @return Date or null if no certificate handed
	 * @throws BIDException
	 * 
	 */
	public Date getValidFromDate() throws BIDException {
		return (cert == null) ? null : cert.getNotBefore();
	}

	/**
	 * Get the Date when the certificate ceases to be valid.
	 * 
	 * @return Date or null if no certificate handed
	 */
	public Date getValidToDate() {
		return (cert == null) ? null : cert.getNotAfter();
	}

	/**
	 * Get the Serial number of the Certificate.
	 * 
	 * @return Serial Number as string, or null of no certificate handed.
	 */
	public String getSerialNumber() {
		BigInteger sn = (cert == null) ? null : cert.getSerialNumber();
		// The serial number is rendered in decimal, not hex.
		return (sn == null) ? null : sn.toString();
	}

	/**
	 * Get the Version Number of the X509 specification which forms the basis
	 * for the certificate.
	 * 
	 * @return Version number as string, or null if no certificate handed
	 */
	public String getVersionNumber() {
		// Gives "3" for an X.509 v3 certificate.
		return (cert == null) ? null : cert.getVersion() + "";
	}

	/**
	 * Get the Public Key Algorithm name
	 * 
	 * @return Public Key Algorithm name as string, e.g. "RSA", "DSA" or null
	 *         if no certificate handed.
	 */
	public String getKeyAlgorithm() {
		PublicKey pub = (cert == null) ? null : cert.getPublicKey();
		return (pub == null) ? null : pub.getAlgorithm();
	}

	/**
	 * Get the key size
	 * 
	 * @return KeySize
	 */
	public int getKeySize() {
		PublicKey pub = (cert == null) ? null : cert.getPublicKey();
		return CryptoUtil.getKeySize(pub);
	}
	
	/**
	 * Get a X509 Certificate extension value
	 * 
	 * @param oid Extension OID
	 * @return Extension byte array, or null if not defined or no certificate handed.
	 * @throws BIDException If errors occur
	 */
	public byte[] getExtension(String oid) throws BIDException {		
		try {
			// The JDK returns the DER-encoded OCTET STRING that wraps the extension value, not the
			// inner value itself.
			return (cert == null) ? null : cert.getExtensionValue(oid);
		} catch (Exception e) {
			throw new BIDException(
					17002,
					"Failed to get X509 Certificate extension. Reason: (%1)",
					"Exception: " + e.getMessage());
		}
	}

	/**
	 * The EmailAddress of the certificate subject.
	 * 
	 * @return The email address, or null.
	 * @throws BIDException
	 */
	public String getEmailAddress() throws BIDException {
		String email = null;
		try {
			
			Collection<List<?>> sub = (cert == null) ? null
					: cert.getSubjectAlternativeNames();

			if (null != sub) {
				for (List<?> list : sub) {

					// Each SAN entry is a list of [Integer type, value], and type 1 is rfc822Name.
					// The first such entry wins, and later email names are ignored.
					if (null != list && Integer.valueOf(1).equals(list.get(0))
							&& null != list.get(1)) {
						// Type 1 (for email address) found and filled with
						// something...
						email = String.valueOf(list.get(1));
						break;
					}
				}
			}

		} catch (Exception e) {
		}

		return email;
	}

	/**
	 * Get Certificate Policy OID
	 * @return Policy OID as string, or null if no certificate handed.
	 * 
	 */
	public String getPolicyOID() {
		CertificatePolicies policies = (extensions == null) ? null
				: CertificatePolicies.fromExtensions(extensions);

		// Only the first policy is reported. Any further policy OIDs are ignored.
		if (policies != null && policies.getPolicyInformation().length > 0)
			return policies.getPolicyInformation()[0].getPolicyIdentifier()
					.getId();

		return null;
	}

	/**
	 * Get AIA location
	 * @return AIA location as string or null if none.
	 * @throws BIDException If error
	 * 
	 */
	public String getAIALocation() throws BIDException {

		AuthorityInformationAccess aia = (extensions == null) ? null
				: AuthorityInformationAccess.fromExtensions(extensions);

		AccessDescription[] ad = (aia == null) ? null : aia
				.getAccessDescriptions();

		for (int i = 0; null != ad && i < ad.length; i++) {
			// Only an OCSP access description whose location is a URI is returned, and the first
			// one found wins. Other access methods such as caIssuers are skipped.
			if (AccessDescription.id_ad_ocsp.equals(ad[i].getAccessMethod())) {

				GeneralName gn = ad[i].getAccessLocation();

				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
					DERIA5String uriString = DERIA5String.getInstance(gn
							.getName());
					return uriString.getString();

				}

			}
		}
		return null;
	}

	/**
	 * Get the "Unique Identifier" from the subject DN object. This will be set from either the serialNumber, or if that is not present, from the OrganizationalUnit field.
	 * 
	 * @return Unique id string or null
	 */
	public String getUniqueId() {
		if (certStructure == null)
			return null;

		RDN[] res = certStructure.getSubject().getRDNs(BCStyle.SN);
		// Two or more serialNumber RDNs give null without falling back to OU. OU is tried only
		// when there is no serialNumber at all.
		if (res.length > 1) {
			// Multiple serialNumber.. go NULL
			return null;
		}
		if (res.length == 1) {
			// Only one serialNumber, take that
			return (res[0].isMultiValued()) ? null : res[0].getFirst()
					.getValue().toString();
		}
		
		// Try also OrganizationalUnit field
		res = certStructure.getSubject().getRDNs(BCStyle.OU);
		if (res.length > 1) {
			// Multiple OU.. go NULL
			return null;
		}
		if (res.length == 1) {
			// Only one OU, take that
			return (res[0].isMultiValued()) ? null : res[0].getFirst()
					.getValue().toString();
		}

		// Strange, no SN, no OU
		return null;
	}

	/**
	 * Get the "Common Name" from the subject DN object
	 *
	 * @return Common Name string or null
	 */
	public String getCommonName() {
		if (certStructure == null)
			return null;
		
		RDN[] res = certStructure.getSubject().getRDNs(BCStyle.CN);
		if (res.length > 1) {
			// Multiple CN.. go NULL
			return null;
		}
		if (res.length == 1) {
			// Only one CN, take that
			return (res[0].isMultiValued()) ? null : res[0].getFirst()
					.getValue().toString();
		}
		return null;
	}

	/**
	 * Get the Date of Birth from the certificate "subjectDirectoryAttributes" extension.
	 * 
	 * @return Date of birth or null if not available
	 */
	public Date getDateOfBirth() {
		ASN1Encodable[] values = getSubjectDirectoryAttributeValues(BCStyle.DATE_OF_BIRTH);
		// Exactly one value of type GeneralizedTime is needed. Several values, another time type,
		// or a parse failure all give null.
		if (values != null && values.length == 1
				&& values[0] instanceof ASN1GeneralizedTime) {
			ASN1GeneralizedTime dgt = ASN1GeneralizedTime
					.getInstance(values[0]);
			try {
				return dgt.getDate();
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/**
	 * Get the Mobile / Phone number from the certificate "subjectDirectoryAttributes" extension.
	 * 
	 * @return Phone number or null if not available
	 */
	public String getPhoneNumber() {
		ASN1Encodable[] values = getSubjectDirectoryAttributeValues(BCStyle.TELEPHONE_NUMBER);
		// Exactly one attribute value is needed. The text comes from that ASN.1 object's toString.
		return (values != null && values.length == 1) ? values[0].toString()
				: null;
	}

	private ASN1Encodable[] getSubjectDirectoryAttributeValues(
			ASN1ObjectIdentifier oid) {
		try {
			SubjectDirectoryAttributes sda = (extensions == null) ? null
					: SubjectDirectoryAttributes.getInstance(extensions
							.getExtensionParsedValue(Extension.subjectDirectoryAttributes));

			if (sda != null) {
				List<Attribute> attributes = sda.getAttributes();

				for (Attribute attribute : attributes) {
					if (oid.equals(attribute.getAttrType())) {
						// The values of the first attribute whose type matches are returned, even
						// if a later attribute has the same type.
						return attribute.getAttributeValues();
					}
				}
			}

		} catch (Exception e) {
			// A malformed subjectDirectoryAttributes extension reads the same as an absent one.
			return null;
		}
		return null;
	}

	/**
	 * Get the Qualified certificate status from the certificate "qCStatements" extension.
	 * 
	 * @return "true" if it is a qualified certificate, "false" otherwise.
	 */
	public String getIsQualifiedCertificate() {
		String[] result = parseQCStatementsExtension();
		// A non-null result always has length 2, so this is "true" exactly when the QcCompliance
		// statement was found.
		if (null != result && result.length == 2)
			return "true";
		else			
			return "false";
	}
	
	/**
	 * Get the Qualified Certificate Limit Amount from the certificate "qCStatements" extension.
	 * 
	 * @return String or NULL if neither isQualifiedCertificate was set.
	 */
	public String getQcValueLimitAmount(){		
		String[] result = parseQCStatementsExtension();		
		
		// Both limit getters reparse the extension on each call, and can return null even for a
		// qualified certificate that has no limit-value statement.
		if (null != result && result.length == 2)
			return result[0];
		else			
			return null;
	}
	
	/**
	 * Get the Qualified Certificate Limit Currency from the certificate "qCStatements" extension.
	 * 
	 * @return String or NULL if neither isQualifiedCertificate was set.
	 */
	public String getQcValueLimitCurrency(){		
		String[] result = parseQCStatementsExtension();		
		
		if (null != result && result.length == 2)
			return result[1];
		else			
			return null;
	}
	
	/**
	 * Get the Originator (of an Acquirer user) from the certificate Admission extension.
	 * 
	 * @return String or NULL if not available
	 * @throws BIDException 
	 */
	public String getOriginator() throws BIDException{		
		ASN1Sequence as = (extensions == null) ? null
			: ASN1Sequence.getInstance(extensions
					.getExtensionParsedValue(new ASN1ObjectIdentifier("2.16.578.1.16.2.1")));
											
		// The first OCTET STRING element is decoded as UTF-8. Elements of other types are skipped,
		// and null is returned if none is an OCTET STRING.
		for (int i = 0; as != null && i < as.size(); i++) {
			ASN1Encodable o = as.getObjectAt(i);
			if (o instanceof ASN1OctetString){
				return new String(((ASN1OctetString)o).getOctets(),JServerConstants.CHARSET_UTF8);
			}
		
		}	
		
		return null;
	}
	
	/**
	 * Get the Bank Name from the certificate Admission extension.
	 * 
	 * @return String or NULL if not available
	 */
	public String getBankName(){		
		ASN1Sequence as = (extensions == null) ? null
			: ASN1Sequence.getInstance(extensions
					.getExtensionParsedValue(new ASN1ObjectIdentifier("2.16.578.1.16.2.2")));
											
		for (int i = 0; as != null && i < as.size(); i++) {
			ASN1Encodable o = as.getObjectAt(i);
			if (o instanceof ASN1OctetString){
				return new String(((ASN1OctetString)o).getOctets(),JServerConstants.CHARSET_UTF8);
			}
		
		}	
		
		return null;
	}

	/**
	 * Get the key usage bits of the certificate.
	 * 
	 * @return Key usage array, or null if not available or no certificate handed.
	 */
	public boolean[] getkeyUsage() {
		return (cert == null) ? null : cert.getKeyUsage();
	}

	/**
	 * Get the first serialNumber value from the subject DN object.
	 * 
	 * @return Serial number string or null
	 */
	public String getSubjectSerial() {
		// Unlike getUniqueId, this takes the first serialNumber RDN even when there are several or
		// it is multi-valued.
		RDN[] res = (certStructure == null) ? null : certStructure
				.getSubject().getRDNs(BCStyle.SN);
		if (res != null && res.length > 0)
			return res[0].getFirst().getValue().toString();
		return null;
	}

	/**
	 * Get the Organization from the subject DN object.
	 * 
	 * @return Organization string, or null if missing, multiple or multi valued
	 */
	public String getSubjectOrg() {
		RDN[] res = (certStructure == null) ? null : certStructure
				.getSubject().getRDNs(BCStyle.O);
		if (res == null)
			return null;
		// Exactly one single-valued O RDN is needed. Zero, several or multi-valued all give null.
		if (res.length == 1 && !res[0].isMultiValued())
			return res[0].getFirst().getValue().toString();
		return null;
	}

	/**
	 * Get the Country from the subject DN object.
	 * 
	 * @return Country string, or null if missing, multiple or multi valued
	 */
	public String getSubjectCountry() {
		RDN[] res = (certStructure == null) ? null : certStructure
				.getSubject().getRDNs(BCStyle.C);
		if (res == null)
			return null;
		if (res.length == 1 && !res[0].isMultiValued())
			return res[0].getFirst().getValue().toString();
		return null;
	}

	/**
	 * Returns {amount, currency} only when a QcCompliance statement is present, otherwise null.
	 * Either element can be null when there is no limit-value statement. Any parse failure also
	 * yields null, so callers see it as not qualified.
	 */
	private String[] parseQCStatementsExtension() {
		try {
			ASN1Sequence qcStatements = (extensions == null) ? null
					: ASN1Sequence.getInstance(extensions
							.getExtensionParsedValue(Extension.qCStatements));

			if (qcStatements == null)
				return null;

			boolean compliance = false;
			String valueLimitAmount = null;
			String valueLimitCurrency = null;
			
			for (int i = 0; i < qcStatements.size(); i++){
				QCStatement qcStatement = QCStatement.getInstance(qcStatements.getObjectAt(i));
								
				if (QCStatement.id_etsi_qcs_QcCompliance.equals(qcStatement.getStatementId())) {
	                compliance = true;
				} else if (QCStatement.id_etsi_qcs_LimiteValue.equals(qcStatement.getStatementId())) {
	                MonetaryValue mv = MonetaryValue.getInstance(qcStatement.getStatementInfo());
	                
					// The amount is rendered in base 10. Only the amount is read from the
					// MonetaryValue; its exponent is not used here.
					valueLimitAmount = mv.getAmount().toString(10);
					if (mv.getCurrency().isAlphabetic()){
						valueLimitCurrency = mv.getCurrency().getAlphabetic();
					}else{
						// A numeric-only currency is returned as a bracketed text, not as a
						// three-letter code.
						valueLimitCurrency = "[ISO4217 nummeric code: " + mv.getCurrency().getNumeric() + "]";
					}				              
				}				
			}
			
			if (!compliance)
				return null;
			else
				return new String[] { valueLimitAmount, valueLimitCurrency };
			
		} catch (Exception e) {
			return null;
		}
	}

}
