package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;

/**
 * The BankID SDO structure. Contains a datapart, the system signature, embedded
 * or linked data and optional metadata elements and a version attribute.
 * This class does not perform any integrity checking on the elements it contains.
 */
public class BID_SDOElement {

    /**
     * Only the full constructor sets this to "1.0"; after the empty constructor it stays null
     * until setVersion.
     */
    private String myVersion;
    private BID_Metadata myMetadata;
    private BID_Datapart myDatapart;
    private BID_PKCS7 mySDOSignature;
    private URL myURL;
    private byte[] storedData = null;


    /**
     * Constructs an empty SDO with no data or metadata.
     */
    public BID_SDOElement() {
    }


    /**
     * Constructs a new BankID SDO element with the specified elements.
     */
    public BID_SDOElement( BID_Datapart dataPart, BID_PKCS7 pkcs7, BID_Metadata metaData, URL url, byte[] data )  {
        myVersion = "1.0";
        myDatapart = dataPart;
        mySDOSignature = pkcs7;
        myMetadata = metaData;
        myURL = url;
        // A null data argument leaves storedData null, and isStoredInternally tests exactly that.
        if ( data != null ) {
            storedData = data;
        }

    }


    /**
     * @return true if embedded data is stored in this SDO.
     */
    public boolean isStoredInternally() {
        return storedData != null;
    }


    /**
     * Sets the stored and signed data raw bytes.
     */
    public void setDataRaw( byte[] data ) {
        // Takes raw bytes, not Base64; toXML encodes them on output. An empty array still counts
        // as stored and yields an empty <StoredData> element.
        storedData = data;
    }


