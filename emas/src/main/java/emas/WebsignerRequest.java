/*
 * Carries one signing or cipher request in plain mutable fields with getters and setters and no
 * validation. The constructor sets tbs, action, filePath, panNumberParam and certificateDetails;
 * every other field starts null or false until it is set. tbs has no setter, so new content needs
 * a new request, which is how WebsignerPrivilegedAction swaps in downloaded or hex-encoded
 * content.
 */
package emas;

public class WebsignerRequest {

    /**
     * The text an action works on: plaintext or Base64 ciphertext for the Triple-DES actions, the
     * text to RSA-encrypt for encryptkey, and otherwise the content or URL to sign.
     */
    String tbs;
    /**
     * WebsignerPrivilegedAction compares this ignoring case; the values it handles itself are
     * encData, decData, encryptkey, fdata and signxml.
     */
    String action;
    String filePath;
    boolean enableExpiryCheck;
    String regexFilterIssuerName;
    String certificateType;
    String panNumberParam;
    String certificateClass;
    String certificateDetails;
    String decAliasname;
    String tbd;
    /**
     * Triple-DES key text for encData and decData; only its first 24 bytes are used, and fewer
     * makes the cipher step fail.
     */
    String encKey;
    /**
     * encryptkey expects a Base64 DER X.509 certificate here, not a bare key.
     */
    String publicKey;
    /**
     * The value xmlurl, together with action signxml, is the only case in which tbs is downloaded
     * as a URL.
     */
    String xmlType;

    public String getTbd() {
        return tbd;
    }

    public void setTbd(String tbd) {
        this.tbd = tbd;
    }

    public String getXmlType() {
        return xmlType;
    }

    public void setXmlType(String xmlType) {
        this.xmlType = xmlType;
    }

    public String getCertificateDetails() {
        return certificateDetails;
    }

    public void setCertificateDetails(String certificateDetails) {
        this.certificateDetails = certificateDetails;
    }

    public String getDecAliasname() {
        return decAliasname;
    }

    public void setDecAliasname(String decAliasname) {
        this.decAliasname = decAliasname;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    /**
     * Fields outside the parameter list keep their defaults, so enableExpiryCheck is false until
     * setEnableExpiryCheck is called.
     */
    public WebsignerRequest(String tbs, String action, String filePath, String panNumberParam, String certdetails) {
        this.tbs = tbs;
        this.action = action;
        this.filePath = filePath;
        this.panNumberParam = panNumberParam;
        this.certificateDetails = certdetails;
    }

    public String getTbs() {
        return tbs;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public void setEnableExpiryCheck(boolean enableExpiryCheck) {
        this.enableExpiryCheck = enableExpiryCheck;
    }

    public void setRegexFilterIssuerName(String regexFilterIssuerName) {
        this.regexFilterIssuerName = regexFilterIssuerName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPanNumberParam() {
        return panNumberParam;
    }

    public void setPanNumberParam(String panNumberParam) {
        this.panNumberParam = panNumberParam;
    }
}
