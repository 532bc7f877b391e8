/**
 * Prints a fixed greeting to standard output when start is called.
 */
public class Test {
    public void start() {
        System.out.println("hello");
    }
}
