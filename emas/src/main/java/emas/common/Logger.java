package emas.common;

/**
 * The signer's log: each message is printed on the console, as the rest of the code prints.
 */
public class Logger {

    private static Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void debug(String message) {
        System.out.println("DEBUG: " + message);
    }

    public void info(String message) {
        System.out.println("INFO: " + message);
    }

    public void error(String message) {
        System.out.println("ERROR: " + message);
    }
}
