/*
 * Parses SDO XML text into a BID_SDO using plain substring search instead of an XML parser, so
 * tags must appear exactly as "<Name>" with no attributes, spaces or namespace prefixes. buildSDO
 * splits the input into <SDO> blocks with getAllSubElements. buildSDOElements then reads each
 * block's leaf values with getElementData (the inner text only). It hands nested blocks from
 * getElement (tags included) down through data part, signature list, signature element and
 * metadata builders. A missing or empty mandatory value raises BIDException 13000 with the element
 * and parent names as parameters, while an optional one becomes null. The builder keeps no state
 * between calls.
 */
package no.quanevan.server.sdo.util;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Vector;

import no.quanevan.server.exception.BIDException;
import no.quanevan.server.sdo.BID_AttributeList;
import no.quanevan.server.sdo.BID_Datapart;
import no.quanevan.server.sdo.BID_Metadata;
import no.quanevan.server.sdo.BID_NameValuePair;
import no.quanevan.server.sdo.BID_SDO;
import no.quanevan.server.sdo.BID_SDOElement;
import no.quanevan.server.sdo.BID_SignatureElement;
import no.quanevan.server.sdo.BID_SignatureList;

/**
 * Creates {@link BID_SDO} from XML string.
 *
 */
public class BID_SDOBuilder {
	
		public BID_SDOBuilder(){
		}
		
