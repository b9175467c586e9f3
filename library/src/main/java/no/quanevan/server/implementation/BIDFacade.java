package no.quanevan.server.implementation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.components.SEID_SignatureElement;
import no.quanevan.bankid.seid.sdo.components.SEID_ValuePair;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.bankid.server.xml.BIDXML;
import no.quanevan.bankid.server.xml.XMLDSIGHandler;
import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.InitSessionHandler;
import no.quanevan.server.handlers.MessageProtector;
import no.quanevan.server.handlers.MobileHandler;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.OCSPHandlerSign2;
import no.quanevan.server.handlers.SEIDSDOHandler;
import no.quanevan.server.handlers.ServiceHostHandler;
import no.quanevan.server.handlers.SignHandler;
import no.quanevan.server.handlers.TransactionHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.inputvalidators.AddSDOSignatureInputValidator;
import no.quanevan.server.inputvalidators.CreateDynamicSDOInputValidator;
import no.quanevan.server.inputvalidators.CreateSDOInputValidator;
import no.quanevan.server.inputvalidators.CreateSDOSealInputValidator;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.sdo.seid.validator.SEIDSDOValidator;
import no.quanevan.server.serialsigning.SealAndMetadataIncrementBuilder;
import no.quanevan.server.serialsigning.ValidationIncrementBuilder;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.ASN1Util;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.ByteUtils;
import no.quanevan.server.util.CryptoUtil;
import no.quanevan.server.util.EmptyInputValidator;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.URLEncodedNamedValues;
import no.quanevan.server.util.URLUtils;
import no.quanevan.server.util.Util;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.BIDSessionData;
import no.quanevan.server.vos.CMSFormat;
import no.quanevan.server.vos.CertificateInfo;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.DynamicSDOData;
import no.quanevan.server.vos.InitSessionInfo;
import no.quanevan.server.vos.MobileInfo;
import no.quanevan.server.vos.OCSPFormat;
import no.quanevan.server.vos.PKCS7Info;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;
import no.quanevan.server.vos.SecureChannelInfo;
import no.quanevan.server.vos.SignatureAndData;
import no.quanevan.server.vos.TransactionAndStatus;
import no.quanevan.server.vos.XMLDSIG;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Class for exporting behavior to clients interested on getting functionality from the BID Provider.
 * Outbound calls to the BID Provider are to be done through methods in this class
 *
 */
public class BIDFacade {

	/**
	 * One facade serves one merchant: every signing, verification and OCSP call below takes its
	 * keys, certificates, chains, slot and key labels from this context. Other callers are never
	 * mixed in.
	 */
	private MerchantContext context = null;
	private BIDLogger logger = null;


	/**
	 * Instantiate the BIDFacade using the MerchantContext
	 * @param aContext
	 * The MerchantContext identifying the Merchant who requested the BIDFacade
	 */
	protected BIDFacade(MerchantContext aContext) {
		context = aContext;
		// The context is dereferenced here, so a null context fails at construction rather than on
		// first use.
		logger = context.getLogger();
	}


	/**
	 * Static method for getting the version of the current bankIdServer and platform the bankIdServer is running on.
	 * The version returned is constructed in the following order:
	 * [bankIdServerType=xxx][bankIdServerVersion=xxx][platform=xxx (xxx)*][arch=xxx][bouncyCastleVersion=xxx][javaCompileVersion=xxx][javaVersion=xxx]
	 * Note, some of the fields may fail with an ERROR string if unable to generate info.
	 * The Platform value will be the following built string NAME, VERSION, PATCH. Patch is only added if it exists
	 * @return The version info
	 */
	public static String getVersionInfo(){
		// Each field is appended separately, so a failed property read only turns that one field
		// into an ERROR entry and the rest still follow. System.getProperty may throw
		// SecurityException when a security manager denies access, which is what the try blocks
		// absorb. Example with os.name "X", os.version "Y" and no patch level: "[platform=X (Y)
		// ]". The trailing space stays because the patch string is empty.
		StringBuilder versionInfo = new StringBuilder();
		//Append Server Type
		versionInfo.append("[bankIdServerType=").append("Java").append("]");
		//Append Server Version
		versionInfo.append("[bankIdServerVersion=").append("5.3.3").append("]");
		//Append Platform
		try {
			versionInfo.append("[platform=").append(System.getProperty("os.name"));
			versionInfo.append(" (").append(System.getProperty("os.version")).append(") ");
			// Defaults to an empty string, so a JVM without this property still yields a
			// well-formed platform field.
			versionInfo.append(System.getProperty("sun.os.patch.level",""));
			versionInfo.append("]");
		} catch (Exception e) {
			versionInfo.append("[platform=ERROR,").append(e.getLocalizedMessage()).append("]");
		}
		//Append Architecture System.getProperty("os.arch")
		try {
			versionInfo.append("[arch=").append(System.getProperty("os.arch")).append("]");
		} catch (Exception e) {
			versionInfo.append("[arch=ERROR,").append(e.getLocalizedMessage()).append("]");
		}
		//Bouncy castle Version
		// Not guarded like the other fields. The provider must already be registered under the
		// name "BC", because Security.getProvider returns null for an unknown name and getVersion
		// would then throw.
		versionInfo.append("[bouncyCastleVersion=").append(Security.getProvider(JServerConstants.PROVIDER_BC).getVersion()).append("]");
		//Java BUild Version
		versionInfo.append("[javaCompileVersion=").append(Util.getCompileVersion()).append("]");
		//running Java version
		try {
			versionInfo.append("[javaVersion=").append(System.getProperty("java.version")).append("]");
		} catch (Exception e) {
			versionInfo.append("[javaVersion=ERROR,").append(e.getLocalizedMessage()).append("]");
		}

		return versionInfo.toString();
	}

