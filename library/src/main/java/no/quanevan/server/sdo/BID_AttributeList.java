package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOUtil;

/**
 * Ordered list of metadata name/value pairs. Nothing checks for existing names, so duplicate names
 * are kept, and insertion order is preserved in toString and toXML.
 */
public class BID_AttributeList {

    private Vector<BID_NameValuePair> list;

    /**
     * Creates an empty list with an initial capacity of 3 elements.
     */
    public BID_AttributeList () {
        // Capacity 3 is only a sizing hint; the Vector grows as more pairs are added.
        list = new Vector<BID_NameValuePair>( 3 );
    }


    /**
     * Creates a new list, populated with the given name and value. Size is 1.
     */
    public BID_AttributeList ( String strName, String strValue ) {
        list = new Vector<BID_NameValuePair>( 3 );
        addNameValuePair( strName, strValue );
    }


    /**
     * Adds the given name and value pair to the list.
     */
    public void addNameValuePair ( BID_NameValuePair pair ) {
        list.addElement( pair );
    }


    /**
     * Creates a new BID_NameValuePair with the given name and value and adds
     * it to the list.
     */
    public void addNameValuePair ( String strName, String strValue ) {
        list.addElement( new BID_NameValuePair ( strName, strValue ) );
    }


    /**
     * Prints a human readable representation of this list
     *
     * @return a human readable represenation of this list
     */
    public String toString () {
        String str = "Attributelist:\n";
        BID_NameValuePair attr = null;
        Enumeration<BID_NameValuePair> enumer = list.elements();
        while ( enumer.hasMoreElements() ) {
            attr = enumer.nextElement();
            str += "Name: " + attr.getName();
            str += "\nValue: " + attr.getValue() + "\n";
        }
        return str;
    }


    /**
     * Compiles this list of name/value pairs into an XML document.
     *
     * @return the XML representation of this object
     * @throws BIDException when parsing problems occur
     */
    public byte[] toXML() throws BIDException  {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            // For one pair ("a", "1") the output is
            // <MetaAttributeList><NameValuePair><Name>a</Name><Value>1</Value></NameValuePair></MetaAttributeList>.
            // An empty list gives just the outer tags.
            bytesOut.write(SDOUtil.strToByteArray("<MetaAttributeList>"));
            BID_NameValuePair attr = null;
            Enumeration<BID_NameValuePair> enumer = list.elements();
            while ( enumer.hasMoreElements() ) {
                bytesOut.write(SDOUtil.strToByteArray("<NameValuePair>"));
                attr = enumer.nextElement();
                bytesOut.write(SDOUtil.strToByteArray("<Name>"));
                // Name and value are copied between the tags exactly as they are; their characters
                // pass through unchanged.
                bytesOut.write(SDOUtil.strToByteArray(attr.getName()));
                bytesOut.write(SDOUtil.strToByteArray("</Name>"));
                bytesOut.write(SDOUtil.strToByteArray("<Value>"));
                bytesOut.write(SDOUtil.strToByteArray(attr.getValue()));
                bytesOut.write(SDOUtil.strToByteArray("</Value>"));
                bytesOut.write(SDOUtil.strToByteArray("</NameValuePair>"));
            }
            bytesOut.write(SDOUtil.strToByteArray("</MetaAttributeList>"));
        }
        catch (IOException ex) {
            // ByteArrayOutputStream does not fail on write, but write(byte[]) declares
            // IOException, so it must be caught.
            throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", "BID_AttributeList. IOException: " + ex.getMessage());
        }
        return bytesOut.toByteArray();
    }


    /**
     * Returns the size of this metadata name/value pair list.
     *
     * @return the size of this metadata name/value pair list
     */
    public int size() {
        return list.size();
    }


    /**
     * Returns the name/value pair in the list at the given index.
     *
     * @param index where relative to the beginning of this list
     * @return the name/value pair in the list at the given index.
     */
    public BID_NameValuePair getElementAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
        return list.elementAt( index );
    }


    /**
     * Returns the first name/value pair in this list.
     *
     * @return the first name/value pair in this list
     */
    public BID_NameValuePair firstElement() {
        // Throws NoSuchElementException on an empty list rather than returning null.
        return list.firstElement();
    }


    /**
     * Returns an enumerator of all the name/value pair elements in
     * this list. Null if the internal list is null.
     *
     * @return enumerator of all the name/value pair elements in
     * this list. Null if the internal list is null.
     */
    public Enumeration<BID_NameValuePair> elements () {
        if(list!=null)
            return list.elements();
        return null;
    }

}
