package no.quanevan.server.implementation;
import java.util.ArrayList;
import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.SEIDSDOHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.sdo.BID_SDO;
import no.quanevan.server.sdo.seid.validator.SEIDSDOValidator;
import no.quanevan.server.sdo.util.BankIDSDOValidator;
import no.quanevan.server.vos.PKCS7WithOCSPResponse;

/**
 * Facade that checks its inputs, then hands work to the SDO handlers and validators, building them
 * from the merchant context on every call. Every failure reaches the caller as a BIDException. Its
 * method identifier is set, its message is logged at error level and its stack trace at debug
 * level.
 */
public class BIDFacade {

    /**
     * Both fields start as null and every method dereferences them, so they must be assigned
     * before any method is called.
     */
    private MerchantContext context = null;

    private BIDLogger logger = null;

    /**
     * Validates a byte[] containing either an XML-serialized SEID_SDO or an
     * XML-serialized BID_SDO
     *
     * @param sdoXMLBytes XML-serialized SEID_SDO or an XML-serialized
     * BID_SDO
     * @param validateStoredData if true, stored data is checked
     * against the signature
     * @throws no.quanevan.server.exception.BIDException
     */
    public void validateSDO(byte[] sdoXMLBytes, boolean validateStoredData) throws BIDException {
        logger.debug("validateSDO - Start");
        // A null array and a zero-length array are both rejected with the same "null or empty"
        // error.
        if (null == sdoXMLBytes || sdoXMLBytes.length == 0) {
            // errParams are added in the order of the numbered placeholders in the message: first
            // (%1), then (%2).
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("sdoXMLBytes");
            errParams.add("BIDFacade.validateSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } else {
            try {
                // ISO-8859-1 maps every byte to one char, so this decoding never fails and the
                // ASCII tag can be found whatever the real encoding is. The string is used only to
                // pick the SDO type; the raw bytes are what gets parsed.
                String sdoXMLString = new String(sdoXMLBytes, "ISO-8859-1");
                // This is a plain substring test, not an XML parse. Any input containing this tag
                // anywhere takes the SEID path; everything else is parsed as a BID_SDO.
                if (sdoXMLString.indexOf("<SEIDSDOVersion>") > -1) {
                    SEID_SDO seidSDO = new SEID_SDO(sdoXMLBytes);
                    // Here the seal is mandatory and exactly two CMS signatures are expected. No
                    // signed data is passed, so the signatures are not checked against the
                    // document.
                    validateSEIDSDO(seidSDO, validateStoredData, true, 2, null, false);
                } else {
                    BID_SDO bankidSDO = new BID_SDO(sdoXMLBytes);
                    validateBankIDSDO(bankidSDO, validateStoredData);
                }
            } catch (SEIDException se) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.validateSDO");
                errParams.add("SEIDException: " + se.getMessage());
                BIDException be = new BIDException(19003,
                        "(%1) failed. Reason: (%2)", errParams);
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(se.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable t) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.validateSDO");
                errParams.add(t.getClass().getName());
                errParams.add(t.getMessage());
                BIDException be = new BIDException(19003,
                        "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.validateSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(t.getStackTrace()));
                throw be;
            }
        }
        // This is reached only on success; every failure path throws before it.
        logger.debug("validateSDO - End");
    }

    /**
     * Validates a given deserialized BID_SDO.
     *
     * @param sdoList the input deserialized BID_SDO
     * @param checkStoredData if true, stored data is checked
     * against the signature
     * @throws BIDException
     */
    private void validateBankIDSDO(BID_SDO sdoList, boolean checkStoredData) throws BIDException {
        logger.debug("validateBankIDSDO - Start");
        if (null == sdoList) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BID_SDO");
            errParams.add("BIDFacade.validateBankIDSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            // A new validator is built on every call from the current context, so changes to the
            // context's root certificates or policy list apply to the next validation.
            BankIDSDOValidator sdoValidator = new BankIDSDOValidator(checkStoredData,
                    context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(),
                    context.getAlternativeBankIdRootCertificate());
            sdoValidator.validateSDOList(sdoList);
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.validateBankIDSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19003,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.validateBankIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        logger.debug("validateBankIDSDO - End");
    }

    /**
     * Validates a given deserialized SEID_SDO
     *
     * @param sdoList the input deserialized SEID_SDO
     * @param checkStoredData if true, stored data is checked
     * against the signature
     * @throws BIDException
     */
    private void validateSEIDSDO(SEID_SDO sdoList, boolean checkStoredData,
            boolean isSealMandatory, int expectedCMSSignatures,
            byte[] signedData, boolean mustCheckSignaturesAgainstData) throws BIDException {
        logger.debug("validateSEIDSDO - Start");
        if (null == sdoList) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("SEID_SDO");
            errParams.add("BIDFacade.validateSEIDSDO");
            BIDException be = new BIDException(19003,
                    "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            SEIDSDOValidator sov = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), checkStoredData,
                    isSealMandatory, expectedCMSSignatures, signedData, mustCheckSignaturesAgainstData,
                    context.getAlternativeBankIdRootCertificate(),
                    logger);
            sov.validateSEIDSDOList(sdoList);
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.validateSEIDSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19003,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.validateSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
        logger.debug("validateSEIDSDO - End");
    }

    /**
     * Creates a SEID-SDO for dynamic document signing.
     *
     * @param pkcs7AndOCSPEntries the CMS signatures with their OCSP responses
     * @param signedData the signed data
     * @param signedDocumentMimeType PDF, plain text or BIDXML
     * @param merchantDescription will be presented to the consumer upon
     * SDO validation
     * @return a SEID-SDO object
     * @throws BIDException
     */
    public SEID_SDO createDynamicSDO(PKCS7WithOCSPResponse[] pkcs7AndOCSPEntries,
            byte[] signedData, String signedDocumentMimeType,
            String merchantDescription) throws BIDException {
        // Checks run in a fixed order and the first failure is thrown: the entries array, then
        // each entry in turn, then signedData, merchantDescription and signedDocumentMimeType.
        logger.debug("createDynamicSDO - Start");
        if (null != pkcs7AndOCSPEntries && pkcs7AndOCSPEntries.length > 0) {
            for (int i = 0; i < pkcs7AndOCSPEntries.length; i++) {
                // A null element in the array is not checked. entry.getB64PKCS7() then throws
                // NullPointerException, which is outside the try below, so it reaches the caller
                // without being wrapped.
                PKCS7WithOCSPResponse entry = pkcs7AndOCSPEntries[i];
                byte[] b64PKCS7 = entry.getB64PKCS7();
                if (null != b64PKCS7 && b64PKCS7.length > 0) {
                    // Mobile signatures are rejected with 19020. This exception is thrown
                    // directly, so it is neither logged nor given a method identifier here.
                    if (this.isMobileSignture(b64PKCS7)) {
                        throw new BIDException(19020,
                                "The pkcs7AndOCSPEntries contains MerchantPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
                    }
                } else {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("PKCS7WithOCSPResponse[]");
                    errParams.add("BIDFacade.createDynamicSDO");
                    errParams.add("Base64-encoded PKCS7 is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
                // The OCSP response is checked only after this entry's PKCS7 has passed. A missing
                // OCSP response in a later entry is reported only when every earlier entry is
                // complete.
                byte[] b64OCSPResponse = entry.getB64OCSPResponse();
                if (null == b64OCSPResponse || b64OCSPResponse.length == 0) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("PKCS7WithOCSPResponse[]");
                    errParams.add("BIDFacade.createDynamicSDO");
                    errParams.add("Base64-encoded OCSPResponse is missing from a PKCS7WithOCSPResponse instance in the input PKCS7WithOCSPResponse[]");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is invalid. Reason: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("PKCS7WithOCSPResponse[]");
            errParams.add("BIDFacade.createDynamicSDO");
            BIDException be = new BIDException(19020,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createDynamicSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // Each null check also treats an empty value as missing: a zero-length array for
        // signedData, "" for the strings.
        if (null != signedData && signedData.length > 0) {
            if (null != merchantDescription && !"".equals(merchantDescription)) {
                if (null != signedDocumentMimeType && !"".equals(signedDocumentMimeType)) {
                    // The MIME type must match one of these three strings exactly, case included.
                    // For example, "application/PDF" is rejected as invalid.
                    if (!("application/pdf".equals(signedDocumentMimeType) ||
                            "text/plain".equals(signedDocumentMimeType) ||
                            "text/BIDXML".equals(signedDocumentMimeType))) {
                        ArrayList<String> errParams = new ArrayList<String>();
                        errParams.add("signedDocumentMimeType");
                        errParams.add("BIDFacade.createDynamicSDO");
                        BIDException be = new BIDException(19020,
                                "Input parameter (%1) passed to method (%2) is invalid",
                                errParams);
                        be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                        logger.error(be.getLoggingMessage());
                        logger.debug(be.assembleStackTrace(be.getStackTrace()));
                        throw be;
                    }
                } else {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("signedDocumentMimeType");
                    errParams.add("BIDFacade.createDynamicSDO");
                    BIDException be = new BIDException(19020,
                            "Input parameter (%1) passed to method (%2) is null or empty",
                            errParams);
                    be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                }
            } else {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("merchantDescription");
                errParams.add("BIDFacade.createDynamicSDO");
                BIDException be = new BIDException(19020,
                        "Input parameter (%1) passed to method (%2) is null or empty",
                        errParams);
                be.setMethodIdentifier("BIDFacade.createDynamicSDO");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.createDynamicSDO");
            BIDException be = new BIDException(19020,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createDynamicSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }

        try {
            // The SDO is built first and then validated straight away, so the caller never
            // receives one that fails validation.
            SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
            SEID_SDO theSDO = sdoHandler.createDynamicSEIDSDO(pkcs7AndOCSPEntries, signedData,
                    signedDocumentMimeType, merchantDescription);
            // The CMS signatures are checked against the signed data; no seal is required.
            SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), false,
                    false, pkcs7AndOCSPEntries.length, signedData,
                    true, context.getAlternativeBankIdRootCertificate(),
                    logger);
            // The expected signature count equals the number of input entries. An SDO built from
            // three entries must therefore contain exactly three CMS signatures.
            seidSDOValidator.validateSEIDSDOList(theSDO);
            logger.debug("createDynamicSDO - End");
            return theSDO;
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.createSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19015,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Creates a SEID-SDO.
     *
     * @param b64ClientPKCS7 the client's CMS signature
     * @param b64MerchantPKCS7 the merchant's CMS signature
     * @param signedData the signed data
     * @param signedDocumentMimeType PDF, plain text or BIDXML
     * @param b64MerchantOCSP the OCSP response confirming the signature of
     * the merchant CMS
     * @param b64ClientOCSP the OCSP response confirming the signature of
     * the client CMS
     * @param merchantDescription will be presented to the consumer upon
     * SDO validation
     * @return a SEID-SDO object
     * @throws BIDException
     */
    public SEID_SDO createSDO(byte[] b64ClientPKCS7, byte[] b64MerchantPKCS7,
            byte[] signedData, String signedDocumentMimeType, byte[] b64MerchantOCSP,
            byte[] b64ClientOCSP, String merchantDescription) throws BIDException {
        // Inputs are checked in this order, and the first failure is thrown: client PKCS7,
        // merchant PKCS7, merchant OCSP, client OCSP, signedData, merchantDescription, then the
        // MIME type.
        logger.debug("createSDO - Start");
        if (null != b64ClientPKCS7 && b64ClientPKCS7.length > 0) {
            // A mobile client signature is thrown directly with 19015, without logging or a method
            // identifier.
            if (this.isMobileSignture(b64ClientPKCS7)) {
                throw new BIDException(19015,
                        "ClientPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64ClientPKCS7");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != b64MerchantPKCS7 && b64MerchantPKCS7.length > 0) {
            if (this.isMobileSignture(b64MerchantPKCS7)) {
                throw new BIDException(19015,
                        "MerchantPKCS7 is a mobile signature. SEID-SDO has no support for mobile signatures at the moment.");
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64MerchantPKCS7");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The empty branch is the accepted case; only the else branch acts.
        if (null != b64MerchantOCSP && b64MerchantOCSP.length > 0) {

        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64MerchantOCSP");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != b64ClientOCSP && b64ClientOCSP.length > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("b64ClientOCSP");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != signedData && signedData.length > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedData");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        if (null != merchantDescription && merchantDescription.length() > 0) {
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("merchantDescription");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is null or empty",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        // The MIME type gets no separate null check. "application/pdf".equals(null) is false, so a
        // null or empty type is reported as "invalid" rather than "null or empty".
        if (!("application/pdf".equals(signedDocumentMimeType) ||
                "text/plain".equals(signedDocumentMimeType) ||
                "text/BIDXML".equals(signedDocumentMimeType))) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("signedDocumentMimeType");
            errParams.add("BIDFacade.createSDO");
            BIDException be = new BIDException(19015,
                    "Input parameter (%1) passed to method (%2) is invalid",
                    errParams);
            be.setMethodIdentifier("BIDFacade.createSEIDSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
        try {
            // The VA proxy settings are read first; only a null host triggers the fallback below.
            String proxyHost = context.getVAProxyHost();
            String proxyPort = context.getVAProxyPort();
            String proxyUser = context.getVAProxyUsername();
            String proxyPwd = context.getVAProxyPassword();

            // Fall back to the general HTTP proxy when no VA proxy is configured
            if (proxyHost == null) {
                // All four values are replaced together. A VA port or VA credentials are therefore
                // never paired with the general HTTP proxy host.
                proxyHost = context.getHttpProxyHost();
                proxyPort = context.getHttpProxyPort();
                proxyUser = context.getHttpProxyUsername();
                proxyPwd = context.getHttpProxyPassword();
            }
            
            SEIDSDOHandler sdoHandler = new SEIDSDOHandler(logger);
            // Unlike the dynamic path, creation here also uses the context's signing certificate
            // chain, signing key, slot, key label, communication timeout and trust managers.
            SEID_SDO theSDO = sdoHandler.createSEIDSDO(b64ClientPKCS7, b64MerchantPKCS7, signedData,
                    signedDocumentMimeType, b64MerchantOCSP, b64ClientOCSP, merchantDescription,
                    context.getSignCertificateChain(), context.getSignCert(),
                    context.getSignCertPrivKey(), context.getCertificatePolicyAccessList(),
                    proxyHost,
                    proxyPort,
                    proxyUser,
                    proxyPwd,
                    context.getBankIdRootCertificate(),
                    context.getSlot(),
                    context.getSignPrivKeyLabel(),
                    context.getCommTimeout(),
                    context.getAlternativeBankIdRootCertificate(),
                    context.getTrustManagers());
            // Only the contents of the SEID-SDO are validated; the CMS signatures
            // are not checked against the signed data here.
            SEIDSDOValidator seidSDOValidator = new SEIDSDOValidator(context.getCertificatePolicyAccessList(),
                    context.getBankIdRootCertificate(), false,
                    true, 2, null,
                    false, context.getAlternativeBankIdRootCertificate(),
                    logger);
            // Here the seal is mandatory and exactly two CMS signatures are expected, one for each
            // PKCS7 passed in. In the dynamic path the seal is optional and the count follows the
            // number of entries.
            seidSDOValidator.validateSEIDSDOList(theSDO);
            logger.debug("createSDO - End");
            return theSDO;
        } catch (BIDException be) {
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.createSDO");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());
            BIDException be = new BIDException(19015,
                    "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.createSDO");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

}
