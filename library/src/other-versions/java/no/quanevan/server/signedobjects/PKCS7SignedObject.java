/*
 * Wraps a CMS/PKCS#7 signed-data message and pulls from it the signer certificate, its CA chain,
 * the signing time and one authenticated attribute. Any set call or the CMSSignedData constructor
 * loads the message. The certificate getters share a lazy step, findCerts, which arranges the
 * embedded certificates, walks issuer links up from the signer, checks each signature, and caches
 * the signer, sub-CA and root fields until the next set(CMSSignedData). The signing-time and
 * attribute readers parse the message on each call and use only its first signer. Failures are
 * reported as BIDException with a numeric code.
 */
package no.quanevan.server.signedobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.Util;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class PKCS7SignedObject {

	/**
	 * Always assigned together with signedData, so the two refer to the same message; the
	 * attribute reader uses this one, the other readers use signedData.
	 */
	private CMSSignedData pkcs7 = null;
	private CMSSignedData signedData = null;
	private X509Certificate rootCACert = null;
	/**
	 * Ordered from the CA nearest the root down to the signer's direct issuer, because findCerts
	 * inserts each newly found issuer at index 0.
	 */
	private X509Certificate[] subCACerts = null;
	private X509Certificate endUserCert = null;
	/**
	 * Guards the cached certificate fields; it becomes true only after a full successful walk in
	 * findCerts.
	 */
	private boolean foundCerts = false;
	
	/**
	 * When true, verify skips the certificate validity-date check but still checks signatures.
	 */
	private boolean isSDOValidate = false;
	
	public PKCS7SignedObject()
	{
		signedData = null;
		rootCACert = null;
		subCACerts = null;
		endUserCert = null;
		foundCerts = false;
		pkcs7 = null;
	}
	
	public PKCS7SignedObject(CMSSignedData passedPKCS7)
	{
		signedData = null;
		rootCACert = null;
		subCACerts = null;
		endUserCert = null;
		foundCerts = false;

		pkcs7 = passedPKCS7;
		signedData = passedPKCS7;
	}
	
	public PKCS7SignedObject(boolean isSDOValidate)
    {
        this();
        this.isSDOValidate = isSDOValidate;
    }
	
	public void set(BIDByteArray data, boolean isBase64Encoded) throws BIDException
	{
		try {
			if(isBase64Encoded){
				// The field is replaced only after parsing succeeds, so a decode or parse failure
				// leaves the previous message and cached certificates in place.
				pkcs7 = new CMSSignedData(Base64Utility.decode(data.getBytes()));
			}else{
				pkcs7 = new CMSSignedData(data.getBytes());
			}
			set(pkcs7);
		} catch (B64UException e) {
			throw new BIDException(4004,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)","Failed to Bae64Decode input PKCS#7: "+e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(4004,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)","Failed to create CMSSignedData: "+e.getMessage());
		}
	}
	
	public void set(byte[] pkcs7Bytes, boolean isBase64Encoded) throws BIDException
	{
		try {
			if(isBase64Encoded){
				pkcs7 = new CMSSignedData(Base64Utility.decode(pkcs7Bytes));
			}else{
				pkcs7 = new CMSSignedData(pkcs7Bytes);
			}
			set(pkcs7);
		} catch (B64UException e) {
			throw new BIDException(4004,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)","Failed to Bae64Decode input PKCS#7: "+e.getMessage());
		} catch (CMSException e) {
			throw new BIDException(4004,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)","Failed to create CMSSignedData: "+e.getMessage());
		}
	}
	
	/**
	 * Clears the cached certificates so the next getter rebuilds them from the new message.
	 */
	public void set(CMSSignedData pkcs7)
	{
		this.pkcs7 = pkcs7;
		signedData = pkcs7;
		rootCACert = null;
		subCACerts = null;
		endUserCert = null;
		foundCerts = false;
	}
	
	public CMSSignedData getSignedData()
	{
		return signedData;
	}
	
	public X509Certificate getSignerCert() throws BIDException
	{
		findCerts();
		return endUserCert;
	}
	
	public byte[] getSignerCertDERBytes() throws BIDException
	{
		findCerts();
		
		try {
			return endUserCert.getEncoded();
		} catch (Exception e) {
			throw new BIDException(4007,"Failed to get certificate DER-bytes. Reason: (%1)",e.getMessage());
		}
	}
	
	public int getNumberSubCACerts() throws BIDException
	{
		findCerts();
		if(subCACerts == null)
			return 0;
		else
			return subCACerts.length;
	}
	
	/**
	 * Level is 1-based. For a chain signer→A→B→root, subCACerts is [B, A], so level 1 gives B and
	 * level 2 gives A; level 0 or a level above the count gives null.
	 */
	public X509Certificate getSubCACert(int level) throws BIDException
	{
		findCerts();
		if(subCACerts != null && level <= subCACerts.length && level > 0)
		{
			return subCACerts[level-1];
		}
		else
			return null;
	}
	
	public byte[] getSubCACertToDER(int level) throws BIDException
	{
		findCerts();
		if(subCACerts != null && level <= subCACerts.length && level > 0)
		{
			try {
				return subCACerts[level-1].getEncoded();
			} catch (Exception e) {
				throw new BIDException(4005,"Failed to get certificate DER-bytes. Reason: (%1)",e.getMessage());
			}
		}
		else
			return null;
	}
	
	
	public X509Certificate getRootCACert() throws BIDException
	{
		findCerts();
		return rootCACert;
	}
	
	public byte[] getRootCACertDERBytes() throws BIDException
	{
		findCerts();
		
		// Null when the chain walk found no self-signed certificate.
		if(null == rootCACert)
			return null;
		
		try {
			return rootCACert.getEncoded();
		} catch (Exception e) {
			throw new BIDException(4006,"Failed to get certificate DER-bytes. Reason: (%1)",e.getMessage());
		}
	}
	
	public Date getSigningTime() throws BIDException
	{
		try {
			SignerInformation signer = null;
			// Only the first signer is read; any further signers are ignored.
			SignerInformationStore signers = signedData.getSignerInfos();
		    Collection<?> signerCollection = signers.getSigners();
		    Iterator<?> i = signerCollection.iterator();
		    if (i.hasNext()) {
		        signer = (SignerInformation)i.next();
		    }
		    
		    if(null == signer)
				throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 has no signers");
			
			AttributeTable attrTable = signer.getSignedAttributes();
			if(null == attrTable)
		    	throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 has no signed Attributes");
		    
		    Attribute signTimeAttr = attrTable.get(CMSAttributes.signingTime);
		    if(null == signTimeAttr)
		    	throw new Exception("Failed to get SigningTime from PKCS7. PKCS7 does not conating the signingTime SignedAttributes");
		    
		    ASN1Set aset = signTimeAttr.getAttrValues();
		    // Takes the first value of the attribute; Time accepts either time encoding and
		    // converts it to a Date.
		    DEREncodable de = aset.getObjectAt(0);
		    DERObject dero = de.getDERObject();
			Time sTime = Time.getInstance(dero);
		    return sTime.getDate();
			
		} catch (Exception e) {
			// Every failure, including the explicit ones above and any runtime error, is reported
			// under code 4001.
			throw new BIDException(4001,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",e.getMessage());
		}
	}
		
    private void findCerts() throws BIDException
	{
		try {
			if(!foundCerts)
		    {
		        // Reads the certificates with the BouncyCastle provider, so that provider must be
		        // registered.
		        CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		        Collection<? extends Certificate> certCollection = certs.getCertificates(new X509CertSelector());
		        
		        Iterator<? extends Certificate> iter = certCollection.iterator();
		        
		        ArrayList<Object> certList = new ArrayList<Object>();
		        
		        while(iter.hasNext())
		        {
		            certList.add(iter.next());
		        }
		        
		        if(certList.isEmpty()){
		            throw new BIDException(4000,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)","No Certificates found in CertStore");
		        }
		        
		        Object[] tmp = certList.toArray();
		        
		        X509Certificate[] res = new X509Certificate[tmp.length];
		        
		        System.arraycopy(tmp, 0, res, 0, tmp.length);
		        
		        Vector<X509Certificate> subCACertsList = new Vector<X509Certificate>();
		    
		        // The first element of the arranged array is taken as the signer certificate and
		        // the starting point of the walk.
		        res = Util.arrangeCertificateChain(res,false);
		        
		        X509Certificate lastCertAdded = res[0];
		        endUserCert = lastCertAdded;
		        boolean keepAdding = true;
		        
		        // Walk up the chain from the end user certificate until the self-signed root is reached
		        while(keepAdding)
		        {
		            keepAdding = false;
		            // Matches by comparing the issuer DN string with each subject DN string,
		            // returning the first match.
		            X509Certificate caCertificate = findCACertificate(lastCertAdded, res);
		            if(caCertificate != null)
		            {
		                // Each link is checked with the parent's key before moving up, so a broken
		                // signature aborts the whole lookup.
		                verify(lastCertAdded, caCertificate.getPublicKey());
		
		                // A self-signed issuer ends the walk as the root and also has its own
		                // signature checked. If no issuer is found, the loop ends with rootCACert
		                // left null.
		                if(caCertificate.getSubjectDN().equals(caCertificate.getIssuerDN()))
		                {
		                    verify(caCertificate, caCertificate.getPublicKey());
		                    rootCACert = caCertificate;
		                }
		                else if(!caCertificate.equals(endUserCert) && !subCACertsList.contains(caCertificate))
		                {
		                    subCACertsList.add(0, caCertificate);
		                    lastCertAdded = caCertificate;
		                    keepAdding = true;
		                }
		            }
		        }
		        
		        // Copies the list into the array in its front-inserted order, topmost sub-CA
		        // first.
		        int numberOfSubCACerts = subCACertsList.size();
				subCACerts = new X509Certificate[numberOfSubCACerts];
		        for(int i=0;i<numberOfSubCACerts;i++)
		        {
		        	X509Certificate cert = (X509Certificate)subCACertsList.elementAt(i);
		        	subCACerts[i]=cert;    		
		        }
		        
		        foundCerts = true;
		    }
			
		} catch(CertificateException ce){
			// Any failure leaves foundCerts false, so the next getter call repeats the whole walk.
			ce.printStackTrace();
			throw new BIDException(4000,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",ce.getMessage());
		}catch (Exception ce) {
			throw new BIDException(4000,"Failed to parse certificate in input PKCS#7. Invalid PKCS#7 bytes. Reason: (%1)",ce.getMessage());
		}
	}
	
	/**
	 * Turns each checked verification error into a CertificateException so findCerts reports it as
	 * code 4000.
	 */
	private void verify(X509Certificate certificate, PublicKey publicKey) throws CertificateException
    {
        try
        {
        	if(!this.isSDOValidate){
        		// Checked against the current time; skipped in SDO validation mode.
        		certificate.checkValidity();
        	}
        	
        	certificate.verify(publicKey);
        	return;
        }
		catch (NoSuchAlgorithmException e)
		{
		    throw new CertificateException("Certificate failed to verify. NoSuchAlgorithmException ["+e.getMessage()+"]");
		}
		catch (NoSuchProviderException e)
		{
		    throw new CertificateException("Certificate failed to verify. NoSuchProviderException ["+e.getMessage()+"]");
		}
		catch (SignatureException e)
		{
		    throw new CertificateException("Certificate failed to verify. SignatureException ["+e.getMessage()+"]");
		}
        catch (InvalidKeyException e)
        {
            throw new CertificateException("Certificate failed to verify. InvalidKeyException ["+e.getMessage()+"]");
        }
    }
	
	/**
	 * Returns null when no certificate in the array has a subject equal to the given issuer name.
	 */
	private X509Certificate findCACertificate(X509Certificate certificate, X509Certificate[] chain)
    {
        String issuerName = certificate.getIssuerDN().getName();
        for(int i=0;i<chain.length;i++)
        {
        	String subjectName = chain[i].getSubjectDN().getName();
            if (issuerName.equals(subjectName))
                return chain[i];
        }
        return null;
    }

	/**
	 * Re-encodes the message and walks it with the low-level ASN.1 classes. Returns null if the
	 * content is not signed data, if there is no signer, if the first signer has no authenticated
	 * attributes, or if the attribute is absent.
	 */
	public byte[] getAuthenticatedAttributeBBSChannel() throws BIDException{
		try {
			byte[] bssChannelBytes = null;

			ASN1Sequence seq = (ASN1Sequence)new ASN1InputStream(
					new ByteArrayInputStream(pkcs7.getEncoded())).readObject();
			
			ContentInfo ci = new ContentInfo(seq);
			String ctoid = ci.getContentType().getId();
			
			if(ctoid.equals(CMSObjectIdentifiers.signedData.getId())){
				SignedData sd = new SignedData((ASN1Sequence)ci.getContent());
			    
			    ASN1Set certs = sd.getCertificates();
				if (certs != null && certs.size() > 0){
					DEREncodable dercert = certs.getObjectAt(0);
				    if (dercert != null) { 
						ByteArrayOutputStream bOut = new ByteArrayOutputStream();
						DEROutputStream dOut = new DEROutputStream(bOut);
					 	dOut.writeObject(dercert);
				    }
				}	
				Enumeration<?> sis = sd.getSignerInfos().getObjects();
				// As in getSigningTime, only the first SignerInfo is examined.
				if(sis.hasMoreElements()){
				    SignerInfo si = new SignerInfo((ASN1Sequence)sis.nextElement());
				    if (si.getAuthenticatedAttributes() == null) {
				    	return null;
				    }
				    Enumeration<?> attr = si.getAuthenticatedAttributes().getObjects();
	    		    while(attr.hasMoreElements()){
	    				Attribute attribute = new Attribute((ASN1Sequence)attr.nextElement());
	    				// All attributes are scanned without stopping, so if the type appears more
	    				// than once, the last one's first value is returned.
	    				if(attribute.getAttrType().getId().equals("1.2.840.113549.1.9.25.3")){
	    					Enumeration<?> values = attribute.getAttrValues().getObjects();
	    					ASN1OctetString octetString = ASN1OctetString.getInstance(values.nextElement());
	    				    bssChannelBytes = octetString.getOctets();
	    				}
	    			}
	    		}
			}
			return bssChannelBytes;
		} catch (IOException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("1.2.840.113549.1.9.25.3");
			errParams.add(e.getMessage());
			throw new BIDException(4008,"Failed to get AuthenticatedAttribute (%1) from PKCS7. Reason: (%2)",errParams);
		}
	}
	
	public boolean isSDOValidate(){
	    return this.isSDOValidate;
	}
}
