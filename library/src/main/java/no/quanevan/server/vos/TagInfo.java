package no.quanevan.server.vos;

import java.io.Serializable;

/**
 * This class hold information from client.
 */
public class TagInfo implements Serializable {
  /**
   * Fixed at 1 so serialized instances stay readable across compatible class changes; changing it
   * makes streams written with the old value fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;
  /**
   * client type: e.g. APPLET
   */
  private String clientType = null;
  /**
   * java version of client/browser
   */
  private String javaVersion = null;
  /**
   * operation system of client: WINDOWS for windows based, LINUX for linux
   * based.
   */
  private String os = null;
  /**
   * e.g. IE, Mozilla, Konqueror
   */
  private String browserType = null;
  /**
   * major and minor version of browser: e.g 1205
   */
  private String browserVersion = null;

  /**
   * Stored apart from browserType and browserVersion; setting one never updates the others, and
   * toString leaves this one out.
   */
  private String userAgent = null;

  /**
   * Width of applet tag
   */
  private String width = null;
  /**
   * Height of applet tag
   */
  private String height = null;
  /**
   * Predefined action: TEST
   */
  private String action = null;
  /**
   * Language: NO
   */
  private String locale = null;
  /**
   * Use in test mode to prompt which url BBS server it should test.
   */
  private String url = null;
  /**
   * Next url to be called to get next set of tag field.
   */
  private String nextURL = null;
  /**
   * Session id.
   */
  private String sid = null;
  /**
   * codebase of applet
   */
  private String codebase = null;
  private String sessionKeep = null;
  /**
   * if target="_blank" then it will launch in a new window and app has to wait
   * for new url to startup before old session is closed.
   */
  private String target = null;
  private String carrier = null;
  /**
   * USER or CA: what to sign with.
   */
  private String userProfile = null;
  /**
   * Text of tag enclosed by <applet></applet> tag in jws file. Not same
   * content as archive tag which include resource to be downloaded.
   */
  private String tag = null;

  private String certType = null;

  /**
   * These three server messages are plain text holders, stored and returned exactly as set.
   */
  private String infoFromServer = null;
  private String clientInfoFromServer = null;
  private String exceptionInfoFromServer = null;

  // timeout for applet activation on serverside
  private String timeout = null;

  /**
   * These display flags are held as text, not booleans; nothing here parses them, so the spellings
   * that count as on are decided by the code that reads them.
   */
  private String showUnderStanding = null;
  private String showConfirmation = null;
  private String showBigWindow = null;
  /**
   * The big window size is text, like width and height; null means not supplied, and no numeric
   * check is made here.
   */
  private String bigWindowHeight = null;
  private String bigWindowWidth = null;
  private String showPdfInApplet = null;

  private String popInfo = null;
  private String popParameters = null;
  private String popSignature = null;

  private String mitm = null; //Man in the middle attack info
  private String mifv = null; //Man in the middle field values

  //Signature And Data.
  private SignatureAndData signatureAndData = null;

  /**
   * Trace ID if BBS server presents it self to the client.
   */
  private String traceID = null;

  public SignatureAndData getSignatureAndData() {
    return signatureAndData;
  }

  /**
   * Java serialization writes this object along with the TagInfo, so a non-null value must itself
   * be serializable or writing fails with NotSerializableException.
   */
  public void setSignatureAndData(SignatureAndData signatureAndData) {
    this.signatureAndData = signatureAndData;
  }

  /**
   * All fields start null, so every getter returns null until its setter runs. Setters store
   * values as given, including null and empty strings, with no validation.
   */
  public TagInfo() {
  }

  /**
   * @return Returns the browserType.
   */
  public String getBrowserType() {
    return browserType;
  }

  /**
   * @return Returns the browserVersion.
   */
  public String getBrowserVersion() {
    return browserVersion;
  }

  /**
   * @return Returns the clientType.
   */
  public String getClientType() {
    return clientType;
  }

  /**
   * @return Returns the javaVersion.
   */
  public String getJavaVersion() {
    return javaVersion;
  }

  /**
   * @return Returns the os.
   */
  public String getOs() {
    return os;
  }

