package no.quanevan.server.implementation;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import no.quanevan.server.communicator.SSLCommunicator;
import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.handlers.OCSPHandler;
import no.quanevan.server.handlers.VerifyHandler;
import no.quanevan.server.logging.BIDLogger;
import no.quanevan.server.signedobjects.PKCS7SignedObject;
import no.quanevan.server.util.BIDByteArray;
import no.quanevan.server.util.Base64Utility;
import no.quanevan.server.util.SecureRandomGenerator;
import no.quanevan.server.util.StringUtil;
import no.quanevan.server.util.X509CertificateWrapper;
import no.quanevan.server.vos.CertificateInfo;
import no.quanevan.server.vos.CertificateStatus;
import no.quanevan.server.vos.PKCS7Info;

/**
 * Merchant-side entry points for certificate status, certificate and PKCS7 parsing, and client
 * authentication. Every method logs through logger on entry, and most read settings from context,
 * so both must be set before any call. Failures always leave as a BIDException: 19011 for
 * authentication, 19012 for certificate info, 19013 for PKCS7 info and 19014 for certificate
 * status.
 */
public class BIDFacade {

    private MerchantContext context = null;
    private BIDLogger logger = null;

    /**
     * True only when the signer certificate's policy OID equals the mobile OID, ignoring case. A
     * missing OID, or a BIDException while parsing, gives false instead of an error. Other
     * exceptions propagate.
     */
    private boolean isMobileSignture(byte[] pkcs7Bytes) {
        logger.debug("isMobileSignture - Start");
        try {
            PKCS7SignedObject signedObject = new PKCS7SignedObject();
            signedObject.set(pkcs7Bytes, true);
            X509Certificate signerCertificate = signedObject.getSignerCert();
            X509CertificateWrapper cert = new X509CertificateWrapper(signerCertificate);
            if (cert.getPolicyOID() == null || !cert.getPolicyOID().equalsIgnoreCase("2.16.578.1.16.1.12.2.1")) { //Mobile BankID OID
                return false;
            } else {
                return true;
            }
        } catch(BIDException e) {
            logger.debug(e.assembleStackTrace(e.getStackTrace()));
            return false;
        } finally {
            logger.debug("isMobileSignture - End");
        }
    }

