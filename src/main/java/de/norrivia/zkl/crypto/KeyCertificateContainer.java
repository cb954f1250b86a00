package de.norrivia.zkl.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Holds a certificate and its private key; the key may be <code>null</code> where only the certificate is used.
 */
public class KeyCertificateContainer {

    private final X509Certificate certificate;
    private final PrivateKey key;

    /**
     * Neither argument is checked for null; both are stored as given and the getters return them
     * unchanged.
     */
    public KeyCertificateContainer(X509Certificate certificate, PrivateKey key) {
        this.certificate = certificate;
        this.key = key;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getKey() {
        return key;
    }
}
