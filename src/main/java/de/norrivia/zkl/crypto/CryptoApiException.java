package de.norrivia.zkl.crypto;

/**
 * Thrown when data cannot be encrypted or decrypted, or a key cannot be read or written.
 */
public class CryptoApiException extends Exception {

    /**
     * This is a checked exception, so every encryption or decryption call site must handle
     * failure.
     */
    public CryptoApiException(String message) {
        super(message);
    }

    public CryptoApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
