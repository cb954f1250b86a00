package de.norrivia.zkl.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Holds a public key and its private key; the private key may be <code>null</code> where only the public key
 * is used.
 */
public class KeyPairContainer {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    /**
     * Neither key is checked for null; both references are stored as given and the getters return
     * them unchanged.
     */
    public KeyPairContainer(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
