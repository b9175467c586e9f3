package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOConstants;
import no.quanevan.server.sdo.util.SDOUtil;
import no.quanevan.server.util.StringUtil;

/**
 * <p>
 * The SDO Datapart, holding the policy, the hashed data, the data type
 * and the signature list.
 */
public class BID_Datapart {

    /**
     * the datatype which indicates how the dataHandling should be done.
     */
    private int dataType;
    /**
     * May stay null; toString and toXML then leave out the signature list.
     */
    private BID_SignatureList mySignatureList;
    /**
     * Default policy identifier, kept until setPolicy replaces it and written verbatim into
     * <Policy>.
     */
    private String myPolicy = "2.16.578.1.16.4.1";


    /**
     * the hashed data the Datapart refers to.
     * Note that only the hashed data is stored in the DP.
     */
    private byte[] hashedData;

    /**
     * Empty constructor.
     */
    public BID_Datapart() {
        // BIDSDO_UNDEFINED marks the datatype as not set, and the hash stays null, so toXML cannot
        // be used until setHash is called.
        dataType = SDOConstants.BIDSDO_UNDEFINED;
        mySignatureList = null;
    }


    /**
     * Constructor which fills the Datapart.
     */
    public BID_Datapart( byte[] cbdHash, int iDatatype, BID_SignatureList lstSignature ) {
        // The hash array and signature list are stored by reference, so later changes made by the
        // caller show up here.
        hashedData = cbdHash;
        dataType = iDatatype;
        mySignatureList = lstSignature;
    }

    /**
     *
     * @return the policy
     */
    public String getPolicy() {
        return myPolicy;
    }

    /**
     *
     * @param policy the policy
     */
    public void setPolicy( final String policy ) {
        myPolicy = policy;
    }

    /**
     * Returns the type of data this SDO contains.
     * See SDOUtil for specific enumerated types.
     *
     * @return the type of data this SDO contains.
     */
    public int getDatatype() {
        return dataType;
    }


    /**
     * Returns the hashed bytes this SDO data references
     *
     * @return the hashed bytes this SDO data references
     */
    public byte[] getHash() {
        return hashedData;
    }


    /**
     * Returns the complete list of this Datapart's signature
     * elements.
     *
     * @return the complete list of this Datapart's signature
     * elements.
     */
    public BID_SignatureList getSignatureList() {
        return mySignatureList;
    }


    /**
     * Set the type of data this SDO contains.
     * See SDOUtil for specific enumerated types.
     *
     * @param datatype the type of data of the hash in this SDO
     */
    public void setDatatype( int datatype ) {
        dataType = datatype;
    }


    /**
     * Set the type of data this SDO contains.
     * See SDOUtil for valid enumerated types.
     *
     * @param datatype the type of data of the hash in this SDO
     */
    public void setDatatype( String datatype ) {
        // Whatever SDOUtil.stringToType returns for the string is stored unchanged.
        dataType = SDOUtil.stringToType( datatype );
    }


    /**
     * The hashed bytes this SDO data references
     *
     * @param hash the hashed bytes this SDO data references
     */
    public void setHash( byte[] hash ) {
        hashedData = hash;
    }


    /**
     * The hashed bytes this SDO data references
     *
     * @param hash the hashed bytes this SDO data references
     */
    public void setHash( String hash ) {
        // String.getBytes() uses the platform default charset, so the stored bytes depend on the
        // machine for non-ASCII input.
        hashedData = hash.getBytes();
    }


    /**
     * the complete list of this Datapart's signature
     * elements.
     *
     * @param signatureList the complete list of this Datapart's signature
     * elements.
     */
    public void setSignatureList( BID_SignatureList signatureList ) {
        mySignatureList = signatureList;
    }


    /**
     * returns a textual representation of a SDODataPart
     */
    public String toString() {
        String str = "Datapart:\n";
        str += "Policy: " + getPolicy() + "\n";
        if ( getHash() != null ) {
            // The bytes are decoded with the platform default charset; a null hash prints as
            // "null".
            str += "Hash: " + new String( getHash() ) + "\n";
        }
        else {
            str += "Hash: " + getHash() + "\n";
        }
        str += "Datatype: " + SDOUtil.typeToString( getDatatype() ) + "\n";
        if ( mySignatureList != null ) {
            str += getSignatureList().toString() + "\n";
        }
        str += "/Datapart\n";
        return str;
    }


    /**
     * Compiles this datapart into an XML document.
     *
     * @return the XML representation of this object
     */
    public byte[] toXML() throws BIDException  {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            bytesOut.write(SDOUtil.strToByteArray("<SDODataPart>"));
            bytesOut.write(SDOUtil.strToByteArray("<Policy>"));
            bytesOut.write(SDOUtil.strToByteArray(getPolicy()));
            bytesOut.write(SDOUtil.strToByteArray("</Policy>"));
            bytesOut.write(SDOUtil.strToByteArray( "<HashedData>" ));
            // getHash() must be non-null here, because new String((byte[]) null) throws
            // NullPointerException. CR/LF are removed so the hash stays on one line inside
            // <HashedData>.
            bytesOut.write(StringUtil.removeCRLF(new String(getHash())).getBytes());
            bytesOut.write(SDOUtil.strToByteArray( "</HashedData>" ));
            bytesOut.write(SDOUtil.strToByteArray( "<DataType>" ));
            bytesOut.write(SDOUtil.strToByteArray(SDOUtil.typeToString( getDatatype() )));
            bytesOut.write(SDOUtil.strToByteArray("</DataType>"));
            // The signature list is optional; without it </SDODataPart> follows </DataType>
            // directly.
            if ( getSignatureList() != null ) {
                bytesOut.write(getSignatureList().toXML());
            }
            bytesOut.write(SDOUtil.strToByteArray("</SDODataPart>"));
        }
        catch (IOException ex) {
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "BID_DataPart. IOException: " + ex.getMessage());
        }
        return bytesOut.toByteArray();
    }

}
