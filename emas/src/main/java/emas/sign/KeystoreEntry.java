package emas.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * One alias of a loaded key store: its certificate, chain and private key, and the provider that
 * can use the key.
 */
public class KeystoreEntry {

    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private Certificate[] certificateChain;

    public KeystoreEntry(KeyStore keyStore, String alias) {
        this.keyStore = keyStore;
        try {
            certificate = (X509Certificate) keyStore.getCertificate(alias);
            certificateChain = keyStore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * The key store's own provider, the only one that can use a token's key. A PKCS#12 file's key
     * is a plain software key, and its store's provider has no SHA256withRSA, so it gets null:
     * the installed providers.
     */
    public Provider getProvider() {
        if (keyStore.getType().equalsIgnoreCase("PKCS12")) {
            return null;
        }
        return keyStore.getProvider();
    }
}
