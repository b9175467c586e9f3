/*
 * Carries one document through a signing exchange: its content as text, bytes or XSL-formatted
 * text, its MIME type and description, and the results gathered later, such as the
 * signature-and-data pair, certificate status, client signature, OCSP response and error code.
 * Setters return the same instance, so calls can be chained while the object is filled in step by
 * step. Byte-valued accessors derive their output from the string fields or from signatureAndData,
 * and they yield null when that source is absent or blank.
 * getSignedDocumentBytesIncludingIncrementalUpdates hands the whole instance to
 * DocumentToSignHelper.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.util.Optional;

import no.quanevan.server.constants.JServerConstants;
import no.quanevan.server.constants.MIMEType;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.serialsigning.ByteRangeWithData;
import no.quanevan.server.serialsigning.DocumentToSignHelper;
import no.quanevan.server.serialsigning.SealPosition;
import no.quanevan.server.serialsigning.SigningKind;
import no.quanevan.server.util.StringUtil;

public class DocumentToSign implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay readable; changing it makes existing serialized
	 * forms fail to deserialize.
	 */
	private static final long serialVersionUID = 8787489841616863715L;
	private String dataToBeSigned;
	private byte[] dataBytesToBeSigned;
	private String dataToBeSignedXSL;
	private MIMEType mimeType;
	private String description;
	private String documentHash;
	private SignatureAndData signatureAndData;
	private String b64Pkcs7Hash;
	private CertificateStatus certificateStatus;
	private String clientSignature;
	private String clientOCSP;
	private String errCode;
	/**
	 * Defaults to parallel, and both constructors leave it at that value until setSigningKind
	 * changes it.
	 */
	private SigningKind signingKind = SigningKind.parallel;
	/**
	 * The three deltas start as empty ranges rather than null, so their getters return a usable
	 * object unless a setter stores null.
	 */
	private ByteRangeWithData merchantDelta = ByteRangeWithData.createEmpty();
	private ByteRangeWithData endUserDelta = ByteRangeWithData.createEmpty();
	private ByteRangeWithData validationDelta = ByteRangeWithData.createEmpty();
	/**
	 * Both seal positions stay null until set, and their getters expose them as Optional.
	 */
	private SealPosition merchantSealPos, endUserSealPos;

	public DocumentToSign() {
	}

	/**
	 * Copies the description, content and XSL text from the session and maps its MIME type string:
	 * exactly "application/pdf" gives PDF, exactly "text/BIDXML" gives XML, and any other value,
	 * including a different letter case, falls back to TEXT. The session's MIME type must be
	 * non-null, because equals is called on it.
	 */
	public DocumentToSign(BIDSessionData sessionData) {
		description = sessionData.getDataDescription();
		dataBytesToBeSigned = sessionData.getDataBytesToBeSigned();
		dataToBeSigned = sessionData.getDataToBeSigned();
		dataToBeSignedXSL = sessionData.getDataToBeSignedXMLFormat();
		if (sessionData.getDataToBeSignedMimeType().equals("application/pdf"))
			mimeType = MIMEType.PDF;
		else if (sessionData.getDataToBeSignedMimeType().equals("text/BIDXML"))
			mimeType = MIMEType.XML;
		else
			mimeType = MIMEType.TEXT;
		signingKind = SigningKind.parallel;
	}

	public String getDataToBeSigned() {
		return dataToBeSigned;
	}

	public DocumentToSign setDataToBeSigned(String dataToBeSigned) {
		this.dataToBeSigned = dataToBeSigned;
		return this;
	}

	public MIMEType getMimeType() {
		return mimeType;
	}

	/**
	 * Requires mimeType to be set first; an instance built with the no-argument constructor has a
	 * null mimeType, so this call throws NullPointerException.
	 */
	public String getMimeTypeValue() {
		return mimeType.getValue();
	}

	public DocumentToSign setMimeType(MIMEType mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DocumentToSign setDescription(String description) {
		this.description = description;
		return this;
	}

	public byte[] getDataBytesToBeSigned() {
		return dataBytesToBeSigned;
	}

	public DocumentToSign setDataBytesToBeSigned(byte[] dataBytesToBeSigned) {
		this.dataBytesToBeSigned = dataBytesToBeSigned;
		return this;
	}

	public String getDocumentHash() {
		return documentHash;
	}

	public DocumentToSign setDocumentHash(String documentHash) {
		this.documentHash = documentHash;
		return this;
	}

	/**
	 * Writes the same field as setDataBytesToBeSigned, so either setter replaces what the other
	 * stored.
	 */
	public DocumentToSign setDataToBeSignedBytes(byte[] dataToBeSignedBytes) {
		this.dataBytesToBeSigned = dataToBeSignedBytes;
		return this;
	}

	public String getDataToBeSignedXSL() {
		return dataToBeSignedXSL;
	}

	public DocumentToSign setDataToBeSignedXSL(String dataToBeSignedXSL) {
		this.dataToBeSignedXSL = dataToBeSignedXSL;
		return this;
	}

	public SignatureAndData getSignatureAndData() {
		return signatureAndData;
	}

	public DocumentToSign setSignatureAndData(SignatureAndData signatureAndData) {
		this.signatureAndData = signatureAndData;
		return this;
	}

	public String getB64Pkcs7Hash() {
		return b64Pkcs7Hash;
	}

	public DocumentToSign setB64Pkcs7Hash(String b64Pkcs7Hash) {
		this.b64Pkcs7Hash = b64Pkcs7Hash;
		return this;
	}

	public CertificateStatus getCertificateStatus() {
		return certificateStatus;
	}

	public DocumentToSign setCertificateStatus(CertificateStatus certificateStatus) {
		this.certificateStatus = certificateStatus;
		return this;
	}

	public String getClientSignature() {
		return clientSignature;
	}

	/**
	 * Returns null when StringUtil reports the signature string blank; otherwise it returns that
	 * string's characters encoded with the CHARSET_ISO_LATIN constant.
	 */
	public byte[] getClientSignatureBytes() {
		if (StringUtil.isBlank(clientSignature))
			return null;
		return clientSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN);
	}

	public DocumentToSign setClientSignature(String clientSignature) {
		this.clientSignature = clientSignature;
		return this;
	}

	public String getClientOCSP() {
		return clientOCSP;
	}

	/**
	 * Follows the same blank-to-null rule as getClientSignatureBytes, applied to the OCSP string.
	 */
	public byte[] getClientOCSPBytes() {
		if (StringUtil.isBlank(clientOCSP))
			return null;
		return clientOCSP.getBytes(JServerConstants.CHARSET_ISO_LATIN);
	}

	public DocumentToSign setClientOCSP(String clientOCSP) {
		this.clientOCSP = clientOCSP;
		return this;
	}

	/**
	 * Both signed-data accessors return null while signatureAndData is unset and otherwise
	 * delegate to it.
	 */
	public String getB64SignedData() {
		if (signatureAndData == null)
			return null;
		return signatureAndData.getB64SignedData();
	}

	public byte[] getSignedDataBytes() {
		if (signatureAndData == null)
			return null;
		return signatureAndData.getSignedDataBytes();
	}

	public String getErrCode() {
		return errCode;
	}

	/**
	 * Takes the getB64Signature text from signatureAndData and encodes it with CHARSET_ISO_LATIN.
	 * It returns null when signatureAndData is unset or the text is blank, so callers get null
	 * rather than an empty array.
	 */
	public byte[] getMerchantSignatureBytes() {
		if (signatureAndData == null)
			return null;
		String merchantSignature = signatureAndData.getB64Signature();
		if (!StringUtil.isBlank(merchantSignature))
			return merchantSignature.getBytes(JServerConstants.CHARSET_ISO_LATIN);
		return null;
	}

	public DocumentToSign setErrCode(String errCode) {
		this.errCode = errCode;
		return this;
	}

	public SigningKind getSigningKind() {
		return signingKind;
	}

	public DocumentToSign setSigningKind(SigningKind signingKind) {
		this.signingKind = signingKind;
		return this;
	}

	public ByteRangeWithData getMerchantDelta() {
		return merchantDelta;
	}

	public DocumentToSign setMerchantDelta(ByteRangeWithData merchantDelta) {
		this.merchantDelta = merchantDelta;
		return this;
	}

	public ByteRangeWithData getEndUserDelta() {
		return endUserDelta;
	}

	public DocumentToSign setEndUserDelta(ByteRangeWithData endUserDelta) {
		this.endUserDelta = endUserDelta;
		return this;
	}

	public ByteRangeWithData getValidationDelta() {
		return validationDelta;
	}

	public DocumentToSign setValidationDelta(ByteRangeWithData validationDelta) {
		this.validationDelta = validationDelta;
		return this;
	}

	public Optional<SealPosition> getMerchantSealPos() {
		return Optional.ofNullable(merchantSealPos);
	}

	public DocumentToSign setMerchantSealPos(SealPosition merchantSealPos) {
		this.merchantSealPos = merchantSealPos;
		return this;
	}

	public Optional<SealPosition> getEndUserSealPos() {
		return Optional.ofNullable(endUserSealPos);
	}

	public DocumentToSign setEndUserSealPos(SealPosition endUserSealPos) {
		this.endUserSealPos = endUserSealPos;
		return this;
	}

	/**
	 * Passes this whole instance to DocumentToSignHelper.getDocumentDTBS and returns the data of
	 * the result; any BIDException from the helper propagates to the caller.
	 */
	public byte[] getSignedDocumentBytesIncludingIncrementalUpdates() throws BIDException {
		return DocumentToSignHelper.getDocumentDTBS(this).getData();
	}
}