    /**
     * Sets and decodes the Base64 encoded string.
     * @throws BIDException when trying to parse the given String
     */
    public void setData( String data ) throws BIDException {
        // Null or empty input is ignored and keeps any previously stored data. Any other input is
        // Base64-decoded into raw bytes.
        if ( null != data && !"".equals(data) ) {
            try {
                storedData = Base64Utility.decode( data.getBytes("ISO-8859-1") );
            } catch (UnsupportedEncodingException uee) {
                throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
            } catch (B64UException e) {
                throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "Failed to Base64Decode data in BID_SDOElement setData: " + e.getMessage());
            }
        }
    }


    /**
     * Returns the stored data, or null if none is stored in this SDO.
     * @return storedData
     */
    public byte[] getData() {
        return storedData;
    }


    /**
     * Returns the SDO DataPart.
     * @return mandatory SDO Datapart
     */
    public BID_Datapart getSDODataPart() {
        return myDatapart;
    }


    /**
     * Returns the optional Metadata list of key/value pairs.
     * @return optional Metadata list of key/value pairs
     */
    public BID_Metadata getMetadata() {
        return myMetadata;
    }


    /**
     * Returns the mandatory SDO signature.
     * @return mandatory SDO signature
     */
    public BID_PKCS7 getSDOSignature()  {
        return mySDOSignature;
    }


    /**
     * A possible URL reference in a linked SDO case.
     * @return null if no URL is present, a URL if the BID_SDOElement refers to an external SDO.
     */
    public URL getURL()  {
        return myURL;
    }


    /**
     * Returns the version number of this SDO Element XML implementation.
     * @return the version number of this SDO Element XML implementation
     */
    public String getVersion() {
        return myVersion;
    }


    /**
     * Sets the SDO DataPart.
     * @param datapart - mandatory SDO Datapart
     */
    public void setSDODataPart( BID_Datapart datapart ) {
        myDatapart = datapart;
    }


    /**
     * Sets the SDOSignature object comprising a PKCS7 object.
     * This may be detached or enveloped, but is always mandatory in the BankID SDO
     */
    public void setSDOSignature( BID_PKCS7 sDOSignature ) {
        mySDOSignature = sDOSignature;
    }


    /**
     * Sets the SDOSignature object comprising a PKCS7 object.
     * This may be detached or enveloped, but is always mandatory in the BankID SDO
     */
    public void setSDOSignature( String sDOSignature ) throws BIDException {
        try {
            // The string is encoded as ISO-8859-1. BID_PKCS7 then decodes the bytes with the
            // platform default charset and strips line breaks. A null argument throws
            // NullPointerException.
            mySDOSignature = new BID_PKCS7( sDOSignature.getBytes("ISO-8859-1") );
        } catch (UnsupportedEncodingException uee) {
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
        }
    }


    /**
     * Sets the optional Metadata list of key/value pairs.
     */
    public void setMetadata( BID_Metadata metadata ) {
        myMetadata = metadata;
    }


    /**
     * A possible URL reference in a linked SDO case
     */
    public void setURL( URL uRL ) {
        myURL = uRL;
    }


    /**
     * A possible URL reference in a linked SDO case.
     * @param strURL the URL as a string; ignored if null.
     */
    public void setURL( String strURL ) throws MalformedURLException {
        // A null string keeps the current URL. A malformed one throws before myURL is changed.
        if(null!=strURL)
            myURL = new URL( strURL );
    }


    /**
     * sets the version number of this SDO Element XML implementation.
     */
    public void setVersion( String version ) {
        myVersion = version;
    }


    /**
     * Returns a human-readable description of this SDO Element.
     * @return a human-readable description of this SDO Element.
     */
    public String toString() {
        String str = "SDOElement:\n";
        str += "Version: " + getVersion() + "\n";
        // Datapart and signature are required here: a null value for either throws
        // NullPointerException.
        str += getSDODataPart().toString() + "\n";
        str += "SDOSignature: " + getSDOSignature().toString() + "\n";
        if ( myMetadata != null ) {
            str += getMetadata().toString() + "\n";
        }
        str += "URL: " + getURL() + "\n";
        str += "/SDOElement\n";
        return str;
    }


    /**
     * Compiles this SDO Element into an XML document.
     * @return byte array containing the XML representation of this class
     * @throws BIDException when parsing problems occur
     */
    public byte[] toXML() throws BIDException  {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            // Children are written in a fixed order: version, datapart, signature, metadata, URL,
            // stored data.
            bytesOut.write(SDOUtil.strToByteArray("<SDO>"));
            bytesOut.write(SDOUtil.strToByteArray("<BankID_SDOVersion>"));
            bytesOut.write(SDOUtil.strToByteArray(getVersion()));
            bytesOut.write(SDOUtil.strToByteArray("</BankID_SDOVersion>"));

            // The datapart may be absent from the XML, but the signature below may not; a null
            // signature throws NullPointerException.
            if(getSDODataPart()!=null)
                bytesOut.write(getSDODataPart().toXML());

            bytesOut.write(SDOUtil.strToByteArray("<SDOSignature>"));
            // The signature bytes are written raw; BID_PKCS7 has already removed their line
            // breaks.
            bytesOut.write(getSDOSignature().getSignature());
            bytesOut.write(SDOUtil.strToByteArray("</SDOSignature>"));

            if ( getMetadata() != null ) {
                bytesOut.write(getMetadata().toXML());
            }
            if ( getURL() != null ) {
                bytesOut.write(SDOUtil.strToByteArray("<LocationURL>"));
                bytesOut.write(SDOUtil.strToByteArray(getURL().toExternalForm()));
                bytesOut.write(SDOUtil.strToByteArray("</LocationURL>"));
            }
            if(isStoredInternally()) {
                bytesOut.write(SDOUtil.strToByteArray("<StoredData>"));
                try {
                    // Stored data goes out as one line of Base64. ISO-8859-1 carries the encoder's
                    // bytes through the String unchanged.
                    bytesOut.write(StringUtil.removeCRLF(new String(Base64Utility.encode(getData()), "ISO-8859-1")).getBytes("ISO-8859-1"));
                } catch (UnsupportedEncodingException uee) {
                    throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
                } catch (B64UException e) {
                    throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "Failed to Base64Encode the StoredData in BID_SDOElement: " + e.getMessage());
                }
                bytesOut.write(SDOUtil.strToByteArray("</StoredData>"));
            }
            bytesOut.write(SDOUtil.strToByteArray("</SDO>"));
        }
        catch (IOException ex) {
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "BID_SDOElement. IOException: " + ex.getMessage());
        }
        return bytesOut.toByteArray();
    }

}
