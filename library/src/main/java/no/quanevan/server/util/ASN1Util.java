package no.quanevan.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class ASN1Util {

    
	/**
	 * 
	 * Constructor
	 * 
	 */
	public ASN1Util() {}

	/**
	 * 
	 * Converts a Byte Array to a DER object. 
     *
	 * @param buf the bytes making up the DER Object
     * 
     * @return an ASN1Primitive representing the Byte Array
     * 
	 */
    public static ASN1Primitive byteArrayToDer(byte[] buf) throws IOException {
    	
        // readObject decodes only the first ASN.1 object in buf, so any bytes after it are
        // ignored.
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
        ASN1InputStream ain = new ASN1InputStream(in);
        ASN1Primitive toReturn = ain.readObject();
        ain.close();
        return toReturn;
        
    }

    /**
     * 
     * Converts a DER Object to a Byte Array 
     *
     * @param der the ASN1Primitive to be converted
     * 
     * @return return the Byte Array
     * 
     * @throws IOException
     * 
     */
    public static byte[] derToByteArray(ASN1Primitive der) throws IOException {
    	
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ASN1OutputStream aout = new ASN1OutputStream(out);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
        // written before the close.
        aout.writeObject(der);
        aout.close();
        
    	return out.toByteArray();
    	
    }

    
    /**
     * 
     * Retrives an extension.
     * 
     * @param ext X509Extension
     * @param oid String
     * 
     * @return ASN1Primitive
     * 
     * @throws Exception
     * 
     */
    public static ASN1Primitive getExtensionValue(X509Extension ext,
            String oid) throws Exception {

    	// The certificate API returns the extension value still wrapped in an OCTET STRING, or
    	// null when the certificate has no extension with this OID. That null is passed back to
    	// the caller.
    	byte[] bytes = ext.getExtensionValue(oid);
        
    	if (bytes == null) {
            return null;
        }
        
    	return getObject(oid, bytes);
    	
    }
    
    /**
     * 
     * Retrives an extension.
     *
     * @param oid String
     * @param ext byte[]
     * 
     * @return ASN1Primitive
     * 
     * @throws Exception
     * 
     */
    private static ASN1Primitive getObject(String oid, byte[] ext) throws Exception {
        // There are two decoding stages. The outer object is an OCTET STRING whose contents are
        // the DER of the real extension value. If the outer object is not an OCTET STRING, a
        // ClassCastException is thrown and is not caught here. IOExceptions are rethrown with the
        // OID in the message.
        try {
            
        	ASN1InputStream aIn = new ASN1InputStream(ext);
            ASN1OctetString octs = (ASN1OctetString) aIn.readObject();

            aIn = new ASN1InputStream(octs.getOctets());
            ASN1Primitive toReturn = aIn.readObject();

            aIn.close();
            return toReturn;
        } catch (IOException e) {
            throw new Exception("Exception processing extension " + oid
                            + ": " + e.getMessage());
        }
    }
    
    
    /**
     * 
     * Finds the name of an algorithm from its identifier, in the form the JCA
     * accepts: a digest identifier gives e.g. "SHA1" or "SHA256" (for
     * MessageDigest.getInstance), a signature identifier e.g. "SHA256WITHRSA"
     * (for Signature.getInstance). An OID BouncyCastle does not know is
     * returned as its dotted string.
     * 
     * @param algId AlgorithmIdentifier
     * 
     * @return String the algorithm name
     * 
     */
    public static String findAlgorithmNameById(AlgorithmIdentifier algId) {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(algId);
    }

    /**
     * 
     * Finds the identifier of a digest algorithm from its name, e.g. "SHA1",
     * "SHA256" or "SHA-256" (any case). The identifier carries NULL parameters.
     * 
     * @param hashAlg String the digest algorithm name
     * 
     * @return AlgorithmIdentifier
     * 
     * @throws IllegalArgumentException if the name is not a known digest algorithm
     * 
     */
    public static AlgorithmIdentifier findAlgorithmIdentifierByName(String hashAlg) {
        AlgorithmIdentifier toReturn = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlg.toUpperCase());
        // The BouncyCastle finder gives an identifier without an OID for an unknown name.
        if (toReturn.getAlgorithm() == null) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + hashAlg);
        }
        return toReturn;
    }

    /**
     * 
     * Finds the identifier of a signature algorithm from its name, e.g.
     * "SHA256withRSA" (any case).
     * 
     * @param sigAlg String the signature algorithm name
     * 
     * @return AlgorithmIdentifier
     * 
     * @throws IllegalArgumentException if the name is not a known signature algorithm
     * 
     */
    public static AlgorithmIdentifier findSignatureAlgorithmIdentifierByName(String sigAlg) {
        return new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);
    }

    /**
     * 
     * Converts a BouncyCastle certificate holder to an X509Certificate of the BC provider, so that
     * its DN names print in the same form as BouncyCastle's own names.
     * 
     * @param holder X509CertificateHolder
     * 
     * @return X509Certificate
     * 
     * @throws CertificateException if the certificate cannot be decoded
     * 
     */
    public static X509Certificate toX509Certificate(X509CertificateHolder holder) throws CertificateException {
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
    }

    /**
     * 
     * Converts an X509Certificate to a BouncyCastle certificate holder.
     * 
     * @param cert X509Certificate
     * 
     * @return X509CertificateHolder
     * 
     * @throws CertificateEncodingException if the certificate cannot be encoded
     * 
     */
    public static X509CertificateHolder toX509CertificateHolder(X509Certificate cert) throws CertificateEncodingException {
        return new JcaX509CertificateHolder(cert);
    }

}
