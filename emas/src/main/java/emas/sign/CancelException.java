package emas.sign;

/**
 * Thrown when the user cancels a dialog that asks for a password.
 */
public class CancelException extends Exception {
}
