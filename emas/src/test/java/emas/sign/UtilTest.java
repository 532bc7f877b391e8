package emas.sign;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyStore;
import java.util.List;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules by which the signing dialog lists certificates: of the token (with certDetails) and
 * of a PFX file.
 */
public class UtilTest {

    static KeyStore store;

    @BeforeClass
    public static void makeStore() throws Exception {
        KeyPair pair = TestKeys.keyPair();
        store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "pass".toCharArray();
        TestKeys.put(store, "dsc", pair, TestKeys.certificate(pair, 0xab, "Alice", "Test CA Class 2", TestKeys.DSC, 365, null), password);
        TestKeys.put(store, "enc", pair, TestKeys.certificate(pair, 0xac, "Alice", "Test CA Class 2", TestKeys.ENC, 365, null), password);
        TestKeys.put(store, "old", pair, TestKeys.certificate(pair, 0xad, "Alice", "Test CA Class 2", TestKeys.DSC, -1, null), password);
        TestKeys.put(store, "plain", pair, TestKeys.certificate(pair, 0xae, "Bob", "Other CA", 0, 365, "2.16.356.100.2.3"), password);
        // a key entry without a certificate, which no listing shows
        store.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), password, null);
    }

    static String token(String certDetails, boolean expiryCheck, String issuer, String type, String certClass) throws Exception {
        return sorted(Util.getTableEntries(certDetails, store, expiryCheck, issuer, type, certClass).getAliases());
    }

    static String pfx(boolean expiryCheck, String issuer, String type, String certClass) throws Exception {
        return sorted(Util.getTableEntries(store, expiryCheck, issuer, type, certClass).getAliases());
    }

    static String sorted(List<String> aliases) {
        return new TreeSet<>(aliases).toString();
    }

    @Test
    public void typeFollowsKeyUsageAndExpiredOnesGoUnderTheCheck() throws Exception {
        assertEquals("[dsc]", token("", true, "", "DSC", "0"));
        assertEquals("[enc]", token("", true, "", "ENC", "0"));
        assertEquals("[dsc, enc, plain]", token("", true, "", "ALL", "0"));
        assertEquals("[dsc, old]", token("", false, "", "DSC", "0"));
        assertEquals("[dsc]", pfx(true, null, "DSC", "0"));
        assertEquals("[dsc, enc, old, plain]", pfx(false, null, "ALL", "0"));
    }

    @Test
    public void issuerNameIsAPrefixOfTheIssuerCn() throws Exception {
        assertEquals("[plain]", token("", true, "Other", "ALL", "0"));
        assertEquals("[dsc, enc]", token("", true, "Test CA", "ALL", "0"));
    }

    @Test
    public void classComesFromThePolicyOrTheIssuerCn() throws Exception {
        assertEquals("[plain]", token("", true, "", "ALL", "3"));
        assertEquals("[dsc, enc]", token("", true, "", "ALL", "2"));
        assertEquals("[plain]", pfx(true, null, "ALL", "3"));
    }

    @Test
    public void eachCertificateHasItsOwnClassAndClassIIIsNotClassI() throws Exception {
        KeyPair pair = TestKeys.keyPair();
        KeyStore classes = KeyStore.getInstance("PKCS12");
        classes.load(null, null);
        char[] password = "pass".toCharArray();
        // "five", whose policy names no class, follows "two", whose class it must not keep
        TestKeys.put(classes, "two", pair, TestKeys.certificate(pair, 2, "Alice", "Test CA Class II", TestKeys.DSC, 365, null), password);
        TestKeys.put(classes, "five", pair, TestKeys.certificate(pair, 5, "Alice", "Other CA", TestKeys.DSC, 365, "2.16.356.100.2.5"), password);
        TestKeys.put(classes, "three", pair, TestKeys.certificate(pair, 3, "Alice", "Test CA Class III", TestKeys.DSC, 365, null), password);
        assertEquals("[five, three]", sorted(Util.getTableEntries("", classes, true, "", "ALL", "3").getAliases()));
        assertEquals("[two]", sorted(Util.getTableEntries("", classes, true, "", "ALL", "2").getAliases()));
        assertEquals("[five, three]", sorted(Util.getTableEntries(classes, true, null, "ALL", "3").getAliases()));
        assertEquals("[two]", sorted(Util.getTableEntries(classes, true, null, "ALL", "2").getAliases()));
    }

    @Test
    public void certDetailsSelectsBySerialAndIssuerIgnoringCase() throws Exception {
        TableEntriesBean entries = Util.getTableEntries("AB~test ca class 2", store, true, "", "ALL", "0");
        assertEquals("[dsc]", entries.getAliases().toString());
        assertEquals(6, entries.getTableModel().getRowCount());
        assertEquals("Alice", entries.getTableModel().getValueAt(0, 0));
        assertEquals("ab", entries.getTableModel().getValueAt(0, 2));
    }
}
