package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOUtil;

/**
 * Representation of the SignatureList object.
 * 
 */

public class BID_SignatureList {
	
	/**
	 * Vector keeps insertion order. toXML writes elements in that order, and BID_SDOBuilder adds
	 * them back in document order.
	 */
	private Vector<BID_SignatureElement> signatureList = null;
	
	/**
	 * Creates a new BID_SignatureList.
	 */
	public BID_SignatureList(){
		signatureList = new Vector<BID_SignatureElement>();
	}
	
	/**
	 * Creates a new BID_SignatureList with <code>theElement</code> as element.
	 * @param theElement the element to be added to the list
	 */
	public BID_SignatureList(BID_SignatureElement theElement){
		signatureList = new Vector<BID_SignatureElement>();
		addSignatureElement(theElement);
	}
	
	/**
	 * Adds <code>theElement</code> to the list.
	 * @param theElement the element to be added to the list
	 */
	public void addSignatureElement(BID_SignatureElement theElement){
		signatureList.addElement(theElement);
	}
	
	/**
	 * Returns the number of elements in this list.
	 * @return the number of elements in this list.
	 */
	public int size(){
		return signatureList.size();
	}
	/**
	 *  Returns the element at the specified position in this list.
	 *  @param index index of SignatureElement to return
	 *  @return the SignatureElement at the specified position in this list
	 */
	public BID_SignatureElement getElementAt(int index){
		// Throws ArrayIndexOutOfBoundsException when index is negative or not below size().
		return signatureList.elementAt(index);
	}
	
	/**
	 * Returns the first component of this list
	 * @return the first component of this list
	 */
	public BID_SignatureElement firstElement(){
		// Throws NoSuchElementException when the list is empty.
		return signatureList.firstElement();
	}
	
	/**
	 * Returns a string representation of this signaturelist
<pre>
"Signaturelist:\n" +
[""BID_SignatureElement.toString()""]
</pre>	
	 * @return a string representation of this signaturelist
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		String str = "Signaturelist:\n";

		Enumeration<BID_SignatureElement> enumer = signatureList.elements();
		BID_SignatureElement curr = null;
		while(enumer.hasMoreElements()){
			curr = enumer.nextElement();
			// Elements are joined with no separator; each element's own toString ends with "\n".
			str = str + curr.toString();
		}

		return str;
	}
	
	/**
	 * Returns an enumeration of the components of this vector
	 * @return an enumeration of the components of this vector, null if there is no underlying list
	 */
	public Enumeration<BID_SignatureElement> elements(){
		if(signatureList != null)
			return signatureList.elements();
		else
			return null;
	}
	
	/**
	 * Returns an XML encoded representation of this object.
	 * <pre>
	 * <SignatureList>
	 * 	[""BID_SignatureElement.toXML()""]
	 * </SignatureList>
	 * </pre>
	 * @return an XML encoded representation of this object.
	 * @throws BIDException if IOException was throwed while processing 
	 */
	public byte[] toXML() throws BIDException{	
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			// An empty list writes "<SignatureList></SignatureList>", which BID_SDOBuilder rejects
			// as a missing SignatureElement.
			bytesOut.write(SDOUtil.strToByteArray("<SignatureList>"));
	
			Enumeration<BID_SignatureElement> enumer = signatureList.elements();
			BID_SignatureElement curr = null;
			while(enumer.hasMoreElements()){
				curr = enumer.nextElement();
				// A BIDException from an element passes through unchanged; only IOException is
				// wrapped below.
				bytesOut.write(curr.toXML());
			}
			bytesOut.write(SDOUtil.strToByteArray("</SignatureList>"));
		} catch (IOException ex) {
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"BID_SignatureList. IOException: " + ex.getMessage());
		}
		
		return bytesOut.toByteArray();
	}
}
