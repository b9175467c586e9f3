package no.quanevan.server.sdo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.util.SDOUtil;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.StringUtil;

/**
 * Representation of the SignatureElement object.
 *
 */

public class BID_SignatureElement {
	
	/**
	 * All four fields stay null after the no-argument constructor. toXML needs signature set, and
	 * it leaves out the other elements when they are null.
	 */
	private Date date;
	private BID_PKCS7 signature;
	private byte[] ocsp;
	private BID_PKCS7 timestamp;
	
	/**
	 * Creates a new  BID_SignatureElement
	 */
	public BID_SignatureElement(){
	}
	
	/**
	 * Creates a new  BID_SignatureElement, with date, signature, ocsp and timestamp
	 * @param date the date (signature timestamp)
	 * @param sig the signature
	 * @param ocsp the ocsp data
	 * @param timestamp the timestamp
	 */
	public BID_SignatureElement(Date date, BID_PKCS7 sig, byte[] ocsp, BID_PKCS7 timestamp){
		this.date = date;
		this.signature = sig;
		this.ocsp = ocsp;
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the date (signature timestamp)
	 * @return the date (signature timestamp)
	 */
	public Date getDate(){
		return date;
	}
	
	/**
	 * Returns the ocsp
	 * @return the ocsp
	 */
	public byte[] getOCSP(){
		return ocsp;
	}
	
	/**
	 * Returns the signature
	 * @return the signature
	 */
	public BID_PKCS7 getSignature(){
		return signature;
	}
	
	/**
	 * Returns the timestamp
	 * @return the timestamp
	 */
	public BID_PKCS7 getTimestamp(){
		return timestamp;
	}
	
	/**
	 * Sets the date
	 * @param date the date (signature timestamp)
	 */
	public void setDate(Date date){
		this.date = date;
	}
	
	/**
	 * Sets the date
	 * @param date the date (signature timestamp)
	 */
	public void setDate(String date){
		// SDOUtil.stringToDate parses the text that toXML writes with SDOUtil.dateToString.
		// BID_SDOBuilder passes null here when DateTime is absent or empty.
		this.date = SDOUtil.stringToDate(date);
	}
	
	/**
	 * Sets the ocsp. If <code>strOCSP</code> is null, 
	 * the ocsp is set to null.
	 * @param strOCSP the ocsp (base64 encoded)
	 * @throws BIDException
	 */
	public void setOCSP(String strOCSP) throws BIDException{
		// Null clears the value instead of failing. BID_SDOBuilder never passes null, because it
		// rejects a missing OCSPResponse before calling this.
		if(null == strOCSP){
			this.ocsp = null;		
			return;
		}
		try {
			// The text is the base64 content of OCSPResponse. ISO-8859-1 maps every char below 256
			// to one byte, so the base64 characters pass through unchanged. The field holds the
			// decoded bytes, and a decode failure surfaces as BIDException 18000.
			this.ocsp = Base64Utility.decode(strOCSP.getBytes("ISO-8859-1"));
		}catch (UnsupportedEncodingException  uee){
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
		}catch (B64UException e){
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"Failed to Base64Decode ocsp in BID_SignatureElement setOCSP: " + e.getMessage());
		}
	}
	
	/**
	 * Sets the <code>byte</code> representation of the ocsp
	 * @param ocsp the ocsp
	 */
	public void setOCSPRaw(byte[] ocsp){
		this.ocsp = ocsp;
	}
	
	/**
	 * Sets the signature
	 * @param signature the signature
	 */
	public void setSignature(BID_PKCS7 signature){
		this.signature = signature;
	}
	
	
	/**
	 * Sets the signature.
	 * @param signature the signature in pem format
	 */
	public void setSignature(String signature) throws BIDException{
		try {		
			// The PEM text reaches BID_PKCS7 as ISO-8859-1 bytes. The field is replaced only if
			// that constructor returns.
			this.signature = new BID_PKCS7(signature.getBytes("ISO-8859-1"));
		}catch (UnsupportedEncodingException  uee){
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
		}
	}
	
