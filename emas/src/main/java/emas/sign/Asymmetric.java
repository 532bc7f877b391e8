package emas.sign;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA encryption of a text for a certificate's public key, and its decryption with the private
 * key.
 */
public class Asymmetric {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Encrypts the text's UTF-8 bytes; returns the Base64 of the result.
     */
    public String encrypt(RSAPublicKey publicKey, String data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeBase64String(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts the Base64 that encrypt gave. A token's key works only through the token's
     * provider; with a null provider the installed ones are used.
     */
    public String decrypt(PrivateKey privateKey, Provider provider, String encData) throws Exception {
        Cipher cipher = provider == null ? Cipher.getInstance(TRANSFORMATION) : Cipher.getInstance(TRANSFORMATION, provider);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.decodeBase64(encData)), StandardCharsets.UTF_8);
    }
}
