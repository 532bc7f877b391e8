package org.dalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emas.sign.Dialogs;
import emas.sign.TestKeys;
import emas.sign.Websigner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import server.Client;

public class SigningTest {

    static KeyStore token;

    @BeforeClass
    public static void makeToken() throws Exception {
        token = TestKeys.token();
        Security.addProvider(new BouncyCastleProvider());
    }

    static String[] request(String action, String certType, String filePath) {
        return new String[] { "emsigneraction", action, "action", action, "alias", "", "tbs", "text to sign",
                "tbd", "Please sign", "filepath", filePath, "signaturemode", "pkcs7", "expirycheck", "true",
                "issuername", "Test CA", "certtype", certType, "certclass", "0" };
    }

    static Properties parse(String answer) throws Exception {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(answer.getBytes("UTF-8")));
        return properties;
    }

    static String base64(String alias) throws Exception {
        return Base64.encodeBase64String(token.getCertificate(alias).getEncoded());
    }

    /** Asks for the action and signs in the dialog with the token's certificate of that serial. */
    static Properties signWithToken(String action, String certType, String filePath, String serial) throws Exception {
        Client client = Client.open();
        client.ask(request(action, certType, filePath));
        Dialogs.signWithToken(serial);
        return parse(client.answer());
    }

    /** Verifies the PKCS#7 over tbs with the certificate it carries; returns that certificate. */
    static X509Certificate verify(String signature, String tbs) throws Exception {
        CMSSignedData signed = new CMSSignedData(Base64.decodeBase64(signature));
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        X509Certificate certificate = (X509Certificate) signed.getCertificatesAndCRLs("Collection", "BC")
                .getCertificates(signer.getSID()).iterator().next();
        assertTrue(signer.verify(certificate, "BC"));
        assertEquals(tbs, new String((byte[]) signed.getSignedContent().getContent()));
        return certificate;
    }

    @Test
    public void signWithTheTokenAnswersTheSignatureAndCertificate() throws Exception {
        File file = new File("target/signature.txt");
        Properties answer = signWithToken("sign", "DSC", file.getAbsolutePath(), "1001");
        X509Certificate certificate = verify(answer.getProperty("signature"), "text to sign");
        assertEquals(token.getCertificate("signer"), certificate);
        assertEquals(base64("signer"), answer.getProperty("publickey"));
        assertEquals("Test Signer", answer.getProperty("commonname"));
        assertEquals("1001", answer.getProperty("serailnumber"));
        assertEquals("Test CA Class 2", answer.getProperty("Issuercommonname"));
        assertTrue(answer.getProperty("expirydate").length() > 8);
        assertEquals(answer.getProperty("signature"), new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelAnswersSigningCanceledAndAWrongPinIsSaidAfterwards() throws Exception {
        Client client = Client.open();
        client.ask(request("sign", "DSC", ""));
        Dialogs.password(TestKeys.PIN);
        Dialogs.click(Dialogs.window(Websigner.class, null), "Cancel");
        assertEquals("signing canceled", client.answer());
        client.ask(request("sign", "DSC", ""));
        Dialogs.password("0000");
        Websigner websigner = Dialogs.window(Websigner.class, null);
        assertEquals("Wrong PIN|", Dialogs.rows(websigner));
        Dialogs.click(websigner, "Cancel");
        assertEquals("signing canceled", client.answer());
    }

    @Test
    public void signWithAPfxFileAsksTheKeyPasswordAgainWhenWrong() throws Exception {
        KeyPair pair = TestKeys.keyPair();
        KeyStore pfx = KeyStore.getInstance("PKCS12");
        pfx.load(null, null);
        pfx.setKeyEntry("pfx", pair.getPrivate(), "keypass".toCharArray(),
                new Certificate[] { TestKeys.certificate(pair, 0x2001, "Pfx User", "Test CA Class 2", TestKeys.DSC, 365, null) });
        File file = new File("target/user.pfx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            pfx.store(out, "filepass".toCharArray());
        }
        Client client = Client.open();
        client.ask(request("sign", "DSC", ""));
        Dialogs.password(null);
        Websigner websigner = Dialogs.window(Websigner.class, null);
        Dialogs.click(websigner, "Load PFX");
        Dialogs.chooseFile(file);
        Dialogs.password("filepass");
        Dialogs.sign(websigner, "Pfx User");
        Dialogs.password("wrong");
        Dialogs.password("keypass");
        Properties answer = parse(client.answer());
        assertEquals(pfx.getCertificate("pfx"), verify(answer.getProperty("signature"), "text to sign"));
        assertEquals("2001", answer.getProperty("serailnumber"));
    }

    @Test
    public void registerAddsTheSignersEncryptionCertificate() throws Exception {
        Properties answer = signWithToken("register", "DSC", "", "1001");
        assertEquals(token.getCertificate("signer"), verify(answer.getProperty("signature"), "text to sign"));
        assertEquals(base64("encryptor"), answer.getProperty("encpublickey"));
    }

    @Test
    public void reregisterSigAddsTheAlias() throws Exception {
        Properties answer = signWithToken("reregistersig", "DSC", "", "1001");
        assertEquals(base64("signer"), answer.getProperty("publickey"));
        assertEquals("signer", answer.getProperty("AliasName"));
    }

    @Test
    public void reregisterEncAnswersTheChosenEncryptionCertificate() throws Exception {
        Properties answer = signWithToken("reregisterenc", "ENC", "", "1003");
        assertEquals(base64("other"), answer.getProperty("encpublickey"));
        assertEquals("other", answer.getProperty("AliasName"));
        assertEquals("Other User", answer.getProperty("commonname"));
        assertEquals("1003", answer.getProperty("serailnumber"));
    }

    /** Asks to decrypt what encryptkey made for the alias's certificate. */
    static Client askDecrypt(String action, String alias, String certDetails) throws Exception {
        Client client = Client.open();
        String encData = client.request("emsigneraction", "encryptkey", "action", "encryptkey", "tbs", "session key",
                "publickey", base64(alias)).substring(9);
        client.ask("emsigneraction", action, "action", action, "certdetails", certDetails, "tbs", "text to sign",
                "tbd", "Please decrypt", "encdata", encData, "expirycheck", "true");
        return client;
    }

    @Test
    public void decryptKeyDecryptsWithTheChosenCertificate() throws Exception {
        Client client = askDecrypt("decryptkey", "encryptor", "");
        Dialogs.signWithToken("1002");
        Properties answer = parse(client.answer());
        assertEquals("session key", answer.getProperty("decrypteData"));
        assertEquals(token.getCertificate("encryptor"), verify(answer.getProperty("signature"), "text to sign"));
    }

    @Test
    public void decryptMultipleKeyListsOnlyTheCertificateOfItsDetails() throws Exception {
        Client client = askDecrypt("decryptmultiplekey", "other", "1003~Test CA Class 2");
        Dialogs.password(TestKeys.PIN);
        Websigner websigner = Dialogs.window(Websigner.class, null);
        assertEquals("Other User|null|null|null|null|null|", Dialogs.rows(websigner));
        Dialogs.sign(websigner, "1003");
        assertEquals("session key", parse(client.answer()).getProperty("decrypteData"));
    }

    @Test
    public void handleRequestMainSignsAsItsPropertiesFileAsks() throws Exception {
        File signature = new File("target/main-signature.txt");
        Properties request = new Properties();
        String[] keysAndValues = request("sign", "DSC", signature.getAbsolutePath());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = new File("C:\\Users\\sampleuser\\Desktop\\project\\em.property.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            request.store(out, null);
        }
        try {
            Thread main = new Thread(() -> {
                try {
                    HandleRequest.main(new String[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            main.start();
            Dialogs.signWithToken("1001");
            main.join(30000);
        } finally {
            file.delete();
        }
        assertEquals(token.getCertificate("signer"), verify(new String(Files.readAllBytes(signature.toPath())), "text to sign"));
    }
}
