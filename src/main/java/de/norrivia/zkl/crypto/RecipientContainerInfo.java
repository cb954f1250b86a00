package de.norrivia.zkl.crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * The decryption keys of a decrypter, in the order added.
 */
public class RecipientContainerInfo {

    private final List<KeyCertificateContainer> keyCertificateContainers = new ArrayList<>();
    private final List<KeyPairContainer> keyPairContainers = new ArrayList<>();

    public void add(KeyCertificateContainer keyCertificateContainer) {
        keyCertificateContainers.add(keyCertificateContainer);
    }

    public void add(KeyPairContainer keyPairContainer) {
        keyPairContainers.add(keyPairContainer);
    }

    /**
     * True only when both lists are empty; a single entry of either kind means a key is present.
     */
    public boolean isEmpty() {
        return keyCertificateContainers.isEmpty() && keyPairContainers.isEmpty();
    }

    /**
     * Returns the live list itself, so changes made through it alter this holder's keys.
     */
    public List<KeyCertificateContainer> getKeyCertificateContainers() {
        return keyCertificateContainers;
    }

    public List<KeyPairContainer> getKeyPairContainers() {
        return keyPairContainers;
    }
}
