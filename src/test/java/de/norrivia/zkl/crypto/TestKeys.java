/*
 * Generates key pairs and builds self-signed X.509 certificates for tests using Bouncy Castle over
 * the JCA. A caller gets a pair from keyPair, then hands it to certificate, which signs with that
 * pair's own private key.
 */
package de.norrivia.zkl.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the keys and self-signed certificates that the tests use.
 */
final class TestKeys {

    private TestKeys() {
    }

    /**
     * The size goes straight to initialize, so its meaning depends on the algorithm: modulus bits
     * for RSA, curve size such as 256 for EC.
     */
    static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    static X509Certificate certificate(KeyPair keyPair, String commonName) throws Exception {
        X500Name name = new X500Name("CN=" + commonName);
        // One timestamp serves as both serial number and start of validity, so two certificates
        // made in the same millisecond share a serial.
        long now = System.currentTimeMillis();
        // Issuer equals subject, making it self-signed; validity ends 86,400,000 ms (24 × 60 × 60
        // × 1000) later, one day.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                new Date(now + 86_400_000L), name, keyPair.getPublic())
                .addExtension(Extension.subjectKeyIdentifier, false,
                        new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
        // Only "RSA" selects SHA256withRSA; any other key algorithm, such as "EC", gets
        // SHA256withECDSA.
        String signature = "RSA".equals(keyPair.getPublic().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(signature).build(keyPair.getPrivate())));
    }
}
