package emas.sign;

import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * The Windows certificate store ("Windows-MY" of the SunMSCAPI provider), which the signing
 * dialog uses on Windows in place of the USB token. It holds no PIN: Windows asks for one
 * itself where a key needs it.
 */
public class WindowsStore {

    private KeyStore loadedKeyStore = null;

    public String init() {
        try {
            KeyStore keystore = KeyStore.getInstance("Windows-MY");
            keystore.load(null, null);
            loadedKeyStore = keystore;
            return "success";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "fail";
    }

    public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass) {
        try {
            return Util.getTableEntries(certDetails, loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certType, certClass);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public KeystoreEntry getKeyStoreEntry(String alias) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        try {
            keystoreEntry.setPrivateKey((PrivateKey) loadedKeyStore.getKey(alias, null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return keystoreEntry;
    }
}
