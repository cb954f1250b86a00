package de.norrivia.zkl.bc;

import java.io.OutputStream;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Encrypts content with the caller's own key; each instance uses a fresh random IV, carried in the
 * parameters of its algorithm identifier.
 */
public class CMSOutputEncryptor implements OutputEncryptor {

    private final OutputEncryptor encryptor;

    public CMSOutputEncryptor(ASN1ObjectIdentifier algorithm, SecretKey key) throws CMSException {
        // The builder is bound to the provider by the name "BC", so that provider must be
        // registered before an instance is created.
        this.encryptor = new JceCMSContentEncryptorBuilder(algorithm).setProvider("BC").build(key);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return encryptor.getAlgorithmIdentifier();
    }

    @Override
    public OutputStream getOutputStream(OutputStream out) {
        return encryptor.getOutputStream(out);
    }

    @Override
    public GenericKey getKey() {
        return encryptor.getKey();
    }
}
