package de.norrivia.zkl.crypto;

/**
 * Thrown when none of the supplied keys matches a recipient of the container.
 */
public class NoKeyException extends CryptoApiException {

    /**
     * The message is passed unchanged to CryptoApiException, and no cause is attached.
     */
    public NoKeyException(String message) {
        super(message);
    }
}
