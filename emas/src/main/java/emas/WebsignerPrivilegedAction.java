/*
 * Runs one browser-signing request inside a privileged block and picks its work from the request's
 * action string. The encData and decData actions run Triple-DES in CBC mode over the request's
 * text, using the request's key and a fixed IV, and write Base64 ciphertext or decoded plaintext
 * into the response. The encryptkey action parses a Base64 X.509 certificate, RSA-encrypts the
 * text through Asymmetric and fills the response with a summary of the certificate. Any other
 * action disposes the previous Websigner held in the static field, rebuilds the request with
 * possibly transformed content and creates a new Websigner that shares the caller's response.
 * getKeyusage, getThumbPrint and hexify derive the key-usage and thumbprint summary fields.
 */
package emas;

import emas.sign.Asymmetric;
import emas.sign.Websigner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Implements the raw PrivilegedAction, so run returns Object: null for the three cipher actions,
 * and otherwise the new Websigner, or null when anything fails before it is created.
 */
public class WebsignerPrivilegedAction implements PrivilegedAction {

    /**
     * Static, so every instance of this class shares one signer slot; each signing run disposes
     * whatever signer an earlier run, from any instance, left here before building its own.
     */
    private static Websigner websigner = null;
    /**
     * The signing branch replaces this with a rebuilt request, so after run it may no longer be
     * the object passed to the constructor.
     */
    WebsignerRequest websignerRequest = null;
    WebsignerResponse websignerResponse = null;
    /**
     * Assigned by encryptkey as soon as the certificate parses and before the RSA cast, so a
     * non-RSA certificate still yields certificate details with an empty encrypted string; if
     * parsing fails it stays null and run returns early.
     */
    X509Certificate usedcertificate = null;
    /**
     * Copy of the RSA result kept for the response; it is empty when tbs is empty or encryption
     * fails.
     */
    private String encryptedFileStr;

    public WebsignerPrivilegedAction(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse) {
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
    }

