package emas.sign.exception;

/**
 * Thrown when an argument needed for signing is missing or empty.
 */
public class InvalidArgumentPassing extends Exception {

    public InvalidArgumentPassing(String message) {
        super(message);
    }
}
