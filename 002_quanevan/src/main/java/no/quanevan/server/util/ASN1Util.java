package no.quanevan.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Extension;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERObject;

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
     * @return a DERObject representing the Byte Array
     * 
	 */
    public static DERObject byteArrayToDer(byte[] buf) throws IOException {
    	
        // readObject decodes only the first ASN.1 object in buf, so any bytes after it are
        // ignored.
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
        ASN1InputStream ain = new ASN1InputStream(in);
        DERObject toReturn = ain.readObject();
        ain.close();
        return toReturn;
        
    }

    /**
     * 
     * Converts a DER Object to a Byte Array 
     *
     * @param der the DERObject to be converted
     * 
     * @return return the Byte Array
     * 
     * @throws IOException
     * 
     */
    public static byte[] derToByteArray(DERObject der) throws IOException {
    	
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
     * @return DERObject
     * 
     * @throws Exception
     * 
     */
    public static DERObject getExtensionValue(X509Extension ext,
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
     * @return DERObject
     * 
     * @throws Exception
     * 
     */
    private static DERObject getObject(String oid, byte[] ext) throws Exception {
        // There are two decoding stages. The outer object is an OCTET STRING whose contents are
        // the DER of the real extension value. If the outer object is not an OCTET STRING, a
        // ClassCastException is thrown and is not caught here. IOExceptions are rethrown with the
        // OID in the message.
        try {
            
        	ASN1InputStream aIn = new ASN1InputStream(ext);
            ASN1OctetString octs = (ASN1OctetString) aIn.readObject();

            aIn = new ASN1InputStream(octs.getOctets());
            DERObject toReturn = aIn.readObject();

            aIn.close();
            return toReturn;
        } catch (IOException e) {
            throw new Exception("Exception processing extension " + oid
                            + ": " + e.getMessage());
        }
    }
    
    
}