		/**
		 * Build SDO from the <code>xml</code> string. If an optional element is missing
		 * or empty in the <code>xml</code> string, the property will be set to <code>null</code>.
		 * If this is the case for one of the mandatory properties, a <code>BIDException</code> will be thrown.
		 * 
		 * @param sdo the SDO to which the parsed elements are added
		 * @param xml the xml string
		 * @throws BIDException if <code>xml</code> string can not be parsed for mandatory property
		 */
		public void buildSDO(BID_SDO sdo, String xml) throws BIDException{
			// Each returned string is a whole "<SDO>...</SDO>" block, tags included; null means no
			// opening tag or no closing tag after it.
			String[] sdoElements = getAllSubElements(xml, "SDO");
			if(null == sdoElements || sdoElements.length == 0){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SDO");
				errParams.add("SDOList");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			
			// All elements are built before any is added, so an exception from any block leaves
			// the passed sdo untouched.
			BID_SDOElement[] sdos = buildSDOElements(sdoElements);
			
			for (int i = 0; i < sdos.length; i++) {
				sdo.addSDOElement(sdos[i]);
			}
		}
		
		private BID_SDOElement[] buildSDOElements(String[] sdoSubstrings) throws BIDException{			
			Vector<BID_SDOElement> sdoElementList = new Vector<BID_SDOElement>(); 
			
			for (int i = 0; i < sdoSubstrings.length; i++) {
				String sub = sdoSubstrings[i];
				
				// Every lookup in the block starts at index 0, so the first matching tag anywhere
				// in the block is used, even one lying inside a nested element.
				String bankidSDOVersion = getElementData(getStartElement("BankID_SDOVersion"), 
						getEndElement("BankID_SDOVersion"), 0, sub);
				
				String sdoSignature = getElementData(getStartElement("SDOSignature"), getEndElement("SDOSignature"), 0, sub);
				String locationURL = getElementData(getStartElement("LocationURL"), getEndElement("LocationURL"), 0, sub);
				String storedData = getElementData(getStartElement("StoredData"), getEndElement("StoredData"), 0, sub);
				
				// getElement keeps the enclosing tags; if the SDODataPart block is absent,
				// buildSDODatapart receives null and throws the missing-element error itself.
				BID_Datapart sdoDataPart = buildSDODatapart(
							getElement(getStartElement("SDODataPart"), getEndElement("SDODataPart"), 0, sub));
				BID_Metadata metaData = buildMetaDataElement(
						getElement(getStartElement("Metadata"), getEndElement("Metadata"), 0, sub));
				
				
				BID_SDOElement current = new BID_SDOElement();
				
				// bankidSDOVersion
				if(null == bankidSDOVersion || "".equals(bankidSDOVersion)){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("BankID_SDOVersion");
					errParams.add("SDO");
					throw new BIDException(13000, 
							"Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.", errParams);
				}
				current.setVersion(bankidSDOVersion);
				
				// sdoSignature
				if(null == sdoSignature || "".equals(sdoSignature)){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("SDOSignature");
					errParams.add("SDO");
					throw new BIDException(13000, 
							"Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.", errParams);
				}
				current.setSDOSignature(sdoSignature);
				
				// locationURL
				try{
					// A MalformedURLException from setURL is rewrapped as error 13000, with the
					// exception message passed as the third parameter "(%3)".
					current.setURL(locationURL);
				}catch(MalformedURLException e){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("LocationURL");
					errParams.add("SDO");
					errParams.add(e.getMessage());
					throw new BIDException(13000, 
							"Creating BID_SDO from xml failed. (%1) element in (%2) element is invalid. Reason: (%3)", errParams);
				}
				// storedData
				current.setData(storedData);
				
				// sdoDataPart (mandatory)
				if(null == sdoDataPart){
					ArrayList<String> errParams = new ArrayList<String>();
					errParams.add("SDODataPart");
					errParams.add("SDO");
					throw new BIDException(13000, 
							"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
				}
				current.setSDODataPart(sdoDataPart);
				
				// metaData
				current.setMetadata(metaData);
				
				sdoElementList.addElement(current);
			}
			
			// Only reachable when the input array is empty, and reports the same error buildSDO
			// uses for a missing SDO.
			if(sdoElementList.size() == 0){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SDO");
				errParams.add("SDOList");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			
			// The copy keeps document order, so sdos[0] is the first <SDO> block in the xml.
			BID_SDOElement[] sdoElements = new BID_SDOElement[sdoElementList.size()];
			for (int i = 0; i < sdoElementList.size(); i++){
				sdoElements[i] = sdoElementList.elementAt(i);
			}
			
			return sdoElements;
		}

		/**
		 * All four parts are extracted before any check runs, and the signature list is built
		 * first. For example, a data part with an empty HashedData and a SignatureList lacking
		 * SignatureElement children fails with the SignatureElement error, not the HashedData one.
		 */
		private BID_Datapart buildSDODatapart(String datapartSubstring) throws BIDException{			
			if(null == datapartSubstring){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SDODataPart");
				errParams.add("SDO");
				throw new BIDException(13000,
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			BID_Datapart sdoDatapart = new BID_Datapart();
			
			// hashedData (mandatory)
			String hashedData = getElementData(getStartElement("HashedData"),
					getEndElement("HashedData"), 0, datapartSubstring);
			
			
			// dataType (mandatory)
			String dataType = getElementData(getStartElement("DataType"), getEndElement("DataType"), 0, datapartSubstring);
			
			// policy (mandatory)
			String policy = getElementData(getStartElement("Policy"), getEndElement("Policy"), 0, datapartSubstring);
			
			// signaturelist (mandatory)
			BID_SignatureList signatureList = buildSignatureList(
					getElement(getStartElement("SignatureList"), getEndElement("SignatureList"), 0, datapartSubstring));
			
			// HashedData
			if(null == hashedData || "".equals(hashedData)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("HashedData");
				errParams.add("SDODataPart");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.", errParams);
			}
			
			// dataType (mandatory)
			if(null == dataType || "".equals(dataType)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("DataType");
				errParams.add("SDODataPart");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.", errParams);
			}
			
			// policy (mandatory)
			if(null == policy || "".equals(policy)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("Policy");
				errParams.add("SDODataPart");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is empty.", errParams);
			}
			sdoDatapart.setHash(hashedData);
			sdoDatapart.setDatatype(dataType);
			sdoDatapart.setPolicy(policy);
			
			// signatureList
			sdoDatapart.setSignatureList(signatureList);

			return sdoDatapart;
		}
		
		/**
		 * Receives the full "<SignatureList>...</SignatureList>" block, or null when the tag is
		 * absent. Each SignatureElement child is built in document order, and the first invalid
		 * child aborts the whole list.
		 */
		private BID_SignatureList buildSignatureList(String signatureListSubstring) throws BIDException{

			if(null == signatureListSubstring){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SignatureList");
				errParams.add("SDODataPart");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			String[] signatureElements = getAllSubElements(signatureListSubstring, "SignatureElement");
			if(null == signatureElements || signatureElements.length == 0){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SignatureElement");
				errParams.add("SignatureList");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			BID_SignatureList signatureList = new BID_SignatureList();
			for (int i = 0; i < signatureElements.length; i++) {
				BID_SignatureElement current = buildSignatureElement(signatureElements[i]);
				signatureList.addSignatureElement(current);
			}
			
			return signatureList;
		}
		
		/**
		 * DateTime and SignatureTimestampAuthority are optional here, but OCSPResponse is required
		 * even though BID_SignatureElement itself accepts a null ocsp. Every value is extracted
		 * before validation, so a missing SignatureDataAndDateTime is reported ahead of a missing
		 * OCSPResponse.
		 */
		private BID_SignatureElement buildSignatureElement(String signatureElementSubstrings) throws BIDException{
			if(null == signatureElementSubstrings || "".equals(signatureElementSubstrings)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SignatureElement");
				errParams.add("SignatureList");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			
			BID_SignatureElement signatureElement = new BID_SignatureElement();
			
			// date (optional)
			String datetime = getElementData(getStartElement("DateTime"), getEndElement("DateTime"), 0, signatureElementSubstrings);
			
			// sigDataAndDatetime (mandatory)
			String sigDataAndDatetime = getElementData(getStartElement("SignatureDataAndDateTime"),
					getEndElement("SignatureDataAndDateTime"), 0, signatureElementSubstrings);
			
			// ocsp (mandatory)
			String ocsp = getElementData(getStartElement("OCSPResponse"),
					getEndElement("OCSPResponse"), 0, signatureElementSubstrings);
			
			// timestamp (optional)
			String timestamp = getElementData(getStartElement("SignatureTimestampAuthority"),
					getEndElement("SignatureTimestampAuthority"), 0, signatureElementSubstrings);
			
			// sigDataAndDatetime (mandatory)
			if(null == sigDataAndDatetime || "".equals(sigDataAndDatetime)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("SignatureDataAndDateTime");
				errParams.add("SignatureElement");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			
			// ocsp
			if(null == ocsp || "".equals(ocsp)){
				ArrayList<String> errParams = new ArrayList<String>();
				errParams.add("OCSPResponse");
				errParams.add("SignatureElement");
				throw new BIDException(13000, 
						"Creating BID_SDO from xml failed. (%1) element in (%2) element is missing.", errParams);
			}
			// The date string goes to SDOUtil.stringToDate even when DateTime was absent and the
			// value is null.
			signatureElement.setDate(datetime);
			// The signature text is turned into ISO-8859-1 bytes and wrapped in BID_PKCS7.
			signatureElement.setSignature(sigDataAndDatetime);
			// setOCSP base64-decodes the text, and a decoding failure surfaces as BIDException
			// 18000 rather than 13000.
			signatureElement.setOCSP(ocsp);
			
			// timestamp
			if(null != timestamp) signatureElement.setTimestamp(timestamp);
			
			return signatureElement;
		}
		
		/**
		 * Metadata is optional: with no <Metadata> block, null is returned and set on the SDO
		 * element.
		 */
		private BID_Metadata buildMetaDataElement(String metaDataSubstring){
			if(null == metaDataSubstring){
				return null;
			}
			BID_Metadata metaData = new BID_Metadata();
			
			// keywords (optional)
			String keywords = getElementData(getStartElement("Keywords"),
					getEndElement("Keywords"), 0, metaDataSubstring);

			// A Keywords or Description value that is missing or empty is stored as null without
			// error.
			String desc = getElementData(getStartElement("Description"), 
					getEndElement("Description"), 0, metaDataSubstring);
			
			BID_AttributeList attlist = 
				buildAttributeList(getElement(getStartElement("MetaAttributeList"), getEndElement("MetaAttributeList"), 0, metaDataSubstring));
			
			// keywords
			metaData.setKeywords(keywords);
			
			// description
			metaData.setDescription(desc);
			
			// metaAttributeList
			metaData.setAttributeList(attlist);
			
			return metaData;
		} 
		
		/**
		 * Returns null both when the MetaAttributeList block is absent and when it has no
		 * NameValuePair children, so an empty list is never produced.
		 */
		private BID_AttributeList buildAttributeList(String attributeListSubstring){
			if(null == attributeListSubstring){
				return null;
			}
			String[] nameValuePairs = getAllSubElements(attributeListSubstring, "NameValuePair");
			if(null == nameValuePairs || nameValuePairs.length == 0){
				return null;
			}
			BID_AttributeList attributeList = new BID_AttributeList();
			for (int i = 0; i < nameValuePairs.length; i++) {
				BID_NameValuePair current = buildNameValuePair(nameValuePairs[i]);
				attributeList.addNameValuePair(current);
			}
			
			return attributeList;
		}
		
		/**
		 * Name and Value are not validated, so either may be null in the resulting pair.
		 */
		private BID_NameValuePair buildNameValuePair(String namevaluepair){
			if(null == namevaluepair){
				return null;
			}
			BID_NameValuePair nameValuePair = new BID_NameValuePair();
			String name = getElementData(getStartElement("Name"), getEndElement("Name"), 0, namevaluepair);
			String value = getElementData(getStartElement("Value"), getEndElement("Value"), 0, namevaluepair);
			
			nameValuePair.setName(name);
			nameValuePair.setValue(value);
				
			return nameValuePair;
		}

		/**
		 * Builds the literal tag text, for example "Policy" gives "<Policy>" and getEndElement
		 * gives "</Policy>".
		 */
		private String getStartElement(String elementName){
			return (new StringBuffer("<").append(elementName).append(">")).toString();
		}
		private String getEndElement(String elementName){
			return (new StringBuffer("</").append(elementName).append(">")).toString();
		}
		
		/**
		 * Returns only the text between the tags. Example: searching "<A>x</A>" for "<A>" finds
		 * sIndex 0, which moves to 3; "</A>" is found at 4, so substring(3, 4) yields "x".
		 */
		private String getElementData(String startelem, String endElem, int startAtIndex, String tosearch){
			int sIndex = tosearch.indexOf(startelem, startAtIndex);
			if(sIndex == -1){
				return null;
			}

			sIndex += startelem.length();
			// The first closing tag after the content ends the data, so same-named elements must
			// not nest. If no closing tag follows, null is returned.
			int eIndex = tosearch.indexOf(endElem, sIndex);
			if(eIndex == -1){
				return null;
			}
			String resultData = tosearch.substring(sIndex, eIndex);

			// Empty content is folded into null, so callers cannot tell "<A></A>" from a missing
			// element.
			if("".equals(resultData))
				return null;

			return resultData;
		}
		
		/**
		 * Collects every child block in order, each including its own tags, and returns null
		 * instead of an empty array when none is found.
		 */
		private String[] getAllSubElements(String parent, String child){
			Vector<String> list = new Vector<String>();
			
			String startChildElement = getStartElement(child);
			String endChildElement = getEndElement(child);

			String target = null;
			
			boolean keepSearching = true;
			int index = 0;
			while(keepSearching && index != -1){
				target = getElement(startChildElement, endChildElement, index, parent);
				if(null == target)
					break;
				
				list.addElement(target);
				// After each match the search index moves just past the first closing tag found
				// from the previous index. Example: in "<L><E>a</E><E>b</E></L>" with child "E",
				// the first "</E>" is at 7, so index becomes 11 and "<E>b</E>" is found next. Then
				// index becomes 19, and the third search returns null, ending the loop with two
				// blocks.
				index = parent.indexOf(endChildElement, index) + endChildElement.length();
			}
			
			if(null == list || list.isEmpty())
				return null;
			
			String[] children = new String[list.size()];			
			for (int i = 0; i < list.size(); i++) {
				children[i] = list.elementAt(i);
			}
			return children;
		}
		
		/**
		 * Unlike getElementData, this keeps both tags. In "<L><E>a</E></L>", searching for "E"
		 * gives sIndex 3 and eIndex 7, returning substring(3, 11), which is "<E>a</E>". Same-named
		 * nested elements are cut at the first closing tag.
		 */
		private String getElement(String startelem, String endElem, int startAtIndex, String tosearch){
			int sIndex = tosearch.indexOf(startelem, startAtIndex);
			if(sIndex == -1){
				return null;
			}

			int eIndex = tosearch.indexOf(endElem, sIndex);
			if(eIndex == -1){
				return null;
			}

			return tosearch.substring(sIndex, eIndex + endElem.length());
		}
	}
