package de.norrivia.zkl.crypto;

import javax.crypto.SecretKey;

/**
 * Holds a symmetric key.
 */
public class SymmetricKeyContainer {

    private final SecretKey key;

    /**
     * The key is stored unchecked, and a null key is accepted.
     */
    public SymmetricKeyContainer(SecretKey key) {
        this.key = key;
    }

    public SecretKey getKey() {
        return key;
    }
}
