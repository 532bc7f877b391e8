/*
 * Opens a password-protected PKCS#12 file as a keystore and serves its certificates and keys to
 * the signing code. init loads the file into loadedKeyStore, and the other methods read it from
 * there. getTableEntries passes that keystore to Util to build the certificate table and records
 * the aliases. getKeyStoreEntry pairs an alias with its private key, asking for the key password
 * in a dialog until the key is recovered or the user cancels.
 */
package emas.sign;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class P12Store implements WebsignerKeystore {

    /**
     * Aliases from the last successful getTableEntries call; null before that.
     */
    private  List<String> aliasesList = null;
    private KeyStore loadedKeyStore = null;
    @Override
    public  List<String> getAliasesList() {
        return aliasesList;
    }
    /**
     * Passes the loaded keystore and the filter arguments to Util and keeps the returned aliases;
     * returns null if Util throws KeyStoreException. init must have succeeded first.
     */
    @Override
    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certificateType);
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return null;
    }


 /**
  * Same as the overload above with an extra certificate class argument passed through to Util.
  */
 public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType, String certClass) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certificateType, certClass);
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return null;
    }




    /**
     * Asks for password
     * @param parentFrame parent frame
     * @param message message passed to the password dialog
     * @return entered password
     * @throws CancelException if the dialog is cancelled
     */
    public static char[] askPassword(JDialog parentFrame, String  message) throws CancelException {
        PasswordDialog passwordDialog = new PasswordDialog(parentFrame, message);
        passwordDialog.setVisible(true);
        char[] pass = null;
        // The chosen option is read after setVisible returns; any option other than OK or CANCEL
        // returns null and leaves the dialog undisposed.
        if(passwordDialog.getSelectedOption().equalsIgnoreCase("OK")){
            pass =  passwordDialog.getPassword();
            passwordDialog.dispose();
        } else if(passwordDialog.getSelectedOption().equalsIgnoreCase("CANCEL")){
            passwordDialog.dispose();
            throw new CancelException();
        }
        return pass;
    }

    /**
     * Returns "success" once the file loads with the password, or null if the file cannot be
     * opened or load rejects the password or format. On failure loadedKeyStore keeps its previous
     * value.
     */
    @Override
    public String init(String absolutePath, char[] password) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(absolutePath);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(fis, password);
            fis.close();
            loadedKeyStore =  keystore;
        } catch(Exception ex){
               ex.printStackTrace();
            // closed here on the failure path, above on success
            try{
                fis.close();
            }catch(IOException ex2){
                ex2.printStackTrace();
                fis = null;
            }
            return null;
        }
        return "success";
    }

    /**
     * Builds the entry for alias and attaches a key obtained through the password prompt; a
     * CancelException from the dialog propagates to the caller.
     */
    @Override
    public KeystoreEntry getKeyStoreEntry(String alias, JDialog parentFrame) throws CancelException {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if(keystoreEntry != null){
            keystoreEntry.setPrivateKey(getPrivateKey(alias, parentFrame));
            return keystoreEntry;
        }
        return null;
    }

    /**
     * Loops until getKey yields a key: a wrong password (UnrecoverableKeyException) is logged and
     * the dialog shown again, a null password ends the loop with null, and Cancel throws out.
     * getKey also returns null for an alias not in the file, which brings the prompt back again.
     */
    private  PrivateKey getPrivateKey(String alias, JDialog parentFrame) throws CancelException{
        
        PrivateKey privateKey = null;
        char[] password = null;
        
        while(privateKey == null){
            password = askPassword(parentFrame, "Password Required");
            if(password == null){
                System.out.println("Retry..");
                break;
            }
            try {
                privateKey = (PrivateKey) loadedKeyStore.getKey(alias, password);
            } catch (KeyStoreException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnrecoverableKeyException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            }
            if(privateKey != null){
                break;
            } else {
                System.out.println("Retrying to get password...");
            }
        }
        return privateKey;
    }

    /**
     * Returns null when alias is absent; a KeyStoreException is logged and also yields null.
     */
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }

}
