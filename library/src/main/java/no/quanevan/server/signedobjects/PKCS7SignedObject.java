/*
 * Wraps a parsed CMS/PKCS#7 signed-data object and reads from it the signer certificate, the
 * intermediate and root CA certificates among its embedded certificates, the first signer's
 * signing time and one authenticated attribute's octets. Data arrives through a constructor or a
 * set overload; the overloads accept raw or Base64 bytes and reset any cached certificates. The
 * certificate getters share a lazy chain walk, findCerts, which orders the certificates and
 * verifies each issuer link's signature, plus its validity period unless the SDO-validate flag is
 * set. The walk's result is cached until the next set, and failures surface as BIDException with a
 * numeric code.
 */
package no.quanevan.server.signedobjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.Util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class PKCS7SignedObject {

    /**
     * Parsed object read only by getAuthenticatedAttributeBBSChannel. Every constructor and set
     * path assigns it together with signedData, so both refer to the same object.
     */
    private CMSSignedData pkcs7 = null;

    /**
     * Source for findCerts and getSigningTime. While it is null, those methods fail with
     * BIDException 4000 or 4001, because the null dereference lands in their catch-all handlers.
     */
    private CMSSignedData signedData = null;

    /**
     * Self-issued certificate that ended the chain walk; stays null when the walk stops at a
     * missing issuer or at a loop.
     */
    private X509Certificate rootCACert = null;

    /**
     * Intermediate CAs ordered from the one nearest the root to the signer's direct issuer. Once
     * findCerts has succeeded with no intermediates, this is an empty array rather than null.
     */
    private X509Certificate[] subCACerts = null;

    private X509Certificate endUserCert = null;

    /**
     * Cache flag, set only at the end of a successful walk and cleared by set(CMSSignedData). A
     * failed walk is therefore repeated by the next getter.
     */
    private boolean foundCerts = false;

    /**
     * When true, verify checks signatures only and skips checkValidity, so expired or
     * not-yet-valid certificates are accepted.
     */
    private boolean isSDOValidate = false;

    /**
     * Leaves everything null, so a set overload must be called before any getter.
     */
    public PKCS7SignedObject() {
        signedData = null;
        rootCACert = null;
        subCACerts = null;
        endUserCert = null;
        foundCerts = false;
        pkcs7 = null;
    }

    /**
     * Uses the given object for both lookups, and the certificate cache starts empty.
     */
    public PKCS7SignedObject(CMSSignedData passedPKCS7) {
        signedData = null;
        rootCACert = null;
        subCACerts = null;
        endUserCert = null;
        foundCerts = false;
        pkcs7 = passedPKCS7;
        signedData = passedPKCS7;
    }

    /**
     * Constructor to allow the certificate validity period check to be skipped.
     *
     * @param isSDOValidate if true, the not before/not after check is skipped
     */
    public PKCS7SignedObject(boolean isSDOValidate) {
        this();
        this.isSDOValidate = isSDOValidate;
    }

    public void set(BIDByteArray data, boolean isBase64Encoded) throws BIDException {
        try {
            // Decoding failures arrive as B64UException and parse failures as CMSException; both
            // become BIDException 4004. The constructor throws before the assignment, so the
            // previous object and cache are kept.
            if (isBase64Encoded) {
                pkcs7 = new CMSSignedData(Base64Utility.decode(data.getBytes()));
            }
            else {
                pkcs7 = new CMSSignedData(data.getBytes());
            }
            // Both fields point to the same parsed object. Certificate and signing-time lookups
            // read signedData, while the attribute lookup reads pkcs7. Certificates found for
            // earlier data are cleared.
            set(pkcs7);
        } catch (B64UException b64e) {
            throw new BIDException(4004,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",
                    "Failed to Bae64Decode input PKCS#7: " + b64e.getMessage());
        } catch (CMSException cmse) {
            throw new BIDException(4004,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",
                    "Failed to create CMSSignedData: " + cmse.getMessage());
        }
    }

    /**
     * Behaves like the BIDByteArray overload but takes the bytes directly, with the same error
     * codes and reset.
     */
    public void set(byte[] pkcs7Bytes, boolean isBase64Encoded) throws BIDException {
        try {
            if (isBase64Encoded) {
                pkcs7 = new CMSSignedData(Base64Utility.decode(pkcs7Bytes));
            }
            else {
                pkcs7 = new CMSSignedData(pkcs7Bytes);
            }
            set(pkcs7);
        } catch (B64UException b64e) {
            throw new BIDException(4004,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",
                    "Failed to Bae64Decode input PKCS#7: " + b64e.getMessage());
        } catch (CMSException cmse) {
            throw new BIDException(4004,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",
                    "Failed to create CMSSignedData: " + cmse.getMessage());
        }
    }

    /**
     * Replaces the object and clears the cached chain, so the next certificate getter walks the
     * new certificates. Passing null makes later lookups fail.
     */
    public void set(CMSSignedData pkcs7) {
        this.pkcs7 = pkcs7;
        signedData = pkcs7;
        rootCACert = null;
        subCACerts = null;
        endUserCert = null;
        foundCerts = false;
    }

    public CMSSignedData getSignedData() {
        return signedData;
    }

    /**
     * Triggers the chain walk on first use. The signer is element 0 of the array returned by
     * Util.arrangeCertificateChain.
     */
    public X509Certificate getSignerCert() throws BIDException {
        findCerts();
        return endUserCert;
    }

    /**
     * Encoding failures map to code 4007.
     */
    public byte[] getSignerCertDERBytes() throws BIDException {
        findCerts();
        try {
            return endUserCert.getEncoded();
        } catch (Exception e) {
            throw new BIDException(4007,
                    "Failed to get certificate DER-bytes. Reason: (%1)", e.getMessage());
        }
    }

    /**
     * Counts intermediates only, excluding signer and root, so a signer issued directly by the
     * root gives 0.
     */
    public int getNumberSubCACerts() throws BIDException {
        findCerts();
        if (subCACerts == null) {
            return 0;
        }
        return subCACerts.length;
    }

    /**
     * Level is 1-based. With signer E issued by B, B by A and A by root R, subCACerts is [A, B]:
     * level 1 gives A, level 2 gives B, and level 0, 3 or any negative level gives null.
     */
    public X509Certificate getSubCACert(int level) throws BIDException {
        findCerts();
        if (subCACerts == null || (level > subCACerts.length) || (level <= 0)) {
            return null;
        }
        return subCACerts[level - 1];
    }

    /**
     * Returns null for an out-of-range level instead of throwing; encoding failures map to code
     * 4005.
     */
    public byte[] getSubCACertToDER(int level) throws BIDException {
        X509Certificate subCACert = getSubCACert(level);
        try {
            return subCACert == null ? null : subCACert.getEncoded();
        } catch (Exception e) {
            throw new BIDException(4005,
                    "Failed to get certificate DER-bytes. Reason: (%1)", e.getMessage());
        }
    }

    /**
     * Null when the walk reached no self-issued certificate.
     */
    public X509Certificate getRootCACert() throws BIDException {
        findCerts();
        return rootCACert;
    }

    /**
     * Null when there is no root; encoding failures map to code 4006.
     */
    public byte[] getRootCACertDERBytes() throws BIDException {
        X509Certificate root = getRootCACert();
        try {
            return root == null ? null : rootCACert.getEncoded();
        } catch (Exception e) {
            throw new BIDException(4006,
                    "Failed to get certificate DER-bytes. Reason: (%1)", e.getMessage());
        }
    }

    /**
     * Missing signers, signed attributes or signingTime attribute, and any parse error, all become
     * BIDException 4001.
     */
    public Date getSigningTime() throws BIDException {
        try {
            SignerInformationStore signers = signedData.getSignerInfos();
            Collection<SignerInformation> signerCollection = signers.getSigners();
            // Only the first signer is used
            if (signerCollection.isEmpty()){
                throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 has no signers");
            }
            SignerInformation signer = signerCollection.iterator().next();
            AttributeTable attrTable = signer.getSignedAttributes();
            if (null == attrTable) {
                throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 has no signed Attributes");
            }
            Attribute signTimeAttr = attrTable.get(CMSAttributes.signingTime);
            if (null == signTimeAttr) {
                throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 does not conating the signingTime SignedAttributes");
            }
            ASN1Set aset = signTimeAttr.getAttrValues();
            // Only the first value in the attribute's value set is read.
            ASN1Encodable de = aset.getObjectAt(0);
            ASN1Primitive dero  = de.toASN1Primitive();
            // UTCTime and GeneralizedTime are both accepted.
            Time sTime = Time.getInstance(dero);
            return sTime.getDate();

        } catch (Exception e) {
            throw new BIDException(4001,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)", e.getMessage());
        }
    }

    /**
     * Runs the walk once per object. It converts every embedded certificate, takes element 0 of
     * the arranged array as signer, then repeatedly finds and verifies the issuer of the last
     * certificate. It stops at a self-issued root, a missing issuer or a repeat. For E issued by
     * B, B by A and A by R, it verifies E-B, B-A and A-R, checks R against its own key and stores
     * [A, B].
     */
    private void findCerts() throws BIDException {
        try {
            if (!foundCerts) {
                // Passing null to getMatches returns every certificate in the store.
                Collection<X509CertificateHolder> certCollection = signedData.getCertificates().getMatches(null);
                if (certCollection.isEmpty()) {
                    throw new BIDException(4000,
                            "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",
                            "No Certificates found in CertStore");
                }
                ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>(certCollection.size());
                Iterator<X509CertificateHolder> iter = certCollection.iterator();
                while (iter.hasNext()) {
                    certList.add(ASN1Util.toX509Certificate(iter.next()));
                }
                X509Certificate[] res = certList.toArray(new X509Certificate[certList.size()]);
                res = Util.arrangeCertificateChain(res);
                X509Certificate lastCertAdded = res[0];
                endUserCert = lastCertAdded;
                List<X509Certificate> subCACertsList = new ArrayList<X509Certificate>();
                boolean keepAdding = true;
                // keepAdding becomes true again only when a new intermediate is inserted at index
                // 0, so each continue below ends the loop and the list grows toward the root.
                while (keepAdding) {
                    keepAdding = false;
                    X509Certificate caCertificate = findCACertificate(lastCertAdded, res);
                    if (caCertificate != null) {
                        // Certificate found, verify it
                        verify(lastCertAdded, caCertificate.getPublicKey());
                        // see if it is a root
                        if (caCertificate.getSubjectDN().equals(caCertificate.getIssuerDN())) {
                            // it is a root, verify it and we are done
                            verify(caCertificate, caCertificate.getPublicKey());
                            rootCACert = caCertificate;
                            continue;
                        }
                        // Issuer links that loop back end the walk as well.
                        if (caCertificate == endUserCert || subCACertsList.contains(caCertificate)) {
                            continue;
                        }
                        // Not root, keep looking
                        subCACertsList.add(0, caCertificate);
                        lastCertAdded = caCertificate;
                        keepAdding = true;
                    }
                }
                // Stored as an array even when empty, so later counts read 0 from its length.
                subCACerts = subCACertsList.toArray(new X509Certificate[subCACertsList.size()]);
                foundCerts = true;
            }
        } catch (CertificateException ce) {
            // Validity and signature failures from verify, and conversion errors, arrive here;
            // both handlers give code 4000 with the cause's message.
            throw new BIDException(4000,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)", ce.getMessage());
        } catch (Exception ce) {
            throw new BIDException(4000,
                    "Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)", ce.getMessage());
        }
    }

    /**
     * The four checked exceptions from X509Certificate.verify are rewrapped as
     * CertificateException naming their type, so findCerts handles every link failure in one
     * place.
     */
    private void verify(X509Certificate certificate, PublicKey publicKey) throws CertificateException {
        try {
            if (!isSDOValidate) {
                certificate.checkValidity(); // validate not before/not after validity
            }
            certificate.verify(publicKey);
        } catch (NoSuchAlgorithmException nsaue) {
            throw new CertificateException("Certificate failed to verify. NoSuchAlgorithmException ["
                    + nsaue.getMessage() + "]");
        } catch (NoSuchProviderException nspe) {
            throw new CertificateException("Certificate failed to verify. NoSuchProviderException ["
                    + nspe.getMessage() + "]");
        } catch (SignatureException se) {
            throw new CertificateException("Certificate failed to verify. SignatureException ["
                    + se.getMessage() + "]");
        } catch (InvalidKeyException ike) {
            throw new CertificateException("Certificate failed to verify. InvalidKeyException ["
                    + ike.getMessage() + "]");
        }
    }

    /**
     * Compares the certificate's issuer DN string with each subject DN string and returns the
     * first match in array order, or null. A self-issued certificate in the array matches itself.
     */
    private X509Certificate findCACertificate(X509Certificate certificate, X509Certificate[] chain) {
        String issuerName = certificate.getIssuerDN().getName();
        for (int i = 0; i < chain.length; i++) {
            String subjectName = chain[i].getSubjectDN().getName();
            if (issuerName.equals(subjectName)) {
                return chain[i];
            }
        }
        return null;
    }

    /**
     * Re-encodes the parsed object and walks its low-level ASN.1 to return the octets of the
     * authenticated attribute with the OID compared below. Only the first SignerInfo is read.
     */
    public byte[] getAuthenticatedAttributeBBSChannel () throws BIDException {
        try {
            byte[] bssChannelBytes = null;
            ContentInfo ci = ContentInfo.getInstance(pkcs7.getEncoded());
            String ctoid = ci.getContentType().getId();
            // Content of any other type falls through, and the method returns null.
            if(ctoid.equals(CMSObjectIdentifiers.signedData.getId())){
                SignedData sd = SignedData.getInstance(ci.getContent());
                // The first certificate is DER-encoded, the result is not used
                ASN1Set certs = sd.getCertificates();
                if (certs != null && certs.size() > 0) {
                    ASN1Encodable dercert = certs.getObjectAt(0);
                    if (dercert != null) {
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                        DEROutputStream dOut = new DEROutputStream(bOut);
                        dOut.writeObject(dercert);
                    }
                }
                Enumeration<?> sis = sd.getSignerInfos().getObjects();
                if(sis.hasMoreElements()){
                    SignerInfo si = SignerInfo.getInstance(sis.nextElement());
                    // A signer without authenticated attributes yields null.
                    if (si.getAuthenticatedAttributes() == null) {
                        return null;
                    }
                    Enumeration<?> attr = si.getAuthenticatedAttributes().getObjects();
                    while(attr.hasMoreElements()){
                        Attribute attribute = Attribute.getInstance(attr.nextElement());
                        // Every attribute is scanned, so if the OID occurs more than once the last
                        // occurrence wins. Only its first value is read, and it must be an OCTET
                        // STRING.
                        if (attribute.getAttrType().getId().equals("1.2.840.113549.1.9.25.3")){
                            Enumeration<?> values = attribute.getAttrValues().getObjects();
                            ASN1OctetString octetString = ASN1OctetString.getInstance(values.nextElement());
                            bssChannelBytes = octetString.getOctets();
                        }
                    }
                }
            }
            // Null when no matching attribute was found.
            return bssChannelBytes;
        } catch (IOException e) {
            // Only IOException from encoding or parsing is mapped here, to code 4008, with the OID
            // and the reason as message parameters.
            throw new BIDException(4008, "Failed to get AuthenticatedAttribute (%1) from PKCS7. Reason: (%2)", Arrays.asList(new String[]{"1.2.840.113549.1.9.25.3",e.getMessage()}));
        }
    }
    
    public boolean isSDOValidate() {
        return isSDOValidate;
    }
}
