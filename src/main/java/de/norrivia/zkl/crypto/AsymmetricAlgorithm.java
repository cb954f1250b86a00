package de.norrivia.zkl.crypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Key encryption algorithms used to wrap the content key for a recipient.
 */
public enum AsymmetricAlgorithm {
    /**
     * The names are transformation strings for the BC provider. The OAEP variant uses SHA-256 for
     * both digest and MGF1.
     */
    RSA_OAEP(PKCSObjectIdentifiers.id_RSAES_OAEP, "RSA/NONE/OAEPWithSHA256AndMGF1Padding"),
    RSA_PKCS1(PKCSObjectIdentifiers.rsaEncryption, "RSA/NONE/PKCS1Padding");

    private final ASN1ObjectIdentifier objectIdentifier;
    private final String algorithmName;

    AsymmetricAlgorithm(ASN1ObjectIdentifier objectIdentifier, String algorithmName) {
        this.objectIdentifier = objectIdentifier;
        this.algorithmName = algorithmName;
    }

    public ASN1ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * Creates the key encryption algorithm identifier of a recipient info.
     * <p>
     * For RSA_OAEP the key parameters are the OAEP label (P source), so they are protected by the key
     * wrap; for RSA_PKCS1 they are the algorithm parameters, which the provider ignores.
     *
     * @param keyParameters the encoded cryptographic binding, or <code>null</code> if there is none
     * @return the key encryption algorithm identifier
     */
    public AlgorithmIdentifier createAlgorithmIdentifier(byte[] keyParameters) {
        // PKCS#1 v1.5 has no parameter structure. NULL is written when there is no binding.
        if (this == RSA_PKCS1) {
            ASN1Encodable parameters = keyParameters == null ? DERNull.INSTANCE : new DEROctetString(keyParameters);
            return new AlgorithmIdentifier(objectIdentifier, parameters);
        }
        // The same SHA-256 identifier serves as OAEP digest and as MGF1 digest, matching the
        // transformation name of RSA_OAEP.
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        // An absent binding becomes an empty label, so null and an empty array give the same
        // identifier.
        AlgorithmIdentifier pSource = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_pSpecified,
                new DEROctetString(keyParameters == null ? new byte[0] : keyParameters));
        return new AlgorithmIdentifier(objectIdentifier, new RSAESOAEPparams(sha256,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, sha256), pSource));
    }
}
