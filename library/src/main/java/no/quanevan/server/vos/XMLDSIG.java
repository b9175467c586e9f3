package no.quanevan.server.vos;

/**
 * Holds an XML signature and the days until its certificate expires.
 */
public class XMLDSIG {
  private String xmlDSig = null;
  /**
   * -1 marks the value as not set; a caller that sets -1 explicitly can't be told apart from an
   * unset value.
   */
  private long daysUntilCertificateExpires = -1;

  /**
   * @return Returns the number of days until the certificate expires, -1 if
   *         not set.
   */
  public long getDaysUntilCertificateExpires() {
    return daysUntilCertificateExpires;
  }

  /**
   * @return Returns the xml signature.
   */
  public String getXmlDSig() {
    return xmlDSig;
  }

  public void setDaysUntilCertificateExpires(long days) {
    daysUntilCertificateExpires = days;
  }

  public void setXmlDSig(String value) {
    xmlDSig = value;
  }

}