	/**
	 * Sets the timestamp
	 * @param timestamp the timestamp
	 */
	public void setTimestamp(BID_PKCS7 timestamp){
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Sets the timestamp.
	 * @param timestamp the timestamp in pem format
	 */
	public void setTimestamp(String timestamp) throws BIDException{
		try {		
			// Same conversion as setSignature(String). The field changes only when BID_PKCS7
			// accepts the bytes.
			this.timestamp = new BID_PKCS7(timestamp.getBytes("ISO-8859-1"));
		}catch (UnsupportedEncodingException  uee){
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
		}
	}
	
	
	/**
	 * Returns a string representation of the SDO signature element object
	<pre>
	  "SignatureElement:\n"+
	  "Date: " + [Date] + "\n"+
	  "Signature: " + [PEM-encoded signature] + "\n"+
	  "OCSP: " + [OCSP bytes as ISO-8859-1 text]+"\n" +
	  "Timestamp: " + [PEM-encoded timestamp] + "\n"
	</pre>
	 * @return a string representation of the SDO signature element object
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		
		try {
			String str = "SignatureElement:\n";
			str += "Date: " + getDate()+"\n";
			str += "Signature: " + getSignature()+"\n";
			// OCSP holds the raw decoded bytes, so this prints them as ISO-8859-1 text, not
			// base64. A null OCSP prints "OCSP: null".
			if(getOCSP() != null)
				str += "OCSP: " + new String(getOCSP(), "ISO-8859-1")+"\n";
			else
				str += "OCSP: " + getOCSP()+"\n";
			str += "Timestamp: "+getTimestamp()+"\n";
			return str;
		}catch (UnsupportedEncodingException  uee){
			// An encoding failure returns only this message, with none of the fields.
			return "UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
		}
		
	}
	
	/**
	 * Returns an XML encoded representation of this object.
	 * <pre>
	 * {@code
	 * <SignatureElement>
	 *   <DateTime>
	 *   	[Date]
	 *   </DateTime>
	 *   <SignatureDataAndDateTime>
	 *   	[PEM-encoded signature]
	 *   </SignatureDataAndDateTime>
	 *   <OCSPResponse>
	 *   	[base64 encoded OCSP]
	 *   </OCSPResponse>
	 *   <SignatureTimestampAuthority>
	 *   	[PEM-encoded timestamp]
	 *   </SignatureTimestampAuthority>
	 *   
	 * </SignatureElement>
	 * }
	 * </pre>
	 * @return an XML encoded representation of this object.
	 * @throws BIDException if something went wrong while BASE64 encoding the <code>OCSP</code> data
	 * or while writing to the <code>ByteArrayOutputStream</code>.
	 */
	public byte[] toXML() throws BIDException{	
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		try {
			bytesOut.write(SDOUtil.strToByteArray("<SignatureElement>"));
			
            // DateTime is written only when a date is set, matching BID_SDOBuilder, which treats
            // it as optional.
            if(getDate() != null){
            	bytesOut.write(SDOUtil.strToByteArray("<DateTime>"));
            	bytesOut.write(SDOUtil.strToByteArray(SDOUtil.dateToString(getDate())));
            	bytesOut.write(SDOUtil.strToByteArray("</DateTime>"));
            }
			
			bytesOut.write(SDOUtil.strToByteArray("<SignatureDataAndDateTime>"));
			// The signature is dereferenced without a null check, so it must be set before
			// calling. Its bytes are written exactly as BID_PKCS7 returns them.
			bytesOut.write(getSignature().getSignature());
			bytesOut.write(SDOUtil.strToByteArray("</SignatureDataAndDateTime>"));

			// A null OCSP leaves the element out, but BID_SDOBuilder rejects a SignatureElement
			// without OCSPResponse when reading it back.
			if(getOCSP() != null){
				bytesOut.write(SDOUtil.strToByteArray("<OCSPResponse>"));
				try {
					// The OCSP is base64-encoded with CR/LF removed, which keeps the element
					// content on one line. setOCSP reverses this step.
					bytesOut.write(StringUtil.removeCRLF(new String(Base64Utility.encode(getOCSP()), "ISO-8859-1")).getBytes("ISO-8859-1"));
				}catch (UnsupportedEncodingException  uee){
					throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
							"UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine");
				}catch (B64UException e){
					throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
							"Failed to Base64Encode the OCSPResponse in BID_SignatureElement: " + e.getMessage());
				}
				bytesOut.write(SDOUtil.strToByteArray("</OCSPResponse>"));
			}
			
			// The timestamp is optional here and in BID_SDOBuilder, which calls setTimestamp only
			// when the element is present.
			if(getTimestamp() != null){
				bytesOut.write(SDOUtil.strToByteArray("<SignatureTimestampAuthority>"));
				bytesOut.write(getTimestamp().getSignature());
				bytesOut.write(SDOUtil.strToByteArray("</SignatureTimestampAuthority>"));
			}
			
			bytesOut.write(SDOUtil.strToByteArray("</SignatureElement>"));
		} catch (IOException ex) {
			// Only IOException from the stream is wrapped here. The OCSP encoding errors above
			// already throw their own 18000 messages.
			throw new BIDException(18000, "Failed to parse SDO. Reason: (%1)", 
					"BID_SignatureElement. IOException: " + ex.getMessage());
		}
		
		return bytesOut.toByteArray();
	}
}
