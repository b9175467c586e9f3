package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.BID_SDOBuilder;
import no.quanevan.server.sdo.util.SDOUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;

/**
 * Ordered list of SDO elements, written out as a single <SDOList> document.
 */
public class BID_SDO {

    private Vector<BID_SDOElement> mySDOList;


    /**
     * Creates an empty SDO structure. Use add and setters to build your request.
     */
    public BID_SDO() {
        mySDOList = new Vector<BID_SDOElement>();
    }


    /**
     * Convenience constructor that adds a single element to the SDO.
     */
    public BID_SDO( BID_SDOElement theElement ) {
        mySDOList = new Vector<BID_SDOElement>();
        addSDOElement( theElement );
    }


    /**
     * Convenience constructor that will parse a byte array into a BID_SDO.
     */
    public BID_SDO( byte[] theXML ) throws BIDException {
        mySDOList = new Vector<BID_SDOElement>();
        BID_SDOBuilder builder = new BID_SDOBuilder();
        try {
            // ISO-8859-1 maps each byte to exactly one char, so every input byte reaches the
            // builder unchanged.
            builder.buildSDO( this, new String( theXML, "ISO-8859-1" ) );
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support ISO-8859-1, so this branch is not expected to run.
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
        }
    }


    /**
     * Returns the size of the internal SDO Element list.
     *
     * @return the size of the internal SDO Element list.
     */
    public int size() {
        return mySDOList.size();
    }


    /**
     * Adds a SDO element to this SDO object.
     */
    public void addSDOElement( BID_SDOElement theElement ) {
        mySDOList.addElement( theElement );
    }


    /**
     * Retrieves an element at a specified index. The index is relative to the
     * beginning of the list.
     *
     * @param index where relative to the beginning of the list
     * @return returns the BID_SDOElement at the given index.
     */
    public BID_SDOElement getElementAt( int index ) {
        return mySDOList.elementAt( index );
    }


    /**
     * Returns the first element in the internal SDO element list.
     *
     * @return the first element in the internal SDO element list.
     */
    public BID_SDOElement firstElement() {
        return mySDOList.firstElement();
    }


    /**
     * Returns a human readable representation of this SDO
     */
    public String toString() {
        String str = "BANKID_SDO:\n";

        Enumeration<BID_SDOElement> enumer = mySDOList.elements();
        BID_SDOElement element = null;
        while ( enumer.hasMoreElements() ) {
            element = enumer.nextElement();
            str += element.toString();
        }
        str += "/BANKID_SDO\n";
        return str;
    }


    /**
     * @return null if the internal SDOElement list is null, otherwise returns
     * an enumeration of BID_SDOElements in this SDO structure.
     */
    public Enumeration<BID_SDOElement> elements() {
        if(mySDOList!=null)
            return mySDOList.elements();
        return null;
    }


    /**
     * Compiles this SDO into an XML document.
     *
     * @return the XML document representation of this object
     * @throws BIDException when parsing problems occur
     */
    public byte[] toXML() throws BIDException  {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            bytesOut.write(SDOUtil.strToByteArray("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
            bytesOut.write(SDOUtil.strToByteArray("<SDOList xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"BankID_SDO_099.xsd\">"));

            BID_SDOElement element = null;
            Enumeration<BID_SDOElement> enumer = mySDOList.elements();
            // Elements are written in list order; an empty list gives an <SDOList> with no
            // children.
            while ( enumer.hasMoreElements() ) {
                element = enumer.nextElement();
                bytesOut.write(element.toXML());
            }
            bytesOut.write(SDOUtil.strToByteArray("</SDOList>"));
        }
        catch (IOException ex) {
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "IOException: " + ex.getMessage());
        }
        return bytesOut.toByteArray();
    }

    /**
     * Compiles this SDO into a Base64Encoded XML document.
     *
     * @return the Base64-Encoded XML document representation of this object
     */
    public String toBase64XML() throws BIDException {
        try {
            byte[] b64SDOXml = Base64Utility.encode(toXML());
            // Base64 output is ASCII, so decoding it as ISO-8859-1 is exact. Any line breaks are
            // removed to give a single-line string.
            return StringUtil.removeCRLF(new String( b64SDOXml, "ISO-8859-1" ));
        } catch (UnsupportedEncodingException ce) {
            throw new BIDException(18001, "Failed to Base64Encode SDO. Reason: (%1)",  "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
        } catch (B64UException ce) {
            throw new BIDException(18001, "Failed to Base64Encode SDO. Reason: (%1)",  "Failed to Base64-encode BID_SDO xml bytes: " + ce.getMessage());
        }
    }


    /**
     * Useful method to add data after creation when internal data is desired.
     *
     * @param signedData the signed data byte array
     */
    public void addDataRaw( byte[] signedData ) {
        // On an empty SDO, getElementAt throws ArrayIndexOutOfBoundsException before this check.
        // The check only covers a null element stored at index 0.
        BID_SDOElement sdoElement = getElementAt(0);
        if (null == sdoElement) return;
        sdoElement.setDataRaw(signedData);
    }
    /**
     * Sets the metadata description of the first element, creating the
     * metadata if needed.
     *
     * @param sdoDescription the description field
     */
    public void addDescription( String sdoDescription ) {
        // A null description leaves the SDO unchanged. An empty SDO or a null first element throws
        // here.
        if (null == sdoDescription) return;
        BID_SDOElement sdoElement = getElementAt(0);
        BID_Metadata sdoMetaData = sdoElement.getMetadata();
        if (null == sdoMetaData) {
            sdoMetaData = new BID_Metadata();
            sdoElement.setMetadata(sdoMetaData);

        }
        sdoMetaData.setDescription(sdoDescription);
    }

}
