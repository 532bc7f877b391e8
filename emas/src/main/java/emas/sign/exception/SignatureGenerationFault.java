package emas.sign.exception;

/**
 * Thrown when the signed data cannot be generated or encoded.
 */
public class SignatureGenerationFault extends Exception {

    public SignatureGenerationFault(String message) {
        super(message);
    }

    public SignatureGenerationFault(String message, Throwable cause) {
        super(message, cause);
    }
}
