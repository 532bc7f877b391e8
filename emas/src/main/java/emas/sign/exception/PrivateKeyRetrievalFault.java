package emas.sign.exception;

/**
 * Thrown when the signer's private key cannot be read from the key store.
 */
public class PrivateKeyRetrievalFault extends Exception {
}
