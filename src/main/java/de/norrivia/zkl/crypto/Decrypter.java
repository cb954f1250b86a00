package de.norrivia.zkl.crypto;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import de.norrivia.zkl.bc.CMSEncryptedDataParser;
import de.norrivia.zkl.commons.BCRegistrar;
import de.norrivia.zkl.commons.Condition;

import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.operator.InputDecryptor;

/**
 * Provides utility to decrypt binary data, or open a {@link InputStream} for decrypting provided data.
 * <p>
 * Note: Use a {@link EnvelopedDataDecrypterBuilder} for asymmetric and symmetric encryption or {@link
 * EncryptedDataDecrypterBuilder} for symmetric key only.
 * </p>
 */
public abstract class Decrypter {

    /**
     * Builder for decrypters of CMS enveloped data.
     */
    public static class EnvelopedDataDecrypterBuilder {

        @NotNull
        private Coding coding = Coding.B64;
        @NotNull
        private Compression compression = Compression.GZIP;
        @NotNull
        private final RecipientContainerInfo recipients = new RecipientContainerInfo();
        private SymmetricKeyContainer keyContainer = null;

        /**
         * Provides the certificate with private/recipient key that is used to decrypt the content.
         *
         * @param keyCertificateContainer container holding the certificate and private key
         * @return this builder
         */
        public EnvelopedDataDecrypterBuilder addDecryptionKey(KeyCertificateContainer keyCertificateContainer) {
            checkArgument(keyCertificateContainer != null, "keyCertificateContainer is not allowed to be " +
                    "null.");
            checkArgument(keyCertificateContainer.getCertificate() != null, "X.509 Certificate is not " +
                    "set for given keyCertificateContainer.");
            checkArgument(keyCertificateContainer.getKey() != null, "Key is not set for given " +
                    "keyCertificateContainer.");

            this.recipients.add(keyCertificateContainer);
            return this;
        }

        /**
         * Provides the key pair info with private/recipient key that is used to decrypt the content.
         *
         * @param keyPairContainer container holding the key pair info and private key
         * @return this builder
         */
        public EnvelopedDataDecrypterBuilder addDecryptionKey(KeyPairContainer keyPairContainer) {
            checkArgument(keyPairContainer != null, "keyPairContainer is not allowed to be null.");
            checkArgument(keyPairContainer.getPublicKey() != null, "PublicKey is not set for given keyPairContainer.");
            checkArgument(keyPairContainer.getPrivateKey() != null, "PrivateKey is not set for given keyPairContainer.");

            this.recipients.add(keyPairContainer);
            return this;
        }

        /**
         * Provides the symmetric key used to decrypt the encrypted data.
         *
         * @param keyContainer container holding the key that is used to decrypt
         * @return this builder
         */
        public EnvelopedDataDecrypterBuilder addSymmetricDecryptionKey(SymmetricKeyContainer keyContainer) {
            checkArgument(keyContainer != null, "SymmetricKeyContainer is not allowed to be null.");
            checkArgument(keyContainer.getKey() != null, "Key is not set for given SymmetricKeyContainer.");

            // A later call replaces the previous symmetric key; only one is kept. Asymmetric keys,
            // by contrast, accumulate.
            this.keyContainer = keyContainer;
            return this;
        }

        /**
         * Defines the coding of the encrypted data, default is B64
         *
         * @param coding coding of the encrypted data
         * @return this builder
         */
        public EnvelopedDataDecrypterBuilder withCoding(Coding coding) {
            checkArgument(coding != null, "coding is not allowed to be null.");

            this.coding = coding;
            return this;
        }

        /**
         * Defines the compression of the encrypted data, default is GZIP
         *
         * @param compression compression of encrypted data.
         * @return this builder
         */
        public EnvelopedDataDecrypterBuilder withCompression(Compression compression) {
            checkArgument(compression != null, "compression is not allowed to be null.");

            this.compression = compression;
            return this;
        }

        /**
         * Builds the configured decrypter.
         *
         * @return configured decrypter
         */
        public Decrypter build() {
            // Symmetric and asymmetric keys are mutually exclusive. Setting both is treated as a
            // configuration error rather than silently preferring one.
            if (this.keyContainer != null && !this.recipients.isEmpty()) {
                throw new IllegalStateException("Symmetric and asymmetric decryption key set, but only " +
                        "one of those is expected.");
            }

            if (!this.recipients.isEmpty()) {
                return new AsymmetricDecrypter(
                        this.coding,
                        this.compression,
                        this.recipients);
            } else if (this.keyContainer != null) {
                return new SymmetricDecrypter(
                        this.coding,
                        this.compression,
                        this.keyContainer,
                        true);
            }

            throw new IllegalStateException("Missing key for decryption.");
        }

    }

