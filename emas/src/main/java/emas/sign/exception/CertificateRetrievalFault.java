package emas.sign.exception;

/**
 * Thrown when the signer's certificate cannot be read from the key store.
 */
public class CertificateRetrievalFault extends Exception {
}
