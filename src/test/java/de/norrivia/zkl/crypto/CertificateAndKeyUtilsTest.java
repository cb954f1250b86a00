package de.norrivia.zkl.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateAndKeyUtilsTest {

    private static final byte[] DATA = "Inhalt".getBytes(StandardCharsets.UTF_8);

    private static KeyPair keys;
    private static KeyPair bareKeys;
    private static X509Certificate certificate;

    @BeforeAll
    static void makeKeys() throws Exception {
        keys = TestKeys.keyPair("RSA", 2048);
        bareKeys = TestKeys.keyPair("RSA", 3072);
        certificate = TestKeys.certificate(keys, "Recipient");
    }

    @Test
    void fingerprintsCoverCertificateEncodingAndBareKeyBits() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()),
                X509CertificateUtils.getSHA1Fingerprint(certificate));

        byte[] keyBits = SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).getPublicKeyData().getBytes();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(keyBits),
                X509CertificateUtils.getPublicKeyMD5Fingerprint(keys.getPublic()));
    }

    @Test
    void readsCertificateFromDerPemAndBareBase64() throws Exception {
        String base64 = Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        String pem = "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";

        assertEquals(certificate, X509CertificateUtils.readX509Certificate(certificate.getEncoded()));
        assertEquals(certificate, X509CertificateUtils.readX509Certificate(pem.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(certificate, X509CertificateUtils.readX509Certificate(
                new ByteArrayInputStream(base64.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void readCertificateGivesNullForEmptyInputAndRejectsOtherBytes() {
        assertNull(X509CertificateUtils.readX509Certificate(new ByteArrayInputStream(new byte[0])));
        assertThrows(IllegalArgumentException.class,
                () -> X509CertificateUtils.readX509Certificate("no certificate".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class,
                () -> X509CertificateUtils.readX509Certificate(new byte[] {0x30, 0x03, 0x02, 0x01, 0x00}));
    }

    @Test
    void tellsWhomContainerIsForAndListsEachRecipient() throws Exception {
        byte[] container = Encrypter.newAES128EnvelopedDataEncrypter().withCoding(Coding.NONE)
                .addRecipient(new KeyCertificateContainer(certificate, null))
                .addRecipient(new KeyPairContainer(bareKeys.getPublic(), null))
                .build().encrypt(DATA);

        assertTrue(X509CertificateUtils.isEncryptedWithCertificate(container, certificate));
        assertTrue(X509CertificateUtils.isEncryptedWithCertificate(container, TestKeys.certificate(bareKeys, "Bare")));
        assertFalse(X509CertificateUtils.isEncryptedWithCertificate(container, TestKeys.certificate(keys, "Other")));
        assertEquals(2, ASN1Set.getInstance(ZKLUtils.extractRecipientInformation(container)).size());
    }

    @Test
    void isEncryptedWithCertificateSkipsOtherRecipientKinds() throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[] {1}, new SecretKeySpec(new byte[16], "AES")));
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        byte[] container = generator.generate(new CMSProcessableByteArray(DATA),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        assertTrue(X509CertificateUtils.isEncryptedWithCertificate(container, certificate));
        assertFalse(X509CertificateUtils.isEncryptedWithCertificate(container, TestKeys.certificate(bareKeys, "Bare")));
    }

    @Test
    void isEncryptedWithCertificateRejectsOtherContent() throws Exception {
        byte[] encryptedData = Encrypter.newAES128EncryptedDataEncrypter().withCoding(Coding.NONE)
                .withEncryptionKey(new SymmetricKeyContainer(new SecretKeySpec(new byte[16], "AES"))).build().encrypt(DATA);

        assertThrows(IllegalArgumentException.class,
                () -> X509CertificateUtils.isEncryptedWithCertificate(encryptedData, certificate));
    }

    @Test
    void writesKeysAsPemAndReadsThemBackFromPemAndDer(@TempDir Path dir) throws Exception {
        byte[] publicPem = ZKLUtils.pemEncode(keys.getPublic());
        byte[] privatePem = ZKLUtils.pemEncode(keys.getPrivate());
        assertTrue(new String(publicPem, StandardCharsets.US_ASCII).startsWith("-----BEGIN PUBLIC KEY-----"));
        assertTrue(new String(privatePem, StandardCharsets.US_ASCII).startsWith("-----BEGIN PRIVATE KEY-----"));

        assertEquals(keys.getPublic(), ZKLUtils.readX509PublicKey(publicPem));
        assertEquals(keys.getPublic(), ZKLUtils.readX509PublicKey(keys.getPublic().getEncoded()));
        assertEquals(keys.getPrivate(), ZKLUtils.readPKCS8PrivateKey(privatePem));
        assertEquals(keys.getPrivate(), ZKLUtils.readPKCS8PrivateKey(keys.getPrivate().getEncoded()));

        Path publicFile = dir.resolve("public.pem");
        Path privateFile = dir.resolve("private.pem");
        ZKLUtils.pemEncode(keys.getPublic(), publicFile);
        ZKLUtils.pemEncode(keys.getPrivate(), privateFile);
        assertArrayEquals(publicPem, Files.readAllBytes(publicFile));
        assertEquals(keys.getPublic(), ZKLUtils.readX509PublicKey(publicFile));
        assertEquals(keys.getPrivate(), ZKLUtils.readPKCS8PrivateKey(privateFile));
    }

    @Test
    void readingKeysFailsForOtherBytesAndMissingFiles(@TempDir Path dir) {
        byte[] noKey = "no key".getBytes(StandardCharsets.US_ASCII);
        assertThrows(CryptoApiException.class, () -> ZKLUtils.readX509PublicKey(noKey));
        assertThrows(CryptoApiException.class, () -> ZKLUtils.readPKCS8PrivateKey(noKey));
        assertThrows(CryptoApiException.class, () -> ZKLUtils.readX509PublicKey(dir.resolve("missing.pem")));
        assertThrows(CryptoApiException.class, () -> ZKLUtils.readPKCS8PrivateKey(dir.resolve("missing.pem")));
    }
}