    /**
     * Builder for SymmetricDecrypter.
     */
    public static class EncryptedDataDecrypterBuilder {

        @NotNull
        private Coding coding = Coding.B64;
        @NotNull
        private Compression compression = Compression.GZIP;
        private SymmetricKeyContainer keyContainer;

        /**
         * Provides the symmetric key container used to decrypt the encrypted data.
         *
         * @param keyContainer container holding the key that is used to decrypt
         * @return this builder
         */
        public EncryptedDataDecrypterBuilder withDecryptionKey(SymmetricKeyContainer keyContainer) {
            checkArgument(keyContainer != null, "keyContainer is not allowed to be null.");
            checkArgument(keyContainer.getKey() != null, "Key is not set for given keyContainer.");

            this.keyContainer = keyContainer;
            return this;
        }

        /**
         * Defines the coding of the encrypted data, default is B64
         *
         * @param coding option to define the coding
         * @return this builder
         */
        public EncryptedDataDecrypterBuilder withCoding(Coding coding) {
            checkArgument(coding != null, "coding is not allowed to be null.");

            this.coding = coding;
            return this;
        }

        /**
         * Defines the compression of the encrypted data, default is GZIP
         *
         * @param compression compression of encrypted data.
         * @return this builder
         */
        public EncryptedDataDecrypterBuilder withCompression(Compression compression) {
            checkArgument(compression != null, "compression is not allowed to be null.");

            this.compression = compression;
            return this;
        }

        /**
         * Builds the configured decrypter.
         *
         * @return configured decrypter
         */
        public Decrypter build() {
            if (this.keyContainer != null) {
                return new SymmetricDecrypter(
                        this.coding,
                        this.compression,
                        this.keyContainer,
                        false);
            }
            throw new IllegalStateException("Missing key for decryption");
        }

    }

    /**
     * Creates a builder for decrypters of CMS enveloped data.
     *
     * @return builder
     */
    public static EnvelopedDataDecrypterBuilder newEnvelopedDataDecrypter() {
        return new EnvelopedDataDecrypterBuilder();
    }

    /**
     * Creates a builder for SymmetricDecrypter.
     *
     * @return builder
     */
    public static EncryptedDataDecrypterBuilder newEncryptedDataDecrypter() {
        return new EncryptedDataDecrypterBuilder();
    }

    private final Coding coding;
    private final Compression compression;

    /**
     * Creates a new decrypter initialized with the specified parameters.
     *
     * @param coding the used coding
     * @param compression the used compression flag
     */
    protected Decrypter(@NotNull Coding coding, @NotNull Compression compression) {
        this.coding = coding;
        this.compression = compression;
    }

    /**
     * Decrypts the given data and returns it as byte array, see {@link Decrypter#decrypt(byte[],
     * DecryptionInfoHandler)} for details.
     *
     * @param encryptedData The encrypted data
     * @return The plain content of the encrypted data.
     * @throws CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing data,
     * missing key).
     */
    public byte[] decrypt(byte[] encryptedData) throws CryptoApiException {
        return this.decrypt(encryptedData, null);
    }

    /**
     * Decrypts the provided byte array and returns the decrypted content as byte array.
     *
     * @param encryptedData The encrypted data
     * @param decryptionInfoHandler a receiver for the infos used for decryption (see {@link
     * DecryptionInfoHandler})
     * @return The plain content of the encrypted data.
     * @throws CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing data,
     * missing key).
     */
    public byte[] decrypt(byte[] encryptedData,
                          DecryptionInfoHandler decryptionInfoHandler) throws CryptoApiException {
        // Empty input is rejected up front, so that decoding and parsing never see a zero-length
        // stream.
        Condition.checkArgument(
                encryptedData != null && encryptedData.length != 0,
                "encryptedData is not allowed to be null or empty");

        // Closing the outermost stream closes the whole chain, including the ByteArrayInputStream
        // created here.
        try (InputStream decryptingStream = this.openStream(new ByteArrayInputStream(encryptedData),
                decryptionInfoHandler)) {
            return IOUtils.toByteArray(decryptingStream);
        } catch (IOException ex) {
            throw new CryptoApiException("Decryption failed.", ex);
        }
    }

