package de.norrivia.zkl.crypto;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The recipients of an encrypter, in the order added.
 */
public class RecipientInfo {

    private final List<X509Certificate> certificates = new ArrayList<>();
    private final List<PublicKey> publicKeys = new ArrayList<>();

    public void add(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public void add(PublicKey publicKey) {
        publicKeys.add(publicKey);
    }

    /**
     * True only when neither a certificate nor a public key has been added.
     */
    public boolean isEmpty() {
        return certificates.isEmpty() && publicKeys.isEmpty();
    }

    /**
     * Returns the backing list itself, so adding to it changes the recipients directly.
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public List<PublicKey> getPublicKeys() {
        return publicKeys;
    }
}