	/**
	 *
	 * Creates XMLDSIG structure based on XMLDoc input that should conform to the valid XML markup language.
	 *
	 * @param c14nXMLOrder
	 * 				A valid format XML string that is to be created as an XMLDSIG for the current Merchant.
	 * @return
	 * 			XMLDSIG a class containing the XMLDSIG document
	 * @throws BIDException
	 * 	- 19017-Invalid Merchant: The method is only accessible by the RA role
	 * <br>- 19017-Input is Null: The input c14nXMLOrder is null or empty
	 */
	public XMLDSIG createXMLDSIG(String c14nXMLOrder) throws BIDException {
		logger.debug("createXMLDSIG - Start");
		XMLDSIG dsig;
		// The blank check runs before the RA check, so empty input from a non-RA merchant is
		// reported as an input error. Both cases use code 19017.
		if (StringUtil.isBlank(c14nXMLOrder)) {
			BIDException be = new BIDException(19017,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("c14nXMLOrder","BIDFacade.createXMLDSIG"));
			be.setMethodIdentifier("BIDFacade.createXMLDSIG");
			logException(be);
			throw be;
		}

		try {
			//validate contex can access this method.
			if (!context.isRAContext()) {
				BIDException be = new BIDException(19017,
						"(%1) failed. Reason: (%2)", Arrays.asList("BIDFacade.createXMLDSIG","Invalid Merchant. The MerchantContext in use ["+
								context.getMerchantIdentifier() + "] is not a RA Merchant."));

				be.setMethodIdentifier("BIDFacade.createXMLDSIG");
				logger.error(be.getLoggingMessage());
				throw be;
			}
			XMLDSIGHandler xmlHandler = new XMLDSIGHandler(context);
			//The digest algorithm is chosen from the public key of the signing certificate
			dsig = xmlHandler.assembleXMLDSIG(
					context.getSignCertPrivKey(),
					context.getSignCert(),
					context.getSlot(),
					context.getSignPrivKeyLabel(),
					false,
					context.getSignCertificateChain(),
					c14nXMLOrder,
					CryptoUtil.getDigestAlgorithmNameByKeySize(context.getSignCert().getPublicKey()));
		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.createXMLDSIG");
			logger.error(be.getLoggingMessage());
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19017, "BIDFacade.createXMLDSIG", true);
			throw be;
		}
		logger.debug("createXMLDSIG - End");
		return dsig;
	}


	/**
	 * Extends a BankID CMS Signature styled SEI-D SDO with additional signatures.
	 * <p/>
	 * The input is a byte array representation the SEI-D SDO, and an array of signature objects to add to the SDO.
	 * <br/>
	 * For comments on the <code>PKCS7WithOCSPResponse</code>, see {@link #addSDOSignature(SEID_SDO, PKCS7WithOCSPResponse[], byte[])}.
	 *
	 * @param sdoXMLBytes
	 * 		the exported xml representation of the extended SDO.
	 * @param pkcs7AndOCSPEntries
	 * 		the BankID (PKCS#7, OCSP respons) pairs to be added to the SDO.
	 * @param signedDataRaw
	 * 		the raw signed data the signatures are checked against.
	 *
	 * @return The extended SDO.
	 *
	 * @see #addSDOSignature(SEID_SDO sdo, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries, byte[] signedDataRaw)
	 * @throws BIDException the incoming sdoXMLBytes was invalid
    */
	public SEID_SDO addSDOSignature(byte[] sdoXMLBytes, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries, byte[] signedDataRaw) throws BIDException{
		logger.debug("addSDOSignature - Start");

		// Only the raw bytes are checked here. The entries are checked by the SEID_SDO overload
		// this delegates to, which also validates the result.
		AddSDOSignatureInputValidator inputValidator = new AddSDOSignatureInputValidator(context);
		inputValidator.validate(sdoXMLBytes);

		SEID_SDO seidSDO;
		try {
			// Parse failures surface as SEIDException and are reported under 19022, the same code
			// the overload uses for its own failures.
			seidSDO = new SEID_SDO(sdoXMLBytes);
			seidSDO = addSDOSignature(seidSDO, pkcs7AndOCSPEntries,signedDataRaw);
		} catch (SEIDException se){
			BIDException be = new BIDException(19022,
					"(%1) failed. Reason: (%2)",
					Arrays.asList("BIDFacade.addSDOSignature", "SEIDException: "+ se.getMessage()));
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logException(be, se);
			throw be;
		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logException(be);
			throw be;
		} catch (Exception t){
			BIDException be = new BIDException(19022,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList("BIDFacade.addSDOSignature", t.getClass().getName(), t.getMessage()));
			be.setMethodIdentifier("BIDFacade.addSDOSignature");
			logException(be, t);
			throw be;
		}

		logger.debug("addSDOSignature - End");
		return seidSDO;
	}

	/**
	* Creates a Seal on an existing SEI-D SDO.
	* The input is the SEI-D SDO and an OCSP response with the status of the RA Certificate.
	*
	* @param sdo
	* 		the SDO to be sealed
	* @param b64OCSPResponse
	* 		the BankID OCSP response object for the RA Certificate
	*
	* @return The sealed SDO.
	*
	* @throws BIDException the incoming sdo was invalid
	 */
	public SEID_SDO createSDOSeal(SEID_SDO sdo, byte[] b64OCSPResponse) throws BIDException{
		logger.debug("createSDOSeal - Start");

		CreateSDOSealInputValidator inputValidator = new CreateSDOSealInputValidator(context);
		inputValidator.validate(sdo, b64OCSPResponse);

		try {
			SEIDSDOHandler sdoHandler = new SEIDSDOHandler(context);
			// The seal is made with the merchant's signing key, chain, slot and key label, and the
			// OCSP response supplied is expected to cover that RA certificate.
			SEID_SDO theSDO = sdoHandler.createSDOSeal(sdo, b64OCSPResponse, context.getSignCertificateChain(), context.getSignCert(), context.getSignCertPrivKey(), context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getSlot(), context.getSignPrivKeyLabel());
			// Arguments follow the same order as in validateSEIDSDO: no stored-data check, seal
			// mandatory, expected signatures 0, no signed data, signatures checked against data.
			// The new sealed SDO is validated before it is returned, so one that fails validation
			// never reaches the caller.
			SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), false, true, 0, null, true, context.getAlternativeBankIdRootCertificate());
			seidSDOValidator.validateSEIDSDOList(theSDO);
			logger.debug("createSDOSeal - End");
			return theSDO;
		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.createSDOSeal");
			logException(be);
			throw be;
		}  catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19022, "BIDFacade.createSDOSeal",true);
			throw be;
		}
	}

	/**
	 * Extends a BankID CMS Signature styled SEI-D SDO with additional signatures.
	 * <p/>
	 * The input is an already existing <code>SEID_SDO</code> and an array of signature objects to add to the SDO.
	 * The resulting SDO is validated before it is returned.
	 *
	 * @param sdo                SEI-D Secure Data Object
	 * @param pkcs7AndOCSPEntries the BankID (PKCS#7 and OCSP response) pairs to be added to the SDO.
	 * @param signedDataRaw
	 * 		A byte array with the signedData the PKCS#7 holds the signature for. The incoming bytes are NOT altered by this method.
	 * @return The extended SDO.
	 * @throws BIDException if the SEI-D SDO in sdo was not valid.
    */
	 public SEID_SDO addSDOSignature(SEID_SDO sdo, PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries, byte[] signedDataRaw) throws BIDException{
		 logger.debug("addSDOSignature - Start");
		 AddSDOSignatureInputValidator inputValidator = new AddSDOSignatureInputValidator(context);
		 inputValidator.validate(sdo, pkcs7AndOCSPEntries);
		 SEIDSDOHandler sdoHandler = null;
		 try {
			 sdoHandler = new SEIDSDOHandler(context);
			 // The handler's result, not the input SDO, is what gets validated and returned.
			 // Validator settings below: no stored-data check, seal optional, expected signatures
			 // 0, signedDataRaw supplied but signatures not required to be checked against it.
			 SEID_SDO theSDO = sdoHandler.addSDOSignature(sdo, pkcs7AndOCSPEntries,signedDataRaw);
			 //validate - do the remote OCSP lookups for the signing certs
			 SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), false, false, 0, signedDataRaw, false, context.getAlternativeBankIdRootCertificate());
			 seidSDOValidator.validateSEIDSDOList(theSDO);
			 logger.debug("addSDOSignature - End");
			 return theSDO;
		 } catch (BIDException be) {
			 be.setMethodIdentifier("BIDFacade.addSDOSignature");
			 logException(be);
			 throw be;
		 }  catch (Exception e) {
			 BIDException be = createBIDUnexpectedException(e, 19022, "BIDFacade.addSDOSignature",true);
			 throw be;
		 }
	 }


	 /**
	 * Validate a self contained SEI-D generated by the dynamic SDO method of BIDFacade.
	 *
	 * @param sdoXMLBytes
	 *            An XML representation of the SEI-D SDO
	 * @param signedDataRaw
	 * 		The raw bytes that was or should be signed by the signatures provided. (Raw meaning not b64 encoded).
	 * @param expectedNumberOfSignatures
	 * 		Number of signatures expected to be found.
	 * @param isSDOSealed
	 * 		If the sdo is sealed
	 * @exception BIDException The input <code>sdoXMLBytes</code> is not a valid representation of an SEI-D SDO.
	 */
	 public void validateDynamicSDO(final byte[] sdoXMLBytes, final byte[] signedDataRaw, final int expectedNumberOfSignatures, boolean isSDOSealed) throws BIDException {
		 logger.debug("validateDynamicSDO - Start");

		 if (ByteUtils.isEmpty(sdoXMLBytes)) {
			 BIDException be = new BIDException(19021,
					 "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("sdoXMLBytes","BIDFacade.validateDynamicSDO"));
			 be.setMethodIdentifier("BIDFacade.validateDynamicSDO");
			 logException(be);
			 throw be;
		 }

		 try {
			 SEID_SDO  seidSDO = new SEID_SDO(sdoXMLBytes);
			 // Profile for dynamic SDOs: no stored-data check, seal required only when isSDOSealed
			 // is true, signatures checked against signedDataRaw, and the signature count compared
			 // with expectedNumberOfSignatures.
			 validateSEIDSDO(seidSDO, false, isSDOSealed, expectedNumberOfSignatures, signedDataRaw, true);
			 logger.debug("validateDynamicSDO - End");
		 } catch (SEIDException se){
			 BIDException be = new BIDException(19021,
					 "(%1) failed. Reason: (%2)",
					 Arrays.asList("BIDFacade.validateDynamicSDO", "SEIDException: "+ se.getMessage()));
			 be.setMethodIdentifier("BIDFacade.validateDynamicSDO");

			 logException(be, se);
			 throw be;
		 } catch (BIDException be) {
			 logException(be);
			 throw be;
		 } catch (Exception t){
			 BIDException be = new BIDException(19021,
					 "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					 Arrays.asList("BIDFacade.validateDynamicSDO", t.getClass().getName(), t.getMessage()));
			 be.setMethodIdentifier("BIDFacade.validateDynamicSDO");

			 logException(be, t);
			 throw be;
		 }
	}


	/**
	 * Method used for checking if a SEI-D SDO XML packet is valid, or not valid. A seal is mandatory and
	 * two CMS signatures are expected. The incoming sdoXMLBytes are not altered by this method.
	 *
	 * @param sdoXMLBytes                An XML representation of the SEI-D SDO
	 * @param validateStoredData
	 * 		An indicator for the validation to check if persisted data and the hash info stored in the SDO MetaData matches.
	 *
	 * @exception BIDException
	 * 				The input <code>sdoXMLBytes</code> is not a valid representation of an SEI-D SDO
	 */
	 public void validateSDO(byte[] sdoXMLBytes, boolean validateStoredData) throws BIDException{
		 logger.debug("validateSDO - Start");
		 if (ByteUtils.isEmpty(sdoXMLBytes)) {
			 BIDException be = new BIDException(19003,
					 "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("sdoXMLBytes","BIDFacade.validateSDO"));
			 be.setMethodIdentifier("BIDFacade.validateSDO");
			 logException(be);
			 throw be;
		 }

		 try {
			 SEID_SDO  seidSDO = new SEID_SDO(sdoXMLBytes);
			 // Fixed profile for this entry point: seal mandatory, two CMS signatures expected, no
			 // signed data supplied, so signatures are not checked against data. Only
			 // validateStoredData is left to the caller.
			 validateSEIDSDO(seidSDO, validateStoredData, true, 2, null, false);
			 logger.debug("validateSDO - End");
		 } catch (SEIDException se){
			 BIDException be = new BIDException(19003,
					 "(%1) failed. Reason: (%2)",
					 Arrays.asList("BIDFacade.validateSDO", "SEIDException: "+ se.getMessage()));
			 be.setMethodIdentifier("BIDFacade.validateSDO");

			 logException(be, se);
			 throw be;
		 } catch (BIDException be) {
			 be.setMethodIdentifier("BIDFacade.validateSDO");
			 logException(be);
			 throw be;
		 } catch (Exception t){
			 BIDException be = new BIDException(19003,
					 "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					 Arrays.asList("BIDFacade.validateSDO", t.getClass().getName(), t.getMessage()));
			 be.setMethodIdentifier("BIDFacade.validateSDO");
			 logException(be, t);
			 throw be;
		 }
	 }

	/**
	 * Method used for doing validation on a SEI_SDO list.
	 *
	 * @param sdoList                A list of SEI-D SDOs
	 * @param checkStoredData
	 * 		an indicator for the validation if the data associated for the sdoList matches the hash info stored in the SDO MetaData
	 * @exception BIDException if the sdoList is <code>null</code> or invalid.
	 */
	 private void validateSEIDSDO(SEID_SDO sdoList, boolean checkStoredData, boolean isSealMandatory, int expectedCMSSignatures, byte[] signedData, boolean mustCheckSignaturesAgainstData) throws BIDException{
		 // Shared by validateSDO and validateDynamicSDO. Errors carry code 19003 and the
		 // identifier "BIDFacade.validateSDO" whichever public method was called.
		 logger.debug("validateSEIDSDO - Start");
		 if (sdoList == null) {
			 BIDException be = new BIDException(19003,
					 "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("SEID_SDO","BIDFacade.validateSDO"));
			 be.setMethodIdentifier("BIDFacade.validateSDO");
			 logException(be);
			 throw be;
		 }

		 try {
			 // The alternative root certificate is passed next to the primary root, as in every
			 // validator built in this class.
			 SEIDSDOValidator sov = new SEIDSDOValidator(context, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), checkStoredData, isSealMandatory, expectedCMSSignatures, signedData, mustCheckSignaturesAgainstData, context.getAlternativeBankIdRootCertificate());
			 sov.validateSEIDSDOList(sdoList);

			 logger.debug("validateSEIDSDO - End");
		 } catch (BIDException be) {
			 be.setMethodIdentifier("BIDFacade.validateSDO");
			 logException(be);
			 throw be;
		 } catch (Exception e){
			 BIDException be = createBIDUnexpectedException(e, 19003, "BIDFacade.validateSDO",true);
			 throw be;
		 }
	 }

	/**
	* Creates a self contained SEI-D representation of the all the signatures in the input array.
	* <p/>
	* The input array <code>pkcs7AndOCSPEntries</code> should contain BankID signatures and matching OCSP responses.
	*
	* @param pkcs7AndOCSPEntries
	*            Array of objects that holds the signatures and the ocsp responses
	* @param signedData
	* 		A byte array with the signedData the PKCS#7 holds the signature for. The incoming bytes are NOT altered by this method.
	* @param signedDocumentMimeType
	* 		information about the format of the signed document
	* @param merchantDescription
	* 		the merchant description
	*
	* @return seidSDO The new SEID_SDO
	* @throws BIDException If the input is invalid or the SDO could not be created.
	*/
	 public SEID_SDO createDynamicSDO(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries, byte[] signedData, String signedDocumentMimeType, String merchantDescription) throws BIDException {
		 logger.debug("createDynamicSDO - Start");
		 CreateDynamicSDOInputValidator inputValidator = new CreateDynamicSDOInputValidator(context);
		 inputValidator.validate(pkcs7AndOCSPEntries, signedData, signedDocumentMimeType, merchantDescription);
		 try {
			 SEIDSDOHandler sdoHandler = new SEIDSDOHandler(context);
			 SEID_SDO theSDO = sdoHandler.createDynamicSEIDSDO(pkcs7AndOCSPEntries, signedData, signedDocumentMimeType, merchantDescription);
			 // The expected signature count is the number of entries supplied. Reading length here
			 // relies on the input validator having already rejected a null array. Seal not
			 // required. Signatures checked against signedData.
			 SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), false, false, pkcs7AndOCSPEntries.length, signedData, true, context.getAlternativeBankIdRootCertificate());
			 seidSDOValidator.validateSEIDSDOList(theSDO);
			 logger.debug("createDynamicSDO - End");
			 return theSDO;
		 } catch (BIDException be) {
			 be.setMethodIdentifier("BIDFacade.createSDO");
			 logException(be);
			 throw be;
		 } catch (Exception e){
			 BIDException be = createBIDUnexpectedException(e, 19015, "BIDFacade.createSDO",true);
			 throw be;
		 }
	 }

	/**
	* Creates a self contained SEI-D representation of a client and merchant PKCS7 and OCSP response pair over some data.
	*
	* @param b64ClientPKCS7
	*            Base64 encoded PKCS7 signed by customer.
	* @param b64MerchantPKCS7
	*            Base64 encoded PKCS7 signed by merchant.
	* @param signedData
	* 		A byte array with the signedData the PKCS#7 holds the signature for. The incoming bytes are NOT altered by this method.
	* @param signedDocumentMimeType
	* 		information about the format of the signed document
	* @param b64MerchantOCSP
	* 		the BankID OCSP response object for the merchant.
	* @param b64ClientOCSP
	* 		the OCSP response object for the signing client.
	* @param merchantDescription
	* 		the merchant description
	*
	* @return seidSDO The new SEID_SDO
	*
	* @throws BIDException	If the input is invalid or the SDO could not be created
	*/
	public SEID_SDO createSDO(byte[] b64ClientPKCS7, byte[] b64MerchantPKCS7, byte[] signedData, String signedDocumentMimeType,
			byte[] b64MerchantOCSP, byte[] b64ClientOCSP, String merchantDescription) throws BIDException{
		logger.debug("createSDO - Start");

		CreateSDOInputValidator inputValidator = new CreateSDOInputValidator(context);
		inputValidator.validate(b64ClientPKCS7, b64MerchantPKCS7, signedData, signedDocumentMimeType, b64MerchantOCSP, b64ClientOCSP, merchantDescription);
		try {
			SEIDSDOHandler sdoHandler = new SEIDSDOHandler(context);
			SEID_SDO theSDO = sdoHandler.createSEIDSDO(b64ClientPKCS7, b64MerchantPKCS7, signedData, signedDocumentMimeType, b64MerchantOCSP, b64ClientOCSP, merchantDescription, context.getSignCertificateChain(), context.getSignCert(), context.getSignCertPrivKey(), context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getSlot(), context.getSignPrivKeyLabel(), context.getAlternativeBankIdRootCertificate());
			// Validated with the seal mandatory and two signatures expected, matching the client
			// and merchant PKCS7 pair given as input.
			SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), false, true, 2, null, false, context.getAlternativeBankIdRootCertificate());
			seidSDOValidator.validateSEIDSDOList(theSDO);
			logger.debug("createSDO - End");
			return theSDO;
		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.createSDO");
			logException(be);
			throw be;
		}
		catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19015, "BIDFacade.createSDO",true);
			throw be;
		}
	}

	/**
	* Requests the status for the Merchants own current BankID signing certificate.
	* @return CertificateStatus containing the validity status for the Merchant's signing certificate.
	* @throws 	BIDException if the status could not be obtained
 	*/
	public CertificateStatus getOwnCertificateStatus() throws BIDException {
		logger.debug("getOwnCertificateStatus - Start");
		OCSPHandler ocspHandler;
		try {
			// Builds the internal value as "S;" + ";" + Base64 random, e.g. "S;;<base64>". This is
			// the same layout updateNonceData produces from "S;". A fresh random value is drawn on
			// every call.
			byte[] nonceVal  = SecureRandomGenerator.getSecureRandom();
			nonceVal = Base64Utility.encode(nonceVal);
			StringBuilder buff = new StringBuilder("S;").append(";").append(new String(nonceVal, JServerConstants.CHARSET_ISO_LATIN));
			ocspHandler = new OCSPHandler(context);
			CertificateStatus toReturn = ocspHandler.checkStatus(context.getSignCert(), context.getSignCertPrivKey(), context.getSignCert(), context.getSignerCertIssuer(), null, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getSlot(), context.getSignPrivKeyLabel(), buff.toString(), context.getAlternativeBankIdRootCertificate());
			logger.debug("getOwnCertificateStatus - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getOwnCertificateStatus");
			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19014,
					"BIDFacade.getOwnCertificateStatus", false);
			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
	}

	/**
	 * Requests the status for the client signature certificate. The client signature is usually generated by a client during interaction with either BankID Web or BankID Mobile.
	 *
	 * @param clientSignature
	 * 			The client signature. The incoming bytes are NOT altered by this method.
	 * @param addInfo
	 * 			Additional info passed on to the OCSP lookup
	 * @param internal
	 * 			The internal nonce data, or null to have it created
	 * @param format
	 * 			The OCSP format; OCSP_RFC6960_COMPATIBLE selects the RFC6960 lookup
	 * @return CertificateStatus
     					The status of the client certificate.
	 * @throws 	BIDException if the status could not be obtained
 	 */
	public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo, String internal, OCSPFormat format) throws BIDException {
		logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String nonce) - Start");

		// Any format other than OCSP_RFC6960_COMPATIBLE, including null, takes the default lookup,
		// because the comparison is by enum identity.
		CertificateStatus certStatus = format == OCSPFormat.OCSP_RFC6960_COMPATIBLE ? getCertificateStatusRFC6960(clientSignature, addInfo, internal)
				: getCertificateStatus(clientSignature, addInfo, internal);

		logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String nonce) - End");
		return certStatus;
	}

	/**
	 * Requests the status for the client signature certificate. The client signature is usually generated by a client during interaction with either BankID Web or BankID Mobile.
	 *
	 * @param clientSignature
	 * 			The client signature. The incoming bytes are NOT altered by this method.
	 * @param addInfo
	 * 			Additional info passed on to the OCSP lookup
	 * @return CertificateStatus
					The status of the client certificate.
	 * @throws 	BIDException if the status could not be obtained
 	 */
	public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo) throws BIDException{
		logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - Start");
		// Passing null lets the three-argument overload derive the "A;" or "S;" prefix from the
		// certificate and append a fresh nonce.
		CertificateStatus toReturn = getCertificateStatus(clientSignature, addInfo, null);
		logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - End");
		return toReturn;

	}

	/**
	 * Requests the status for the client signature certificate. The client signature is usually generated by a client during interaction with either BankID Web or BankID Mobile.
	 *
	 * @param clientSignature
	 * 			The client signature. The incoming bytes are NOT altered by this method.
	 * @param addInfo
	 * 			Additional info passed on to the OCSP lookup
	 * @param internal
	 * 			The internal nonce data used in the OCSP request.
	 * 			If the parameter is null the method derives "A;" or "S;" from the key usage of the signer certificate and appends a random nonce.
	 *
	 * @return CertificateStatus
     					The status of the client certificate.
	 * @throws 	BIDException -
	 * 			19014-clientSignature null or empty, or the status could not be obtained
 	 */
	public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo, String internal) throws BIDException {
		logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - Start");
		if (StringUtil.isBlank(clientSignature)){
			BIDException be = new BIDException(19014,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("clientSignature","BIDFacade.getCertificateStatus"));
			be.setMethodIdentifier("BIDFacade.getCertificateStatus");
			logException(be);
			throw be;
		}
		// No internal data given: derive the key usage prefix from the signer certificate
		if (internal == null){
			String clientCertUsage = null;
			try {
				PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
				// The signature arrives as Base64 text. ISO-8859-1 maps each Base64 character to
				// one byte, so this conversion is lossless.
				signatureWrapper.set(clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN),true);
				X509Certificate userCert = signatureWrapper.getSignerCert();
				// getKeyUsage index 0 is the digitalSignature bit. Any certificate without that
				// bit, including one with only nonRepudiation, is treated as "S;". If the
				// signature cannot be parsed, or getKeyUsage returns null because the certificate
				// has no key usage extension, the catch leaves the prefix null.
				boolean[] keyUsage = userCert.getKeyUsage();
				if (keyUsage.length > 0 && keyUsage[0] == true ){
					//digitalSignature
					clientCertUsage = "A;";
				} else {
					//nonRepudiation
					clientCertUsage = "S;";
				}
			} catch (Exception e){
				clientCertUsage = null;
			}
			internal = clientCertUsage;
			logger.debug("The getCertificateStatus method is called explicit. Setting the internal value to [" + internal + "]");
			// With a null prefix, updateNonceData returns null and the lookup proceeds without
			// internal data. With a prefix, "A;" becomes "A;;<base64 random>". Only a null
			// argument is derived. A caller-supplied value, even an empty one, is used as is.
			internal = updateNonceData(internal);
		}
		try {
			OCSPHandler ocspHandler = new OCSPHandler(context);
			CertificateStatus toReturn = ocspHandler.checkStatus(
					context.getSignCert(),
					context.getSignCertPrivKey(),
					clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN),
					addInfo,
					context.getCertificatePolicyAccessList(),
					context.getBankIdRootCertificate(),
					context.getSlot(),
					context.getSignPrivKeyLabel(),
					internal,
					context.getAlternativeBankIdRootCertificate());
			logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getCertificateStatus");
			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;

		} catch (Exception e){
			BIDException be = new BIDException(19014,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", Arrays.asList("BIDFacade.getCertificateStatus",e.getClass().getName(),e.getMessage()));
			be.setMethodIdentifier("BIDFacade.getCertificateStatus");

			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
	}

	/**
	* Requests the status for the client signature certificate using an RFC6960 OCSP request.
	*
	* @param clientSignature
	* 			The client signature. The incoming bytes are NOT altered by this method.
	* @param addInfo
	* 			Additional info passed on to the OCSP lookup
	* @param internal
	* 			The internal nonce data used in the OCSP request.
	* 			If the parameter is null the method derives "A;" or "S;" from the key usage of the signer certificate and appends a random nonce.
	*
	* @return CertificateStatus
    				The status of the client certificate.
	* @throws 	BIDException -
	* 			19014-clientSignature null or empty, or the status could not be obtained
 	*/
	public CertificateStatus getCertificateStatusRFC6960(String clientSignature, List<String> addInfo, String internal) throws BIDException {
		logger.debug("getCertificateStatusRFC6960() - Start");
		if (StringUtil.isBlank(clientSignature)){
			BIDException be = new BIDException(19014,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("clientSignature","BIDFacade.getCertificateStatusRFC6960"),
					"BIDFacade.getCertificateStatusRFC6960");
			logException(be);
			throw be;
		}
		try {
			X509Certificate issuerCert;
			X509Certificate userCert;
			// Parse the client signature and get the certificates for the OCSP request
			try {
				PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
				signatureWrapper.set(clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN),true);
				userCert = signatureWrapper.getSignerCert();
				// The first sub-CA certificate in the PKCS7 is used as the issuer in the RFC6960
				// request. The same 1-based index appears in getPKCS7Info.
				issuerCert = signatureWrapper.getSubCACert(1);
				// Derive the key usage prefix from the end-user certificate
				if (internal == null) {
					// Same key usage rule as the default lookup. It runs only when internal is
					// null, so a caller-supplied value, even an empty one, is sent unchanged.
					boolean[] keyUsage = userCert.getKeyUsage();
					if (keyUsage.length > 0 && keyUsage[0] == true ){
						//digitalSignature
						internal = "A;";
					} else {
						//nonRepudiation
						internal = "S;";
					}
					if (logger.isDebugEnabled()){
						logger.debug("The getCertificateStatusRFC6960 method is called explicit. Setting the internal value to [" + internal + "]");
					}
					internal = updateNonceData(internal);
				}
			} catch (BIDException be) {
				// Parse errors are replaced by a 12000 whose text carries the original code and
				// message. The outer catch then sets the method identifier and logs it with the
				// request and response details.
				throw new BIDException(12000, "Failed to get certificate status. Reason (%1).",
					"Failed to parse input signature (PKCS7). Original Exception:  " +
					be.getErrorCode() + "-" + be.getMessage());
			}

			OCSPHandlerSign2 ocspHandler = new OCSPHandlerSign2(context);
			CertificateStatus toReturn = ocspHandler.checkStatus(userCert, issuerCert, addInfo, internal);
			logger.debug("getCertificateStatusRFC6960() - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getCertificateStatusRFC6960");
			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19014
				,"BIDFacade.getCertificateStatusRFC6960", false);

			logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
	}

	/**
	 * Appends ";" and a Base64 random value to a non-blank prefix and strips CR/LF, e.g. "A;"
	 * becomes "A;;<base64>". Blank input is returned unchanged, so null stays null. An encoding
	 * failure yields null instead of an exception, so every caller must accept a null result.
	 */
	private String updateNonceData(String internal) {
		logger.debug("updateNonceData - Start");
		if (!StringUtil.isBlank(internal)) {
			try {
				StringBuilder buff = new StringBuilder(internal);
				byte[] nonceRandom = Base64Utility.encode(SecureRandomGenerator.getSecureRandom());
				buff.append(";");
				buff.append(new String(nonceRandom, JServerConstants.CHARSET_ISO_LATIN));
				internal = buff.toString();
				internal = StringUtil.removeCRLF(internal);
			} catch (B64UException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("B64UException caught updating the nonce. Msg: [" + e.getMessage() + "}");
				}
				internal = null;
			}
		}
		else {
			logger.debug("No internal data to update.");
		}
		logger.debug("updateNonceData - End");
		return internal;
	}

	/**
	* Method used to get info from a PKCS7 signature that is structured according
	* to specification CMS. Provides access to intermediated authority
	* certificates as well as access to the root certificate.
	*
	* @param b64EncodedPKCS7            BASE64-encoded PKCS7 signature
	* @return PKCS7Info
	* 		Containing all certificates, signature and data
	* @exception BIDException
	* 				 Thrown whenever there are problems parsing the data.
	*/
	public PKCS7Info getPKCS7Info(String b64EncodedPKCS7) throws BIDException {
		logger.debug("getPKCS7Info - Start");
		if (StringUtil.isBlank(b64EncodedPKCS7)){
			BIDException be = new BIDException(19013,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("b64EncodedPKCS7","BIDFacade.getPKCS7Info"));
			be.setMethodIdentifier("BIDFacade.getPKCS7Info");
			logException(be);
			throw be;
		}
		try {
			PKCS7SignedObject        signedObject;
			// Create parser...
			signedObject = new PKCS7SignedObject();
			// ...and parse
			signedObject.set(b64EncodedPKCS7.getBytes(JServerConstants.CHARSET_ISO_LATIN),true);
			PKCS7Info info = new PKCS7Info();
			// The sub-CA loop is 1-based and includes the count itself. Indices whose DER bytes
			// come back null are skipped and left unset in the result.
			int numberOfSubCACerts = signedObject.getNumberSubCACerts();
			info.setNumberOfSubCACertificates(numberOfSubCACerts);
			// Subca cert
			for (int i=1 ; i<=numberOfSubCACerts ; i++)
			{
				byte[] subCaCertBytes = signedObject.getSubCACertToDER(i);
				if (subCaCertBytes != null) {
					info.setSubCACertificate(i, subCaCertBytes);
				}
			}
			// Root ca cert
			byte[] tempRootCert = signedObject.getRootCACertDERBytes();
			if (tempRootCert != null) {
				info.setRootCertificate(tempRootCert);
			}
			// Signer cert
			byte[] tempSignerCert = signedObject.getSignerCertDERBytes();
			if (tempSignerCert != null) {
				info.setSignerCertificate(tempSignerCert);
			}
			// Signed data
			BIDByteArray tempData = new BIDByteArray(signedObject.getSignedData().getEncoded());
			if (tempData != null) {
				info.setSignedData(tempData.getBytes());
			}
			Date d = null;
			// A missing or unreadable signing time is not an error here, and the field is simply
			// left unset. getSigners is the caller that treats its absence as a failure.
			try {
			  d = signedObject.getSigningTime();
			} catch (Exception e){
				d = null;
			}
			if (d != null){
				info.setSigningTime(d);
			}
			logger.debug("getPKCS7Info - End");
			return info;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getPKCS7Info");
			logException(be);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19013
				,"BIDFacade.getPKCS7Info", true);
			throw be;
		}

   	}


	/**
	* Method used to get info from a CERTIFICATE.
	*
	* @param certificate
	* 			Certificate
	*
	* @return CertificateInfo
	* 		Containing CERTIFICATE data
	* @throws BIDException
	*
	*/
	public CertificateInfo getCertificateInfo(byte[] certificate) throws BIDException {
		logger.debug("getCertificateInfo(byte[] certificate) - Start");
		if (ByteUtils.isEmpty(certificate)){
			BIDException be = new BIDException(19012,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("certificate","BIDFacade.getCertificateInfo"));
			be.setMethodIdentifier("BIDFacade.getCertificateInfo");
			logException(be);
			throw be;
		}
		// Create CertificateInfo-object...
		try {
			CertificateInfo certInfo = new CertificateInfo();
			X509CertificateWrapper cert;
			String temp;
			cert = new X509CertificateWrapper(certificate);
			certInfo.setIssuerName(cert.getIssuerName());
			certInfo.setSubjectName(cert.getSubjectName());
			certInfo.setValidFrom(cert.getValidFromDate());
			certInfo.setValidTo(cert.getValidToDate());
			certInfo.setVersionNumber(cert.getVersionNumber());
			certInfo.setSerialNumber(cert.getSerialNumber());
			certInfo.setKeyAlgorithm(cert.getKeyAlgorithm());
			// A key size of -1 marks an algorithm the wrapper cannot size. The key size field then
			// holds a text message naming the algorithm instead of a number.
			int keySize = cert.getKeySize();
			if(keySize != -1){
				certInfo.setKeySize(String.valueOf(keySize));
			}else {
				certInfo.setKeySize("Invalid PublicKey Algorithm ("+cert.getKeyAlgorithm()+")");
			}
			certInfo.setPolicyOID(cert.getPolicyOID());
			certInfo.setOriginator(cert.getOriginator());
			certInfo.setUniqueId(cert.getUniqueId());
			// BidAttribute: Bankname
			certInfo.setBankName(cert.getBankName());
			certInfo.setDateOfBirth(cert.getDateOfBirth());
			certInfo.setCommonName(cert.getCommonName());
			certInfo.setEmailAddress(cert.getEmailAddress());
			certInfo.setPhoneNumber(cert.getPhoneNumber());
			// BidAttribute: qcStatement
			temp = cert.getIsQualifiedCertificate();
			// The qualified flag and value limit fields are filled only when the wrapper reports
			// "true" in any case. Otherwise they keep their defaults.
			if("true".equalsIgnoreCase(temp)){
				certInfo.setQualified(true);
				certInfo.setQcValueLimitAmount(cert.getQcValueLimitAmount());
				certInfo.setQcValueLimitCurrency(cert.getQcValueLimitCurrency());
			}

			logger.debug("getCertificateInfo(byte[] certificate)) - End");
			return certInfo;
		} catch  (BIDException be){
			be.setMethodIdentifier("BIDFacade.getCertificateInfo");
			logException(be);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19012,
					"BIDFacade.getCertificateInfo", true);
			throw be;
		}
   	}


	/**
	* Method used to get info from a PKCS7 signature that is structured according to specification CMS. Provides certificate information about the signer.
	*
	* @param b64ClientSignature
	*            BASE64-encoded PKCS7 signature
	*
	* @return CertificateInfo
	* 		Containing PKCS#7 info
	*
	* @exception BIDException
	* 				 Thrown whenever there are problems parsing the data.
	*
	*/
	public CertificateInfo getCertificateInfo(String b64ClientSignature) throws BIDException{
		logger.debug("getCertificateInfo(String b64ClientSignature) - Start");
		if (StringUtil.isBlank(b64ClientSignature)) {
			BIDException be = new BIDException(19012,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("b64ClientSignature","BIDFacade.getCertificateInfo(pkcs7)"));
			be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
			logException(be);
			throw be;
		}
		try {
			// Goes through getPKCS7Info and then parses the signer certificate DER, so errors from
			// both paths can arrive here. Their method identifier is overwritten with this
			// method's.
			PKCS7Info pkcs7Info = getPKCS7Info(b64ClientSignature);
			CertificateInfo certInfo = getCertificateInfo(pkcs7Info.getSignerCertificate());
			logger.debug("getCertificateInfo(String b64ClientSignature) - End");
			return certInfo;
		} catch (BIDException be) {
			be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
			logException(be);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19012,
					"BIDFacade.getCertificateInfo(pkcs7)", true);
			throw be;
		}
	}

	/**
	* Method used for creating a BankID signature of an XML document using an XSL transform.
	*
	* @param xmlDocument
	* 				The XML data which shall be signed using the specified XSL transform
	* @param xslDocument
	* 				The XSL document (must not be null)
	*
	* @return SignatureAndData returned object
	* @exception 	BIDException	If an internal error occurred when signing the document
	* @see #signPKCS1
	* @see #signXML(String, String, CMSFormat)
	*/
	public SignatureAndData signXML(String xmlDocument, String xslDocument)
			throws BIDException {
				return signXML(xmlDocument,xslDocument,CMSFormat.PKCS7);
	}

	/**
	* Method used for creating a BankID signature of an XML document using an XSL transform.
	* @param xmlDocument
	*            The XML data which shall be signed using the specified XSL transform.
	* @param xslDocument
	* 				The XSL document (must not be null)
	* @param cmsFormat
	* 				The CMSFormat to use when signing the data.
	* @return SignatureAndData returned object
	*
	* @exception 	BIDException	If an internal error occurred when signing the document
	* @see #signPKCS1
	* @see #signXML(String, String)
	* @see #sign(String, CMSFormat)
	* @see #sign(String)
	*
	*/
	public SignatureAndData signXML(String xmlDocument, String xslDocument, CMSFormat cmsFormat)
		throws BIDException {

			logger.debug("signXML - Start");

			if (xmlDocument == null){
				BIDException be = new BIDException(19024,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("xmlDocument","BIDFacade.signXML"));
				be.setMethodIdentifier("BIDFacade.signXML");
				logException(be);
				throw be;
			}

			if (xslDocument == null){
				BIDException be = new BIDException(19024,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("xslDocument","BIDFacade.signXML"));
				be.setMethodIdentifier("BIDFacade.signXML");
				logException(be);
				throw be;
			}
			if (cmsFormat == null){
				BIDException be = new BIDException(19024,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("cmsFormat","BIDFacade.signXML"));
				be.setMethodIdentifier("BIDFacade.signXML");
				logException(be);
				throw be;
			}

			try {
				// Create a new BIDXML-object (this performs the XSLT....)
				BIDXML bidXML = new BIDXML(xmlDocument, xslDocument);
				// Sign the data
				SignatureAndData toReturn = sign(bidXML.getStringValue(), cmsFormat);
				logger.debug("signXML - End");
				return toReturn;
			} catch (BIDException be){
				// Any BIDException from the XSL transform or the signing is replaced by a new
				// 19024 whose message embeds the original code and text.
				String errmsg = "BIDFacade.signXML failed. Original Exception [" + be.getErrorCode() + "-" + be.getMessage() + "]";
				BIDException b = new BIDException(19024, errmsg);
				b.setMethodIdentifier("BIDFacade.signXML");
				logException(b);
				throw b;
			} catch (Exception e){
				BIDException be = createBIDUnexpectedException(e, 19024,
						"BIDFacade.signXML", true);
				throw be;
			}
	}




	/**
	* Method used for creating a BankID signature of the given string.
	* The returned <class>SignatureAndData</class> contains the signature and
	* the data that was signed in both byte[] format and BASE64-encoded String
	* format.
	*
	* @param dataToBeSigned
	*            The String which shall be signed.
	* @return SignatureAndData returned object
	* @exception 	BIDException	If an internal error occurred when signing the document
	*
	* @see #signPKCS1
	* @see #sign(String, CMSFormat)
	* @see #sign(byte[])
	* @see #sign(byte[], CMSFormat)
	* @see #sign(byte[], boolean, boolean)
	* @see #sign(byte[], boolean, boolean, CMSFormat)
	* @see #signXML(String, String)
	* @see #signXML(String, String, CMSFormat)
	*/
	public SignatureAndData sign(String dataToBeSigned)
			throws BIDException {
		return sign(dataToBeSigned, CMSFormat.PKCS7);
	}

	/**
	* Method used for creating a BankID signature of the given String.
	* The returned <class>SignatureAndData</class> contains the signature and
	* the data that was signed in both byte[] format and BASE64-encoded
	* String format. The string is converted to bytes using ISO-8859-1.
	*
	* @param dataToBeSigned
	*            The String which shall be signed.
	* @param cmsFormat
	* 				The CMSFormat to use when signing the data.
	* @return SignatureAndData returned object
	* @exception 	BIDException	If an internal error occurred when signing the document
	*
	* @see #signPKCS1
	* @see #sign(String)
	* @see #sign(byte[])
	* @see #sign(byte[], CMSFormat)
	* @see #sign(byte[], boolean, boolean)
	* @see #sign(byte[], boolean, boolean, CMSFormat)
	* @see #signXML(String, String)
	* @see #signXML(String, String, CMSFormat)
	*/
	public SignatureAndData sign(String dataToBeSigned, CMSFormat cmsFormat)
			throws BIDException {
		logger.debug("sign(String dataToBeSigned, CMSFormat cmsFormat) - Start");

		if (StringUtil.isBlank(dataToBeSigned)) {
			BIDException be = new BIDException(19005,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("dataToBeSigned","BIDFacade.sign"));
			be.setMethodIdentifier("BIDFacade.sign");
			logException(be);
			throw be;
		}

		// Conversion uses ISO-8859-1, and characters outside that set cannot be represented. A
		// verifier must rebuild the same bytes the same way for the signature to match.
		byte[] dataBytes = dataToBeSigned.getBytes(JServerConstants.CHARSET_ISO_LATIN);

		SignatureAndData toReturn = sign(dataBytes, cmsFormat);

		logger.debug("sign(String dataToBeSigned, CMSFormat cmsFormat) - End");
		return toReturn;
	}

	/**
	* Method used for creating a BankID signature of the given byte[] <b>data</b>.
	* The returned <class>SignatureAndData</class> contains the signature and
	* the data that was signed in both byte[] format and BASE64-encoded
	* String format.
	*
	* @param dataToBeSigned
	*            The data that is to be signed.
	* @return SignatureAndData returned object
	* @exception 	BIDException	If an internal error occurred when signing the document
	* @see #signPKCS1
	* @see #sign(byte[], CMSFormat)
	* @see #sign(String)
	* @see #sign(String, CMSFormat)
	* @see #sign(byte[], boolean, boolean)
	* @see #sign(byte[], boolean, boolean, CMSFormat)
	* @see #signXML(String, String)
	* @see #signXML(String, String, CMSFormat)
	*/
	public SignatureAndData sign(byte[] dataToBeSigned) throws BIDException {
		return sign(dataToBeSigned, CMSFormat.PKCS7);
	}

	/**
	* Method used for creating a BankID signature of the given byte[] <b>data</b>.
	* The returned <class>SignatureAndData</class> contains the signature and
	* the data that was signed in both byte[] format and BASE64-encoded
	* String format.
	*
	* @param dataToBeSigned
	*            The data that is to be signed.
	* @param cmsFormat
	* 				The CMSFormat to use when signing the data.
	* @return SignatureAndData returned object
	* @exception 	BIDException	If an internal error occurred when signing the document
	*
	* @see #signPKCS1
	* @see #sign(byte[])
	* @see #sign(String)
	* @see #sign(String, CMSFormat)
	* @see #sign(byte[], boolean, boolean)
	* @see #sign(byte[], boolean, boolean, CMSFormat)
	* @see #signXML(String, String)
	* @see #signXML(String, String, CMSFormat)
	*/
	public SignatureAndData sign(byte[] dataToBeSigned, CMSFormat cmsFormat)
			throws BIDException {

		logger.debug("sign(byte[] dataToBeSigned, CMSFormat cmsFormat) - Start");
		// Always signs with the nonRepudiation signing certificate and includes the BSS channel
		// OID. The result is already Base64 without CR/LF, so it is stored in both forms
		// unchanged.
		byte[] b64ServerSignature = sign(dataToBeSigned, false, true, cmsFormat);

		SignatureAndData sigAndData;

		try {
			sigAndData = new SignatureAndData();

			// Set the signature: the bytes are already BASE64 encoded without CRLFs
			sigAndData.setB64SignatureBytes(b64ServerSignature);
			sigAndData.setB64Signature(new String(b64ServerSignature, JServerConstants.CHARSET_ISO_LATIN));

			// Set the signed data
			byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
			sigAndData.setSignedDataBytes(dataToBeSigned);
			sigAndData.setB64SignedDataBytes(b64SignedData);
			sigAndData.setB64SignedData((StringUtil.removeCRLF(new String(b64SignedData, JServerConstants.CHARSET_ISO_LATIN))));

		} catch (B64UException e) {
			String errmsg = "BIDFacade.sign failed. Failed to Base64-encode input dataToBeSigned";
			BIDException be = new BIDException(19005, errmsg);
			be.setMethodIdentifier("BIDFacade.sign");
			logException(be, e);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19005,
					"BIDFacade.sign", true);
			throw be;
		}
		logger.debug("sign(byte[] dataToBeSigned, CMSFormat cmsFormat) - End");
		return sigAndData;
	}

	/**
	 *  Signs an already calculated digest with the signing certificate and creates a detached signature.
	 *
	 * @param digest
	 * 					The digest we want to sign.
	 * @param hashAlg
	 * 					The name of the hash algorithm used to calculate the digest.
	 * @param includeBSSChannelOID
	 * 					True in case you want to include the BSS_CHANNEL OID
	 * @param cmsFormat
	 * 					The CMSFormat to use when signing.
	 * @return
	 * 					The new generated signature bytes.
	 * @throws BIDException
	 *            		If an internal error occurred when signing the digest.
	 */
	public byte[] signFromDigest(byte[] digest, String hashAlg, boolean includeBSSChannelOID,CMSFormat cmsFormat) throws BIDException {
		// No input checks here. The digest is wrapped as a DER OCTET STRING and hashAlg is
		// resolved to an algorithm identifier by name. It always uses the signing certificate,
		// chain and key, never the authentication ones. Only certificate encoding, Base64 and I/O
		// exceptions become 11001. Anything else, including BIDException, passes through
		// unchanged.
		SignHandler signHandler = new SignHandler(context);
		byte[] signature;
		try {
			signature = signHandler.signFromHashAndCreateDetachedPKCS7(ASN1Util.findAlgorithmIdentifierByName(hashAlg), new DEROctetString(digest),
							context.getSignCertificateChain(), context.getSignCert(), context.getSignCertPrivKey(), context.getSlot(),
							context.getSignPrivKeyLabel(), includeBSSChannelOID, cmsFormat);
			logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID) - End");
			return StringUtil.removeCRLF(new String(signature, JServerConstants.CHARSET_ISO_LATIN)).getBytes(
					JServerConstants.CHARSET_ISO_LATIN);

		} catch (CertificateEncodingException | B64UException | IOException e) {
			throw new BIDException(11001, "Failed to sign data and create PKCS#7. Reason (%1).",e.getMessage());
		}
	}

	/**
	 * Method used for creating a BankID signature of the given byte[] <b>data</b>.
	 * The bytes passed as<b> data</B> is not altered in any way from this method.
	 * The returned <code>byte[]</code> is BASE64 encoded.
	 *
	 * @param dataToBeSigned
	 *            The data that is to be signed.
	 * @param useAuthCert
	 * 			If true the method will use the BankID Authentication certificate during signing. If false the nonRepudiation certificate will be used.
	 * @param includeBSSChannelOID
	 * 			True in case you want to include the BSS_CHANNEL OID
	 * @return
	 * 			The BASE64 encoded bytes representing the BankID signature on the byte[] data.
	 * @exception 	BIDException
	 * 			On a failure to sign the given byte[]
	 * @see #sign(byte[])
	 * @see #signPKCS1
	 * @see #sign(byte[], CMSFormat)
	 * @see #sign(byte[], boolean, boolean, CMSFormat)
	 * @see #sign(String)
	 * @see #sign(String, CMSFormat)
	 * @see #signXML(String, String)
	 * @see #signXML(String, String, CMSFormat)
	 */
	public byte[] sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID)
			throws BIDException {
		return sign(dataToBeSigned, useAuthCert, includeBSSChannelOID, CMSFormat.PKCS7);
	}
	/**
	 * Method used for creating a BankID signature of the given byte[] <b>data</b>.
	 * The bytes passed as<b> data</B> is not altered in any way from this method.
	 * The returned <code>byte[]</code> is BASE64 encoded.
	 *
	 * @param dataToBeSigned
	 *            The data that is to be signed.
	 * @param useAuthCert
	 * 			If true the method will use the BankID Authentication certificate during signing. If false the nonRepudiation certificate will be used.
	 * @param includeBSSChannelOID
	 * 			True in case you want to include the BSS_CHANNEL OID
	 * @param cmsFormat
	* 			The CMSFormat to use when signing the data.
	 * @return
	 * 			The BASE64 encoded bytes representing the BankID signature on the byte[] data.
	 * @exception 	BIDException
	 * 			On a failure to sign the given byte[]
	 * @see #signPKCS1
	 * @see #sign(byte[])
	 * @see #sign(byte[], CMSFormat)
	 * @see #sign(byte[], boolean, boolean)
	 * @see #sign(String)
	 * @see #sign(String, CMSFormat)
	 * @see #signXML(String, String)
	 * @see #signXML(String, String, CMSFormat)
	 */
	public byte[] sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID, CMSFormat cmsFormat)
			throws BIDException {

		logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID, CMSFormat cmsFormat) - Start");

		// Data is checked before cmsFormat, so when both are missing the error names
		// dataToBeSigned.
		if (ByteUtils.isEmpty(dataToBeSigned)) {
			BIDException be = new BIDException(19005,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("dataToBeSigned","BIDFacade.sign"));
			be.setMethodIdentifier("BIDFacade.sign");
			logException(be);
			throw be;
		}
		if (cmsFormat == null) {
			BIDException be = new BIDException(19005,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("cmsFormat","BIDFacade.sign"));
			be.setMethodIdentifier("BIDFacade.sign");
			logException(be);
			throw be;
		}

		SignHandler signHandler = new SignHandler(context);
		byte[] signature;
		try {
			// The certificate, chain, key and key label all come from the same set, authentication
			// or signing, so one signature never mixes the two.
			if (useAuthCert){
				// Checked before signing, so a merchant without an authentication certificate gets
				// a 19005 naming the merchant instead of a failure deeper in the handler.
				if (context.getAuthCert() == null) {
					String errmsg = "BIDFacade.sign failed. Unable to locate the Authentication Signing Certificate (digitalSignature) for " +
							context.getMerchantIdentifier();
					BIDException be = new BIDException(19005, errmsg);
					be.setMethodIdentifier("BIDFacade.sign");
					logException(be);
					throw be;
				}
				// Sign with Authentication certificate - digitalSignature
				signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, context.getAuthCertificateChain(), context.getAuthCert(),
						context.getAuthCertPrivKey(), context.getSlot(), context.getAuthPrivKeyLabel(), includeBSSChannelOID, cmsFormat);
			} else {
				if (context.getSignCert() == null) {
					String errmsg = "BIDFacade.sign failed. Unable to locate the Signing Certificate (nonrepudation) for "+ context.getMerchantIdentifier();
					BIDException be = new BIDException(19005, errmsg);
					be.setMethodIdentifier("BIDFacade.sign");
					logException(be);
					throw be;
				}
				// Sign with Signing certificate - nonRepudiation
				signature = signHandler.signAndCreateDetachedPKCS7(dataToBeSigned, context.getSignCertificateChain(), context.getSignCert(),
						context.getSignCertPrivKey(), context.getSlot(), context.getSignPrivKeyLabel(), includeBSSChannelOID, cmsFormat);
			}
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.sign");
			logException(be);
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19005,
					"BIDFacade.sign", true);
			throw be;
		}

		logger.debug("sign(byte[] dataToBeSigned, boolean useAuthCert, boolean includeBSSChannelOID, CMSFormat cmsFormat) - End");
		// The signature bytes are BASE64-encoded; only the CRLFs have to be removed.
		return StringUtil.removeCRLF(new String(signature, JServerConstants.CHARSET_ISO_LATIN)).getBytes(JServerConstants.CHARSET_ISO_LATIN);
	}

	/**
	* Creates a PKCS#1 signature over the given <b>data</B> with the signing key, then BASE64-encodes
	* and returns this data.
	*
	* @param dataToBeSigned
	*            Data to be signed
	*
	* @return SignatureAndData object
	* @exception 	BIDException if signing dataToBeSigned fails.
	* @see #signPKCS1(byte[], boolean)
	* @see #sign
	*
	*/
	public SignatureAndData signPKCS1(byte[] dataToBeSigned) throws BIDException {
		logger.debug("signPKCS1(byte[] dataToBeSigned) - Start");
		SignatureAndData toReturn = signPKCS1(dataToBeSigned, false);
		logger.debug("signPKCS1(byte[] dataToBeSigned) - End");
		return toReturn;
	}

	/**
	* Creates a PKCS#1 signature over the given <b>data</B> using the authentication or
	* signing key depending on the input parameter useAuth, then BASE64-encodes
	* and returns this data.
	*
	* @param dataToBeSigned
	*            Data to be signed
	* @param useAuth
	*            if true, the authentication key will be used to create the signature, otherwise the signing key
	*
	* @return SignatureAndData object
	* @exception 	BIDException if signing dataToBeSigned fails.
	* @see #signPKCS1(byte[])
	* @see #sign
	*
	*/
	public SignatureAndData signPKCS1(byte[] dataToBeSigned, boolean useAuth) throws BIDException {
		logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - Start");
		// The key is chosen here, while signP1 chooses the matching key label and digest from the
		// same flag. Both choices must follow useAuth together, or the key and label would
		// disagree.
		byte[] pkcs1Bytes = signP1(dataToBeSigned, useAuth? context.getAuthCertPrivKey(): context.getSignCertPrivKey(), useAuth);
		SignatureAndData sigAndData;

		try {
			sigAndData = new SignatureAndData();

			// Set the signature
			byte[] b64ServerSignature = Base64Utility.encode(pkcs1Bytes);
			// CR/LF are removed from both the String and byte forms of the signature and the
			// signed data, so the two forms always hold the same text.
			String b64ServerSignatureStr = StringUtil.removeCRLF((new String(b64ServerSignature, JServerConstants.CHARSET_ISO_LATIN)));
			b64ServerSignature = b64ServerSignatureStr.getBytes(JServerConstants.CHARSET_ISO_LATIN);

			sigAndData.setB64SignatureBytes(b64ServerSignature);
			sigAndData.setB64Signature(b64ServerSignatureStr);

			// Set the signed data
			byte[] b64SignedData = Base64Utility.encode(dataToBeSigned);
			String b64SignedDataStr = StringUtil.removeCRLF((new String(b64SignedData, JServerConstants.CHARSET_ISO_LATIN)));
			b64SignedData = b64SignedDataStr.getBytes(JServerConstants.CHARSET_ISO_LATIN);
			sigAndData.setSignedDataBytes(dataToBeSigned);
			sigAndData.setB64SignedDataBytes(b64SignedData);
			sigAndData.setB64SignedData(b64SignedDataStr);
		} catch (B64UException e) {
			BIDException be = new BIDException(19019,
					"BIDFacade.signPKCS1 failed to base64-encode input dataToBeSigned");
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logException(be, e);
			throw be;
		}  catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19019,
					"BIDFacade.signPKCS1", true);
			throw be;
		}

		logger.debug("signPKCS1(byte[] dataToBeSigned, boolean useAuth) - End");
		return sigAndData;
	}

	/**
	* Returns the byte array of the PKCS#1 signature on the given byte array of <b>data</B>.
	*
	* @param dataToBeSigned
	*            Byte array of data to be signed
	* @param pk
	* 			The Key to use when signing dataToBeSigned
	* @param useAuth
	*            if true, the authentication key label and public key decide the signing parameters,
	*            otherwise those of the signing certificate
	*
	* @return
	* 			The PKCS#1 signature bytes
	* @exception 	BIDException if signing dataToBeSigned fails.
	* @see #signPKCS1
	*/
	private byte[] signP1(byte[] dataToBeSigned, PrivateKey pk,  boolean useAuth) throws BIDException {
		logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - Start");

		if (ByteUtils.isEmpty(dataToBeSigned)){
			BIDException be = new BIDException(19019, "Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("dataToBeSigned","BIDFacade.signPKCS1"));
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logException(be);
			throw be;
		}


		// The digest algorithm follows the size of the chosen public key, authentication or
		// signing. This is the same rule createXMLDSIG uses.
		byte[] privateKeyLabel;
		String hashAlg;
		if (useAuth) {
			privateKeyLabel = context.getAuthPrivKeyLabel();
			hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(context.getAuthCertPubKey());
		} else {
			privateKeyLabel = context.getSignPrivKeyLabel();
			hashAlg = CryptoUtil.getDigestAlgorithmNameByKeySize(context.getSignCertPubKey());
		}

		try {
			SignHandler signHandler = new SignHandler(context);
			byte[] signature = signHandler.signPKCS1(pk, dataToBeSigned, context.getSlot(), privateKeyLabel, hashAlg );
			logger.debug("signP1(byte[] dataToBeSigned, PrivateKey pk, boolean useAuth) - End");
			return signature;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.signPKCS1");
			logException(be);
			throw be;
		}
		 catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19019,
					"BIDFacade.signPKCS1", true);
			throw be;
		}
	}
	/**
	* Method used for verifying a BankID signature and signed data. The data
	* parameter (the byte array signedData) is compared with the signed data
	* in the PKCS7. A nonRepudiation key usage is expected.
	*
	* @param b64EncodedPKCS7
	*            BASE64-encoded PKCS7.
	* @param signedData
	*            Raw signed data
	*
	* @exception 	BIDException If the b64EncodedPKCS7 is not a valid representation of a PKCS#7 signature, the signed data does not match or invalid signature.
	* @see #verify(byte[], byte[])
	* @see #verify(byte[], byte[], boolean, String)
	*
	*/
	public void verify(final String b64EncodedPKCS7, final byte[] signedData) throws BIDException {
		logger.debug("verify - Start");
		if (StringUtil.isBlank(b64EncodedPKCS7)) {
			BIDException be = new BIDException(19010,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("b64EncodedPKCS7","BIDFacade.verify"));
			be.setMethodIdentifier("BIDFacade.verify");
			logException(be);
			throw be;
		}
		try {
			// Converted with ISO-8859-1, which is lossless for Base64, and verified as a
			// nonRepudiation signature.
			verify(b64EncodedPKCS7.getBytes(JServerConstants.CHARSET_ISO_LATIN), signedData, true, null);
			logger.debug("verify - End");
		} catch (BIDException be) {
			logException(be);
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19010,
					"BIDFacade.verify", true);
			throw be;
		}
	}

	/**
	* Method used for verifying a BankID signature and signed data. The data
	* parameter (the byte array signedData) is compared with the signed data
	* in the PKCS7. A nonRepudiation key usage is expected.
	*
	* @param b64EncodedPKCS7
	*            BASE64-encoded PKCS7 bytes
	* @param signedData
	*            Raw signed data
	*
	* @exception 	BIDException If the b64EncodedPKCS7 is not a valid representation of a PKCS#7 signature, the signed data does not match or invalid signature.
	* @see #verify(String, byte[])
	* @see #verify(byte[], byte[], boolean, String)
	*
	*/
	public void verify(final byte[] b64EncodedPKCS7, final byte[] signedData) throws BIDException {
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - Start");
		verify(b64EncodedPKCS7, signedData, true, null);
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData) - End");
	}

	/**
	* Method used for verifying a BankID signature and signed data. The data
	* parameter (the byte array signedData) is compared with the signed data
	* in the PKCS7.
	*
	* @param b64EncodedPKCS7
	*            BASE64-encoded PKCS7 bytes
	* @param signedData
	*            Raw signed data
	* @param signKeyUsage
	* 				If true the nonRepudiation key usage is expected, otherwise digitalSignature,keyAgreement
	* @param extKeyUsage
	* 				Not used
	* @exception 	BIDException If the b64EncodedPKCS7 is not a valid representation of a PKCS#7 signature, the signed data does not match or invalid signature.
	* @see #verify(String, byte[])
	* @see #verify(byte[], byte[])
	*
	*/
	public void verify(final byte[] b64EncodedPKCS7, final byte[] signedData, final boolean signKeyUsage, final String extKeyUsage) throws BIDException {
		logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - Start");

		// signedData is checked before the PKCS7, so when both are empty the error names
		// signedData.
		if (ByteUtils.isEmpty(signedData)){
			BIDException be = new BIDException(19010,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("signedData","BIDFacade.verify"));
			be.setMethodIdentifier("BIDFacade.verify");
			logException(be);
			throw be;
		}
		if (ByteUtils.isEmpty(b64EncodedPKCS7)) {
			BIDException be = new BIDException(19010,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("b64EncodedPKCS7", "BIDFacade.verify"));
			be.setMethodIdentifier("BIDFacade.verify");
			logException(be);
			throw be;
		}
		try {
			VerifyHandler verifyHandler = new VerifyHandler(context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getAlternativeBankIdRootCertificate());
			// The expected key usage is passed as a comma-separated list of names. extKeyUsage is
			// not forwarded, and null is passed in its place.
			if (signKeyUsage){
				verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, signedData, "nonRepudiation", null);
			} else {
				verifyHandler.verifyDetachedPKCS7(b64EncodedPKCS7, signedData, "digitalSignature,keyAgreement", null);
			}
			logger.debug("verify(byte[] b64EncodedPKCS7, byte[] signedData, boolean signKeyUsage, String extKeyUsage) - End");
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.verify");
			logException(be);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19010,
					"BIDFacade.verify", true);
			throw be;
		}
	}

	/**
	* Deprecated: logs a warning and does no conversion. The input text is
	* only returned as ISO-8859-1 bytes.
	*
	* @param textToBePrepared the text that should be displayed at the client device
	* @return byte[], the ISO-8859-1 bytes of the input text
	* @throws BIDException
	*/
	public byte[] prepareTextForMobile(String textToBePrepared) throws BIDException { 

		logger.debug("prepareTextForMobile - Start");
		byte[] displayTextBytes;
		byte[] returnBytes;
		try {
			// The warning is logged on every call, not once.
			logger.warn("This method is deprecated, and doing nothing. Returning a byte [] form the input string.");
			// Only UnsupportedEncodingException is caught, so a null text escapes as a
			// NullPointerException rather than a BIDException.
			displayTextBytes = textToBePrepared.getBytes("ISO-8859-1");
			logger.debug("prepareTextForMobile - End");      
			returnBytes = displayTextBytes;
		} catch (UnsupportedEncodingException e) {
			ArrayList<String> errParams = new ArrayList<String>();
			errParams.add("BIDFacade.prepareTextForMobile");        
			errParams.add(e.getClass().getName());
			errParams.add(e.getMessage());
			BIDException be = new BIDException(19031, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
			be.setMethodIdentifier("BIDFacade.prepareTextForMobile");    
			logger.error(be.getLoggingMessage());
			throw be;      
		}
		return returnBytes;         
	}

	/**
	* Method used for hashing data and returning the result as an byte array.
	* This method utilizes the hashing algorithm specified.
	* @param dataToHash
	* 				the data to hash
	* @param hashAlgorithm
	* 				One of the supported algorithms
	* @return the hash of the dataToHash
	* @throws BIDException
 	*/
	public byte[] hashData(byte[] dataToHash, String hashAlgorithm) throws BIDException {

		try {
			logger.debug("hashData - Start");

			// Empty input is rejected, so hashing an empty array is an error here. Unknown
			// algorithm names arrive as NoSuchAlgorithmException and become 19008.
			if (ByteUtils.isEmpty(dataToHash)){
				BIDException be = new BIDException(19008,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("dataToHash","BIDFacade.hashData"));
				be.setMethodIdentifier("BIDFacade.hashData");
				logException(be);
				throw be;
			}
			byte[] toReturn = CryptoUtil.hashData(dataToHash, hashAlgorithm);
			logger.debug("hashData - End");
			return toReturn;

		} catch (NoSuchAlgorithmException nsae){
			String errmsg = "BIDFacade.hashData failed. Reason : ("+nsae.getMessage()+")";
			BIDException be = new BIDException(19008, errmsg);
			be.setMethodIdentifier("BIDFacade.hashData");
			logException(be, nsae);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19008,
					"BIDFacade.hashData", true);
			throw be;
		}

	}
	/**
	* This method is used to BASE64-encode <b>dataToEncode</b> and return a byte array
	* containing this BASE64-encoded data.
	*
	* @param dataToEncode
	*            Data to be encoded
	*
	* @return byte[] containing BASE64 encoded data
	* @exception  BIDException	If there is a problem encoding the data
	* @see #base64Decode(byte[])
	*/
	public byte[] base64Encode(byte[] dataToEncode) throws BIDException {
		try {
			logger.debug("base64Encode - Start");
			// Empty input is rejected, so an empty array cannot be encoded through this method.
			if (ByteUtils.isEmpty(dataToEncode)){
				BIDException be = new BIDException(19006,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("dataToEncode","BIDFacade.base64Encode"));
				be.setMethodIdentifier("BIDFacade.base64Encode");
				logException(be);
				throw be;
			}
			byte[] toReturn = Base64Utility.encode(dataToEncode);
			logger.debug("base64Encode - End");
			return toReturn;
		} catch (B64UException e){
			String errmsg = "BIDFacade.base64Encode failed. Reason: ("+e.getMessage()+")";
			BIDException be = new BIDException(19006, errmsg);
			be.setMethodIdentifier("BIDFacade.base64Encode");
			logException(be, e);
			throw be;
		}  catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19006,
				"BIDFacade.base64Encode", true);
			throw be;
		}
	}

	/**
	* This method is used to BASE64-decode <b>dataToDecode</b> and return a byte array
	* containing this BASE64-decoded data.
	*
	* @param dataToDecode
	*            Data to be decoded
	*
	* @return byte[] containing BASE64 decoded data
	* @exception BIDException	If there is a problem decoding the data
	* @see #base64Encode(byte[])
	*/
	public byte[] base64Decode(byte[] dataToDecode) throws BIDException {
		try {
			logger.debug("base64Decode - Start");
			if (ByteUtils.isEmpty(dataToDecode)){
				BIDException be = new BIDException(19007,
						"Input parameter (%1) passed to method (%2) is null or empty",
						Arrays.asList("dataToDecode","BIDFacade.base64Decode"));
				be.setMethodIdentifier("BIDFacade.base64Decode");
				logException(be);
				throw be;
			}
			byte[] toReturn = Base64Utility.decode(dataToDecode);
			logger.debug("base64Decode - End");
			return toReturn;
		} catch (B64UException e){
			String errmsg = "BIDFacade.base64Decode failed. Reason: ("+e.getMessage()+")";
			BIDException be = new BIDException(19007, errmsg);
			be.setMethodIdentifier("BIDFacade.base64Decode");
			logException(be, e);
			throw be;
		}  catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19007,
					"BIDFacade.base64Decode", true);
			throw be;
		}
	}

	/**
	* Requests a BankID Mobile action for the information found in the <b>MobileInfo</b> object.
	* Missing cert type, locale, country code and callback are filled with defaults.
	*
	* @param mobileInfo The mobile request info see MobileInfo description for further information
	* @return TransactionAndStatus object
	*
	* @exception BIDException (19026) if the method failed
	* @see #requestMobileStatus
     *
	*/
	public TransactionAndStatus requestMobileAction(MobileInfo mobileInfo) throws BIDException {
		logger.debug("requestMobileAction - Start");

		if (mobileInfo == null){
			BIDException be = new BIDException(19026,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("MobileInfo","BIDFacade.requestMobileAction"));
			be.setMethodIdentifier("BIDFacade.requestMobileAction");
			logger.error(be.getLoggingMessage() + " [Operation=requestMobileAction] [ContactedInstance=MGMFE]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}

		try {
			MobileHandler mobileHandler = new MobileHandler(context, this);
			// Missing values are filled in on the caller's own MobileInfo, so the defaults stay
			// visible after the call. They are the merchant's supported cert types, locale
			// "no_NO", country code "47" and callback "direct".
			if (mobileInfo.getCertType() == null){
				mobileInfo.setCertType(context.getSupportedBankIDCertTypes());
			}
			if (mobileInfo.getLocale() == null){
				mobileInfo.setLocale("no_NO");
			}
			if(mobileInfo.getCountryCode() == null){
				mobileInfo.setCountryCode("47");
			}
			if(mobileInfo.getCallback() == null){
				mobileInfo.setCallback("direct");
			}
			// The proof-of-possession info is rebuilt for every request, so its timestamp and
			// nonce differ per call. It is form-encoded, then Base64-encoded from its ISO-8859-1
			// bytes.
			String popInfo = createPopInfo().getFormURLEncoding();
			mobileInfo.setPopInfo(Base64Utility.encodeToString(popInfo.getBytes(JServerConstants.CHARSET_ISO_LATIN)));
			//MIFV
			mobileInfo.setMifv("1.1");
			// The MITM web address from the context is sent Base64-encoded in the same way.
			mobileInfo.setMitm(Base64Utility.encodeToString(context.getMitmWebAddress().getBytes(JServerConstants.CHARSET_ISO_LATIN)));

			TransactionAndStatus toReturn = mobileHandler.reqMobileAction(mobileInfo);
			logger.debug("requestMobileAction - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.requestMobileAction");
			logger.error(be.getLoggingMessage() + " [Operation=requestMobileAction] [ContactedInstance=MGMFE]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19026,
					"BIDFacade.requestMobileAction", false);
			logger.error(be.getLoggingMessage() + " [Operation=requestMobileAction] [ContactedInstance=MGMFE]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
	}

	/**
	* Method to create the popInfo object: issuer and serial number of the authentication
	* certificate, a timestamp and a random nonce.
	*
	* @return the created proof of possesion info
	* @throws BIDException
	*/
	private URLEncodedNamedValues createPopInfo() throws BIDException{
		logger.debug("createPopInfo - Start");
		// Requires an authentication certificate in the context, whose issuer DN and serial number
		// are sent. The timestamp is in epoch milliseconds and the nonce is a fresh Base64 random
		// value. getTransactionInfo reads the value back by the name "nonce" to check the
		// response, so that name is part of the check.
		URLEncodedNamedValues popInfo = (
				new URLEncodedNamedValues())
				.addNamedValue("issuer", context.getAuthCert().getIssuerDN().toString())
				.addNamedValue("serialnumber", context.getAuthCert().getSerialNumber().toString())
				.addNamedValue("timestamp", String.valueOf(System.currentTimeMillis()))
				.addNamedValue("nonce", Base64Utility.encodeToString(SecureRandomGenerator.getSecureRandom()));

		logger.debug("createPopInfo - End");
		return popInfo;
	}


	/**
	* Requests an SMS to the MSISDN associated with the <b>transactionReference</b>.
	*
	* @param transactionReference The transactionReference which identifies the
	* 							  telephone number that the SMS is to be sent to.
	* 							  This reference code must have been retrieved through the
	* 	 				 		  usage of the <code>requestMobileAction</code> method.
	* @param text
	* 							  The text to be placed in the SMS.
	*
	* @return the response from the mobile handler
	*
	* @exception BIDException if the input is invalid, or if
	* 						  the request failed.
	* @see #requestMobileStatus
	*/
	public String pushSMS(String transactionReference, String text) throws BIDException {
		logger.debug("pushSMS - Start");
		if (StringUtil.isBlank(transactionReference)) {
			BIDException be = new BIDException(6500,
				"Invalid MobileInfo property (%1). Reason: (%2)",
				Arrays.asList("transactionReference","Missing or Empty"));
			be.setMethodIdentifier("BIDFacade.pushSMS");
			logException(be);
			throw be;
		}
		if (StringUtil.isBlank(text)) {
			BIDException be = new BIDException(6500,
					"Invalid MobileInfo property (%1). Reason: (%2)", Arrays.asList("text", "Missing or Empty"));

			be.setMethodIdentifier("BIDFacade.pushSMS");
			logException(be);
			throw be;
		}

		MobileHandler mobileHandler = new MobileHandler(context, this);
		try {
			// Sent form-encoded but not Base64-encoded, unlike requestMobileAction. Only
			// BIDException is caught here, so other exceptions leave this method as they are.
			String popInfo = createPopInfo().getFormURLEncoding();
			String toReturn = mobileHandler.pushSMS(transactionReference, text, popInfo);
			logger.debug("pushSMS - End");
			return toReturn;
		} catch (BIDException e){
			e.setMethodIdentifier("BIDFacade.pushSMS");
			logger.error(e.getLoggingMessage() + " [Operation=PushSMS] [ContactedInstance=MGMGE]");
			logger.info(e.getURL());
			logger.info(e.getB64Request());
			logger.info(e.getB64Response());
			if (logger.isDebugEnabled()){
				logger.debug(e.assembleStackTrace(e.getStackTrace()));
			}
			throw e;
		}
	}

	/**
	* Gets a list with the signers' pkcs7's, and returns
	* a string representation of their signingTime, their policyOID and
	* the common name on the signer's certificate.<br>
	* <code>The values are seperated by ";"</code><br>
	* <code>per signer: signingTime;policyOID;subjectCN</code><br>
	*
	* @param pkcs7s
	* 			An ArrayList of the Signers
	*
	* @return returns a string containing the signingTime, policyOID and
	* 	 		common name on the signer's certificates
	*/
	public String getSigners(ArrayList<String> pkcs7s) throws BIDException {
		logger.debug("getSigners - Start");
		StringBuilder toRet = new StringBuilder();

		String p7;
		int i = 0;
		// Output is "t1;oid1;cn1;t2;oid2;cn2" for two signers, each t being the signing time in
		// epoch milliseconds. The separator goes only before the second and later signers, so an
		// empty list gives "". A blank entry or a PKCS7 without a signing time aborts the whole
		// call.
		while (i < pkcs7s.size()){
			p7 = pkcs7s.get(i);
			if (StringUtil.isBlank(p7)) {
				BIDException be = new BIDException(19028,
						"Input parameter (%1) passed to method (%2) is null or empty",
						"BIDFacade.getSigners");
				be.setMethodIdentifier("BIDFacade.getSigners");
				logException(be);
				throw be;
			}
			if (i != 0){
				toRet.append(';');
			}
			PKCS7Info p7Info = getPKCS7Info(p7);
			X509CertificateWrapper cert = new X509CertificateWrapper(p7Info.getSignerCertificate());
			Date date = p7Info.getSigningTime();
			if (date == null) {
				BIDException be = new BIDException(19028,
						"(%1) failed. Reason: (%2)",
						Arrays.asList("BIDFacade.getSigners", "Unable to get signingTime from pkcs#7"));
				be.setMethodIdentifier("BIDFacade.getSigners");
				logException(be);
				throw be;
			}
			toRet.append(date.getTime()+";");

			String oid = cert.getPolicyOID();
			toRet.append(oid+";");

			String commonName = cert.getCommonName();
			toRet.append(commonName);
			i++;
		}


		logger.debug("getSigners - End");
		return toRet.toString();
	}


	/**
	* Gets signers from a dynamic sdo.
	* The sdo is re-read from its base64 xml form and is not altered.
	*
	* See the <code>getSigners</code> for more details about the format of output
	*
	* @param sdo
	* 			an SEI-D SDO
	*
	* @return returns a string containing the signingTime, policyOID and
	* 			common name on the signer's certificates
	* @exception BIDException
	* 				 Thrown if the a SEI-SDO cannot be created based on the incoming sdo.
	*
	*/
	public String dynamicSDOGetSigners(SEID_SDO sdo) throws BIDException {
		logger.debug("dynamicSDOGetSigners - Start");
		String p7;

		ArrayList<String> list = new ArrayList<>();

		if (sdo == null){
			BIDException be = new BIDException(19029,
					"Input parameter (%1) passed to method (%2) is null or empty",
					"BIDFacade.dynamicSDOGetSigners");
			be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
			logException(be);
			throw be;
		}

		try {
			// Serialises to Base64 XML and parses it back, so the elements below are read from a
			// new object and the caller's SDO is never touched.
			String strSdo = sdo.toBase64XML();
			byte[] byteSDO = Base64Utility.decode(strSdo.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			sdo = new SEID_SDO(byteSDO);
		} catch  (SEIDException e1) {
			BIDException be = new BIDException(19029,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList("BIDFacade.dynamicSDOGetSigners", e1.getClass().getName(),e1.getMessage()));
			be.setMethodIdentifier("BIDFacade.dynamicSDOGetSigners");
			logException(be,e1);
			throw be;
		}  catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19029,
					"BIDFacade.dynamicSDOGetSigners", true);
			throw be;
		}
		p7 = null;
		// Only the first SDO element is read. Signatures in any further element are not listed.
		SEID_SignatureElement[] elements = sdo.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
		for (int i = 0; i < elements.length; i++){
			p7 = new String(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature(),JServerConstants.CHARSET_ISO_LATIN);
			list.add(p7);
		}

		String toReturn = getSigners(list);
		logger.debug("dynamicSDOGetSigners - End");
		return toReturn;
	}

	/**
	* Gets signers from a dynamic sdo.
	*
	* See the <code>getSigners</code> for more details about the format of output.
	*
	* @param sdoXml
	* 			an xml representation of an sdo, converted to bytes with ISO-8859-1
	*
	* @return returns a string containing the signingTime, policyOID and
	* 	 		common name on the signer's certificates
	* @throws BIDException
	* 				 Thrown if the a SEI-SDO cannot be created based on the incoming XML string
	*
	*/
	public String dynamicSDOXMLGetSigners(String sdoXml) throws BIDException {
		logger.debug("dynamicSDOXMLGetSigners - Start");
		if (StringUtil.isBlank(sdoXml)) {
			BIDException be = new BIDException(19030,
					"Input parameter (%1) passed to method (%2) is null or empty",
					"BIDFacade.dynamicSDOXMLGetSigners");
			be.setMethodIdentifier("BIDFacade.dynamicSDOXMLGetSigners");
			logException(be);
			throw be;
		}
		SEID_SDO sdo = null;
		try {
			// The XML text is turned into bytes with ISO-8859-1 before parsing.
			sdo = new SEID_SDO(sdoXml.getBytes(JServerConstants.CHARSET_ISO_LATIN));
		}  catch (SEIDException e) {
			BIDException be = createBIDUnexpectedException(e, 19030,
					"BIDFacade.dynamicSDOXMLGetSigners", true);
			throw be;
		}

		String toReturn = dynamicSDOGetSigners(sdo);
		logger.debug("dynamicSDOXMLGetSigners - End");
		return toReturn;
	}

	/**
	* Sends a request for the status of a mobile transaction. This request
	* must be done using a transactionReference retrieved by using the
	* <code>requestMobileAction()</code> method.
	*
	* @param transactionReference
	* 				 the transaction reference value as found in the <code>TransactionAndStatus<code> object.
	*
	* @return String containing the status returned by the mobile handler
	* @exception BIDException Thrown if a problem occured during the reception and parsing of the response.
	* @see #requestMobileAction
	* @see TransactionAndStatus
	*
	*/
	public String requestMobileStatus(String transactionReference) throws BIDException {
		logger.debug("requestMobileStatus - Start");

		if (StringUtil.isBlank(transactionReference)){
			BIDException be = new BIDException(19032,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("transactionReference","Missing or Empty"));
			be.setMethodIdentifier("BIDFacade.requestMobileStatus");
			logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}

		try {
			MobileHandler mobileHandler = new MobileHandler(context, this);
			String toReturn = mobileHandler.requestMobileStatus(transactionReference);
			logger.debug("requestMobileStatus - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.requestMobileStatus");
			logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}  catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19032,
					"BIDFacade.requestMobileStatus", false);

			logger.error(be.getLoggingMessage() + " [Operation=requestMobileStatus] [ContactedInstance=MGMFE]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
	}
	/**
	* Requests a Merchant Reference to be used in Initiating a transaction.
	* Locale "no_NO" is used.
	*
	* @deprecated
	* Use generateMerchantReference(String locale)
	*
	* @return String the Merchant Reference for Transactions
	* @throws 	BIDException if the Merchant Reference cannot be obtained
	* @see #initTransaction
	* @see #generateMerchantReference(String locale)
 	*/
	@Deprecated
	public String generateMerchantReference() throws BIDException {
		logger.debug("generateMerchantReference() - Start");
		logger.warn("generateMerchantReference() is deprecated. Calling generateMerchantReference(no_NO)");
		String toReturn = generateMerchantReference("no_NO");
		logger.debug("generateMerchantReference() - End");
		return toReturn;
	}

	/**
	* Requests a Merchant Reference to be used in Initiating a transaction.
	*
	* @param locale
	 *              The locale for which the information is sought.
	* @return String the Merchant Reference for Transactions
	* @throws 	BIDException if the Merchant Reference cannot be obtained
	* @see #initTransaction
	*/
	public String generateMerchantReference(String locale) throws BIDException{

		try {
			logger.debug("generateMerchantReference(String locale) - Start");
			MobileHandler mobileHandler = new MobileHandler(context, this);
			String toReturn = mobileHandler.getMerchantReference(locale);
			logger.debug("generateMerchantReference(String locale) - End");
			return toReturn;
		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getMerchantReference");
			logger.error(be.getLoggingMessage() + " [Operation=getDictionary] [ContactedInstance=MGMFE]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}  catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19033,
					"BIDFacade.getMerchantReference", true);
			throw be;
		}
	}
	/**
	* Receives the encData and encAuth. Authenticates and decrypts them with keys derived from
	* the base key, and returns the plaintext String.
	*
	* @param operation
	* 				Currently NOT USED
	* @param baseKeyBytes
	* 				The base key the response keys are derived from
	* @param encryptedData
	* 				The encrypted data (BASE64-encoded)
	* @param encryptedAuth
	* 				The authenticity data (BASE64-encoded)
	* @param sessionID
	* 				Currently NOT USED
	* @param sessionData
	* 				If not null, the base key is stored as its session key
	*
	* @return Plaintext String
	*
	* @exception BIDException if the method failed
	*/
	private String decryptTransactionDataClientProtocol(String operation, byte[] baseKeyBytes,
										  String encryptedData,
										  String encryptedAuth, String sessionID,
										  BIDSessionData sessionData)
	throws BIDException {

		logger.debug("decryptTransactionDataClientProtocol() - Start");

		// operation and sessionID are not used. Every caller in this class passes null for them
		// and for sessionData.
		if (encryptedData == null || encryptedData.length() < 1) {
			BIDException be = new BIDException(19100,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("encryptedData","BIDFacade.decryptTransactionData"));
			be.setMethodIdentifier("BIDFacade.decryptTransactionData");
			logException(be);
			throw be;
		}
		if (encryptedAuth == null || encryptedAuth.length() < 1) {
			BIDException be = new BIDException(19100,
					"Input parameter (%1) passed to method (%2) is null or empty",
					Arrays.asList("encryptedAuth","BIDFacade.decryptTransactionData"));
			be.setMethodIdentifier("BIDFacade.decryptTransactionData");
			logException(be);
			throw be;
		}

		String decryptedData;
		try{
			MessageProtector protector = new MessageProtector(baseKeyBytes);
			byte[] encryptedAuthBytes = Base64Utility.decode(encryptedAuth.getBytes(JServerConstants.CHARSET_ISO_LATIN));
			byte[] encryptedDataBytes = Base64Utility.decode(encryptedData.getBytes(JServerConstants.CHARSET_ISO_LATIN));

			// The ciphertext is copied before authentication, so the array later given to doFinal
			// is not affected by anything authenticateResponse does to its argument.
			byte[] toVerify = new byte[encryptedDataBytes.length];
			System.arraycopy(encryptedDataBytes, 0, toVerify, 0, encryptedDataBytes.length);

			// Authentication runs over the ciphertext before any decryption. A mismatch stops here
			// with 19100, and nothing is decrypted.
			if(!protector.authenticateResponse(toVerify, encryptedAuthBytes)) {
				BIDException be = new BIDException(19100,
						"The encAuth recived from client does not match the calculated one.");
				be.setMethodIdentifier("BIDFacade.decryptTransactionData");
				logException(be);
				throw be;
			}

			// The response IV and AES key are both derived from the base key under separate
			// labels. The cipher key is the derived key, not the base key itself.
			byte[] iv = protector.getDerivedIv("responseInitVector");
			byte[] secretKeybytes = protector.getDerivedKey("responseEncryptionKey");

			SecretKeySpec keySpec = new SecretKeySpec(secretKeybytes, "AES");
			// The base key is stored after authentication succeeds but before decryption, so it is
			// still set in the session if decryption then fails.
			if(sessionData != null) {
				sessionData.setSessionKey(protector.getBaseKey());
			}

			// Also depends on the provider registered as "BC". Padding or key errors surface as
			// GeneralSecurityException and become 19100.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			IvParameterSpec ivParameters = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameters);
			byte[] dataBytes = cipher.doFinal(encryptedDataBytes);

			decryptedData = new String(dataBytes, JServerConstants.CHARSET_ISO_LATIN);

		}catch (GeneralSecurityException gse){
			BIDException be = createBIDUnexpectedException(gse, 19100,
					"BIDFacade.decryptTransactionData", true);
			throw be;
		} catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19100,
					"BIDFacade.decryptTransactionData", true);
			throw be;
		}  catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19100,
					"BIDFacade.decryptTransactionData", true);
			throw be;
		}
		logger.debug("decryptTransactionDataClientProtocol() - End");
		return decryptedData;
	}

	/**
	* Based on transaction request from client: decrypt the request and constructs the response to the client.
	*
	* @param operation Either "initSign" or "initAuth"
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	*
	* @return String the encapsulated response
	*
	* @exception BIDException if the method failed
	* @see #initSignBuildEndUserSeal
	*/
	public String initTransaction(String operation,
								  String encryptedKey,
								  String encryptedData,
								  String encryptedAuth, String sessionID,
								  BIDSessionData sessionData)
			throws BIDException{
		// No builder is passed, so this entry point only fits sessions that do not self-assemble
		// seals.
		return initTransactionFull(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData, null);
	}

	/**
	* Based on transaction request from client: decrypt the request and constructs the response to the client.
	* Used when the seals are self assembled.
	*
	* @param operation Either "initSign" or "initAuth"
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	* @param sealAndMetadataIncrementBuilder
	*              Builds background data for seals and documents in the sealing process.
	*
	* @return String the encapsulated response
	*
	* @exception BIDException if the method failed
	* @see #initSignBuildEndUserSeal
	*/
	public String initTransactionSelfAssembler(String operation,
								  String encryptedKey,
								  String encryptedData,
								  String encryptedAuth, String sessionID,
								  BIDSessionData sessionData, SealAndMetadataIncrementBuilder sealAndMetadataIncrementBuilder)
			throws BIDException{
		// The builder must be non-null exactly when the session self-assembles seals.
		// initTransactionFull checks that pairing.
		return initTransactionFull(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData, sealAndMetadataIncrementBuilder);
	}

	/**
	* Based on transaction request from client: decrypt the request and constructs the response to the client.
	*
	* @param operation Either "initSign" or "initAuth"
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	*
	* @return String the encapsulated response
	*
	* @exception BIDException if the method failed
	* @see #initTransaction
	*/
	private String initTransactionFull(String operation,
								  String encryptedKey,
								  String encryptedData,
								  String encryptedAuth,
								  String sessionID,
								  BIDSessionData sessionData, SealAndMetadataIncrementBuilder sealAndMetadataIncrementBuilder)	throws BIDException{

		TransactionHandler initTransactionHandler = new TransactionHandler(context, this);
		EmptyInputValidator additionalEmptyParameterValidator =
				initTransactionHandler.validateInitTransactionParameters(operation, sessionData);
		// The value is "ok" only when the session's self-assembling-seals flag matches whether a
		// builder was passed. Otherwise null is handed to the validator under the builder's name.
		// Example: a self-assembling session called through initTransaction passes null.
		additionalEmptyParameterValidator.validate(sessionData.getSerialSigningProperties().isSelfAssemblingSeals() == (sealAndMetadataIncrementBuilder != null) ? "ok" : null ,
				"sealAndMetadataIncrementBuilder) (wrong initTransaction method ?");

		HashMap<String, String> decrDataMap;
		String decryptedData = null;
		OCSPFormat ocspFormat;
		CMSFormat cmsFormat;
		// Formats follow the caller's operation argument, not the decrypted request. Only
		// "initSign", in any case, uses the session's OCSP and CMS formats. Everything else uses
		// the default OCSP format and PKCS7.
		if (operation.equalsIgnoreCase("initSign")){
			ocspFormat = sessionData.getOcspFormat();
			cmsFormat = sessionData.getCmsFormat();
		} else {
			ocspFormat = OCSPFormat.OCSP_BANKID_DEFAULT;
			cmsFormat = CMSFormat.PKCS7;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("initTransaction() - Start");
			logger.debug("operation [" + operation + "]");
			logger.debug("encryptedKey [" + encryptedKey + "]");
			logger.debug("encryptedData [" + encryptedData + "]");
			logger.debug("encryptedAuth [" + encryptedAuth + "]");
			logger.debug("sessionID [" + sessionID + "]");
			logger.debug("OCSPFormat [" + ocspFormat + "]");
			logger.debug("CMSFormat [" + cmsFormat + "]");
		}

		try {
			// Parameters are checked twice: first the operation and session, then the full set
			// including the encrypted parts.
			initTransactionHandler.validateInitTransactionParameters(operation,
					encryptedKey, encryptedData,
					encryptedAuth, sessionID, sessionData);

			boolean isMobileCarrier = false;

			// CR/LF are stripped before decryption, so wrapped Base64 input is accepted.
			encryptedKey = StringUtil.removeCRLF(encryptedKey);

			encryptedData = StringUtil.removeCRLF(encryptedData);

			encryptedAuth = StringUtil.removeCRLF(encryptedAuth);

			decrDataMap = new HashMap<>();
			decryptedData = initTransactionHandler.decryptTransactionData(
					operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
			initTransactionHandler.splitDecryptTransactionData(decryptedData, decrDataMap);

			// The decrypted request is stored before any dispatch check, so it is kept in the
			// session even when the request is then rejected.
			sessionData.setInitRequest(decryptedData);

			if (logger.isDebugEnabled()){
				logger.debug("Processing initTransaction request [" + decryptedData + "]");
			}

			SecureChannelInfo secureChannelInfo = sessionData.getSecureChannelInfo();
			if(secureChannelInfo == null) {
				secureChannelInfo = new SecureChannelInfo();
			}

			String oper = decrDataMap.get("operation");

			String clientIP = decrDataMap.get("clientIP");
			String carrier = decrDataMap.get("carrier");
			String traceId = decrDataMap.get("traceId");

			String prepareTextString = decrDataMap.get("prepareText");
			// An absent prepareText means true. Any present value other than exactly "true" means
			// false, e.g. "TRUE" or "1".
			boolean prepareText = prepareTextString == null || "true".equals(prepareTextString);
			String clientInfo = decrDataMap.get("clientInfo");

			// Only for the NC_BID20 carrier, matched exactly by case, must the traceId match the
			// one from initSession. Other carriers skip this check.
			if (carrier != null && carrier.equals("NC_BID20")){
				if ( !sessionData.isTraceIDEqual(traceId)){
					final BIDException be = new BIDException(19102,
						"The incoming traceId (%1) to %2 is not the same initialized in initSession().",
						Arrays.asList("traceId", "BIDFacade.initTransaction"));
					throw be;
				}
			}

			// For the mobile carrier, matched in any case, the caller's operation replaces the one
			// in the decrypted data.
			if (carrier != null && carrier.equalsIgnoreCase("mobile")){
				//For the mobile carrier the operation parameter is used
				oper = operation;
				isMobileCarrier = true;
			}
			if (logger.isDebugEnabled()){
				logger.debug("The carrier is [" + carrier + "] and isMobileCarrier["+ isMobileCarrier+"]");
			}

			if (!StringUtil.isBlank(clientIP)){
				sessionData.setClientIP(clientIP);
			}

			if (oper != null && oper.equalsIgnoreCase("initAuth")){
				return initTransactionHandler.initAuth(sessionData, isMobileCarrier, prepareText, secureChannelInfo, decrDataMap, ocspFormat, cmsFormat);
			}
			else{
				// "initNetpay" is dispatched exactly like "initSign". Any other operation, or a
				// missing one, ends in 19102.
				if(oper != null && (oper.equalsIgnoreCase("initSign") || oper.equalsIgnoreCase("initNetpay"))) {
					try{
						// Client info 2.1 means the documents to be signed are held in the session data
						if (clientInfo != null && clientInfo.equals("2.1")) {
							if (sessionData.getDocuments() == null || sessionData.getDocuments().isEmpty()){
								final BIDException be = new BIDException(19102,
										"The list of data to be signed is empty, add documents to BIDSessionData.",
										"BIDFacade.initTransaction");

								throw be;
							}

							return initTransactionHandler.signMultipleDocuments(sessionID, sessionData, ocspFormat, cmsFormat, sealAndMetadataIncrementBuilder);
						} else{
							//one single document is expected as part of sessionData
							return initTransactionHandler.signSingleDocument(sessionData,carrier,isMobileCarrier, secureChannelInfo, prepareText, ocspFormat, cmsFormat);
						}
					} catch (B64UException|NoSuchAlgorithmException e) {
						BIDException be = createBIDUnexpectedException(e, 19102,
								"BIDFacade.initTransaction", false);
						throw be;
					}
				} else {
					final BIDException be = new BIDException(19102,
						"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
						Arrays.asList("BIDFacade.initTransaction", "none",
							"Operation from client not valid"));

					throw be;
				}
			}
		}
		catch (BIDException be){
			// Identifiers already set by the handlers are kept. Only exceptions without one get
			// "BIDFacade.initTransaction".
			if (be.getMethodIdentifier() == null){
				be.setMethodIdentifier("BIDFacade.initTransaction");
			}
			logException(be);
			throw be;
		} catch (Exception e){
			BIDException be = createBIDUnexpectedException(e, 19102,
					"BIDFacade.initTransaction", true);
			throw be;
		}

	}

	/**
	* Builds the end user seal for the current signing session.
	*
	* @param operation The operation of the request
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key (BASE64-encoded)
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data (BASE64-encoded)
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data (BASE64-encoded)
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	* @param sealAndMetadataIncrementBuilder
	*              Builds background data for seals and documents in the sealing process.
	*
	* @return String the encapsulated response
	*
	* @exception BIDException if the method failed
	* @see #initTransaction
	*/
	public String initSignBuildEndUserSeal(String operation,
										  String encryptedKey,
										  String encryptedData,
										  String encryptedAuth,
										  String sessionID,
										  BIDSessionData sessionData, SealAndMetadataIncrementBuilder sealAndMetadataIncrementBuilder)	throws BIDException{

		TransactionHandler transactionHandler = new TransactionHandler(context, this);
		EmptyInputValidator additionalNullValidation =
				transactionHandler.validateInitSignExtentions("initSignBuildEndUserSeal", operation, encryptedKey, encryptedData,
						encryptedAuth, sessionData);
		// Here the builder is always required, unlike initTransactionFull where it may be null.
		additionalNullValidation.validate(sealAndMetadataIncrementBuilder, "sealAndMetadataIncrementBuilder");

		// Init
		String decryptedData;
		if (logger.isDebugEnabled()) {
			logger.debug("initSignBuildEndUserSeal() - Start");
			logger.debug("operation [" + operation + "]");
			logger.debug("encryptedKey [" + encryptedKey + "]");
			logger.debug("encryptedData [" + encryptedData + "]");
			logger.debug("encryptedAuth [" + encryptedAuth + "]");
			logger.debug("sessionID [" + sessionID + "]");
		}

		encryptedKey = StringUtil.removeCRLF(encryptedKey);

		encryptedData = StringUtil.removeCRLF(encryptedData);

		encryptedAuth = StringUtil.removeCRLF(encryptedAuth);

		HashMap<String, String> decrDataMap = new HashMap<>();
		decryptedData = transactionHandler.decryptTransactionData(
				operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
		transactionHandler.splitDecryptTransactionData(decryptedData, decrDataMap);

		if (logger.isDebugEnabled()){
			logger.debug("Processing initSignBuildEndUserSeal request [" + decryptedData + "]");
		}

		// The traceId is optional; when present it must match the session.
		final String traceId = decrDataMap.get("traceId");
		if (!StringUtil.isBlank(traceId)) {
			if ( !sessionData.isTraceIDEqual(traceId)) {
				final BIDException be = new BIDException(19107,
						"The incoming traceId (%1) to %2 is not the same initialized in initSession().",
						Arrays.asList("traceId",
								"BIDFacade.initSignBuildEndUserSeal"));
				throw be;
			}
		}

		// An absent endUserCert reaches the handler as null.
		final String endUserCertJson = decrDataMap.get("endUserCert");

		try {
			return transactionHandler.buildEndUserSeal(sessionID, sessionData, endUserCertJson, sealAndMetadataIncrementBuilder);
		} catch (B64UException e) {
			// Base64 failures from building the seal are reported as 19006.
			throw createBIDUnexpectedException(e, 19006,
					"BIDFacade.initSignBuildEndUserSeal", true);
		}
	}


	/**
	* Signs the merchant seals given in the request.
	*
	* @param operation The operation of the request
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key (BASE64-encoded)
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data (BASE64-encoded)
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data (BASE64-encoded)
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	*
	* @return String the encapsulated response
	*
	* @exception BIDException if the method failed
	* @see #initTransaction
	*/
	public String initSignSignMerchantSeals(String operation,
											   String encryptedKey,
											   String encryptedData,
											   String encryptedAuth,
											   String sessionID,
											   BIDSessionData sessionData)	throws BIDException{

		TransactionHandler transactionHandler = new TransactionHandler(context, this);
		transactionHandler.validateInitSignExtentions("initSignSignMerchantSeal",
								operation, encryptedKey, encryptedData, encryptedAuth, sessionData);
		// Init
		String decryptedData;

		if (logger.isDebugEnabled()) {
			logger.debug("initSignSignMerchantSeal() - Start");
			logger.debug("operation [" + operation + "]");
			logger.debug("encryptedKey [" + encryptedKey + "]");
			logger.debug("encryptedData [" + encryptedData + "]");
			logger.debug("encryptedAuth [" + encryptedAuth + "]");
			logger.debug("sessionID [" + sessionID + "]");
		}

		encryptedKey = StringUtil.removeCRLF(encryptedKey);

		encryptedData = StringUtil.removeCRLF(encryptedData);

		encryptedAuth = StringUtil.removeCRLF(encryptedAuth);

		HashMap<String, String> decrDataMap = new HashMap<>();
		decryptedData = transactionHandler.decryptTransactionData(
				operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
		transactionHandler.splitDecryptTransactionData(decryptedData, decrDataMap);

		// Process the request
		if (logger.isDebugEnabled()){
			logger.debug("Processing initSignSignMerchantSeal request [" + decryptedData + "]");
		}

		// The traceId is optional; when present it must match the session.
		final String traceId = decrDataMap.get("traceId");
		if (!StringUtil.isBlank(traceId)) {
			if ( !sessionData.isTraceIDEqual(traceId)) {
				final BIDException be = new BIDException(19107,
						"The incoming traceId (%1) to %2 is not the same initialized in initSession().",
						Arrays.asList("traceId",
								"BIDFacade.initSignSignMerchantSeals"));
				throw be;
			}
		}

		// Add the merchant seals + signatures
		final String merchantSealsJson = decrDataMap.get("merchantSeals");
		// An absent merchantSeals value reaches the handler as null.
		return transactionHandler.signMerchantSeals(sessionData, merchantSealsJson);
	}


	/**
     * Initiates a session at the Session Data Manager and stores the helper URI, trace id and client id
     * from the response in the given InitSessionInfo.
     *
     * @param initSessionInfo
     * 			all info needed to perform getInitSession
     * @return InitSessionInfo
     * 			The updated initSessionInfo.
     * @throws
     * 		BIDException
     */
	public InitSessionInfo initSession(InitSessionInfo initSessionInfo) throws BIDException {
		logger.debug("initSesssion - Start");
		if (initSessionInfo == null){
			BIDException be = new BIDException(19038,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("InitSessionInfo","BIDFacade.initSession"));
			be.setMethodIdentifier("BIDFacade.initSession");
			logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}

		try {
			InitSessionHandler initSessionHandler = new InitSessionHandler(context, this);
			// The default cert types are written into the caller's object, which is also what gets
			// returned.
			if (initSessionInfo.getCertType() == null){
				initSessionInfo.setCertType(context.getSupportedBankIDCertTypes());
			}
			String initialNonce = null;
			// A fresh Base64 random nonce goes into the request, and the decrypted response must
			// carry it back. This ties the response to this request. A missing nonce on either
			// side also fails.
			byte[] nonceRandom = SecureRandomGenerator.getSecureRandom();

			nonceRandom = Base64Utility.encode(nonceRandom);
			initialNonce = new String(nonceRandom, JServerConstants.CHARSET_ISO_LATIN);
			initSessionInfo.setNonce(initialNonce);

			initSessionInfo.setServerInfo(InitSessionHandler.getB64ServerInfo(context));
			// A new base key is generated for every call and handed to the handler. The same key
			// then authenticates and decrypts the response below.
			KeyParameter baseKeyParameter = new KeyParameter(SecureRandomGenerator.generateRandom(JServerConstants.BASE_KEY_LENGTH).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			String response = initSessionHandler.getInitSession(initSessionInfo, baseKeyParameter);

			logger.debug("initSession - End");
			if (logger.isDebugEnabled()){
				logger.debug("Encrypted response from Session Data Manager [" + response + "]");
			}
			// A raw response containing "errorCode" anywhere is treated as an error before
			// parsing. The match is case-sensitive.
			if (response.indexOf("errorCode") != -1){
				BIDException be = new BIDException(6202, "Error preparing request or parsing response from Session Data Manager. Reason: (%1)",response);
				be.setMethodIdentifier("BIDFacade.initSession");
				logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
				if (logger.isDebugEnabled()){
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
				}
				throw be;
			}

			Map<String, String> responseParams = URLUtils.toMap(response, JServerConstants.CHARSET_ISO_LATIN);
			String encData = responseParams.get("encData");
			if (encData == null){
				BIDException be = new BIDException(6209,
					"Error preparing request or parsing response from Session Data Manager. Reason: (%1)",
					"Invalid response from Session Data Manager: encData missing.");
				be.setMethodIdentifier("BIDFacade.initSession");
				logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
				if (logger.isDebugEnabled()){
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
				}
				throw be;
			}
			String encAuth = responseParams.get("encAuth");
			if (encAuth == null) {
				BIDException be = new BIDException(6209,
						"Error preparing request or parsing response from Session Data Manager. Reason: (%1)",
						"Invalid response from Session Data Manager: encAuth missing.");
				be.setMethodIdentifier("BIDFacade.initSession");
				logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
				if (logger.isDebugEnabled()){
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
				}
				throw be;
			}

			// Session id and session data are null here, so this base key is never stored in a
			// session.
			String decryptedResponse = decryptTransactionDataClientProtocol(null, baseKeyParameter.getKey(), encData, encAuth, null, null);

			if (logger.isDebugEnabled()) {
			  logger.debug("decrypted response: " + decryptedResponse);
			}
			Map<String, String> responseMap = URLUtils.toMap(decryptedResponse, JServerConstants.CHARSET_ISO_LATIN);
			String responseNonce = responseMap.get("nonce");

			if (initialNonce == null || responseNonce == null || !initialNonce.equalsIgnoreCase(responseNonce)){
				BIDException be = new BIDException(6210,
						"Error preparing request or parsing response from Session Data Manager. Reason: (%1)",
						"Nonce in request ["+initialNonce+"] differs from nonce in response ["+ responseNonce+"]");
				be.setMethodIdentifier("BIDFacade.initSession");
				logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
				if (logger.isDebugEnabled()){
					logger.debug(be.assembleStackTrace(be.getStackTrace()));
				}
				throw be;
			}
			// cdmUri, tid and cid are copied as found. A missing one becomes null without an
			// error.
			String theHelperURI = responseMap.get("cdmUri");

			if (logger.isDebugEnabled())
			{
				logger.debug("helper URI "+ theHelperURI);
			}

			String traceID = responseMap.get("tid");
			if (logger.isDebugEnabled())
			{
				logger.debug("Traceid: " +traceID);
			}

			String clientID = responseMap.get("cid");
			if (logger.isDebugEnabled())
			{
				logger.debug("clientID "+ clientID);
			}

			initSessionInfo.setHelperURI(theHelperURI);
			initSessionInfo.setTraceID(traceID);
			initSessionInfo.setClientID(clientID);

		} catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.initSession");
			logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
			logger.info(be.getURL());
			logger.info(be.getB64Request());
			logger.info(be.getB64Response());

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		} catch (Exception e) {
			BIDException be = createBIDUnexpectedException(e, 19038,
					"BIDFacade.initSession", false);
			logger.error(be.getLoggingMessage() + " [Operation=initSession] [ContactedInstance=SessionDataManager]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(e.getStackTrace()));
			}
			throw be;
		}
		return initSessionInfo;
	}


	/**
	* Server-side verify transaction. Decrypts the request, verifies the client and stores the
	* result in the session data.
	*
	* @param operation
	*            either "verifyAuth" or "verifySign"
	* @param encryptedKey
	*            the request encapsulated derived key
	* @param encryptedData
	*            the request encapsulated data
	* @param encryptedAuth
	*            the request encapsulated authenticity data
	* @param sessionID
	*            An identifier for the session
	* @param sessionData
	*            A DTO for storing information regarding the current request to the API
	*
	* @exception BIDException if the method failed
	*
	* @see #verifyTransactionResponse
	*/
	public void verifyTransactionRequest(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData) throws BIDException {
		// No builder is passed, so this entry point only fits sessions without self-assembling
		// validation.
		verifyTransactionRequestFull(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData, null);
	}

	/**
	 * Server-side verify transaction for self assembler scenarios i.e. the
	 * sessionData.getSerialSigningProperties().isSelfAssemblingValidation() should return true.
	 *
	 * @param operation
	*            either "verifyAuth" or "verifySign"
	* @param encryptedKey
	*            the request encapsulated derived key
	* @param encryptedData
	*            the request encapsulated data
	* @param encryptedAuth
	*            the request encapsulated authenticity data
	* @param sessionID
	 * 			An identifier for the session
	* @param sessionData
	 * 			A DTO for storing information regarding the current request to the API
	 * @param validationIncrementBuilder
	 * 			Builds the validation increments.
	 */
	public void verifyTransactionRequestSelfAssembler(String operation, String encryptedKey, String encryptedData, String encryptedAuth, String sessionID, BIDSessionData sessionData, ValidationIncrementBuilder validationIncrementBuilder) throws BIDException {
		// The builder must be non-null exactly when the session self-assembles validation.
		// verifyTransactionRequestFull checks that pairing.
		verifyTransactionRequestFull(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData, validationIncrementBuilder);
	}

	/**
	* Server-side verify transaction.
	*
	* @exception BIDException if the method failed
	* @see #verifyTransactionRequest
 	*/
	private void verifyTransactionRequestFull(String operation, String encryptedKey, String encryptedData, String encryptedAuth,
			String sessionID, BIDSessionData sessionData, ValidationIncrementBuilder validationIncrementBuilder) throws BIDException{

		TransactionHandler transactionHandler = new TransactionHandler(context, this);
		EmptyInputValidator additionalEmptyParameterValidator = transactionHandler.validateVerifyTransactionRequestParameters(operation, sessionData);
		// Same pairing rule as initTransactionFull, but checked against the
		// self-assembling-validation flag.
		additionalEmptyParameterValidator.validate(sessionData.getSerialSigningProperties().isSelfAssemblingValidation() == (validationIncrementBuilder != null) ? "ok" : null,
				"validationIncrementBuilder) (wrong verifyTransaction request ?");

		// Stored from the caller's argument before decryption, so verifyTransactionResponse can
		// tell a verifySign session from a verifyAuth one even if this request then fails.
		sessionData.setVerifyRequestOperation(operation); // could be either "verifySign" or "verifyAuth"
		OCSPFormat ocspFormat;
		// Only "verifySign", in any case, uses the session's OCSP format. Everything else uses the
		// default.
		if (operation.equalsIgnoreCase("verifySign")){
			ocspFormat = sessionData.getOcspFormat();
		} else {
			ocspFormat = OCSPFormat.OCSP_BANKID_DEFAULT;
		}

		logger.debug("verifyTransactionRequest() - Start");

		transactionHandler.validateVerifyTransactionRequestParameters(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);

		Map<String, String> decrDataMap = new HashMap<>();
		String decryptedData = transactionHandler.decryptTransactionData(operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);

		// Store the received verifyTransaction request.
		sessionData.setVerifyRequest(decryptedData);

		// Process the request
		if (logger.isDebugEnabled()){
			logger.debug("Processing verifyTransaction request [" + decryptedData + "]");
		}

		transactionHandler.splitDecryptTransactionData(decryptedData, decrDataMap);

		String carrier = decrDataMap.get("carrier");
		sessionData.setCarrier(carrier);

		String clientInfo = decrDataMap.get("clientInfo");

		Map<String, String> rawTransactionInfo = transactionHandler.getRawTransactionReportMap(decrDataMap);
		// The carrier and raw transaction info are stored before the errCode check, so they are
		// kept even for a request that reports an error.
		sessionData.setRawTransactionInfo(rawTransactionInfo);

		String errCode = decrDataMap.get("errCode");
		// If the request contains an errorCode parameter we just set that error in the session data
		// and prepare a response. There is no need to verify the clients signature
		if (!StringUtil.isBlank(errCode)){
			// This early return also skips the clientIP update, the NC_BID20 traceId check and the
			// certificate status lookup.
			sessionData.setErrCode(errCode);
			logger.debug("verifyTransactionRequest() - End due to errorCode in request");
			return;
		}

		String clientIP = decrDataMap.get("clientIP");
		if (!StringUtil.isBlank(clientIP)){
			sessionData.setClientIP(clientIP);
		}

		//When carrier is mobile we use param operation else we use operation from the request.
		String oper = decrDataMap.get("operation");
		String traceID = decrDataMap.get("traceId");
		// Same traceId rule as in initTransactionFull: it is enforced only for the NC_BID20
		// carrier, matched exactly by case.
		if (carrier != null && carrier.equals("NC_BID20")){
			if ( !sessionData.isTraceIDEqual(traceID)){
				final BIDException be = new BIDException(19103,
						"The incoming traceId (%1) to %2 is not the same initialized in initSession().",
						Arrays.asList("traceId","BIDFacade.verifyTransactionRequest"));
				be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
				logException(be);
				throw be;
			}
		}
		if (carrier != null && carrier.equalsIgnoreCase("mobile")){
			oper = operation;
		}
		if (oper != null && oper.equalsIgnoreCase("verifyAuth")){
			//The challenge the client signature is checked against
			String serverChallenge = sessionData.getServerChallenge();

			//Get Pkcs7
			String clientSignature = decrDataMap.get("pkcs7");

			//Check User Signature
			transactionHandler.authenticateClient(clientSignature, serverChallenge);

			//Store the client signature
			sessionData.setClientSignature(clientSignature);

			// Add traceId to nonce - if it is not null.
			String nonce = updateNonceData("A;"); // A = for digital signature (authentication)
			if (!StringUtil.isBlank(traceID)){
				// Example result: "A;;<base64 random>;<traceId>". This value is non-null, so
				// getCertificateStatus uses it as is and does not derive a prefix from the
				// certificate. If updateNonceData returned null, the text "null" would start the
				// string.
				nonce = nonce + ";" + traceID;
				if (logger.isDebugEnabled()){
					logger.debug("Nonce to be used during VA lookup [" + nonce + "]");
				}
			}

			// Check and store the certificate status
			CertificateStatus certStatus = getCertificateStatus(clientSignature, sessionData.getAdditionalInfoList(), nonce);
			sessionData.setCertificateStatus(certStatus);
			int certStatusCode = certStatus.getCertificateStatus();
			// 0 means valid. -3, -2 and -1 map to EXPIRED, SUSPENDED and REVOKED, and any other
			// non-zero value to UNKNOWN. The status and error code 19106 are stored in the session
			// before the throw, so verifyTransactionResponse can still report errCode.
			if (certStatusCode != JServerConstants.CERTSTATUS_VALID){
				List<String> errParams = new ArrayList<>();
				if (certStatusCode == JServerConstants.CERTSTATUS_EXPIRED) {
					errParams.add("EXPIRED");
				}
				else if (certStatusCode == JServerConstants.CERTSTATUS_SUSPENDED){
					errParams.add("SUSPENDED");
				}
				else if (certStatusCode == JServerConstants.CERTSTATUS_REVOKED){
					errParams.add("REVOKED");
				}
				else {
					errParams.add("UNKNOWN");
				}

				sessionData.setErrCode(String.valueOf(19106));
				BIDException be = new BIDException(19106, "The CertificateStatus is not valid. Status (%1).", errParams);
				be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
				logException(be);
				throw be;
			}
		} else if (oper != null && oper.equalsIgnoreCase("verifySign")) {
			try {
				//Sign is MultiDOC in case the clientInfo exists and has value 2.1
				if (clientInfo != null && clientInfo.equals("2.1")) {
					logger.debug("BankID 2.1 verifySign response");
					transactionHandler.verifyMultiSign(sessionID, decrDataMap, sessionData, traceID, ocspFormat, validationIncrementBuilder);
				} else {
					logger.debug("old fashion verifySign response");
					transactionHandler.verifySingleSign(decrDataMap, sessionData, traceID, ocspFormat);
				}
			} catch (BIDException be) {
				// BIDExceptions from the handlers pass unchanged. Anything else becomes 19103.
				throw be;
			} catch (Exception e){
				BIDException be = createBIDUnexpectedException(e, 19103,
						"BIDFacade.verifyTransactionRequest", true);
				throw be;
			}
		} else {
			final BIDException be = new BIDException(19102,
				"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
				Arrays.asList("BIDFacade.initTransaction", "none",
					"Operation from client not valid"));
			be.setMethodIdentifier("BIDFacade.verifyTransactionRequest");
			logException(be);
			throw be;
		}
		logger.debug("verifyTransactionRequest() - End");
	}

	/**
	* Prepare the verify transaction response. Encyrpts the response and returns the
	* encrypted String. The response is prepared based on the previous
	* verifyTransactionRequest call.
	*
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	*
	* @return String the encrypted data
	*
	* @exception BIDException if the method failed
	*
	* @see #verifyTransactionRequest
	*
	*/
	public String verifyTransactionResponse(BIDSessionData sessionData) throws BIDException{
		logger.debug("verifyTransactionResponse() - Start");

		String nextURL = sessionData.getNextURL();
		String carrier = sessionData.getCarrier();


		// nextURL may be null only for the NC_BID20 carrier, and is then sent as an empty string.
		if (nextURL == null && (carrier == null || !carrier.equals("NC_BID20"))){

			BIDException be = new BIDException(19105,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("nextURL in BIDSessionData","BIDFacade.verifyTransactionReponse"));
			be.setMethodIdentifier("BIDFacade.verifyTransactionReponse");
			logException(be);
			throw be;
		}

		if (nextURL == null){
			nextURL = "";
		}

		// The NC_BID20 carrier gets UTF-8 form encoding. All others get ISO-8859-1.
		URLEncodedNamedValues urlEncoded = new URLEncodedNamedValues("NC_BID20".equals(carrier) ? JServerConstants.CHARSET_UTF8
				: JServerConstants.CHARSET_ISO_LATIN);

		//add vaPerf if set
		CertificateStatus certStatus = sessionData.getCertificateStatus();

		// Field order in the response: vaPerf, target, then either errCode or status=OK with sdo
		// and multi-sign data, and nextURL always last.
		if(certStatus != null &&  !StringUtil.isBlank(certStatus.getPerfValue())) {
			urlEncoded.addNamedValue("vaPerf",certStatus.getPerfValue());
		}
		if(!StringUtil.isBlank(sessionData.getTarget())) {
			urlEncoded.addNamedValue("target",sessionData.getTarget());
		}

		try {
			// An errCode set during the request suppresses status, sdo and the multi-sign fields.
			if (!StringUtil.isBlank(sessionData.getErrCode())){
				urlEncoded.addNamedValue("errCode", sessionData.getErrCode());
			} else {
				urlEncoded.addNamedValue("status","OK");
				if (sessionData.getSdo() != null) {
					urlEncoded.addNamedValue("sdo", sessionData.getSdo().toBase64XML());
				}
				// Relies on the operation stored by verifyTransactionRequestFull. Multi-sign data
				// is added only when the session holds documents.
				if ("verifySign".equals(sessionData.getVerifyRequestOperation())) {
					if (sessionData.getDocuments().size() > 0) {
						TransactionHandler transactionHandler = new TransactionHandler(context, this);
						transactionHandler.addVerifyMultiSignResponse(urlEncoded, sessionData);
					}
				}
			}

			urlEncoded.addNamedValue("nextURL", nextURL);
		}catch (SEIDException e) {
			BIDException be = createBIDUnexpectedException(e, 19105,
					"BIDFacade.verifyTransactionReponse", true);
			throw be;
		}

		String response = urlEncoded.getFormURLEncoding();
		// The plain response is kept in the session before it is encrypted.
		sessionData.setVerifyResponse(response);
		if (logger.isDebugEnabled()){
			logger.debug("Returning verifyTransaction response [" + response + "]");
		}

		String encryptedResponse = new TransactionHandler(context, this).encryptTransactionData(response, sessionData);

		logger.debug("verifyTransactionResponse() - End");
		return encryptedResponse;
	}


	/**
	 * Adds the validation updates given in the request.
	 *
	* @param operation The operation of the request
	* @param encryptedKey
	* 				The request (recieved from the client) encapsulated derived key (BASE64-encoded)
	* @param encryptedData
	* 				The request (recieved from the client) - encapsulated data (BASE64-encoded)
	* @param encryptedAuth
	* 				The request (recieved from the client) - encapsulated authenticity data (BASE64-encoded)
	* @param sessionID
	* 				An identifier for the session
	* @param sessionData
	* 				A DTO for storing information regarding the current request to the API
	 *
	 * @return String the encapsulated response
	 *
	 * @exception BIDException if the method failed
	 */
	public String verifySignAddDSS(String operation,
								   String encryptedKey,
								   String encryptedData,
								   String encryptedAuth,
								   String sessionID,
								   BIDSessionData sessionData) throws BIDException {

		TransactionHandler transactionHandler = new TransactionHandler(context, this);
		transactionHandler.validateVerifySignExtentions("verifySignAddDSS", operation, encryptedKey, encryptedData,
				encryptedAuth, sessionData);

		// Init
		String decryptedData;

		if (logger.isDebugEnabled()) {
			logger.debug("verifySignAddDSS() - Start");
			logger.debug("operation [" + operation + "]");
			logger.debug("encryptedKey [" + encryptedKey + "]");
			logger.debug("encryptedData [" + encryptedData + "]");
			logger.debug("encryptedAuth [" + encryptedAuth + "]");
			logger.debug("sessionID [" + sessionID + "]");
		}

		encryptedKey = StringUtil.removeCRLF(encryptedKey);

		encryptedData = StringUtil.removeCRLF(encryptedData);

		encryptedAuth = StringUtil.removeCRLF(encryptedAuth);

		HashMap<String, String> decrDataMap = new HashMap<>();
		decryptedData = transactionHandler.decryptTransactionData(
				operation, encryptedKey, encryptedData, encryptedAuth, sessionID, sessionData);
		transactionHandler.splitDecryptTransactionData(decryptedData, decrDataMap);

		// Process the request
		if (logger.isDebugEnabled()){
			logger.debug("Processing verifySignAddDSS request [" + decryptedData + "]");
		}

		// The traceId is optional; when present it must match the session.
		final String traceId = decrDataMap.get("traceId");
		if (!StringUtil.isBlank(traceId)) {
			if ( !sessionData.isTraceIDEqual(traceId)) {
				final BIDException be = new BIDException(19108,
						"The incoming traceId (%1) to %2 is not the same initialized in initSession().",
						Arrays.asList("traceId","BIDFacade.verifySignAddDSS"));
				be.setMethodIdentifier("BIDFacade.verifySignAddDSS");
				throw be;
			}
		}

		// An absent documentUpdates value reaches the handler as null. The finally block logs the
		// end on both success and failure.
		final String incrementalUpdate = decrDataMap.get("documentUpdates");
		try {
			return transactionHandler.addValidationUpdates(sessionData, incrementalUpdate);
		} finally {
			logger.debug("verifySignAddDSS() - end");
		}
	}

	/**
	*  Extracts the signatures and related information from an already created SEID_SDO.<br>
	*  The resulting DynamicSDOData instance will include a list of PKCS7WithOCSPResponse pairs,
	*  the merchant description, the signed data and the mime type of the signed document.
	* @param sdoAsXml
	* an SDO containing at least one signature.
	*
	* @exception BIDException
	* if sdoAsXml is invalid or contains no signatures
    */
	public DynamicSDOData sdoExtractSignatures(final byte[] sdoAsXml) throws BIDException {
		logger.debug("sdoExtractSignatures() - Start");
		if (ByteUtils.isEmpty(sdoAsXml)) {
			BIDException be = new BIDException(19034,
					"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("sdoAsXml","BIDFacade.sdoExtractSignatures"));
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			logException(be);
			throw be;
		}

		ArrayList<PKCS7WithOCSPResponse> list = new ArrayList<>();
		SEID_SDO parsedSDO  = null;
		String signedDataMimeType = null;
		try {
			parsedSDO = new SEID_SDO(sdoAsXml);
		} catch (SEIDException e) {
			BIDException be = new BIDException(19034,
					"Failed to create SEID_SDO object from input byte[]. Reason (%1).",
					e.getMessage());
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			logException(be,e);
			throw be;
		}

		// All is set - fetch the signatures
		PKCS7WithOCSPResponse oneOfThem;

		// Only the first SDO element is read, as in dynamicSDOGetSigners.
		SEID_SignatureElement[] elements = parsedSDO.getSEID_SDOElement(0).getSeidSDODataPart().getSignatureElements();
		for (int i = 0; i <elements.length; i++){
			oneOfThem = new PKCS7WithOCSPResponse();
			oneOfThem.setB64PKCS7(elements[i].getCmsSignatureElement().getCmsSignature().getB64CMSSignature());
			oneOfThem.setB64OCSPResponse(elements[i].getCmsSignatureElement().getCertAndRevokeData().getB64EncapsulatedOCSPValue());
			list.add(oneOfThem);

			// The mime type is taken from the first signature element
			if(i == 0) {
				signedDataMimeType = elements[i].getCmsSignatureElement().getSignersDocumentFormat().getMimeType();
			}

		}
		// Reached when the first element has no signature elements.
		if (list.isEmpty()) {
			BIDException be = new BIDException(19034,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList("BIDFacade.sdoExtractSignatures", null,
							"No signatures found in given SEID_SDO."));
			be.setMethodIdentifier("BIDFacade.sdoExtractSignatures");
			logException(be);
			throw be;
		}
		PKCS7WithOCSPResponse[] pKCS7WithOCSPResponses = list.toArray(new PKCS7WithOCSPResponse[list.size()]);


		// Extract the merchantDescription from the first matching value pair of the SDO meta data
		String merchantDescription = null;

		SEID_ValuePair[] pairs = parsedSDO.getSEID_SDOElement(0).getSeidSDOMetaData().getValuePairs();
		for (int i = 0; i < pairs.length; i++){
			String valuePairName = pairs[i].getName();
			String toRet = null;
			// Whichever of "MerchantDesc" or "MerchantDescription" comes first ends the search,
			// even when its value is null. The description then stays null.
			if (valuePairName != null && valuePairName.equals("MerchantDesc")){
				toRet = pairs[i].getValue();
				if (toRet != null){
					merchantDescription = toRet;
				}
				break;
			} else if (valuePairName != null && valuePairName.equals("MerchantDescription")) {
				toRet = pairs[i].getValue();
				if (toRet != null){
					merchantDescription = toRet;
				}
				break;
			}
		}

		// Get the original data that was signed
		byte[] signedData = null;
		try {
			// signedData stays null when the SDO holds none. Otherwise it is the Base64-decoded
			// raw bytes.
			signedData = parsedSDO.getSEID_SDOElement(0).getSignedObject() == null ? null : parsedSDO.getSEID_SDOElement(0).getSignedObject().getB64SignedData();
			if (signedData != null) {
				signedData = Base64Utility.decode(signedData);
			}
		}catch (UnsupportedEncodingException e) {
			BIDException be = createBIDUnexpectedException(e, 19034,
					"BIDFacade.sdoExtractSignatures", true);
			throw be;
		} catch (B64UException e) {
			BIDException be = createBIDUnexpectedException(e, 19034,
					"BIDFacade.sdoExtractSignatures", true);
			throw be;
		}

		DynamicSDOData toReturn = new DynamicSDOData(pKCS7WithOCSPResponses, merchantDescription, signedData, signedDataMimeType);
		logger.debug("sdoExtractSignatures() - End");
		return toReturn;
	}

	public HashMap<String,String> getTransactionInfo(String key, List<String> oidList, long timeoutInMs) throws BIDException{
		// Uses the same exchange as initSession: a random base key per call, a nonce that must
		// come back, and an encData/encAuth response decrypted with that key.
		try{
			if(StringUtil.isBlank(key)){
				BIDException be = new BIDException(19037,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("key", "BIDFacade.getTransactionInfo"));
				throw be;
			}
			if(oidList == null || oidList.isEmpty() ){
				BIDException be = new BIDException(19037,
						"Input parameter (%1) passed to method (%2) is null or empty", Arrays.asList("oidList", "BIDFacade.getTransactionInfo"));
				throw be;
			}

			ServiceHostHandler shh = new ServiceHostHandler(context,this);
			URLEncodedNamedValues nameValues = new URLEncodedNamedValues();
			URLEncodedNamedValues certInfo = createPopInfo();
			// The nonce sent inside certinfo is the one the decrypted response must echo.
			String initialNonce = certInfo.getNamedValue("nonce");
			// params lists the parameter names in send order and names itself last. With the code
			// below its value is Base64 of "certinfo,key,oids,serverinfo,params".
			StringBuilder params = new StringBuilder(100);

			nameValues.addNamedValue("certinfo",Base64Utility.encodeToString(certInfo.getFormURLEncoding().getBytes(JServerConstants.CHARSET_ISO_LATIN)));
			params.append("certinfo");
			nameValues.addNamedValue("key", key);
			params.append(",").append("key");
			// OIDs are joined with commas, e.g. ["1.2", "3.4"] becomes "1.2,3.4".
			nameValues.addNamedValue("oids", StringUtil.join(oidList, ","));
			params.append(",").append("oids");
			nameValues.addNamedValue("serverinfo", shh.getB64ServerInfo());
			params.append(",").append("serverinfo");
			//State parameter has to be last.
			params.append(",").append("params");
			nameValues.addNamedValue("params",Base64Utility.encodeToString(params.toString().getBytes(JServerConstants.CHARSET_ISO_LATIN)));
			KeyParameter baseKeyParameter = new KeyParameter(SecureRandomGenerator.generateRandom(JServerConstants.BASE_KEY_LENGTH).getBytes(JServerConstants.CHARSET_ISO_LATIN));
			String response = shh.prepareAndSendRequest(nameValues, timeoutInMs, baseKeyParameter.getKey());
			if (logger.isDebugEnabled()){
				logger.debug("Encrypted response from ServiceHost [" + response + "]");
			}
			// The check is for "ErrorCode" with a capital E, while initSession checks "errorCode".
			if (response.indexOf("ErrorCode") != -1){
				BIDException be = new BIDException(6509,
						"Error preparing request or parsing response from ServiceHost. Reason: (%1)",response);
				throw be;
			}
			Map<String,String> responseNameValues = URLUtils.toMap(response, JServerConstants.CHARSET_ISO_LATIN);
			String encData = responseNameValues.get("encData");
			if (encData == null){
				BIDException be = new BIDException(6507,
						"Error preparing request or parsing response from ServiceHost. Reason: (%1)",
						"Invalid response from Service Host: encData missing.");
				throw be;
			}
			String encAuth = responseNameValues.get("encAuth");
			if (encAuth == null){
				BIDException be = new BIDException(6507,
						"Error preparing request or parsing response from ServiceHost. Reason: (%1)",
						"Invalid response from Service Host: encAuth missing.");
				throw be;
			}
			String decryptedResponse = decryptTransactionDataClientProtocol(null, baseKeyParameter.getKey(), encData, encAuth, null, null);

			if (logger.isDebugEnabled()) {
				logger.debug("decrypted response: " + decryptedResponse);
			}
			Map<String, String> responseMap = URLUtils.toMap(decryptedResponse, JServerConstants.CHARSET_ISO_LATIN);
			String responseNonce = responseMap.get("nonce");

			if (initialNonce == null || responseNonce == null || !initialNonce.equalsIgnoreCase(responseNonce)) {
				BIDException be = new BIDException(6508,
						"Error preparing request or parsing response from ServiceHost. Reason: (%1)",
						"Nonce in request [" + initialNonce + "] differs from nonce in response [" + responseNonce + "]");
				throw be;
			}
			String theData = responseMap.get("data");
			if (logger.isDebugEnabled()){
				logger.debug("the data parameter from service host: "+theData);
			}
			// Every returned name is expected to start with the key, and its first key.length()
			// characters are cut off. Example: key "k1" with returned name "k1amount" gives
			// "amount". A name shorter than the key throws StringIndexOutOfBoundsException, which
			// ends up as 19037.
			int prefixLength = key.length();
			HashMap<String, String > returnMap = new HashMap<>();
			for (Map.Entry<String, String> m : URLUtils.toMap(theData,JServerConstants.CHARSET_ISO_LATIN).entrySet()){
				returnMap.put(m.getKey().substring(prefixLength), m.getValue());
			}
			return returnMap;
		}catch (BIDException be){
			be.setMethodIdentifier("BIDFacade.getTransactionInfo");
			logger.error(be.getLoggingMessage() + " [Operation=getTransactionInfo] [ContactedInstance=ServiceHost]");
			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}
		catch (Exception e){
			BIDException be = new BIDException(19037,
					"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
					Arrays.asList("BIDFacade.getTransactionInfo", e.getClass().getName(),e.getMessage()));
			be.setMethodIdentifier("BIDFacade.getTransactionInfo");
			logger.error(be.getLoggingMessage() + " [Operation=getTransactionInfo] [ContactedInstance=ServiceHost]");

			if (logger.isDebugEnabled()){
				logger.debug(be.assembleStackTrace(be.getStackTrace()));
			}
			throw be;
		}
	}

	/**
	 * Used by the catch-all branches. Callers that write their own operation-tagged error line
	 * pass log=false, so the error is not logged twice.
	 */
	private BIDException createBIDUnexpectedException(Exception e, int errorCode, String methodIdentifier, boolean log) {
		BIDException be = new BIDException(errorCode,
				"Unexpected error caught in method (%1). Exception: (%2) Message: (%3)",
				Arrays.asList(methodIdentifier, e.getClass().getName(), e.getMessage()));
		be.setMethodIdentifier(methodIdentifier);
		if (log) {
			logException(be);
		}
		return be;
	}


	/**
	 * Without a separate cause, the debug stack trace is the BIDException's own.
	 */
	private void logException(BIDException be) {
		logException(be, be);
	}

	/**
	 * The debug stack trace is taken from cause, so a wrapped error shows where the original
	 * failure happened.
	 */
	private void logException(BIDException be, Exception cause) {
		logger.error(be.getLoggingMessage());
		if (logger.isDebugEnabled()){
			logger.debug(be.assembleStackTrace(cause.getStackTrace()));
		}
	}
}