    /**
     * Creates a {@link InputStream} decrypting the content of the given stream.
     *
     * @param in the stream of encrypted data. method does not closes the passed stream!
     * @return stream for reading decrypted data.
     * @throws de.norrivia.zkl.crypto.CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing data,
     * missing key).
     */
    public InputStream openStream(InputStream in)
            throws CryptoApiException {
        return openStream(in, null);
    }

    /**
     * Creates a {@link InputStream} decrypting the content of the given stream.
     *
     * @param in the stream of encrypted data. method does not closes the passed stream!
     * @param decryptionInfoHandler a receiver for the infos used for decryption (see {@link
     * DecryptionInfoHandler})
     * @return stream for reading decrypted data.
     * @throws de.norrivia.zkl.crypto.CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing data,
     * missing key).
     */
    public InputStream openStream(InputStream in,
                                  DecryptionInfoHandler decryptionInfoHandler)
            throws CryptoApiException {

        checkArgument(in != null, "in is not allowed to be null");

        // Register BouncyCastleProvider
        BCRegistrar.INSTANCE.registerBCProvider();
        // Streams are layered in the reverse order of encryption: decode the transport coding
        // first, then decrypt, then decompress. Swapping them would feed Base64 text to the CMS
        // parser or ciphertext to the inflater.
        return this.openCompressionStream(openCipherStream(decryptionInfoHandler,
                this.openEncodingStream(in)));
    }

    /**
     * Creates a {@link InputStream} uncompressing the content of the given stream dependent of the provided
     * compression option.
     *
     * @param in the stream of decrypted data. method does not closes the passed stream!
     * @return stream for reading uncompressed data.
     * @throws CryptoApiException if the compression stream could not be opened.
     */
    @NotNull
    private InputStream openCompressionStream(@NotNull InputStream in)
            throws CryptoApiException {

        try {

            switch (this.compression) {
                case ZIP:
                    ZipInputStream zipIn = new ZipInputStream(in);
                    //must be called, otherwise zipIn.read will not work
                    zipIn.getNextEntry();
                    return zipIn;
                case DEFLATE:
                    return new InflaterInputStream(in);
                case GZIP:
                    // The GZIP constructor reads the header immediately. Wrong keys or non-gzip
                    // content can therefore fail here, while the stream is being opened.
                    return new GZIPInputStream(in);
                default:
                    // Any compression value other than ZIP, DEFLATE or GZIP passes the decrypted
                    // data through uncompressed.
                    return in;
            }
        } catch (IOException e) {
            throw new CryptoApiException("Could not open compression stream", e);
        }
    }

    /**
     * Creates a {@link InputStream} decoding the content of the given stream dependent of the provided {@link
     * Coding} option.
     *
     * @param fullEncodedDataStream the stream of encrypted data. method does not closes the passed stream!
     * @return wrapped stream
     */
    @NotNull
    private InputStream openEncodingStream(@NotNull InputStream fullEncodedDataStream) {

        // With B64 the input is decoded lazily while the cipher stream reads; with any other
        // coding the bytes are passed through unchanged.
        return Coding.B64 == this.coding ? new Base64InputStream(fullEncodedDataStream) :
                fullEncodedDataStream;
    }

    /**
     * Wraps the given {@link InputStream} that contains decoded ciphertext with a stream returning the
     * plain data.
     *
     * @param decryptionInfoHandler a receiver for the infos used for decryption (see {@link
     * DecryptionInfoHandler})
     * @param encryptedData the stream containing encrypted data.
     * @return plain data stream
     * @throws CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing data,
     * missing key).
     */
    @NotNull
    protected abstract InputStream openCipherStream(
            DecryptionInfoHandler decryptionInfoHandler,
            @NotNull InputStream encryptedData)
            throws CryptoApiException;

    private static class SymmetricDecrypter extends Decrypter {

        @NotNull
        private final SymmetricKeyContainer keyContainer;
        @NotNull
        private final boolean inputIsEnvelopedData;

