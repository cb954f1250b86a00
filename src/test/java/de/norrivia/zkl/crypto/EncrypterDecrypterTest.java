package de.norrivia.zkl.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.zkl.binding.CryptographicBinding;
import de.norrivia.zkl.binding.Identifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EncrypterDecrypterTest {

    private static final byte[] DATA = "Nutzdaten, die verschlüsselt werden".getBytes(StandardCharsets.UTF_8);
    private static final SecretKey AES_128 = new SecretKeySpec(new byte[16], "AES");
    private static final SecretKey AES_256 = new SecretKeySpec(new byte[32], "AES");
    private static final SecretKey DES_EDE3 = new SecretKeySpec(new byte[24], "DESede");

    private static KeyPair certKeys;
    private static X509Certificate certificate;
    private static KeyPair bareKeys;

    @BeforeAll
    static void makeKeys() throws Exception {
        certKeys = TestKeys.keyPair("RSA", 2048);
        certificate = TestKeys.certificate(certKeys, "Recipient");
        bareKeys = TestKeys.keyPair("RSA", 3072);
    }

    private static KeyCertificateContainer certificateRecipient() {
        return new KeyCertificateContainer(certificate, null);
    }

    private static KeyCertificateContainer certificateKey() {
        return new KeyCertificateContainer(certificate, certKeys.getPrivate());
    }

    private static KeyPairContainer bareKey() {
        return new KeyPairContainer(bareKeys.getPublic(), bareKeys.getPrivate());
    }

    private static Identifier[] identifiers() {
        return Identifier.listBuilder().withAccountId(42L).withIdentificationNumber("ID-7").build();
    }

    private static byte[] decryptWithCertificate(byte[] container) throws CryptoApiException {
        return Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(certificateKey()).build().decrypt(container);
    }

    @Test
    void encryptsForCertificateRecipientWithEveryEnvelopedDataFactory() throws Exception {
        List<Supplier<Encrypter.EnvelopedDataEncrypterBuilder>> factories = List.of(
                Encrypter::newAES128EnvelopedDataEncrypter, Encrypter::newAES256EnvelopedDataEncrypter,
                Encrypter::newEnvelopedDataEncrypter, Encrypter::newCMSEnvelopedDataEncrypter,
                Encrypter::newPKCS7EnvelopedDataEncrypter);
        for (Supplier<Encrypter.EnvelopedDataEncrypterBuilder> factory : factories) {
            byte[] container = factory.get().addRecipient(certificateRecipient()).build().encrypt(DATA);

            assertArrayEquals(DATA, decryptWithCertificate(container));
        }
    }

    @Test
    void encryptsForBarePublicKeyAndEveryRecipientDecrypts() throws Exception {
        byte[] container = Encrypter.newAES256EnvelopedDataEncrypter()
                .addRecipient(new KeyPairContainer(bareKeys.getPublic(), null))
                .addRecipient(certificateRecipient())
                .build().encrypt(DATA);

        assertArrayEquals(DATA, Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(bareKey()).build().decrypt(container));
        assertArrayEquals(DATA, decryptWithCertificate(container));
    }

    @Test
    void bindsIdentifiersToContentKeyInRecipientInfo() throws Exception {
        List<EncryptionInfo> infos = new ArrayList<>();
        byte[] container = Encrypter.newAES128EnvelopedDataEncrypter().withCoding(Coding.NONE)
                .addRecipient(certificateRecipient()).build()
                .encrypt(DATA, infos::add, identifiers());

        Decrypter decrypter = Decrypter.newEnvelopedDataDecrypter().withCoding(Coding.NONE)
                .addDecryptionKey(certificateKey()).build();
        assertArrayEquals(DATA, decrypter.decrypt(container));

        AlgorithmIdentifier keyEncryption = keyEncryptionAlgorithm(container);
        assertEquals(PKCSObjectIdentifiers.id_RSAES_OAEP, keyEncryption.getAlgorithm());
        byte[] binding = ASN1OctetString.getInstance(
                RSAESOAEPparams.getInstance(keyEncryption.getParameters()).getPSourceAlgorithm().getParameters()).getOctets();
        List<Identifier> bound = new ArrayList<>();
        assertTrue(CryptographicBinding.verify(binding, infos.get(0).getSecretKey().getEncoded(), bound::addAll));
        assertArrayEquals(identifiers(), bound.toArray());

        byte[] withoutHandler = Encrypter.newAES128EnvelopedDataEncrypter().withCoding(Coding.NONE)
                .addRecipient(certificateRecipient()).build().encrypt(DATA, identifiers());
        assertArrayEquals(DATA, decrypter.decrypt(withoutHandler));
    }

    @Test
    void pkcs1CarriesBindingAsKeyEncryptionParameters() throws Exception {
        List<EncryptionInfo> infos = new ArrayList<>();
        byte[] container = Encrypter.newPKCS7EnvelopedDataEncrypter().withCoding(Coding.NONE)
                .addRecipient(certificateRecipient()).build().encrypt(DATA, infos::add, identifiers());

        AlgorithmIdentifier keyEncryption = keyEncryptionAlgorithm(container);
        assertEquals(PKCSObjectIdentifiers.rsaEncryption, keyEncryption.getAlgorithm());
        byte[] binding = ASN1OctetString.getInstance(keyEncryption.getParameters()).getOctets();
        assertTrue(CryptographicBinding.verify(binding, infos.get(0).getSecretKey().getEncoded(), ids -> true));
        assertArrayEquals(DATA, Decrypter.newEnvelopedDataDecrypter().withCoding(Coding.NONE)
                .addDecryptionKey(certificateKey()).build().decrypt(container));
    }

    private static AlgorithmIdentifier keyEncryptionAlgorithm(byte[] container) throws CryptoApiException {
        ASN1Set recipientInfos = ASN1Set.getInstance(ZKLUtils.extractRecipientInformation(container));
        return KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(recipientInfos.getObjectAt(0)).getInfo())
                .getKeyEncryptionAlgorithm();
    }

    @Test
    void decryptsEnvelopedDataWithReportedContentKeyAlone() throws Exception {
        List<EncryptionInfo> infos = new ArrayList<>();
        byte[] container = Encrypter.newAES256EnvelopedDataEncrypter().addRecipient(certificateRecipient()).build()
                .encrypt(DATA, infos::add);

        Decrypter decrypter = Decrypter.newEnvelopedDataDecrypter()
                .addSymmetricDecryptionKey(new SymmetricKeyContainer(infos.get(0).getSecretKey())).build();
        assertArrayEquals(DATA, decrypter.decrypt(container));
    }

    @Test
    void encryptsWithSharedKeyWithEveryEncryptedDataFactory() throws Exception {
        List<Supplier<Encrypter.EncryptedDataEncrypterBuilder>> factories = List.of(
                Encrypter::newEncryptedDataEncrypter, Encrypter::newCMSEncryptedDataEncrypter,
                Encrypter::newPKCS7EncryptedDataEncrypter);
        for (Supplier<Encrypter.EncryptedDataEncrypterBuilder> factory : factories) {
            assertSharedKeyRoundTrip(factory.get(), DES_EDE3);
        }
        assertSharedKeyRoundTrip(Encrypter.newAES128EncryptedDataEncrypter(), AES_128);
        assertSharedKeyRoundTrip(Encrypter.newAES256EncryptedDataEncrypter(), AES_256);
    }

    private static void assertSharedKeyRoundTrip(Encrypter.EncryptedDataEncrypterBuilder builder, SecretKey key)
            throws CryptoApiException {
        byte[] container = builder.withEncryptionKey(new SymmetricKeyContainer(key)).build().encrypt(DATA);
        Decrypter decrypter = Decrypter.newEncryptedDataDecrypter().withDecryptionKey(new SymmetricKeyContainer(key)).build();
        assertArrayEquals(DATA, decrypter.decrypt(container));
    }

    @Test
    void streamsInPiecesAndReadsBack() throws Exception {
        Encrypter encrypter = Encrypter.newAES128EnvelopedDataEncrypter().addRecipient(certificateRecipient()).build();
        Decrypter decrypter = Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(certificateKey()).build();
        List<EncryptionInfo> infos = new ArrayList<>();
        DecryptionInfoHolder holder = new DecryptionInfoHolder();

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteArrayOutputStream withIdentifiers = new ByteArrayOutputStream();
        ByteArrayOutputStream withHandler = new ByteArrayOutputStream();
        try (OutputStream a = encrypter.openStream(plain);
             OutputStream b = encrypter.openStream(withIdentifiers, identifiers());
             OutputStream c = encrypter.openStream(withHandler, infos::add, identifiers())) {
            for (OutputStream out : List.of(a, b, c)) {
                out.write(DATA, 0, 10);
                out.write(DATA[10]);
                out.write(DATA, 11, DATA.length - 11);
            }
        }

        assertEquals(1, infos.size());
        try (InputStream in = decrypter.openStream(new ByteArrayInputStream(plain.toByteArray()))) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        try (InputStream in = decrypter.openStream(new ByteArrayInputStream(withIdentifiers.toByteArray()))) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        try (InputStream in = decrypter.openStream(new ByteArrayInputStream(withHandler.toByteArray()), holder)) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        assertArrayEquals(infos.get(0).getSecretKey().getEncoded(), holder.getDecryptionInfo().getSecretKey().getEncoded());
    }

    @Test
    void reportsKeysAndAlgorithmsUsed() throws Exception {
        List<EncryptionInfo> infos = new ArrayList<>();
        byte[] container = Encrypter.newAES256EnvelopedDataEncrypter().addRecipient(certificateRecipient()).build()
                .encrypt(DATA, infos::add);
        assertEquals(CMSAlgorithm.AES256_CBC.getId(), infos.get(0).getContentEncryptionAlgorithm());

        DecryptionInfoHolder holder = new DecryptionInfoHolder();
        Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(certificateKey()).build().decrypt(container, holder);
        DecryptionInfo info = holder.getDecryptionInfo();
        assertArrayEquals(infos.get(0).getSecretKey().getEncoded(), info.getSecretKey().getEncoded());
        assertEquals(certificate, info.getRecipientCertificate());
        assertNull(info.getRecipientPublicKey());
        assertEquals(CMSAlgorithm.AES256_CBC.getId(), info.getContentEncryptionAlgorithm());
        assertEquals(PKCSObjectIdentifiers.id_RSAES_OAEP.getId(), info.getKeyEncryptionAlgorithm());

        byte[] forBareKey = Encrypter.newAES128EnvelopedDataEncrypter()
                .addRecipient(new KeyPairContainer(bareKeys.getPublic(), null)).build().encrypt(DATA);
        Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(bareKey()).build().decrypt(forBareKey, holder);
        info = holder.getDecryptionInfo();
        assertNull(info.getRecipientCertificate());
        assertEquals(bareKeys.getPublic(), info.getRecipientPublicKey());
        assertEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(bareKeys.getPublic()),
                info.getRecipientSubjectKeyIdentifier());
        assertEquals(CMSAlgorithm.AES128_CBC.getId(), info.getContentEncryptionAlgorithm());

        infos.clear();
        byte[] encryptedData = Encrypter.newAES128EncryptedDataEncrypter()
                .withEncryptionKey(new SymmetricKeyContainer(AES_128)).build().encrypt(DATA, infos::add);
        assertEquals(AES_128, infos.get(0).getSecretKey());
        assertEquals(CMSAlgorithm.AES128_CBC.getId(), infos.get(0).getContentEncryptionAlgorithm());
        Decrypter.newEncryptedDataDecrypter().withDecryptionKey(new SymmetricKeyContainer(AES_128)).build()
                .decrypt(encryptedData, holder);
        info = holder.getDecryptionInfo();
        assertEquals(AES_128, info.getSecretKey());
        assertEquals(CMSAlgorithm.AES128_CBC.getId(), info.getContentEncryptionAlgorithm());
        assertNull(info.getKeyEncryptionAlgorithm());
    }

    @Test
    void everyOptionRoundTripsWithTheSameOptionOnTheDecrypter() throws Exception {
        Coding[] codings = Coding.values();
        Compression[] compressions = Compression.values();
        for (int i = 0; i < compressions.length; i++) {
            Coding coding = codings[i % codings.length];
            byte[] container = Encrypter.newAES128EncryptedDataEncrypter().withCoding(coding)
                    .withCompression(compressions[i]).withEncryptionKey(new SymmetricKeyContainer(AES_128)).build()
                    .encrypt(DATA);
            Decrypter decrypter = Decrypter.newEncryptedDataDecrypter().withCoding(coding).withCompression(compressions[i])
                    .withDecryptionKey(new SymmetricKeyContainer(AES_128)).build();
            assertArrayEquals(DATA, decrypter.decrypt(container), coding + " " + compressions[i]);
            if (coding == Coding.NONE) {
                assertEquals(CMSObjectIdentifiers.encryptedData, ContentInfo.getInstance(container).getContentType());
            }
        }
        for (SymmetricAlgorithm symmetric : SymmetricAlgorithm.values()) {
            for (AsymmetricAlgorithm asymmetric : AsymmetricAlgorithm.values()) {
                byte[] container = Encrypter.newAES128EnvelopedDataEncrypter().withSymmetricAlgorithm(symmetric)
                        .withAsymmetricAlgorithm(asymmetric).addRecipient(certificateRecipient()).build().encrypt(DATA);
                assertArrayEquals(DATA, decryptWithCertificate(container), symmetric + " " + asymmetric);
            }
        }
    }

    @Test
    void decryptFailsForMissingKeyWrongKeyAndDamagedOrMissingInput() throws Exception {
        byte[] forCertificate = Encrypter.newAES128EnvelopedDataEncrypter().addRecipient(certificateRecipient()).build()
                .encrypt(DATA);
        assertThrows(NoKeyException.class,
                () -> Decrypter.newEnvelopedDataDecrypter().addDecryptionKey(bareKey()).build().decrypt(forCertificate));

        byte[] encryptedData = Encrypter.newAES128EncryptedDataEncrypter()
                .withEncryptionKey(new SymmetricKeyContainer(AES_128)).build().encrypt(DATA);
        SecretKey otherKey = new SecretKeySpec("another 16 bytes".getBytes(StandardCharsets.US_ASCII), "AES");
        assertThrows(CryptoApiException.class, () -> Decrypter.newEncryptedDataDecrypter()
                .withDecryptionKey(new SymmetricKeyContainer(otherKey)).build().decrypt(encryptedData));

        byte[] damaged = "bm90IGEgY29udGFpbmVy".getBytes(StandardCharsets.US_ASCII);
        assertThrows(CryptoApiException.class, () -> decryptWithCertificate(damaged));
        assertThrows(CryptoApiException.class, () -> Decrypter.newEncryptedDataDecrypter()
                .withDecryptionKey(new SymmetricKeyContainer(AES_128)).build().decrypt(damaged));
        assertThrows(CryptoApiException.class, () -> Decrypter.newEncryptedDataDecrypter()
                .withDecryptionKey(new SymmetricKeyContainer(AES_128)).build().decrypt(forCertificate));

        assertThrows(IllegalArgumentException.class, () -> decryptWithCertificate(null));
        assertThrows(IllegalArgumentException.class, () -> decryptWithCertificate(new byte[0]));
    }

    @Test
    void buildersRejectMissingOrConflictingKeys() {
        assertThrows(IllegalStateException.class, () -> Encrypter.newAES128EnvelopedDataEncrypter().build());
        assertThrows(IllegalStateException.class, () -> Encrypter.newAES128EncryptedDataEncrypter().build());
        assertThrows(IllegalStateException.class, () -> Decrypter.newEnvelopedDataDecrypter().build());
        assertThrows(IllegalStateException.class, () -> Decrypter.newEncryptedDataDecrypter().build());
        assertThrows(IllegalStateException.class, () -> Decrypter.newEnvelopedDataDecrypter()
                .addDecryptionKey(certificateKey()).addSymmetricDecryptionKey(new SymmetricKeyContainer(AES_128)).build());
    }

    @Test
    void sharedKeyMustFitAlgorithmInEitherOrder() {
        assertThrows(IllegalArgumentException.class,
                () -> Encrypter.newAES256EncryptedDataEncrypter().withEncryptionKey(new SymmetricKeyContainer(AES_128)));
        assertThrows(IllegalArgumentException.class, () -> Encrypter.newEncryptedDataEncrypter()
                .withEncryptionKey(new SymmetricKeyContainer(DES_EDE3)).withSymmetricAlgorithm(SymmetricAlgorithm.AES_128_CBC));
    }

    @Test
    void recipientsMustHoldLongEnoughRsaKeys() throws Exception {
        X509Certificate shortCertificate = TestKeys.certificate(TestKeys.keyPair("RSA", 512), "Short");
        KeyPair ecKeys = TestKeys.keyPair("EC", 256);
        X509Certificate ecCertificate = TestKeys.certificate(ecKeys, "EC");
        Encrypter.EnvelopedDataEncrypterBuilder builder = Encrypter.newAES128EnvelopedDataEncrypter();

        assertThrows(IllegalArgumentException.class,
                () -> builder.addRecipient(new KeyCertificateContainer(shortCertificate, null)));
        IllegalArgumentException tooShort = assertThrows(IllegalArgumentException.class,
                () -> builder.addRecipient(new KeyPairContainer(certKeys.getPublic(), null)));
        assertTrue(tooShort.getMessage().contains(">= 3072"));
        assertThrows(IllegalArgumentException.class, () -> builder.addRecipient(new KeyCertificateContainer(ecCertificate, null)));
        assertThrows(IllegalArgumentException.class, () -> builder.addRecipient(new KeyPairContainer(ecKeys.getPublic(), null)));
        assertNotNull(builder.addRecipient(certificateRecipient()).build());
    }
}
