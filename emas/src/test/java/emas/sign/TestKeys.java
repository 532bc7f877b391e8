package emas.sign;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys and certificates of the tests, and their software token (softhsm2 at MACStore's first
 * library path, stubs/softhsm-token.sh; its configuration in target/, SOFTHSM2_CONF).
 */
public class TestKeys {

    public static final String PIN = "1234";
    public static final int DSC = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENC = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
    public static final long DAY = 24L * 3600 * 1000;
    static Provider tokenProvider;

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate of the pair's public key; keyUsage 0 leaves the extension out. */
    public static X509Certificate certificate(KeyPair pair, long serial, String cn, String issuerCn, int keyUsage,
            long validDays, String policy) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(serial));
        generator.setIssuerDN(new X500Principal("CN=" + issuerCn + ",O=Test"));
        generator.setSubjectDN(new X500Principal("CN=" + cn + ",O=Test"));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 30 * DAY));
        generator.setNotAfter(new Date(System.currentTimeMillis() + validDays * DAY));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        if (keyUsage != 0) {
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        if (policy != null) {
            generator.addExtension(X509Extensions.CertificatePolicies, false,
                    new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
        }
        return generator.generate(pair.getPrivate());
    }

    public static void put(KeyStore store, String alias, KeyPair pair, X509Certificate certificate, char[] password) throws Exception {
        store.setKeyEntry(alias, pair.getPrivate(), password, new Certificate[] { certificate });
    }

    /**
     * The token, made once a JVM: "signer" (DSC, serial 1001) and "encryptor" (ENC, 1002) of CN
     * Test Signer, and "other" (ENC, 1003) of CN Other User, all issued by Test CA Class 2.
     */
    public static synchronized KeyStore token() throws Exception {
        if (tokenProvider == null) {
            File conf = new File(System.getenv("SOFTHSM2_CONF"));
            File tokens = new File(conf.getParentFile(), "tokens");
            tokens.mkdirs();
            Files.write(conf.toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes());
            Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                    "--pin", PIN, "--so-pin", "123456").inheritIO().start();
            if (init.waitFor() != 0) {
                throw new IllegalStateException("softhsm2-util failed");
            }
            tokenProvider = Security.getProvider("SunPKCS11").configure("--name = TestToken\nlibrary = /usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so");
            KeyStore store = KeyStore.getInstance("PKCS11", tokenProvider);
            store.load(null, PIN.toCharArray());
            KeyPair signer = keyPair();
            KeyPair encryptor = keyPair();
            KeyPair other = keyPair();
            put(store, "signer", signer, certificate(signer, 0x1001, "Test Signer", "Test CA Class 2", DSC, 365, null), null);
            put(store, "encryptor", encryptor, certificate(encryptor, 0x1002, "Test Signer", "Test CA Class 2", ENC, 365, null), null);
            put(store, "other", other, certificate(other, 0x1003, "Other User", "Test CA Class 2", ENC, 365, null), null);
        }
        KeyStore store = KeyStore.getInstance("PKCS11", tokenProvider);
        store.load(null, PIN.toCharArray());
        // logged out, as a token is before its PIN is given
        ((AuthProvider) tokenProvider).logout();
        return store;
    }
}