        /**
         * Creates a new decrypter initialized with the specified parameters.
         *
         * @param coding the used coding
         * @param compression the used compression flag
         * @param keyContainer the key used for decryption
         * @param inputIsEnvelopedData if true encrypted data container is CMS EnvelopedData, else is
         * CMSEncryptedData
         */
        private SymmetricDecrypter(@NotNull Coding coding,
                                   @NotNull Compression compression,
                                   @NotNull SymmetricKeyContainer keyContainer,
                                   @NotNull boolean inputIsEnvelopedData) {

            super(coding, compression);
            this.keyContainer = keyContainer;
            this.inputIsEnvelopedData = inputIsEnvelopedData;
        }

        /**
         * Wraps the given {@link InputStream} that contains decoded ciphertext with a stream returning the
         * plain data.
         *
         * @param decryptionInfoHandler a receiver for the infos used for decryption (see {@link
         * DecryptionInfoHandler})
         * @param encryptedData the stream containing encrypted data.
         * @return plain data stream
         * @throws CryptoApiException if anything goes wrong with processing the data (e.g. invalid/missing
         * data, missing key).
         */
        @Override
        @NotNull
        protected InputStream openCipherStream(
                DecryptionInfoHandler decryptionInfoHandler,
                @NotNull InputStream encryptedData) throws CryptoApiException {

            if (inputIsEnvelopedData) {
                return decryptCMSEnvelopedDataSymmetrically(encryptedData);
            }

            CMSEncryptedDataParser encryptedDataParser;
            try {
                encryptedDataParser = new CMSEncryptedDataParser(encryptedData);
            } catch (CMSException | IOException | IllegalArgumentException ex) {
                throw new CryptoApiException(ex.getMessage(), ex);
            }

            // Info is reported before the content stream is opened. Any exception thrown by the
            // handler is swallowed so that it cannot abort the decryption.
            if (decryptionInfoHandler != null) {
                try {
                    decryptionInfoHandler.handleDecryptionInfo(new DecryptionInfoImpl(
                            this.keyContainer.getKey(), encryptedDataParser.getEncryptionAlgOID()));
                } catch (Exception ex) {
                    // we don't handle this here any further
                }
            }

            try {
                return encryptedDataParser.getContentStream(this.keyContainer.getKey());
            } catch (CMSException | IOException ex) {
                throw new CryptoApiException(ex.getMessage(), ex);
            }
        }

        private InputStream decryptCMSEnvelopedDataSymmetrically(InputStream encryptedData)
                throws CryptoApiException {
            try {
                // 1. Read encrypted content
                byte[] bytes = IOUtils.toByteArray(encryptedData);
                // An empty input is rejected here explicitly, because it cannot hold the
                // ContentInfo structure parsed below.
                if (bytes.length == 0) {
                    throw new CryptoApiException("No content found");
                }
                // 2. Parse ASN.1 structure
                ASN1Primitive asn1Env = ASN1Primitive.fromByteArray(bytes);

                // 3. Get encryptedContentInfo
                ContentInfo contentInfoEnv = ContentInfo.getInstance(asn1Env);
                EnvelopedData envData = EnvelopedData.getInstance(contentInfoEnv.getContent());
                EncryptedContentInfo encryptedContentInfo = envData.getEncryptedContentInfo();
                // Only the first recipient-independent encrypted content is used. The recipient
                // infos of the EnvelopedData are not consulted, since the content key is supplied
                // directly by the caller.
                byte[] encryptedContent = encryptedContentInfo.getEncryptedContent().getOctets();
                AlgorithmIdentifier encAlg = encryptedContentInfo.getContentEncryptionAlgorithm();

                // 4. Initialize Cipher and decrypt data
                Cipher cipher = initCipher(encAlg);
                byte[] decryptedData = cipher.doFinal(encryptedContent);
                return new ByteArrayInputStream(decryptedData);
            } catch (IOException | GeneralSecurityException e) {
                throw new CryptoApiException("Decryption failed. Cause: " + e.getMessage(), e);
            }
        }

