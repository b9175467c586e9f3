/*
 * Holds fields describing a certificate and its holder, such as validity dates, issuer and subject
 * names, key data and contact details. It is a serializable bean filled through setters after the
 * empty constructor. Nothing is validated or derived between fields: validTo is not checked
 * against validFrom, and the qualified flag is independent of the two value-limit strings.
 */
package no.quanevan.server.vos;

import java.io.Serializable;
import java.util.Date;

public class CertificateInfo implements Serializable {

	/**
	 * Fixed at 1; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Date getters return this stored object itself, not a copy, so a caller that changes a
	 * returned Date changes this bean too.
	 */
	private Date validFrom = null;
	private Date validTo = null;
	private Date dateOfBirth = null;

	private String issuerName = null;
	private String subjectName = null;
	private String versionNumber = null;	
	private String serialNumber = null;
	private String keyAlgorithm = null;
	/**
	 * Key size is text, not a number, so a comparison such as "at least 2048" needs the caller to
	 * parse it first.
	 */
	private String keySize = null;
	private String policyOID = null;
	private String originator = null;
	private String uniqueId = null;

	private String bankName = null;
	
	private String commonName = null;
	
	/**
	 * Leaves every field at its initial value; the bean is populated only through setters.
	 */
	public CertificateInfo() {}

	private String emailAddress = null;
	
	private String phoneNumber = null;


	/**
	 * Defaults to false, so a certificate reads as not qualified unless setQualified(true) is
	 * called. The value-limit amount and currency stay null unless set, whatever this flag says.
	 */
	private boolean qualified = false;
	private String qcValueLimitAmount = null;
	private String qcValueLimitCurrency = null;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getBankName() {
		return bankName;
	}

	public String getCommonName() {
		return commonName;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public String getKeySize() {
		return keySize;
	}

	public String getOriginator() {
		return originator;
	}

	public String getPolicyOID() {
		return policyOID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	/**
	 * The parameter name differs from the field, but it assigns bankName directly.
	 */
	public void setBankName(String bank) {
		bankName = bank;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public void setKeySize(String keySize) {
		this.keySize = keySize;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public void setPolicyOID(String policyOID) {
		this.policyOID = policyOID;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getQcValueLimitAmount() {
		return qcValueLimitAmount;
	}

	public String getQcValueLimitCurrency() {
		return qcValueLimitCurrency;
	}

	public boolean isQualified() {
		return qualified;
	}

	public void setQcValueLimitAmount(String qcValueLimitAmount) {
		this.qcValueLimitAmount = qcValueLimitAmount;
	}

	public void setQcValueLimitCurrency(String qcValueLimitCurrency) {
		this.qcValueLimitCurrency = qcValueLimitCurrency;
	}

	public void setQualified(boolean b) {
		this.qualified = b;
	}

}
