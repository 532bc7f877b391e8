/*
 * Finds a PKCS#11 token by building SunPKCS11 configuration text for a fixed list of native
 * libraries and slots, trying each in turn until one keystore loads with the supplied PIN. init
 * must run first. It stores the PIN, the configured provider and loadedKeyStore, which
 * getTableEntries, getPrivateKey, getKeyStoreEntry and getCertificate then read. getTableEntries
 * opens a fresh keystore from the same provider and PIN, passes it to Util to build the
 * certificate table, and keeps the resulting aliases and keystore. Failures are printed and turned
 * into null or a "fail" status rather than thrown.
 */
package emas.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class MACStore  {
/**
 * Keystore type given to every KeyStore.getInstance call here; paired with a SunPKCS11 provider it
 * selects the token-backed keystore.
 */
private static String keyStoreType = "PKCS11";
    

    /**
     * Aliases from the last successful getTableEntries call; null until then.
     */
    private  List<String> aliasesList = null;
    /**
     * Keystore read by every lookup method; set by a successful init attempt and replaced by each
     * successful getTableEntries call.
     */
    private KeyStore loadedKeyStore = null;

    /**
     * Written only by getTableEntries; init declares its own local variable of the same name and
     * leaves this field alone.
     */
    KeyStore keystore= null;
    /**
     * PIN from the last init call, kept so getTableEntries can log in again when it reopens the
     * token.
     */
    char[] pin = null;
    /**
     * Gate for init's chain of attempts: each attempt sets it true and a failed one resets it to
     * false, so the next block runs only after a failure. After a success it stays true, so a
     * later init call skips every block and returns the earlier status.
     */
    boolean tokenpresent = false;

    
    Provider initProvider = null;

    
     /**
      * Configuration text of the most recent attempt; the byte and stream fields below are derived
      * from it each time.
      */
     String pkcs11ConfigSettings;
     String pkcs11ConfigSettingsWs;
     byte[] pkcs11ConfigBytes;
     ByteArrayInputStream confStream;
     byte[] pkcs11ConfigBytesWs;
     ByteArrayInputStream confStreamWs;
     /**
      * Provider from the most recent init attempt; cleared to null before each attempt, so it
      * stays null when configure itself fails.
      */
     Provider pkcs11Provider = null;
     /**
      * Result of the last init attempt, "success" or "fail"; null before any attempt has run.
      */
     String status = null;


    /**
     * Returns the provider configured by init, the same one getTableEntries opens its keystore
     * with.
     */
    public Provider getInitProvider() {
        return pkcs11Provider;
    }   

 

      /**
       * Opens a new keystore on the provider from init, logs in with the stored PIN and passes it
       * with the filter arguments to Util. Any failure returns null, including a call before init,
       * because a null provider makes KeyStore.getInstance throw.
       */
      public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType,String certClass) {
        try {
            keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
            
            try{
                // PKCS#11 keystores take no input stream; the PIN is what logs in to the token.
                keystore.load(null, pin);
            }
            catch(CertificateException ex)
            {
                ex.printStackTrace();
                return null;
            }

            TableEntriesBean tableEntries = Util.getTableEntries(certDetails,keystore, enableExpiryCheck, regexFilterIssuerName,certType, certClass);
            // Aliases and keystore are stored only after Util returns, so a failed call leaves the
            // previous ones in place.
            aliasesList = tableEntries.getAliases();
            loadedKeyStore = keystore;
            return tableEntries;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch(Exception e) {
             e.printStackTrace();
        }
        return null;
    }
    
      
    /**
     * Reads the key from the keystore kept by init or getTableEntries; the token login done at
     * load time grants access, so no per-key password is passed. Returns null when the alias has
     * no key, when the entry is not a private key (the cast fails and is caught) or when no
     * keystore is loaded yet.
     */
    public PrivateKey getPrivateKey(String alias) {

        try {
            Key key = loadedKeyStore.getKey(alias, null);
            if (key == null) {
                return null;
            } 
            return (PrivateKey)key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Tries the known PKCS#11 token libraries in turn until one of them loads.
     public String init(char[] password) {
        // Stored before any attempt so getTableEntries reuses this PIN, even when every attempt
        // here fails.
        pin = password;
        KeyStore keystore = null;
        // Message of the most recent failed attempt, checked between attempts to decide whether to
        // stop the search.
        String  errormsg = null;

          
         System.out.println("Loading inside MAC Store....");

        
                // First attempt: the .so library under /usr/lib named below, with no slot given in
                // the configuration.
                if(!tokenpresent)
                {
                    tokenpresent = true;
                   System.out.println("Loading windows store inside MAC for watchdata...");
                     pkcs11ConfigSettings = "name = SmartCard"+"\n"+ "library =/usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so";
                     System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);

                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;
                    try {
                        // SunPKCS11 is configured with the configuration text built above.
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        // If SunPKCS11 is not installed, getProvider yields null and the configure
                        // call throws; the catch below treats that as a failed attempt like any
                        // other.
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                        
                        // A wrong PIN or an absent token makes load throw and lands in the catch.
                        keystore.load(null, pin);
                        // On success the keystore, the "success" status and tokenpresent = true
                        // are kept, and the method returns without trying the later libraries.
                        loadedKeyStore = keystore;
                        status = "success";
                        return status;
                    } catch (Exception e) {
                        status = "fail";
                        // Cleared so the next library block is allowed to run.
                        tokenpresent =	false;
                        System.out.println("Failed for Watchdata check in MAC - " + e);

                         // getMessage may be null; the checks below call equals on the constant,
                         // so null is simply no match.
                         errormsg = e.getMessage();
                        System.out.println("error msg==>>" + errormsg);
                    }
                }

                   // An exception message of exactly "load failed" ends the search, and that
                   // message is returned in place of a status; any other failure moves on to the
                   // next library.
                   if ("load failed".equals(errormsg)){
                    System.out.println("returning status");
                    return errormsg;
                }


            // Second attempt: same settings with the TRUSTKEY .so library; runs only if the first
            // attempt failed.
            if(!tokenpresent)
                {
                    tokenpresent = true;



                   System.out.println("Loading windows store inside MAC for trustkey...");
                     pkcs11ConfigSettings = "name = SmartCard"+"\n"+ "library =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
                     System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);

                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;
                    try {
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                        keystore.load(null, pin);
                        loadedKeyStore = keystore;
                        status = "success";
                        return status;
                    } catch (Exception e) {
                        status = "fail";
                        tokenpresent =	false;
                        System.out.println("Failed for Trustkey check in MAC - " + e);

                         errormsg = e.getMessage();
                        System.out.println("error msg==>>" + errormsg);
                    }
                }

                   if ("load failed".equals(errormsg)){
                    System.out.println("returning status");
                    return errormsg;
                }

    // Third attempt: the library in /usr/local/lib, fixed to slot 1 with compatibility attributes
    // plus a template that marks objects as token and local.
    if(!tokenpresent)
        {
            tokenpresent = true;

            System.out.println("Loading MAC store for epass2003...");
            String pkcs11LibName = "libcastle.1.0.0.dylib";
            String name = ("ePass2003");
            String PKCS11Library = "/usr/local/lib/" + pkcs11LibName;

            // Attribute template that applies to all operations, object classes and key types.
            String ext = "attributes(*,*,*)="+"\n" + "{"  +"\n"+"CKA_TOKEN=true" +"\n"+"CKA_LOCAL=true" +"\n"+"}";

            // replace turns spaces into underscores so the name is one word; "ePass2003" has none,
            // giving name = ePass2003, library = /usr/local/lib/libcastle.1.0.0.dylib, slot = 1,
            // attributes = compatibility, then the template, each on its own line.
            pkcs11ConfigSettings = "name = " + name.replace(' ', '_') + "\n"

                    + "library = " + PKCS11Library+"\n slot = 1 "
                    +"\n attributes = compatibility \n"+ext;

            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);


            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
            pkcs11Provider = null;



            try {
                System.out.println("Inside ePass2003");
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                keystore.load(null, pin);
                loadedKeyStore = keystore;
                status = "success";
            System.out.println("Status ePass->"+status);
                return status;
            } catch (Exception e) {
                status = "fail";
                tokenpresent = false;
                System.out.println("Failed for epass2003 check in MAC - " + e);
                errormsg = e.getMessage();
                System.out.println("error msg==>>" + errormsg);
            }
        }

            if ("load failed".equals(errormsg)) {
                System.out.println("returning status");
                return errormsg;
            }




                // Last stage: the libeTPKCS11.dylib library, tried on slots 0 to 3 in turn with
                // otherwise identical configuration.
                if(!tokenpresent)
                {
                    tokenpresent = true;

                    // Tracks whether the last slot attempt worked; each later slot block runs only
                    // after the previous one failed, and all of them sit inside the slot 0 catch.
                    boolean alpresent = true;

                      pkcs11ConfigSettings = "name = eToken" + "\n"+
                    "library = /usr/local/lib/libeTPKCS11.dylib" + "\n"+
                    "attributes = compatibility\n"+
                    "attributes(*, *, *) = {\n"+
                    "CKA_TOKEN = true\n"+
                    "}\n"+
                    "slot = 0";
                     System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                     System.out.println("Loading MAC store for Aladdin slot 0 ...");


                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;
                    try {
                         System.out.println("Inside slot 1");
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                        keystore.load(null, pin);
                        loadedKeyStore = keystore;
                        status = "success";
                       System.out.println("Aladdin slot0 status-->"+status);
                        return status;
                    } catch (Exception e) {
                    // Slot 0 failed; the slot 1, 2 and 3 attempts follow from here, each gated by
                    // alpresent and by the "load failed" check.
                    System.out.println("Exception inside MAC store..."+e);

                         alpresent = false;
                         tokenpresent =	false;
                         status = "fail";

                         errormsg = e.getMessage();
                        System.out.println("error msg==>>" + errormsg);

                        if ("load failed".equals(errormsg)) {
                        System.out.println("returning status");
                        return errormsg;
                        }

                        if(!alpresent)
                        {
                             alpresent = true;
                             // Same text as the slot 0 configuration except for the slot number.
                             pkcs11ConfigSettings = "name = eToken" + "\n"+
                        "library = /usr/local/lib/libeTPKCS11.dylib" + "\n"+
                        "attributes = compatibility\n"+
                        "attributes(*, *, *) = {\n"+
                        "CKA_TOKEN = true\n"+
                        "}\n"+
                        "slot = 1";
                        System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                        System.out.println("Loading MAC store for Aladdin slot 1 ...");


                        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                        pkcs11Provider = null;
                        try {
                             System.out.println("Inside slot 1");
                            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                            keystore.load(null, pin);
                            loadedKeyStore = keystore;
                            status = "success";
                           System.out.println("Aladdin slot2 status-->"+status);
                            return status;
                        } catch (Exception e1) {
                        System.out.println("Exception inside MAC store..."+e1);

                             alpresent = false;
                             tokenpresent =	false;
                             status = "fail";

                             errormsg = e1.getMessage();
                            System.out.println("error msg==>>" + errormsg);
                        }
                        }


                           if ("load failed".equals(errormsg)) {
                            System.out.println("returning status");
                            return errormsg;
                            }

                            // Slot 2, reached only when slots 0 and 1 both failed without a "load
                            // failed" message.
                            if(!alpresent)
                            {
                                 alpresent = true;

                                 pkcs11ConfigSettings = "name = eToken" + "\n"+
                            "library = /usr/local/lib/libeTPKCS11.dylib" + "\n"+
                            "attributes = compatibility\n"+
                            "attributes(*, *, *) = {\n"+
                            "CKA_TOKEN = true\n"+
                            "}\n"+
                            "slot = 2";
                            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                            System.out.println("Loading MAC store for Aladdin slot 2 ...");


                            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                            pkcs11Provider = null;
                            try {
                                 System.out.println("Inside slot 2");
                                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                                keystore.load(null, pin);
                                loadedKeyStore = keystore;
                                status = "success";
                               System.out.println("Aladdin slot2 status-->"+status);
                                return status;
                            } catch (Exception e1) {
                            System.out.println("Exception inside MAC store..."+e1);

                                 alpresent = false;
                                 tokenpresent =	false;
                                 status = "fail";

                                 errormsg = e1.getMessage();
                                System.out.println("error msg==>>" + errormsg);
                            }
                            }


                               if ("load failed".equals(errormsg)) {
                                System.out.println("returning status");
                                return errormsg;
                                }

                                // Slot 3, the final attempt; if it fails, status is left at
                                // "fail".
                                if(!alpresent)
                                {
                                     alpresent = true;

                                   pkcs11ConfigSettings = "name = eToken" + "\n"+
                            "library = /usr/local/lib/libeTPKCS11.dylib" + "\n"+
                            "attributes = compatibility\n"+
                            "attributes(*, *, *) = {\n"+
                            "CKA_TOKEN = true\n"+
                            "}\n"+
                            "slot = 3";
                            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
                            System.out.println("Loading MAC store for Aladdin slot 3 ...");


                            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                            pkcs11Provider = null;
                            try {
                                 System.out.println("Inside slot 3");
                                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);

                                keystore.load(null, pin);
                                loadedKeyStore = keystore;
                                status = "success";
                               System.out.println("Aladdin slot3 status-->"+status);
                                return status;
                            } catch (Exception e1) {
                            System.out.println("Exception inside MAC store..."+e1);

                                 alpresent = false;
                                 tokenpresent =	false;
                                 status = "fail";

                                 errormsg = e1.getMessage();
                                System.out.println("error msg==>>" + errormsg);
                            }
                                }

                            }

                }
                
    // Reached when every attempt failed ("fail"), or when tokenpresent was already true on entry,
    // in which case the status from the earlier init call is returned unchanged.
    return status;
   }


    public List<String> getAliasesList() {
        return aliasesList;
    }


    /**
     * Wraps the stored keystore and the alias in a KeystoreEntry and attaches the key from
     * getPrivateKey; the entry is returned even when that key is null.
     */
    public KeystoreEntry getKeyStoreEntry(String password, String alias, JDialog parentFrame) {
       
       KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
       if(keystoreEntry != null)
       {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
       }
       return null;

    }

/**
 * Same result as the three-argument form.
 */
public KeystoreEntry getKeyStoreEntry(String alias) {
       
       KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
       if(keystoreEntry != null)
       {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
       }
       return null;

    }

    /**
     * Returns the certificate under alias, or null when the alias is absent or a KeyStoreException
     * is logged. A keystore must already have been loaded by init or getTableEntries.
     */
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }
    
    /**
     * Null until init or getTableEntries loads a keystore.
     */
    public KeyStore getLoadedKeyStore(){
        return loadedKeyStore;
    }


}