        private Cipher initCipher(AlgorithmIdentifier algorithmIdentifier)
                throws CryptoApiException, GeneralSecurityException {
            ASN1ObjectIdentifier algorithmId = algorithmIdentifier.getAlgorithm();
            // AES-128 and AES-256 share one branch, because the key length comes from the supplied
            // key bytes, not from the transformation. A key of the wrong length for the OID is not
            // detected here.
            if (CMSAlgorithm.AES128_CBC.equals(algorithmId)
                    || CMSAlgorithm.AES256_CBC.equals(algorithmId)) {
                return initCipher(algorithmIdentifier, "AES", "AES/CBC/PKCS5Padding");
            } else if (CMSAlgorithm.DES_EDE3_CBC.equals(algorithmId)) {
                return initCipher(algorithmIdentifier, "DESEDE", "DESEDE/CBC/PKCS5Padding");
            }
            // Any content encryption OID other than AES-CBC or DES-EDE3-CBC ends here, before a
            // key or IV is used.
            throw new CryptoApiException("Unsupported Algorithm: " + algorithmId);
        }

        private Cipher initCipher(AlgorithmIdentifier algorithmIdentifier, String algorithm,
                                  String transformation) throws GeneralSecurityException {
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    this.keyContainer.getKey().getEncoded(), algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            ASN1Encodable parameters = algorithmIdentifier.getParameters();
            // For the CBC algorithms accepted above, the algorithm parameters are expected to be
            // an OCTET STRING holding the IV. Other parameter encodings fail in getInstance.
            byte[] ivBytes = ASN1OctetString.getInstance(parameters).getOctets();
            // With PKCS5 padding, a wrong key usually surfaces as a padding failure in doFinal
            // rather than here. That failure becomes a CryptoApiException in the caller.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            return cipher;
        }
    }

    private static class AsymmetricDecrypter extends Decrypter {

        @NotNull
        private final RecipientContainerInfo recipients;

        /**
         * Creates a new decrypter initialized with the specified parameters.
         *
         * @param coding the used coding
         * @param compression the used compression flag
         * @param recipients list of asymmetric key containers for decryption
         */
        private AsymmetricDecrypter(@NotNull Coding coding,
                                    @NotNull Compression compression,
                                    @NotNull RecipientContainerInfo recipients) {

            super(coding, compression);
            this.recipients = recipients;
        }

        @NotNull
        @Override
        protected InputStream openCipherStream(DecryptionInfoHandler decryptionInfoHandler,
                                               @NotNull InputStream encryptedData)
                throws CryptoApiException {

            return getContentStreamForAnyRecipient(encryptedData, this.recipients,
                    decryptionInfoHandler);
        }

        @NotNull
        private static InputStream getContentStreamForAnyRecipient(
                @NotNull InputStream encryptedData,
                @NotNull RecipientContainerInfo recipients,
                DecryptionInfoHandler decryptionInfoHandler) throws CryptoApiException {

            CMSEnvelopedDataParser envelopedDataParser;
            try {
                envelopedDataParser = new CMSEnvelopedDataParser(encryptedData);
            } catch (CMSException | IOException | IllegalArgumentException | ClassCastException ex) {
                throw new CryptoApiException(ex.getMessage(), ex);
            }

            try {
                // Key lookup with RecipientId

                RecipientInformationStore riStore = envelopedDataParser.getRecipientInfos();

                for (RecipientInformation recipientInfo : riStore.getRecipients()) {
                    RecipientId rId = recipientInfo.getRID();
                    // Only key-transport recipients are tried; other recipient types are skipped.
                    // The first recipient for which a local key matches wins, even if later ones
                    // would also match.
                    if (rId.getType() == RecipientId.keyTrans) {
                        KeyTransRecipientId keyTransRId = (KeyTransRecipientId) rId;

                        // try to get a matching recipient (cert) for decryption

                        NorriviaKeyTransEnvelopedRecipient recipient = findRecipient(keyTransRId,
                                recipients,
                                decryptionInfoHandler);
                        if (recipient != null) {
                            // This only sets up the decrypting stream; a wrong key or corrupt
                            // ciphertext may surface later, while the returned stream is being
                            // read.
                            CMSTypedStream recData = recipientInfo.getContentStream(recipient);
                            return recData.getContentStream();
                        }
                    } // only key transport type supported!
                }
            } catch (CMSException | IOException | NoSuchAlgorithmException ex) {
                throw new CryptoApiException(ex.getMessage(), ex);
            }

            // This is reached when no key-transport recipient matches any supplied key, including
            // when the message has no recipients at all.
            throw new NoKeyException("No matching recipient key found");
        }