  /**
   * @return Returns the userAgent.
   */
  public String getUserAgent() {
    return userAgent;
  }

  /**
   * @param value
   *            The browserType to set.
   */
  public void setBrowserType(String value) {
    browserType = value;
  }

  /**
   * @param value
   *            The browserVersion to set.
   */
  public void setBrowserVersion(String value) {
    browserVersion = value;
  }

  /**
   * @param value
   *            The clientType to set.
   */
  public void setClientType(String value) {
    clientType = value;
  }

  /**
   * @param value
   *            The javaVersion to set.
   */
  public void setJavaVersion(String value) {
    javaVersion = value;
  }

  /**
   * @param value
   *            The os to set.
   */
  public void setOs(String value) {
    os = value;
  }

  /**
   * @param value
   *            The userAgent to set.
   */
  public void setUserAgent(String value) {
    userAgent = value;
  }

  /**
   * @return Returns the action.
   */
  public String getAction() {
    return action;
  }

  /**
   * @return Returns the carrier.
   */
  public String getCarrier() {
    return carrier;
  }

  /**
   * @return Returns the codebase.
   */
  public String getCodebase() {
    return codebase;
  }

  /**
   * @return Returns the height.
   */
  public String getHeight() {
    return height;
  }

  /**
   * @return Returns the locale.
   */
  public String getLocale() {
    return locale;
  }

  /**
   * @return Returns the nextURL.
   */
  public String getNextURL() {
    return nextURL;
  }

  /**
   * @return Returns the sessionKeep.
   */
  public String getSessionKeep() {
    return sessionKeep;
  }

  /**
   * @return Returns the sid.
   */
  public String getSid() {
    return sid;
  }

  /**
   * @return Returns the target.
   */
  public String getTarget() {
    return target;
  }

  /**
   * @return Returns the url.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return Returns the userProfile.
   */
  public String getUserProfile() {
    return userProfile;
  }

  /**
   * @return Returns the width.
   */
  public String getWidth() {
    return width;
  }

  /**
   * @param value
   *            The action to set.
   */
  public void setAction(String value) {
    action = value;
  }

  /**
   * @param value
   *            The carrier to set.
   */
  public void setCarrier(String value) {
    carrier = value;
  }

  /**
   * @param value
   *            The codebase to set.
   */
  public void setCodebase(String value) {
    codebase = value;
  }

  /**
   * @param value
   *            The height to set.
   */
  public void setHeight(String value) {
    // Height is kept as text, for example "300"; a caller that needs a number must parse it and
    // handle null or non-numeric input itself.
    height = value;
  }

  /**
   * @param value
   *            The locale to set.
   */
  public void setLocale(String value) {
    locale = value;
  }

  /**
   * @param value
   *            The nextURL to set.
   */
  public void setNextURL(String value) {
    nextURL = value;
  }

  /**
   * @param value
   *            The sessionKeep to set.
   */
  public void setSessionKeep(String value) {
    sessionKeep = value;
  }

  /**
   * @param value
   *            The sid to set.
   */
  public void setSid(String value) {
    sid = value;
  }

  /**
   * @param value
   *            The target to set.
   */
  public void setTarget(String value) {
    target = value;
  }

  /**
   * @param value
   *            The url to set.
   */
  public void setUrl(String value) {
    url = value;
  }

  /**
   * @param value
   *            The userProfile to set.
   */
  public void setUserProfile(String value) {
    userProfile = value;
  }

  /**
   * @param value
   *            The width to set.
   */
  public void setWidth(String value) {
    width = value;
  }

  /**
   * @return Returns the infoFromServer.
   */
  public String getInfoFromServer() {
    return infoFromServer;
  }

  /**
   * @return Returns the clientInfoFromServer.
   */
  public String getClientInfoFromServer() {
    return clientInfoFromServer;
  }

  /**
   * @return Returns the exceptionInfoFromServer.
   */
  public String getExceptionInfoFromServer() {
    return exceptionInfoFromServer;
  }

  /**
   * @return Returns the tag.
   */
  public String getTag() {
    return tag;
  }

