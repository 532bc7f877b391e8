/*
 * Checks that dalvetix.main, run on its own thread after TestKeys.token(), prints "Main result"
 * followed by at least 200 URL-safe Base64 characters once Dialogs signs with PIN "1001".
 */
package emas;

import static org.junit.Assert.assertTrue;

import emas.sign.Dialogs;
import emas.sign.TestKeys;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DalvetixTest {

    @Test
    public void mainSignsItsTextAndPrintsTheSignature() throws Exception {
        TestKeys.token();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout, which the finally block restores.
        System.setOut(new PrintStream(printed, true));
        try {
            Thread main = new Thread(() -> dalvetix.main(new String[0]));
            main.start();
            Dialogs.signWithToken("1001");
            main.join(30000);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().matches("(?s).*Main result [A-Za-z0-9_-]{200,}\\s.*"));
    }
}
