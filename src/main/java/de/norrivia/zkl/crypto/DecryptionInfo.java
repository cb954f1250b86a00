package de.norrivia.zkl.crypto;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Contains info of used key and algorithm for decryption.
 */
public interface DecryptionInfo {

    /**
     * Gets the secret key used to decrypt the ciphertext.
     *
     * @return the secret key
     */
    SecretKey getSecretKey();

    /**
     * Gets the recipient certificate the secret key used to decrypt the ciphertext belongs to.
     *
     * @return the recipient certificate, or <code>null</code> if the recipient is defined by public key and subject
     * key identifier
     */
    X509Certificate getRecipientCertificate();

    /**
     * Gets the recipient public key the secret key used to decrypt the ciphertext belongs to.
     *
     * @return the recipient public key, or <code>null</code> if the recipient is defined by certificate
     */
    PublicKey getRecipientPublicKey();

    /**
     * Gets the subject key identifier of the public key the secret key used to decrypt the ciphertext belongs to.
     *
     * @return the subject key identifier of the recipient public key, or <code>null</code> if the recipient is defined by certificate
     */
    SubjectKeyIdentifier getRecipientSubjectKeyIdentifier();

    /**
     * Gets the algorithm used to encrypt content.
     *
     * @return the string representation of the content encryption algorithm object identifier
     */
    String getContentEncryptionAlgorithm();

    /**
     * Gets the algorithm used to encrypt the secret key used to encrypt the content with.
     *
     * @return the string representation of the key encryption algorithm object identifier or <code>null</code> if none is used
     */
    String getKeyEncryptionAlgorithm();

}