        private static NorriviaKeyTransEnvelopedRecipient findRecipient(
                @NotNull KeyTransRecipientId krId,
                @NotNull RecipientContainerInfo recipients,
                DecryptionInfoHandler decryptionInfoHandler) throws NoSuchAlgorithmException {

            // Issuer/serial identifiers are matched only against certificate containers, and
            // subject key identifiers only against key pair containers. A recipient carrying both
            // is matched by issuer/serial only.
            if (krId.getIssuer() != null && krId.getSerialNumber() != null) {
                KeyCertificateContainer keyCertificateContainer =
                        findKeyCertificateContainer(
                                recipients.getKeyCertificateContainers(),
                                krId.getIssuer(),
                                krId.getSerialNumber());

                if (keyCertificateContainer != null) {
                    // found certificate with private/recipient key
                    return new NorriviaKeyTransEnvelopedRecipient(keyCertificateContainer,
                            decryptionInfoHandler);
                }
            } else if (krId.getSubjectKeyIdentifier() != null) {
                KeyPairContainer keyPairContainer =
                        findKeyPairContainer(
                                recipients.getKeyPairContainers(),
                                krId.getSubjectKeyIdentifier());

                if (keyPairContainer != null) {
                    // found key pair with private/recipient key
                    return new NorriviaKeyTransEnvelopedRecipient(keyPairContainer, decryptionInfoHandler);
                }
            }

            // no such private/recipient key found
            return null;
        }

        private static KeyCertificateContainer findKeyCertificateContainer(
                @NotNull List<KeyCertificateContainer> keyCertContainers,
                @NotNull X500Name issuer,
                @NotNull BigInteger serialNumber) {

            for (KeyCertificateContainer keyCertContainer : keyCertContainers) {
                X509Certificate cert = keyCertContainer.getCertificate();

                // The certificate issuer is re-parsed from its encoded form, so that comparison
                // with the CMS issuer uses X500Name equality rather than the JDK's Principal
                // string form.
                X500Name certIssuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
                BigInteger certSn = cert.getSerialNumber();

                if (certIssuer.equals(issuer) && serialNumber.equals(certSn)) {
                    return keyCertContainer;
                }
            }
            return null;
        }

        private static KeyPairContainer findKeyPairContainer(
                List<KeyPairContainer> keyPairContainers,
                byte[] searchedSKI) throws NoSuchAlgorithmException {

            for (KeyPairContainer keyPairContainer : keyPairContainers) {
                // The identifier is derived from the public key on each comparison and compared
                // byte-wise. A message whose identifier was computed by a different method than
                // JcaX509ExtensionUtils will never match.
                SubjectKeyIdentifier subjectKeyIdentifier =
                        new JcaX509ExtensionUtils()
                                .createSubjectKeyIdentifier(keyPairContainer.getPublicKey());
                if (Arrays.equals(subjectKeyIdentifier.getKeyIdentifier(), searchedSKI)) {
                    return keyPairContainer;
                }
            }
            return null;
        }

        private static class NorriviaKeyTransEnvelopedRecipient extends JceKeyTransRecipient {

            private final DecryptionInfoHandler handler;
            private final KeyCertificateContainer keyCertificateContainer;
            private final KeyPairContainer keyPairContainer;

            private NorriviaKeyTransEnvelopedRecipient(KeyCertificateContainer keyCertificateContainer,
                                                     DecryptionInfoHandler handler) {
                super(keyCertificateContainer.getKey());
                // Mappings are registered for every AsymmetricAlgorithm value, so that
                // key-encryption OIDs resolve to the names given there when the encrypted content
                // key is unwrapped.
                this.initAlgorithmMappings();

                this.keyCertificateContainer = keyCertificateContainer;
                this.keyPairContainer = null;
                this.handler = handler;

                // Unwrapping and the content cipher use the provider registered under "BC";
                // openStream registers it before any recipient is created.
                this.setProvider("BC");
            }

            private NorriviaKeyTransEnvelopedRecipient(KeyPairContainer keyPairContainer,
                                                     DecryptionInfoHandler handler) {
                super(keyPairContainer.getPrivateKey());
                this.initAlgorithmMappings();

                this.keyCertificateContainer = null;
                this.keyPairContainer = keyPairContainer;
                this.handler = handler;

                this.setProvider("BC");
            }

            private void initAlgorithmMappings() {
                for (AsymmetricAlgorithm algorithm : AsymmetricAlgorithm.values()) {
                    this.setAlgorithmMapping(algorithm.getObjectIdentifier(),
                            algorithm.getAlgorithmName());
                }
            }

