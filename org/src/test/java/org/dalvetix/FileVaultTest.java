package org.dalvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import emas.sign.Dialogs;
import emas.sign.TestKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import server.Client;

public class FileVaultTest {

    @BeforeClass
    public static void makeToken() throws Exception {
        TestKeys.token();
    }

    static String cipher(String action, File path, boolean isFolder, String certType) throws Exception {
        Client client = Client.open();
        client.ask("emsigneraction", "fileEnc", "action", action, "isfolder", String.valueOf(isFolder),
                "cer.path", path.getAbsolutePath(), "cer.type", certType);
        Dialogs.password(TestKeys.PIN);
        return client.answer();
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void encryptsAndDecryptsAFile() throws Exception {
        File file = write(new File("target/vault/report.txt"), "quarterly report");
        assertEquals("success", cipher("encrypt", file, false, "ENC"));
        file.delete();
        assertEquals("success", cipher("decrypt", new File(file + ".enc"), false, "ENC"));
        assertArrayEquals("quarterly report".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void encryptsAndDecryptsAFolder() throws Exception {
        File folder = Files.createTempDirectory(new File("target").toPath(), "vault").toFile();
        File first = write(new File(folder, "a.txt"), "first");
        File second = write(new File(folder, "b.bin"), "second");
        assertEquals("success", cipher("encrypt", folder, true, "ENC"));
        first.delete();
        write(second, "changed");
        assertEquals("success", cipher("decrypt", folder, true, "ENC"));
        assertArrayEquals("first".getBytes(), Files.readAllBytes(first.toPath()));
        assertArrayEquals("second".getBytes(), Files.readAllBytes(second.toPath()));
    }

    @Test
    public void decryptWithAnotherCertificateFails() throws Exception {
        File file = write(new File("target/vault-other/note.txt"), "note");
        assertEquals("success", cipher("encrypt", file, false, "ENC"));
        assertEquals("fail", cipher("decrypt", new File(file + ".enc"), false, "DSC"));
    }
}
