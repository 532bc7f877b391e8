import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import snippet.FireFoxStore;

public class HarnessTest {

    @org.junit.Test
    public void testStartsAndFirefoxStoreLooksForProfiles() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Test().start();
            FireFoxStore.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("hello"));
        assertTrue(printed.toString(), printed.toString().contains("Mozilla/Firefox/Profiles"));
    }
}
