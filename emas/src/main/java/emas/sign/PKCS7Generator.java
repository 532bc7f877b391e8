/*
 * Produces a Base64 PKCS#7 signature over the tbs text, using the key, certificate, chain and
 * provider copied from a KeystoreEntry at construction. PKCS7Sign does the signing itself.
 * datevalid reports how many whole days remain before a certificate expires.
 */
package emas.sign;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class PKCS7Generator {

    private PrivateKey privateKey;
    private String alias;
    private String tbs;
    private X509Certificate certificate;
    private Certificate[] certificateChain;
    private Provider provider;
    private boolean textOrFile;

    public PKCS7Generator(String alias, String tbs, KeystoreEntry keystoreEntry, boolean textOrFile) {
       
        this.alias = alias;
        this.privateKey = keystoreEntry.getPrivateKey();
        this.tbs = tbs;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider = keystoreEntry.getProvider();
        this.textOrFile = textOrFile;
    }

    
    /**
     * Replaces the stored certificate with the entry's, then divides the millisecond gap to
     * notAfter by 86,400,000, truncating toward zero. For example, 36 hours left gives 1, 20 hours
     * past expiry gives 0 and 30 hours past gives -1.
     */
    public int datevalid(KeystoreEntry keystoreEntry){
    certificate = keystoreEntry.getCertificate();
    Date date2=certificate.getNotAfter();		//"Expiry Date" fetched here
            Date date1=new Date();				//"Current Date" fetched here
 		       SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
 		      String d1 = formatter.format(date1);
 		      String d2 = formatter.format(date2);
 		     int Daysdiff = (int) ((date2.getTime()-date1.getTime())/(1000*60*60*24));
 		System.out.println("current date"+d1);
 		       System.out.println("Expiry date"+d2);
 		       System.out.println("Difference    "+Daysdiff);
 		      
    return Daysdiff;
    
    }
    
    /**
     * Encodes without chunking and URL-safe, so the output uses - and _ with no padding or line
     * breaks; returns null if signing throws.
     */
    public String generator() {
        PKCS7Sign pkcs7Sign = new PKCS7Sign();
        try {
            return new String(Base64.encodeBase64(pkcs7Sign.generatePKCS7(alias, privateKey, tbs, certificate, certificateChain, provider,textOrFile), false, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