    /**
     * Returns this MerchantImplementation signature certificates OCSP status.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with the OCSP responders status verification, the name, type
     * and date of validated certificate, date of this response and date of next update. If the OCSP request failed for some reason an exception will
     * be thrown.
     * </p>
     *
     * @return a CertificateStatus read from
     *         the OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getOwnCertificateStatus() throws BIDException {
        logger.debug("getOwnCertificateStatus - Start");
        try {
            String proxyHost = context.getVAProxyHost();
            String proxyPort = context.getVAProxyPort();
            String proxyUser = context.getVAProxyUsername();
            String proxyPwd = context.getVAProxyPassword();

            // Only the host decides the fallback. When no VA proxy host is configured, port, user
            // name and password all come from the HTTP proxy settings, even if VA values for them
            // are set.
            if (proxyHost == null) { // Try to use the default proxy
                proxyHost = context.getHttpProxyHost();
                proxyPort = context.getHttpProxyPort();
                proxyUser = context.getHttpProxyUsername();
                proxyPwd = context.getHttpProxyPassword();
            }

            // A fresh random nonce on every call, Base64-encoded before it is turned into
            // ISO-8859-1 text.
            byte[] nonceVal = SecureRandomGenerator.getSecureRandom();
            nonceVal = Base64Utility.encode(nonceVal);
            // The own-certificate check always uses the "S;" prefix. The buffer yields "S;;"
            // followed by the encoded nonce, the same layout updateNonceData builds for a client
            // signature.
            StringBuffer buff = new StringBuffer("S;");
            buff.append(";");
            buff.append(new String(nonceVal, "ISO-8859-1"));

            OCSPHandler ocspHandler = new OCSPHandler(logger, new SSLCommunicator());
            // The merchant's own signing certificate is both the signing identity for the request
            // and the certificate whose status is asked for. Its issuer is given explicitly, and
            // no additional info list is sent.
            CertificateStatus toReturn = ocspHandler.checkStatus(context.getSignCert(), context.getSignCertPrivKey(), context.getSignCert() , context.getSignerCertIssuer(), null,
                    proxyHost, proxyPort, proxyUser, proxyPwd, context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(),
                    context.getSlot(), context.getSignPrivKeyLabel(), context.getCommTimeout(), context.getVaPort(), context.isVASSLDisabled(), buff.toString(),
                    context.getAlternativeBankIdRootCertificate(), context.getTrustManagers());
            logger.debug("getOwnCertificateStatus - End");
            return toReturn;
        } catch (BIDException be) {
            // The same exception instance is rethrown after its method identifier is set, so an
            // identifier set by a deeper call is replaced by this method's.
            be.setMethodIdentifier("BIDFacade.getOwnCertificateStatus");
            // On an OCSP failure, the URL and the Base64 request and response carried by the
            // exception are logged at info level before the exception is rethrown.
            logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
            logger.info(be.getURL());
            logger.info(be.getB64Request());
            logger.info(be.getB64Response());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        } catch (Throwable e) {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("BIDFacade.getOwnCertificateStatus");
            errParams.add(e.getClass().getName());
            errParams.add(e.getMessage());

            BIDException be = new BIDException(19014, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
            be.setMethodIdentifier("BIDFacade.getOwnCertificateStatus");
            logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
            logger.debug(be.assembleStackTrace(e.getStackTrace()));
            throw be;
        }
    }

    /**
     * Returns the certificate status object from OCSP.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with
     * the status of the request OCSP responders verification, the name, type,
     * date of validated certificate, date of this response and date of next
     * update. If the OCSP request failed for some reason an exception will be
     * thrown.
     * </p>
     *
     * @param clientSignature
     *            The user's PKCS7 detached signature.
     * @return a CertificateStatus containing information read from the
     *         OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo) throws BIDException {
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - Start");
        CertificateStatus toReturn =  getCertificateStatus(clientSignature, addInfo, null);
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo) - End");
        return toReturn;
    }

    /**
     * Returns the certificate status object from OCSP.
     *
     * <p>
     * This method requests the OCSP status of the certificate and responds with
     * the status of the request OCSP responders verification, the name, type,
     * date of validated certificate, date of this response and date of next
     * update. If the OCSP request failed for some reason an exception will be
     * thrown.
     * </p>
     *
     * @param clientSignature
     *            The user's PKCS7 detached signature.
     * @return a CertificateStatus containing information read from the
     *         OCSPResponse.
     * @throws BIDException
     *             if the OCSP verify fails.
     */
    public CertificateStatus getCertificateStatus(String clientSignature, List<String> addInfo, String internal) throws BIDException {
        logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - Start");

        // A null or empty signature skips straight to the 19014 input error at the end of the
        // method.
        if (null != clientSignature && clientSignature.length() > 0) {
            // A caller-supplied internal value is sent exactly as given, even an empty string.
            // Only when it is null is the prefix taken from the signer certificate and a fresh
            // nonce appended.
            if(internal == null) {
                try {
                    PKCS7SignedObject signatureWrapper = new PKCS7SignedObject();
                    signatureWrapper.set(clientSignature.getBytes("ISO-8859-1"), true);
                    X509Certificate userCert = signatureWrapper.getSignerCert();
                    boolean[] keyUsage = userCert.getKeyUsage();
                    // Bit 0 of the X.509 key usage is digitalSignature, so a signer certificate
                    // with that bit set gets the "A;" prefix and any other gets "S;". The JDK
                    // returns null when the key usage extension is absent. That failure, like any
                    // other exception here, leaves internal null, and the OCSP call then goes
                    // ahead with no nonce data.
                    if (keyUsage.length > 0 && keyUsage[0]) {
                        internal = "A;";
                    } else {
                        internal = "S;";
                    }
                } catch (Exception e) {
                    internal = null;
                }
                logger.debug("The getCertificateStatus method is called explicit. Setting the internal value to [" + internal + "]");
                internal = updateNonceData(internal);
            }

            try {
                String proxyHost = context.getVAProxyHost();
                String proxyPort = context.getVAProxyPort();
                String proxyUser = context.getVAProxyUsername();
                String proxyPwd = context.getVAProxyPassword();

                if (proxyHost == null) { // Try to use the default proxy
                    proxyHost = context.getHttpProxyHost();
                    proxyPort = context.getHttpProxyPort();
                    proxyUser = context.getHttpProxyUsername();
                    proxyPwd = context.getHttpProxyPassword();
                }

                OCSPHandler ocspHandler = new OCSPHandler(logger, new SSLCommunicator());
                // The client's signature, read as ISO-8859-1 bytes, is passed in place of the
                // certificate and issuer used by the own-certificate call. addInfo is passed on
                // unchanged.
                CertificateStatus toReturn = ocspHandler.checkStatus(context.getSignCert(), context.getSignCertPrivKey(), clientSignature.getBytes("ISO-8859-1"), addInfo,
                        proxyHost, proxyPort, proxyUser, proxyPwd,
                        context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getSlot(), context.getSignPrivKeyLabel(), context.getCommTimeout(), context.getVaPort(), context.isVASSLDisabled(), internal,
                        context.getAlternativeBankIdRootCertificate(), context.getTrustManagers());
                logger.debug("getCertificateStatus(String clientSignature, List<String> addInfo, String internal) - End");
                return toReturn;
            } catch (UnsupportedEncodingException uee) {
                String errmsg = "BIDFacade.getCertificateStatus failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
                BIDException be = new BIDException(19014, errmsg);
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.debug(be.assembleStackTrace(uee.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.info(be.getURL());
                logger.info(be.getB64Request());
                logger.info(be.getB64Response());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateStatus");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19014, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateStatus");
                logger.error(be.getLoggingMessage() + " [Operation=OCSPRequest] [ContactedInstance=VA]");
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("clientSignature");
        errParams.add("BIDFacade.getCertificateStatus");
        BIDException be = new BIDException(19014, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateStatus");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Appends ";" and a Base64-encoded random nonce to the prefix, then strips CR and LF so the
     * value stays on one line. For "A;" the result is "A;;" followed by the encoded nonce. Null or
     * empty input is returned unchanged. An encoding failure returns null, which drops the prefix
     * as well as the nonce.
     */
    private String updateNonceData(String internal) {
        logger.debug("updateNonceData - Start");
        if(internal != null && internal.length() > 0) {
            try {
                StringBuffer buff = new StringBuffer(internal);
                byte[] nonceRandom = SecureRandomGenerator.getSecureRandom();
                nonceRandom = Base64Utility.encode(nonceRandom);
                buff.append(";");
                buff.append(new String(nonceRandom, "ISO-8859-1"));
                internal = buff.toString();
                internal = StringUtil.removeCRLF(internal);
            } catch (B64UException e) {
                logger.debug("B64UException caught updating the nonce. Msg: [" + e.getMessage() + "}");
                internal = null;
            } catch (UnsupportedEncodingException e) {
                logger.debug("UnsupportedEncodingException caught updating the nonce. Msg: [" + e.getMessage() + "}");
                internal = null;
            }
        } else {
            logger.debug("No internal data to update.");
        }
        logger.debug("updateNonceData - End");
        return internal;
    }

    /**
     * Returns the PKCS7 info object.
     *
     * <p>
     * PKCS7 holds information about the signature certificate and the root CA certificate.
     * </p>
     *
     * @param b64EncodedPKCS7
     *            The user's CMS detached signature as a string.
     * @return The PKCS7 information in a PKCS7Info object.
     * @throws BIDException
     *             if the CMS signature cannot be parsed.
     */
    public PKCS7Info getPKCS7Info(String b64EncodedPKCS7) throws BIDException {
        logger.debug("getPKCS7Info - Start");

        if (null != b64EncodedPKCS7 && b64EncodedPKCS7.length() > 0) {

            try {
                PKCS7SignedObject signedObject = new PKCS7SignedObject();
                // The string is handed over as ISO-8859-1 bytes. Parsing errors arrive as
                // BIDException and keep their own code, with only the method identifier changed.
                signedObject.set(b64EncodedPKCS7.getBytes("ISO-8859-1"), true);

                PKCS7Info info = new PKCS7Info();
                byte[] tempRootCert, tempSignerCert, subCaCertBytes;

                // Add the CA certificates
                Integer noCa = new Integer(signedObject.getNumberSubCACerts());
                // The count is stored as reported, even if some of the entries read below turn out
                // to be null and are skipped.
                info.setNumberOfSubCACertificates(noCa);

                // Sub-CA indexes are 1-based and inclusive. A count of 2 reads indexes 1 and 2,
                // and a count of 0 reads none. A null entry leaves a gap at its index rather than
                // shifting later ones down.
                for (int i = 1; i <= noCa.intValue(); i++) {
                    subCaCertBytes = signedObject.getSubCACertToDER(i);
                    if (null != subCaCertBytes) {
                        info.setSubCACertificate(i, subCaCertBytes);
                    }
                }

                // Add the root certificate
                tempRootCert = signedObject.getRootCACertDERBytes();
                // The root and signer certificates are set only when present, so either can be
                // left unset on the returned info.
                if (null != tempRootCert) {
                    info.setRootCertificate(tempRootCert);
                }

                // Add the signer certificate
                tempSignerCert = signedObject.getSignerCertDERBytes();
                if (null != tempSignerCert) {
                    info.setSignerCertificate(tempSignerCert);
                }

                // Add the signed data
                BIDByteArray tempData = new BIDByteArray(signedObject.getSignedData().getEncoded());
                if (null != tempData) {
                    info.setSignedData(tempData.getBytes());
                }

                // Add signature time
                Date d = null;

                // Signing time is optional. Any failure reading it is ignored and the field is
                // left unset, so a signature without it still parses.
                try {
                    d = signedObject.getSigningTime();
                } catch (Exception e) {
                    d = null;
                }

                if (null != d) {
                    info.setSigningTime(d);
                }

                logger.debug("getPKCS7Info - End");
                return info;
            } catch (UnsupportedEncodingException uee) {
                String errmsg = "BIDFacade.getPKCS7Info failed. UnsupportedEncodingException: ISO-8859-1 is not a supported codepage on this machine";
                BIDException be = new BIDException(19013, errmsg);
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(uee.getStackTrace()));
                throw be;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getPKCS7Info");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                // Anything other than a BIDException or an encoding failure becomes 19013 with the
                // original class name and message.
                BIDException be = new BIDException(19013, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getPKCS7Info");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("b64EncodedPKCS7");
        errParams.add("BIDFacade.getPKCS7Info");
        BIDException be = new BIDException(19013, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getPKCS7Info");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Returns the CertificateInfo object.
     *
     * <p>
     * CertificateInfo holds information about the certificate.
     * </p>
     *
     * @param certificate
     *            The user's DER encoded X.509 certificate.
     * @return The certificate information in a CertificateInfo object.
     * @throws BIDException
     *             if the certificate cannot be read.
     */
    public CertificateInfo getCertificateInfo(byte[] certificate) throws BIDException {
        logger.debug("getCertificateInfo(byte[] certificate) - Start");

        // Null or empty bytes fall through to the 19012 input error below.
        if (null != certificate && certificate.length > 0) {

            try {
                CertificateInfo certInfo = new CertificateInfo();
                X509CertificateWrapper cert = new X509CertificateWrapper(certificate);

                // Add the certificate values
                certInfo.setIssuerName(cert.getIssuerName());
                certInfo.setSubjectName(cert.getSubjectName());
                certInfo.setValidFrom(cert.getValidFromDate());
                certInfo.setValidTo(cert.getValidToDate());
                certInfo.setVersionNumber(cert.getVersionNumber());
                certInfo.setSerialNumber(cert.getSerialNumber());
                certInfo.setKeyAlgorithm(cert.getKeyAlgorithm());
                certInfo.setKeySize(cert.getKeySize());
                certInfo.setPolicyOID(cert.getPolicyOID());
                certInfo.setOriginator(cert.getOriginator());
                certInfo.setUniqueId(cert.getUniqueId());
                certInfo.setBankName(cert.getBankName());
                certInfo.setDateOfBirth(cert.getDateOfBirth());
                certInfo.setCommonName(cert.getCommonName());
                certInfo.setEmailAddress(cert.getEmailAddress());
                certInfo.setPhoneNumber(cert.getPhoneNumber());

                String isQualified = cert.getIsQualifiedCertificate();

                // The qualified flag and the QC value limit amount and currency are set only when
                // the wrapper reports the string "true", in any case. Otherwise they stay at the
                // CertificateInfo defaults.
                if ("true".equalsIgnoreCase(isQualified)) {
                    certInfo.setQualified(true);
                    certInfo.setQcValueLimitAmount(cert.getQcValueLimitAmount());
                    certInfo.setQcValueLimitCurrency(cert.getQcValueLimitCurrency());
                }

                logger.debug("getCertificateInfo(byte[] certificate)) - End");
                return certInfo;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateInfo");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateInfo");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19012, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateInfo");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("certificate");
        errParams.add("BIDFacade.getCertificateInfo");
        BIDException be = new BIDException(19012, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateInfo");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Returns the CertificateInfo object.
     *
     * <p>
     * CertificateInfo holds information about the certificate.
     * </p>
     *
     * @param b64ClientSignature
     *            The user's CMS detached signature as a string.
     * @return The certificate information in a CertificateInfo object.
     * @throws BIDException
     *             if the CMS signature cannot be parsed.
     */
    public CertificateInfo getCertificateInfo(String b64ClientSignature) throws BIDException {
        logger.debug("getCertificateInfo(String b64ClientSignature) - Start");

        // Null or empty input goes to the 19012 input error below, not to the 19013 input error
        // that getPKCS7Info would raise.
        if (null != b64ClientSignature && !"".equals(b64ClientSignature)) {

            try {
                // Errors from getPKCS7Info keep their code 19013 but are retagged with this
                // method's identifier.
                PKCS7Info pkcs7Info = getPKCS7Info(b64ClientSignature);
                // If getSignerCertificate gives null or an empty array, the inner call raises the
                // 19012 input error for "certificate". Its identifier is then replaced with this
                // method's.
                CertificateInfo certInfo = getCertificateInfo(pkcs7Info.getSignerCertificate());
                logger.debug("getCertificateInfo(String b64ClientSignature) - End");
                return certInfo;
            } catch (BIDException be) {
                be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            } catch (Throwable e) {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("BIDFacade.getCertificateInfo(pkcs7)");
                errParams.add(e.getClass().getName());
                errParams.add(e.getMessage());

                BIDException be = new BIDException(19012, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(e.getStackTrace()));
                throw be;
            }
        }

        ArrayList<String> errParams = new ArrayList<String>();
        errParams.add("b64ClientSignature");
        errParams.add("BIDFacade.getCertificateInfo(pkcs7)");
        BIDException be = new BIDException(19012, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
        be.setMethodIdentifier("BIDFacade.getCertificateInfo(pkcs7)");
        logger.error(be.getLoggingMessage());
        logger.debug(be.assembleStackTrace(be.getStackTrace()));
        throw be;
    }

    /**
     * Authenticates that someone holds the private key to the public key in the supplied Base64UEncoded PKCS7 file
     *
     * <p>
     * This method authenticates the PKCS7 detached signature against a supplied server challenge. The method also makes sure that the
     * certificate used to generate the signature is signed by a trusted certificate signer and that it has the proper key usage. If the signature
     * is not valid, not signed by a trusted signer of the wrong key usage this method will throw an exception detailing what went wrong.
     * </p>
     *
     * @param base64ClientSignature
     *            The user's PKCS7 detached signature.
     * @param base64ServerChallenge
     *            A challenge that the PKCS7 detached signature has signed.
     * @throws BIDException
     *             if the client signature does not verify.
     */
    private void authenticateClient(String base64ClientSignature, String base64ServerChallenge) throws BIDException {
        logger.debug("authenticateClient - Start");
        // Each missing input gets its own 19011 error naming the parameter. The signature is
        // checked before the challenge, so when both are missing only the signature is reported.
        if (null != base64ClientSignature && base64ClientSignature.length() > 0) {
            if (null != base64ServerChallenge && base64ServerChallenge.length() > 0) {
                try {
                    // Only the challenge is Base64-decoded here. The signature is passed on still
                    // encoded, as ISO-8859-1 bytes.
                    byte[] serverChallenge = Base64Utility.decode(base64ServerChallenge.getBytes("ISO-8859-1"));
                    VerifyHandler vh = new VerifyHandler(context.getCertificatePolicyAccessList(), context.getBankIdRootCertificate(), context.getAlternativeBankIdRootCertificate());

                    // The required key usages are given as one comma-separated string. Any
                    // verification failure arrives as a BIDException and is rethrown after its
                    // identifier is set.
                    vh.verifyDetachedPKCS7(base64ClientSignature.getBytes("ISO-8859-1"), serverChallenge, "digitalSignature,keyAgreement", null);
                    logger.debug("authenticateClient - End");
                    return;
                } catch (BIDException be) {
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(be.getStackTrace()));
                    throw be;
                } catch (B64UException ce) {
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateClient");
                    errParams.add(ce.getClass().getName());
                    errParams.add("Failed to Base64Decode base64ServerChallenge or base64ClientSignature: " + ce.getMessage());

                    BIDException be = new BIDException(19011, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(ce.getStackTrace()));
                    throw be;
                } catch (Throwable e) {
                    // Any remaining failure, Errors included, becomes 19011 with the original
                    // class name and message.
                    ArrayList<String> errParams = new ArrayList<String>();
                    errParams.add("BIDFacade.authenticateClient");
                    errParams.add(e.getClass().getName());
                    errParams.add(e.getMessage());

                    BIDException be = new BIDException(19011, "Unexpected error caught in method (%1). Exception: (%2) Message: (%3)", errParams);
                    be.setMethodIdentifier("BIDFacade.authenticateClient");
                    logger.error(be.getLoggingMessage());
                    logger.debug(be.assembleStackTrace(e.getStackTrace()));
                    throw be;
                }
            } else {
                ArrayList<String> errParams = new ArrayList<String>();
                errParams.add("base64ServerChallenge");
                errParams.add("BIDFacade.authenticateClient");
                BIDException be = new BIDException(19011, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
                be.setMethodIdentifier("BIDFacade.authenticateClient");
                logger.error(be.getLoggingMessage());
                logger.debug(be.assembleStackTrace(be.getStackTrace()));
                throw be;
            }
        } else {
            ArrayList<String> errParams = new ArrayList<String>();
            errParams.add("base64ClientSignature");
            errParams.add("BIDFacade.authenticateClient");
            BIDException be = new BIDException(19011, "Input parameter (%1) passed to method (%2) is null or empty", errParams);
            be.setMethodIdentifier("BIDFacade.authenticateClient");
            logger.error(be.getLoggingMessage());
            logger.debug(be.assembleStackTrace(be.getStackTrace()));
            throw be;
        }
    }
}
