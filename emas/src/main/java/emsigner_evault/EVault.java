package emsigner_evault;

import emas.sign.Asymmetric;
import emas.sign.CancelException;
import emas.sign.KeystoreEntry;
import emas.sign.MACStore;
import emas.sign.P12Store;
import emas.sign.TableEntriesBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts files with a certificate on the USB token.
 *
 * A file <name> is encrypted to <name>.enc, which holds one line with its AES key, Base64 and
 * RSA-encrypted for the certificate (Asymmetric.encrypt), then the file's bytes under that key
 * (AES/GCM; each file has a new key, so a fixed nonce serves).
 */
public class EVault {

    private static final byte[] NONCE = new byte[12];
    String status = "fail";

    public String getStatus() {
        return status;
    }

    /**
     * action is "encrypt" or "decrypt"; path is a file, or with isFolder "true" a folder whose
     * files (for decrypt, its .enc files) are all taken. A file to decrypt may be named with or
     * without its .enc.
     */
    public void performCipher(String certDetails, String action, String path, String isFolder, String certType) {
        MACStore macStore = new MACStore();
        try {
            String tokenStatus = macStore.init(P12Store.askPassword(null, "Enter token PIN"));
            System.out.println("token status: " + tokenStatus);
            if (!"success".equals(tokenStatus)) {
                return;
            }
            TableEntriesBean entries = macStore.getTableEntries(certDetails, false, null, certType, "0");
            if (entries == null || entries.getAliases().isEmpty()) {
                System.out.println("no certificate for the file vault");
                return;
            }
            KeystoreEntry entry = macStore.getKeyStoreEntry(entries.getAliases().get(0));

            List<File> files = new ArrayList<>();
            if (Boolean.parseBoolean(isFolder)) {
                for (File file : new File(path).listFiles()) {
                    if (file.isFile() && (action.equalsIgnoreCase("encrypt") || file.getName().endsWith(".enc"))) {
                        files.add(file);
                    }
                }
            } else {
                files.add(new File(action.equalsIgnoreCase("decrypt") && !path.endsWith(".enc") ? path + ".enc" : path));
            }
            for (File file : files) {
                if (action.equalsIgnoreCase("encrypt")) {
                    encrypt(file, (RSAPublicKey) entry.getCertificate().getPublicKey());
                } else if (action.equalsIgnoreCase("decrypt")) {
                    decrypt(file, entry);
                } else {
                    return;
                }
            }
            status = "success";
        } catch (CancelException ex) {
            status = "canceled";
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // while the token is logged in, it opens for any PIN
            if (macStore.getLoadedKeyStore() != null) {
                try {
                    ((AuthProvider) macStore.getLoadedKeyStore().getProvider()).logout();
                } catch (LoginException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void encrypt(File file, RSAPublicKey publicKey) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        byte[] key = generator.generateKey().getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, NONCE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((new Asymmetric().encrypt(publicKey, Base64.encodeBase64String(key)) + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(cipher.doFinal(Files.readAllBytes(file.toPath())));
        Files.write(new File(file.getPath() + ".enc").toPath(), out.toByteArray());
        System.out.println("encrypted " + file);
    }

    private void decrypt(File file, KeystoreEntry entry) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        int newline = 0;
        while (data[newline] != '\n') {
            newline++;
        }
        String encKey = new String(data, 0, newline, StandardCharsets.US_ASCII);
        byte[] key = Base64.decodeBase64(new Asymmetric().decrypt(entry.getPrivateKey(), entry.getProvider(), encKey));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, NONCE));
        byte[] plain = cipher.doFinal(Arrays.copyOfRange(data, newline + 1, data.length));
        String name = file.getPath();
        Files.write(new File(name.substring(0, name.length() - ".enc".length())).toPath(), plain);
        System.out.println("decrypted " + file);
    }
}
