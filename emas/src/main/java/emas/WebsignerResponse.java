/*
 * Collects the output of a signing or cipher run in mutable String fields with matching getters
 * and setters, plus a WebsignerApplet reference fixed at construction. WebsignerPrivilegedAction
 * writes the Triple-DES results and, for encryptkey, the certificate summary into it, and passes
 * the same instance to Websigner. Three fields have two accessor pairs each that read and write
 * the same storage, so either name sees the other's writes. Any field that no run sets stays null.
 */
package emas;

public class WebsignerResponse {

    /**
     * Set only by the constructor and has no setter; dalvetix passes null.
     */
    WebsignerApplet applet;
    String signature;
    /**
     * First CN of the certificate subject, or a fixed message when the subject has none.
     */
    String commonName;
    /**
     * Hex of the serial's two's-complement bytes, which can start with 00 when the top bit would
     * otherwise look like a sign.
     */
    String serialNumber;
    String subjectDN;
    /**
     * Text from the default-locale date-time format of the certificate's notAfter, not a fixed,
     * parseable format.
     */
    String expiryDate;
    String issuerCommonName;
    String issuedDate;
    String country;
    String email;
    String certificateClass;
    /**
     * The enccert fields parallel the plain certificate fields name for name, so that details for
     * two certificates can be held at once.
     */
    String enccertcommonName;
    String enccertserialNumber;
    String enccertsubjectDN;
    String enccertexpiryDate;
    String enccertissuedDate;
    String enccertissuerCommonName;
    String enccertcountry;
    String enccertemail;
    String enccertcertificateClass;
    /**
     * Read and written by both getIpaddress/setIpaddress and getIPaddress/setIPaddress.
     */
    String ipaddress;
    /**
     * Read and written by both getMacaddress/setMacaddress and getMACaddress/setMACaddress.
     */
    String macaddress;
    /**
     * Read and written by both getCertificatexml/setCertificatexml and
     * getXMLdetails/setXMLdetails.
     */
    String certificatexml;
    String encryptioncertificate;
    String decrypteddata;
    String finalStatus;
    /**
     * Holds the Base64 Triple-DES ciphertext that encData produces from the request text.
     */
    String encryptedSymKey;
    /**
     * Holds the plaintext from decData, decoded with the platform default charset.
     */
    String decryptedSymKey;
    /**
     * One of empty, Encryption, DigitalSignature or Encryption,DigitalSignature, as computed by
     * getKeyusage.
     */
    String keyUsage;
    /**
     * Lowercase hex SHA-1 of the certificate's DER bytes, or null if hashing failed.
     */
    String thumbPrint;
    /**
     * RSA-encrypted text from encryptkey; empty when tbs was empty or encryption failed.
     */
    String encryptedFileStr;
    String publicKey;
    String encPublicKey;
    String xmlSignature;
    String encAliasName;
    String dscAliasName;

    public String getDscAliasName() {
        return dscAliasName;
    }

    public void setDscAliasName(String dscAliasName) {
        this.dscAliasName = dscAliasName;
    }

    public String getCertificatexml() {
        return certificatexml;
    }

    public void setCertificatexml(String certificatexml) {
        this.certificatexml = certificatexml;
    }

    public String getEncAliasName() {
        return encAliasName;
    }