  /**
   * @param value
   *            The infoFromServer to set.
   */
  public void setInfoFromServer(String value) {
    infoFromServer = value;
  }

  /**
   * @param value
   *            The clientInfoFromServer to set.
   */
  public void setClientInfoFromServer(String value) {
    clientInfoFromServer = value;
  }

  /**
   * @param value
   *            The exceptionInfoFromServer to set.
   */
  public void setExceptionInfoFromServer(String value) {
    exceptionInfoFromServer = value;
  }

  /**
   * @param value
   *            The tag to set.
   */
  public void setTag(String value) {
    tag = value;
  }

  /**
   * Reports only client type, browser type and version, Java version, OS and action. The session
   * id, URLs, signature fields and all other fields are left out of this text.
   */
  @Override
  public String toString() {
    // StringBuffer.append writes a null field as the word null, so an unset OS shows as "Os
    // : null". Each line ends with a newline, including the last.
    StringBuffer buf = new StringBuffer();
    buf.append("ClientType : ").append(clientType).append("\n");
    buf.append("BrowserType: ").append(browserType).append("\n");
    buf.append("BrowserVer : ").append(browserVersion).append("\n");
    buf.append("JavaVersion: ").append(javaVersion).append("\n");
    buf.append("Os         : ").append(os).append("\n");
    buf.append("Action     : ").append(action).append("\n");
    return buf.toString();

  }

  /**
   * @return Returns the certType.
   */
  public String getCertType() {
    return certType;
  }

  /**
   * @param value
   *            The certType to set.
   */
  public void setCertType(String value) {
    certType = value;
  }

  /**
   * @return Returns the timeout.
   */
  public String getTimeout() {
    return timeout;
  }

  /**
   * @param value
   *            The timeout to set.
   */
  public void setTimeout(String value) {
    timeout = value;
  }

  public String getShowConfirmation() {
    return showConfirmation;
  }

  public String getShowBigWindow() {
    return showBigWindow;
  }

  public String getShowUnderStanding() {
    return showUnderStanding;
  }

  public void setShowConfirmation(String value) {
    showConfirmation = value;
  }

  public void setShowBigWindow(String value) {
    showBigWindow = value;
  }

  public void setShowUnderStanding(String value) {
    showUnderStanding = value;
  }

  /**
   * @return Returns the bigWindowHeight.
   */
  public String getBigWindowHeight() {
    return bigWindowHeight;
  }

  /**
   * @param bigWindowHeight
   *            The bigWindowHeight to set.
   */
  public void setBigWindowHeight(String bigWindowHeight) {
    this.bigWindowHeight = bigWindowHeight;
  }

  /**
   * @return Returns the bigWindowWidth.
   */
  public String getBigWindowWidth() {
    return bigWindowWidth;
  }

  /**
   * @param bigWindowWidth
   *            The bigWindowWidth to set.
   */
  public void setBigWindowWidth(String bigWindowWidth) {
    this.bigWindowWidth = bigWindowWidth;
  }

  public String getShowPdfInApplet() {
    return showPdfInApplet;
  }

  public void setShowPdfInApplet(String showPdfInApplet) {
    this.showPdfInApplet = showPdfInApplet;
  }

  public String getPopInfo() {
    return popInfo;
  }

  public void setPopInfo(String popInfo) {
    this.popInfo = popInfo;
  }

  public String getPopParameters() {
    return popParameters;
  }

  public void setPopParameters(String popParameters) {
    this.popParameters = popParameters;
  }

  public String getPopSignature() {
    return popSignature;
  }

  public void setPopSignature(String popSignature) {
    this.popSignature = popSignature;
  }

  public String getMitm() {
    return mitm;
  }

  public void setMitm(String mitm) {
    this.mitm = mitm;
  }

  public String getMifv() {
    return mifv;
  }

  public void setMifv(String mifv) {
    this.mifv = mifv;
  }


  /**
   * @return the traceID
   */
  public String getTraceID() {
    return traceID;
  }

  /**
   * @param id
   *            the traceID to set
   */
  public void setTraceID(String id) {
    traceID = id;
  }



}
