package de.norrivia.zkl.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

/**
 * Content encryption algorithms.
 */
public enum SymmetricAlgorithm {
    /**
     * Each constant carries the CMS object identifier that names its cipher, key size and CBC
     * mode.
     */
    AES_128_CBC(CMSAlgorithm.AES128_CBC),
    AES_256_CBC(CMSAlgorithm.AES256_CBC),
    DES_EDE3_CBC(CMSAlgorithm.DES_EDE3_CBC);

    private final ASN1ObjectIdentifier objectIdentifier;

    SymmetricAlgorithm(ASN1ObjectIdentifier objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    public ASN1ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }
}