    public void setEncAliasName(String encAliasName) {
        this.encAliasName = encAliasName;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getMacaddress() {
        return macaddress;
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public String getXmlSignature() {
        return xmlSignature;
    }

    public void setXmlSignature(String xmlSignature) {
        this.xmlSignature = xmlSignature;
    }

    public String getEncPublicKey() {
        return encPublicKey;
    }

    public void setEncPublicKey(String encPublicKey) {
        this.encPublicKey = encPublicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getEncryptedFileStr() {
        return encryptedFileStr;
    }

    public void setEncryptedFileStr(String encryptedFileStr) {
        this.encryptedFileStr = encryptedFileStr;
    }

    public String getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(String keyUsage) {
        this.keyUsage = keyUsage;
    }

    public String getThumbPrint() {
        return thumbPrint;
    }

    public void setThumbPrint(String thumbPrint) {
        this.thumbPrint = thumbPrint;
    }

    public String getDecryptedSymKey() {
        return decryptedSymKey;
    }

    public void setDecryptedSymKey(String decryptedSymKey) {
        this.decryptedSymKey = decryptedSymKey;
    }

    public String getEncryptedSymKey() {
        return encryptedSymKey;
    }

    public void setEncryptedSymKey(String encryptedSymKey) {
        this.encryptedSymKey = encryptedSymKey;
    }

    public String getFinalStatus() {
        return finalStatus;
    }

    public void setFinalStatus(String finalStatus) {
        this.finalStatus = finalStatus;
    }

    public String getEnccertcertificateClass() {
        return enccertcertificateClass;
    }

    public void setEnccertcertificateClass(String enccertcertificateClass) {
        this.enccertcertificateClass = enccertcertificateClass;
    }

    public String getEnccertcommonName() {
        return enccertcommonName;
    }

    public void setEnccertcommonName(String enccertcommonName) {
        this.enccertcommonName = enccertcommonName;
    }

    public String getEnccertcountry() {
        return enccertcountry;
    }

    public void setEnccertcountry(String enccertcountry) {
        this.enccertcountry = enccertcountry;
    }

    public String getEnccertemail() {
        return enccertemail;
    }

    public void setEnccertemail(String enccertemail) {
        this.enccertemail = enccertemail;
    }

    public String getEnccertexpiryDate() {
        return enccertexpiryDate;
    }

    public void setEnccertexpiryDate(String enccertexpiryDate) {
        this.enccertexpiryDate = enccertexpiryDate;
    }

    public String getEnccertissuedDate() {
        return enccertissuedDate;
    }

    public void setEnccertissuedDate(String enccertissuedDate) {
        this.enccertissuedDate = enccertissuedDate;
    }

    public String getEnccertissuerCommonName() {
        return enccertissuerCommonName;
    }

    public void setEnccertissuerCommonName(String enccertissuerCommonName) {
        this.enccertissuerCommonName = enccertissuerCommonName;
    }

    public String getEnccertserialNumber() {
        return enccertserialNumber;
    }

    public void setEnccertserialNumber(String enccertserialNumber) {
        this.enccertserialNumber = enccertserialNumber;
    }

    public String getEnccertsubjectDN() {
        return enccertsubjectDN;
    }

    public void setEnccertsubjectDN(String enccertsubjectDN) {
        this.enccertsubjectDN = enccertsubjectDN;
    }

    public void setDecrypteddata(String decrypteddata) {
        this.decrypteddata = decrypteddata;
    }

    public String getDecrypteddata() {
        return decrypteddata;
    }

    public void setEncryptioncertificate(String encryptioncertificate) {
        this.encryptioncertificate = encryptioncertificate;
    }

    public String getEncryptioncertificate() {
        return encryptioncertificate;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The only constructor; every result field starts null.
     */
    public WebsignerResponse(WebsignerApplet applet) {
        this.applet = applet;
    }

    public WebsignerApplet getApplet() {
        return applet;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    /**
     * Second name for setIpaddress, writing the same ipaddress field.
     */
    public void setIPaddress(String data) {
        ipaddress = data;
    }

    public String getIPaddress() {
        return ipaddress;
    }

    /**
     * Second name for setMacaddress, writing the same macaddress field.
     */
    public void setMACaddress(String data) {
        macaddress = data;
    }

    public String getMACaddress() {
        return macaddress;
    }

    /**
     * Writes certificatexml, the same field that setCertificatexml writes.
     */
    public void setXMLdetails(String data) {
        certificatexml = data;
    }

    public String getXMLdetails() {
        return certificatexml;
    }
}
