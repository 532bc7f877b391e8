/*
 * Tests drive the one running service through Client.open, which starts ChatServer only once with
 * its first port taken, so every test gets a fresh connection to the same server. Each request is
 * sent as key=value lines, and the test compares the answer text exactly, prefixes included.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emas.sign.Dialogs;
import emas.sign.TestKeys;

import java.awt.Frame;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class ServiceTest {

    @Test
    public void startsOnTheNextPortGreetsAndShowsTheConnection() throws Exception {
        Client client = Client.open();
        // The taken port must stay first in the list, which shows the server moved on to the
        // second port instead of rewriting the list.
        assertEquals(Client.taken.getLocalPort(), ChatServer.ports[0]);
        assertEquals("status = success\nport = " + Client.port + "\nversion = 1.2", client.greeting);
        ServerUI window = (ServerUI) Dialogs.window(Frame.class, null);
        // The console line is written asynchronously after the connection, so this waits up to 50
        // × 100 ms, about five seconds.
        for (int i = 0; i < 50 && !window.consoleArea.getText().contains("connected to the server"); i++) {
            Thread.sleep(100);
        }
        assertTrue(window.consoleArea.getText(), window.consoleArea.getText().contains("127.0.0.1 connected to the server"));
    }

    @Test
    public void emptyRequestIsAnError() throws Exception {
        assertEquals("error - request is null", Client.open().request());
    }

    @Test
    public void tripleDesEncryptsAndDecrypts() throws Exception {
        Client client = Client.open();
        // 24 ASCII characters give the 24-byte key that triple DES takes.
        String key = "0123456789abcdefghijklmn";
        String encrypted = client.request("emsigneraction", "encdata", "action", "encData", "tbs", "session key 42", "encryptionkey", key);
        assertTrue(encrypted, encrypted.startsWith("\nencData="));
        // substring(9) strips the prefix "\nencData=", which is one newline plus eight characters.
        String decrypted = client.request("emsigneraction", "decdata", "action", "decData", "tbs", encrypted.substring(9), "encryptionkey", key);
        assertEquals("\ndecKeys=session key 42", decrypted);
    }

    static String encryptKey(String publicKey) throws Exception {
        return Client.open().request("emsigneraction", "encryptkey", "action", "encryptkey", "tbs", "secret text",
                "publickey", publicKey);
    }

    @Test
    public void encryptKeyEncryptsForTheCertificate() throws Exception {
        KeyPair pair = TestKeys.keyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // doFinal resets the cipher to its initialized state, so this one cipher can decrypt every
        // answer in the loop.
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // with and without the key usage extension
        for (int keyUsage : new int[] { TestKeys.ENC, 0 }) {
            X509Certificate certificate = TestKeys.certificate(pair, 7, "Reader", "Test CA", keyUsage, 365, null);
            String answer = encryptKey(Base64.encodeBase64String(certificate.getEncoded()));
            assertTrue(answer, answer.startsWith("encData ="));
            // "encData =" is nine characters, so substring(9) leaves only the Base64 ciphertext.
            assertEquals("secret text", new String(cipher.doFinal(Base64.decodeBase64(answer.substring(9))), "UTF-8"));
        }
        // Bytes that do not parse as a certificate yield the literal text null instead of an error
        // answer.
        assertEquals("encData =null", encryptKey(Base64.encodeBase64String("not a certificate".getBytes())));
    }
}
