package no.quanevan.server.sdo;

import no.quanevan.server.util.StringUtil;

public class BID_PKCS7 {

    private byte[] signature, data;

    /**
     * Indicates that this is a PKCS7 without content. Used for detached signatures.
     */
    public BID_PKCS7( byte[] cbdSignature ) {
        // Every path that sets the signature strips CR and LF, so it is stored as one line. The
        // bytes go through the platform default charset in both directions.
        signature = StringUtil.removeCRLF(new String(cbdSignature)).getBytes();
    }


    /**
     * Indicates that this is a PKCS7 with content. Used for enveloped signatures.
     */
    public BID_PKCS7( byte[] cbdSignature, byte[] cbdData ) {
        signature = StringUtil.removeCRLF(new String(cbdSignature)).getBytes();
        // Content bytes are stored as given, without any line-break removal.
        data = cbdData;
    }


    /**
     * Tells whether this signature object holds no content.
     *
     * @return true if this signature object holds no content
     */
    public boolean isEnveloped() {
        return data == null;
    }


    /**
     * Indicates that this is a PKCS7 without content.
     * Used for detached signatures.
     */
    public BID_PKCS7( String strSignature ) {
        signature = StringUtil.removeCRLF(strSignature).getBytes();
    }


    /**
     * Returns the signature of this PKCS7.
     *
     * @return Returns the signature of this PKCS7.
     */
    public byte[] getSignature() {
        return signature;
    }


    /**
     * Sets the signature of this PKCS7.
     *
     * @param signature the signature of this PKCS7 to set.
     */
    public void setSignature( byte[] signature ) {
        this.signature = StringUtil.removeCRLF(new String(signature)).getBytes();
    }

    public String toString() {
        String str = "";
        // Data is printed only when isEnveloped() returns false, which is when data is non-null.
        if ( !isEnveloped() ) {
            str += "Data: " + new String( data ) + "\n";
        }
        str += new String( signature ) + "\n";
        return str;
    }
}