            @Override
            public RecipientOperator getRecipientOperator(final AlgorithmIdentifier keyEncryptionAlgorithm,
                                                          final AlgorithmIdentifier contentEncryptionAlgorithm,
                                                          byte[] encryptedContentEncryptionKey)
                    throws CMSException {
                // The content-encryption key is unwrapped with the recipient private key. The
                // content cipher is built before the handler is called, so a failure here is
                // thrown before any info is reported.
                Key secretKey = extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm,
                        encryptedContentEncryptionKey);
                final Cipher dataCipher = contentHelper.createContentCipher(secretKey,
                        contentEncryptionAlgorithm);

                try {
                    if (handler != null) {
                        DecryptionInfo di;
                        if (this.keyCertificateContainer != null) {
                            di = new DecryptionInfoImpl(
                                    (SecretKey) secretKey,
                                    this.keyCertificateContainer.getCertificate(),
                                    contentEncryptionAlgorithm.getAlgorithm().toString(),
                                    keyEncryptionAlgorithm.getAlgorithm().toString());
                        } else {
                            di = new DecryptionInfoImpl(
                                    (SecretKey) secretKey,
                                    this.keyPairContainer.getPublicKey(),
                                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(
                                            this.keyPairContainer.getPublicKey()),
                                    contentEncryptionAlgorithm.getAlgorithm().toString(),
                                    keyEncryptionAlgorithm.getAlgorithm().toString());
                        }

                        this.handler.handleDecryptionInfo(di);
                    }
                } catch (Exception ex) {
                    // we don't handle this here any further
                }

                return new RecipientOperator(new InputDecryptor() {
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return contentEncryptionAlgorithm;
                    }

                    public InputStream getInputStream(InputStream dataIn) {
                        // The cipher is applied lazily as the caller reads. Padding errors
                        // therefore appear as IOExceptions on read or close, not from this method.
                        return new CipherInputStream(dataIn, dataCipher);
                    }
                });
            }
        }
    }

    private static final class DecryptionInfoImpl implements DecryptionInfo {

        private final SecretKey secretKey;
        private final X509Certificate recipientCertificate;
        private final PublicKey recipientPublicKey;
        private final SubjectKeyIdentifier recipientSubjectKeyIdentifier;
        private final String contentEncryptionAlgorithm;
        private final String keyEncryptionAlgorithm;

        private DecryptionInfoImpl(SecretKey secretKey,
                                   X509Certificate recipientCertificate,
                                   String contentEncryptionAlgorithm,
                                   String keyEncryptionAlgorithm) {

            this.secretKey = secretKey;
            this.recipientCertificate = recipientCertificate;
            this.recipientPublicKey = null;
            this.recipientSubjectKeyIdentifier = null;
            this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
            this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        }

        private DecryptionInfoImpl(SecretKey secretKey,
                                   PublicKey recipientPublicKey,
                                   SubjectKeyIdentifier recipientSubjectKeyIdentifier,
                                   String contentEncryptionAlgorithm,
                                   String keyEncryptionAlgorithm) {

            this.secretKey = secretKey;
            this.recipientCertificate = null;
            this.recipientPublicKey = recipientPublicKey;
            this.recipientSubjectKeyIdentifier = recipientSubjectKeyIdentifier;
            this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
            this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        }

        private DecryptionInfoImpl(SecretKey secretKey,
                                   String contentEncryptionAlgorithm) {

            this.secretKey = secretKey;
            this.recipientCertificate = null;
            this.recipientPublicKey = null;
            this.recipientSubjectKeyIdentifier = null;
            this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
            this.keyEncryptionAlgorithm = null;
        }

        public SecretKey getSecretKey() {
            return secretKey;
        }

        public X509Certificate getRecipientCertificate() {
            return recipientCertificate;
        }

        public PublicKey getRecipientPublicKey() {
            return recipientPublicKey;
        }

        public SubjectKeyIdentifier getRecipientSubjectKeyIdentifier() {
            return recipientSubjectKeyIdentifier;
        }

        public String getContentEncryptionAlgorithm() {
            return this.contentEncryptionAlgorithm;
        }

        public String getKeyEncryptionAlgorithm() {
            return this.keyEncryptionAlgorithm;
        }
    }

}