    @Override
    public Object run() {
        // Actions are matched ignoring case, so ENCDATA and encData take the same path; getAction
        // must return non-null, or equalsIgnoreCase throws before any branch runs.
        if (websignerRequest.getAction().equalsIgnoreCase("encData") || websignerRequest.getAction().equalsIgnoreCase("decData") || websignerRequest.getAction().equalsIgnoreCase("encryptkey")) {
            if (websignerRequest.getAction().equalsIgnoreCase("encData")) {
                System.out.println("start encData");
                try {
                    String encData = null;
                    // DESedeKeySpec uses the first 24 bytes of the key string in the platform
                    // default charset and throws InvalidKeyException when fewer exist; the catch
                    // then leaves the response field unset.
                    DESedeKeySpec keySpec = new DESedeKeySpec(websignerRequest.getEncKey().getBytes());
                    SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
                    // decData builds an identical eight-byte IV, and the two must stay equal for
                    // decData to recover what encData produced.
                    IvParameterSpec ivParameter = new IvParameterSpec(new byte[]{0x0C, 0x22, 0x38, 0x4E, 0x5A, 0x57, 0x41, 0x2B});
                    Cipher ecipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                    ecipher.init(Cipher.ENCRYPT_MODE, key, ivParameter);
                    // PKCS5 padding rounds up to the next multiple of 8 bytes, so a 5-byte text
                    // gives 8 bytes (12 Base64 characters) and an 8-byte text gives 16 bytes (24
                    // characters).
                    byte[] out = ecipher.doFinal(websignerRequest.getTbs().getBytes());
                    encData = Base64.encodeBase64String(out);
                    // The ciphertext of the data is stored in the encryptedSymKey field, which is
                    // where callers read the encData result.
                    websignerResponse.setEncryptedSymKey(encData);
                    System.out.println("encData: " + encData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (websignerRequest.getAction().equalsIgnoreCase("decData")) {
                System.out.println("start decData");
                try {
                    byte[] encData = Base64.decodeBase64(websignerRequest.getTbs());
                    String decData = null;
                    DESedeKeySpec keySpec = new DESedeKeySpec(websignerRequest.getEncKey().getBytes());
                    SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
                    IvParameterSpec ivParameter = new IvParameterSpec(new byte[]{0x0C, 0x22, 0x38, 0x4E, 0x5A, 0x57, 0x41, 0x2B});
                    Cipher ecipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                    ecipher.init(Cipher.DECRYPT_MODE, key, ivParameter);
                    // A key or IV that differs from the encrypting side usually makes doFinal
                    // throw BadPaddingException, and the catch then leaves decryptedSymKey unset.
                    byte[] out = ecipher.doFinal(encData);
                    // Bytes are turned into text in the platform default charset, which reproduces
                    // the original only when encrypting and decrypting run with the same default.
                    decData = new String(out);
                    websignerResponse.setDecryptedSymKey(decData);
                    System.out.println("decData: done");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (websignerRequest.getAction().equalsIgnoreCase("encryptkey")) {
                // Starts empty so that a failure anywhere in the try still hands an empty string,
                // not null, to the response.
                String encryptedDataStr = "";
                try {
                    RSAPublicKey rsaPbKey = null;
                    PublicKey publicKey = null;
                    // The request's publicKey field must hold a whole Base64 DER certificate, not
                    // a bare key; generateCertificate throws otherwise, and the exception is
                    // printed and swallowed.
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                    byte[] bytevalue = Base64.decodeBase64(websignerRequest.getPublicKey());
                    InputStream streamvalue = new ByteArrayInputStream(bytevalue);
                    final Certificate certificate = certificateFactory.generateCertificate(streamvalue);
                    usedcertificate = (X509Certificate) certificate;
                    publicKey = certificate.getPublicKey();
                    rsaPbKey = (RSAPublicKey) publicKey;
                    String tbs = websignerRequest.getTbs();
                    // An empty text skips encryption, while a null tbs throws here and is caught
                    // like any other failure.
                    if (!(tbs.isEmpty())) {
                        Asymmetric asymet = new Asymmetric();
                        encryptedDataStr = asymet.encrypt(rsaPbKey, tbs);
                    } else {
                        encryptedDataStr = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                encryptedFileStr = encryptedDataStr;
                System.out.println(encryptedDataStr);
                if (usedcertificate == null) {
                    // the public key data is not a certificate: nothing to encrypt for
                    return null;
                }

                // toByteArray gives the serial's big-endian two's-complement bytes, so a serial of
                // 255 becomes 00ff because of the added sign byte.
                String serialNumber = Hex.encodeHexString(usedcertificate.getSerialNumber().toByteArray());
                String subDN = usedcertificate.getSubjectDN().getName();
                // The JDK's DN string is re-parsed with Bouncy Castle's X509Name so that the first
                // CN value can be picked out; a subject without a CN gets the fixed fallback text.
                X509Name subjectName = new X509Name(usedcertificate.getSubjectDN().getName());

                String commonName = subjectName.getValues(X509Name.CN).size() > 0 ? subjectName.getValues(X509Name.CN).get(0).toString() : "Could not be retrieved";
                Date certExpDate = usedcertificate.getNotAfter();
                // Formatted with the default locale and time zone, so the same certificate can
                // produce different text on different machines.
                String expdate = DateFormat.getDateTimeInstance().format(certExpDate);

                String keyUsage = getKeyusage(usedcertificate.getKeyUsage());
                String thumbPrint = getThumbPrint(usedcertificate);

                websignerResponse.setCommonName(commonName);
                websignerResponse.setSerialNumber(serialNumber);
                websignerResponse.setSubjectDN(subDN);
                websignerResponse.setExpiryDate(expdate);
                websignerResponse.setKeyUsage(keyUsage);
                websignerResponse.setThumbPrint(thumbPrint);
                websignerResponse.setEncryptedFileStr(encryptedFileStr);
                System.out.println("~~~~~~~~~ End of sign & asymmetric encrypt ~~~~~~~~~~");
            }
            return null;
        } else {
            // Because websigner is static, this finds a signer left by any earlier run, not only
            // one created by this object.
            if (this.websigner != null) {
                System.out.println("websigner is not null.. disposing");
                this.websigner.dispose();
                this.websigner = null;
            }
            try {
                String tbs = websignerRequest.getTbs();
                String xmlType = websignerRequest.getXmlType();
                String action = websignerRequest.getAction();
                String filePath = websignerRequest.getFilePath();
                String panNumberParam = websignerRequest.getPanNumberParam();
                boolean tempExpCheck = websignerRequest.isEnableExpiryCheck();
                String certType = websignerRequest.getCertificateType();
                String certCls = websignerRequest.getCertificateClass();
                String encKey = websignerRequest.getEncKey();
                String tbdisplay = websignerRequest.getTbd();
                String certdetails = websignerRequest.getCertificateDetails();
                String issuerName = websignerRequest.getRegexFilterIssuerName();
                System.out.println("certdetails--" + certdetails);

                System.out.println(action + "TBS::[" + tbs + "]" + filePath);


                // The content handed to Websigner depends on the action: fdata hex-encodes the
                // text's bytes (tbs "AB" becomes "4142"), signxml with xmlurl downloads the URL
                // and Base64-encodes the body, and any other action passes tbs through unchanged.
                String toBeSignedFile = null;
                if (action.equalsIgnoreCase("fdata")) {
                    toBeSignedFile = Hex.encodeHexString(tbs.getBytes());
                } else if (action.equalsIgnoreCase("signxml") && xmlType.equalsIgnoreCase("xmlurl")) {
                    // Only text starting with http:/ is downloaded; https or any other form goes
                    // to the invalid-URL dialog, and run returns null because the static signer
                    // was already cleared.
                    if (tbs.startsWith("http:/")) {
                        System.out.println("Reading xml from http url");
                        ObjectInputStream inputFromApplet = null;
                        URLConnection uc = null;
                        byte[] data = null;
                        try {
                            URL u = new URL(tbs);
                            uc = u.openConnection();
                            String contentType = uc.getContentType();
                            int contentLength = uc.getContentLength();
                            // A response with no Content-Length reports -1 and is rejected,
                            // because the buffer below is sized from that length.
                            if (contentLength == -1) {
                                throw new IOException("This is not a binary file.");
                            }
                            InputStream raw = uc.getInputStream();

                            InputStream in = new BufferedInputStream(raw);

                            data = new byte[contentLength];
                            int bytesRead = 0;
                            int offset = 0;
                            // read can return fewer bytes than requested, so the loop keeps
                            // filling from offset until the declared length is reached or the
                            // stream ends with -1.
                            while (offset < contentLength) {
                                bytesRead = in.read(data, offset, data.length - offset);
                                if (bytesRead == -1) {
                                    break;
                                }
                                offset += bytesRead;
                            }
                            in.close();

                            // A stream that ends early, for example 900 of 1000 declared bytes,
                            // leaves offset at 900 and is rejected here.
                            if (offset != contentLength) {
                                throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
                            }

                            toBeSignedFile = Base64.encodeBase64String(data);


                        } catch (Exception e) {
                            e.printStackTrace();
                            toBeSignedFile = "errorreadingfile";
                            JOptionPane.showMessageDialog(null, "Error in reading http pdf file", "eMSigner", JOptionPane.OK_OPTION);
                            // After a failed download a dialog is shown and run returns null,
                            // since the signer was cleared above, and no Websigner is created.
                            return this.websigner;
                        } finally {
                            try {
                                inputFromApplet.close();
                                inputFromApplet = null;
                                data = null;
                                uc = null;
                            } catch (Exception sd) {
                            }
                        }

                    } else {
                        JOptionPane.showMessageDialog(null, "xml url is not valid", "eMSigner", JOptionPane.OK_OPTION);
                        return this.websigner;
                    }
                } else {
                    toBeSignedFile = tbs;
                }
                // Only the fields copied below carry over into the rebuilt request; publicKey and
                // decAliasname are not copied, so they are null in it.
                websignerRequest = new WebsignerRequest(toBeSignedFile, action, filePath, panNumberParam, certdetails);
                websignerRequest.setEnableExpiryCheck(tempExpCheck);
                websignerRequest.setRegexFilterIssuerName(issuerName);
                websignerRequest.setCertificateType(certType);
                websignerRequest.setCertificateClass(certCls);
                websignerRequest.setEncKey(encKey);
                websignerRequest.setXmlType(xmlType);
                websignerRequest.setTbd(tbdisplay);
                websignerRequest.setCertificateDetails(certdetails);
                // The new Websigner receives the caller's response object, not a fresh one.
                this.websigner = new Websigner(websignerRequest, websignerResponse);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return this.websigner;
        }
    }

    /**
     * When both groups of bits are set, the third check overwrites the earlier labels with the
     * combined one. For example, bits 0 and 2 give Encryption,DigitalSignature, bit 3 alone gives
     * Encryption, and null or no matching bits give an empty string. An array shorter than four
     * entries throws ArrayIndexOutOfBoundsException.
     */
    public static String getKeyusage(boolean keyUsage[]) {//(0) digitalSignature (1) nonRepudiation(2) keyEncipherment  (3) dataEncipherment
        String keyusage = "";
        if (keyUsage == null) {
            return keyusage;
        }
        if (keyUsage[2] || keyUsage[3]) {
            keyusage = "Encryption";
        }
        if (keyUsage[0] || keyUsage[1]) {
            keyusage = "DigitalSignature";
        }
        if ((keyUsage[2] || keyUsage[3]) && (keyUsage[0] || keyUsage[1])) {
            keyusage = "Encryption,DigitalSignature";
        }
        return keyusage;
    }

    /**
     * Computes SHA-1 over the DER encoding of the whole certificate and returns it as 40 lowercase
     * hex characters; any encoding or digest error prints the trace and returns null.
     */
    public static String getThumbPrint(X509Certificate cert) {
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-1");

            byte[] der = cert.getEncoded();

            md.update(der);

            byte[] digest = md.digest();

            return hexify(digest);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase characters, high nibble first: byte 10 gives 0a, and byte -1
     * masks to 15 and 15, giving ff. Masking before the shift keeps negative bytes from producing
     * negative indexes.
     */
    public static String hexify(byte bytes[]) {

        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }

        return buf.toString();
    }
}
