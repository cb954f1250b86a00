package de.norrivia.zkl.crypto;

import static de.norrivia.zkl.commons.Condition.checkArgument;
import static de.norrivia.zkl.crypto.AsymmetricAlgorithm.RSA_OAEP;
import static de.norrivia.zkl.crypto.Coding.B64;
import static de.norrivia.zkl.crypto.Compression.GZIP;
import static de.norrivia.zkl.crypto.SymmetricAlgorithm.AES_128_CBC;
import static de.norrivia.zkl.crypto.SymmetricAlgorithm.AES_256_CBC;
import static de.norrivia.zkl.crypto.SymmetricAlgorithm.DES_EDE3_CBC;

import de.norrivia.zkl.bc.CMSEncryptedDataStreamGenerator;
import de.norrivia.zkl.bc.CMSEnvelopedDataStreamGenerator;
import de.norrivia.zkl.bc.CMSOutputEncryptor;
import de.norrivia.zkl.binding.CryptographicBinding;
import de.norrivia.zkl.binding.Identifier;
import de.norrivia.zkl.commons.BCRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Stellt Funktionalität zur Verschlüsselung von Nutzdaten zur Verfügung.
 * <p>
 * Ein Objekt dieses Typs kann über den {@link EnvelopedDataEncrypterBuilder} oder den
 * {@link EncryptedDataEncrypterBuilder} erzeugt werden und kann anschließend für alle
 * Verschlüsselungsoperationen verwendet werden.
 */
public abstract class Encrypter {
  private final Coding coding;
  private final Compression compression;

  public static class EncryptedDataEncrypterBuilder {
    private Coding coding = B64;
    private Compression compression = GZIP;
    private SymmetricAlgorithm algorithm = DES_EDE3_CBC;
    private SymmetricKeyContainer keyContainer;

    /**
     * Wählt symmetrischen Verschlüsselungsalgorithmus aus
     *
     * @param algorithm der gewählte Verschlüsselungsalgorithmus
     * @return der aktuelle {@link EncryptedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>algorithm</code> <code>null</code> ist oder der Algorithmus nicht
     *                                  kompatibel zum Schlüssel ist
     */
    public EncryptedDataEncrypterBuilder withSymmetricAlgorithm(SymmetricAlgorithm algorithm) {
      checkArgument(algorithm != null, "algorithm is not allowed to be null.");
      // The check runs in both directions, so whichever of key and algorithm is set second is
      // validated against the other. Calling with...Algorithm after withEncryptionKey cannot leave
      // a mismatched pair.
      if (keyContainer != null) {
        checkArgument(algorithmMatchesKey(algorithm, keyContainer.getKey()),
                String.format("Algorithm '%s' does not match key '%s'", algorithm, keyContainer.getKey()));
      }
      this.algorithm = algorithm;
      return this;
    }

    /**
     * Übergibt den symmetrischen Schlüssel an den Encrypted-Data-Encrypter.
     *
     * @param keyContainer der symmetrische Schlüssel
     * @return der aktuelle {@link EncryptedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn der <code>keyContainer</code> oder der von ihm verwaltete Schlüssel
     *                                  <code>null</code> ist oder der Schlüssel nicht zum Algorithmus passend ist
     */
    public EncryptedDataEncrypterBuilder withEncryptionKey(SymmetricKeyContainer keyContainer) {
      checkArgument(keyContainer != null, "keyContainer is not allowed to be null.");
      checkArgument(keyContainer.getKey() != null, "Symmetric key managed by keyContainer is not allowed to be null.");
      checkArgument(keyMatchesAlgorithm(keyContainer.getKey(), this.algorithm),
              String.format("Key of type '%s' does not match algorithm '%s'", keyContainer.getKey().getAlgorithm(), this.algorithm));
      this.keyContainer = keyContainer;
      return this;
    }

    /**
     * The algorithm field has a default and the setter rejects null, so the null branch does not
     * occur through the public methods.
     */
    private static boolean keyMatchesAlgorithm(SecretKey key, SymmetricAlgorithm algorithm) {
      if (algorithm == null) {
        return true;
      }
      return algorithmAndKeyMatch(algorithm, key);
    }

    /**
     * No key has been set yet, so any algorithm is accepted. The key is checked against the
     * algorithm when it is set later.
     */
    private static boolean algorithmMatchesKey(SymmetricAlgorithm algorithm, SecretKey key) {
      if (key == null) {
        return true;
      }
      return algorithmAndKeyMatch(algorithm, key);
    }

    /**
     * Both the key algorithm name and the encoded length must match: 16 bytes for AES-128, 32 for
     * AES-256 and 24 for DESede. A 32-byte AES key is rejected for AES_128_CBC.
     */
    private static boolean algorithmAndKeyMatch(SymmetricAlgorithm algorithm, SecretKey key) {
      return switch (algorithm) {
        case AES_128_CBC -> ("AES".equals(key.getAlgorithm()) && key.getEncoded().length == 16);
        case AES_256_CBC -> ("AES".equals(key.getAlgorithm()) && key.getEncoded().length == 32);
        case DES_EDE3_CBC -> ("DESede".equals(key.getAlgorithm()) && key.getEncoded().length == 24);
        default -> false;
      };
    }

    /**
     * Legt das verwendete "coding" fest.
     *
     * @param coding das Encoding
     * @return der aktuelle {@link EncryptedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>coding</code> <code>null</code> ist
     */
    public EncryptedDataEncrypterBuilder withCoding(Coding coding) {
      checkArgument(coding != null, "coding is not allowed to be null.");
      this.coding = coding;
      return this;
    }

    /**
     * Legt fest, ob und welche Kompression verwendet werden soll.
     *
     * @param compression die Kompressionsmethode
     * @return der aktuelle {@link EncryptedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>compression</code> <code>null</code> ist
     */
    public EncryptedDataEncrypterBuilder withCompression(Compression compression) {
      checkArgument(compression != null, "compression is not allowed to be null.");
      this.compression = compression;
      return this;
    }

    /**
     * Erzeugt eine {@link Encrypter} mit den definierten Parametern.
     *
     * @return die {@link Encrypter}
     * @throws IllegalStateException wenn kein Schlüssel gesetzt wurde
     */
    public Encrypter build() {
      if (keyContainer == null) {
        throw new IllegalStateException("Missing key for encryption");
      }

      // Only the key is taken from the container here, so later changes to the container do not
      // affect this encrypter.
      return new SymmetricEncrypter(coding, compression, algorithm, keyContainer.getKey());
    }
  }

  public static class EnvelopedDataEncrypterBuilder {
    private Coding coding = B64;
    private Compression compression = GZIP;
    private SymmetricAlgorithm symmetricAlgorithm = DES_EDE3_CBC;
    private AsymmetricAlgorithm asymmetricAlgorithm = RSA_OAEP;
    /**
     * The builder hands this same RecipientInfo to every encrypter it builds, so recipients added
     * after build also appear in encrypters built earlier.
     */
    private final RecipientInfo recipients = new RecipientInfo();

    /**
     * Wählt den symmetrischen Verschlüsselungsalgorithmus für den EncryptedData-Container aus.
     *
     * @param symmetricAlgorithm der gewählte symmetrischer Verschlüsselungsalgorithmus
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>symmetricAlgorithm</code> <code>null</code> ist
     */
    public EnvelopedDataEncrypterBuilder withSymmetricAlgorithm(SymmetricAlgorithm symmetricAlgorithm) {
      checkArgument(symmetricAlgorithm != null, "symmetricAlgorithm is not allowed to be null.");
      this.symmetricAlgorithm = symmetricAlgorithm;
      return this;
    }

    /**
     * Wählt den asymmetrischen Verschlüsselungsalgorithmus für den Einsatz in der EnvelopedData-Struktur aus.
     *
     * @param asymmetricAlgorithm der gewählte asymmetrische Algorithmus
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>asymmetricAlgorithm</code> <code>null</code> ist
     */
    public EnvelopedDataEncrypterBuilder withAsymmetricAlgorithm(AsymmetricAlgorithm asymmetricAlgorithm) {
      checkArgument(asymmetricAlgorithm != null, "asymmetricAlgorithm is not allowed to be null.");
      this.asymmetricAlgorithm = asymmetricAlgorithm;
      return this;
    }

    /**
     * Registriert ein Zertifikat als Empfänger für die damit verschlüsselte Nachricht.
     * <p>
     * Der {@link Encrypter} wird diese Daten anschließend mit dem Public-Key des Zertifikats verschlüsseln.
     * Der Empfänger kann die Nachricht mit dem Private-Key des Zertifikats wieder entschlüsseln.
     * <p>
     * Beachte, dass Zertifikate mit RSA-Schlüsseln, die Schlüssellänge < 1024 Bits aufweisen, nicht akzeptiert werden.
     *
     * @param keyCertificateContainer der X509-Zertifikatecontainer, welcher registriert werden soll
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn das Zertifikat <code>null</code> ist, keinen RSA Schlüssel enthält
     *                                  oder der RSA Schlüssel eine Länge < 1024 hat
     */
    public EnvelopedDataEncrypterBuilder addRecipient(KeyCertificateContainer keyCertificateContainer) {
      checkArgument(keyCertificateContainer != null, "keyCertificateContainer is not allowed to be null.");
      checkArgument(keyCertificateContainer.getCertificate() != null, "X.509 Certificate managed by keyCertificateContainer is not allowed to be null.");

      // prüfe die Bedingungen am Zertifikat
      X509Certificate certificate = keyCertificateContainer.getCertificate();
      PublicKey publicKey = certificate.getPublicKey();
      // Only RSA keys are accepted. Certificates need a modulus of at least 1024 bits, for example
      // 2048 passes and 1000 fails.
      checkArgument(publicKey instanceof RSAPublicKey, "Given X.509 Certificate is issued for a non RSA public key. Only RSA is supported right now");
      RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
      checkArgument(rsaPublicKey.getModulus().bitLength() >= 1024, "Given X.509 Certificate is issued for an RSA public key which size is too short. Only keys "
              + "with modulus length >= 1024 are allowed");

      // The certificate is stored, not just its key, so the recipient is later identified by
      // issuer and serial number.
      recipients.add(keyCertificateContainer.getCertificate());
      return this;
    }

    /**
     * Registriert einen KeyPair als Empfänger für die damit verschlüsselte Nachricht.
     * <p>
     * Der {@link Encrypter} wird diese Daten anschließend mit dem Public-Key des Schlüsselpaars verschlüsseln.
     * Der Empfänger kann die Nachricht mit dem Private-Key des Schlüsselpaars wieder entschlüsseln.
     *
     * @param keyPairContainer der ein KeyPair bereitstellt
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>keyPairContainer</code> <code>null</code> ist, keinen RSA Public-Key enthält
     *                                  oder der RSA Public-Key eine Schlüssellänge < 3072 hat
     */
    public EnvelopedDataEncrypterBuilder addRecipient(KeyPairContainer keyPairContainer) {
      checkArgument(keyPairContainer != null, "keyPairContainer is not allowed to be null.");
      checkArgument(keyPairContainer.getPublicKey() != null, "The PublicKey managed by keyPairContainer is not allowed to be null.");
      PublicKey publicKey = keyPairContainer.getPublicKey();
      checkArgument(publicKey instanceof RSAPublicKey, "Non RSA public key. Only RSA is supported right now");
      RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
      // Raw public keys need a modulus of at least 3072 bits, a stricter rule than the 1024 bits
      // required for certificates.
      checkArgument(rsaPublicKey.getModulus().bitLength() >= 3072, "RSA public key which size is too short. Only keys with modulus length >= 3072 are allowed");
      recipients.add(keyPairContainer.getPublicKey());
      return this;
    }

    /**
     * Legt das verwendete "coding" fest.
     *
     * @param coding das Encoding
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>coding</code> <code>null</code> ist
     */
    public EnvelopedDataEncrypterBuilder withCoding(Coding coding) {
      checkArgument(coding != null, "coding is not allowed to be null.");
      this.coding = coding;
      return this;
    }

    /**
     * Legt fest, ob und welche Kompression verwendet werden soll.
     *
     * @param compression die Kompressionsmethode
     * @return der aktuelle {@link EnvelopedDataEncrypterBuilder}
     * @throws IllegalArgumentException wenn <code>compression</code> <code>null</code> ist
     */
    public EnvelopedDataEncrypterBuilder withCompression(Compression compression) {
      checkArgument(compression != null, "compression is not allowed to be null.");
      this.compression = compression;
      return this;
    }

    /**
     * Erzeugt eine {@link Encrypter} mit den definierten Parametern.
     *
     * @return die {@link Encrypter}
     * @throws IllegalStateException wenn kein Empfänger gesetzt wurde
     */
    public Encrypter build() {
      // At least one certificate or public key recipient is required before building.
      if (recipients.isEmpty()) {
        throw new IllegalStateException("Missing key for decryption");
      }

      return new AsymmetricEncrypter(coding, compression, symmetricAlgorithm, asymmetricAlgorithm, recipients);
    }
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EnvelopedData Container erstellt.
   * <p>
   * Es müssen noch die Empfänger-Schlüssel mit den Builder-Methoden
   * {@link EnvelopedDataEncrypterBuilder#addRecipient(KeyCertificateContainer)} und ggf. weitere Parameter der
   * Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EnvelopedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird AES-128 verwendet.
   * <p>
   * Der initialisierte Algorithmus RSA_OAEP.
   *
   * @return die {@link EnvelopedDataEncrypterBuilder}
   */
  public static EnvelopedDataEncrypterBuilder newAES128EnvelopedDataEncrypter() {
    // The defaults, 3DES and RSA_OAEP, apply unless overridden. This factory sets AES-128.
    return new EnvelopedDataEncrypterBuilder().withSymmetricAlgorithm(AES_128_CBC).withAsymmetricAlgorithm(RSA_OAEP);
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EncryptedData Container erstellt.
   * <p>
   * Der Encrypted-Data-Encrypter wird zur Verschlüsselung der Nutzdaten verwendet. Der symmetrische Schlüssel muss ausserhalb der
   * {@link Encrypter} generiert werden und kann mit der Builder-Methode {@link EncryptedDataEncrypterBuilder#withEncryptionKey(SymmetricKeyContainer)}
   * gesetzt werden.
   * <p>
   * Es können noch weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EncryptedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird AES-128 verwendet.
   *
   * @return die {@link EncryptedDataEncrypterBuilder}
   */
  public static EncryptedDataEncrypterBuilder newAES128EncryptedDataEncrypter() {
    return new EncryptedDataEncrypterBuilder().withSymmetricAlgorithm(AES_128_CBC);
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EnvelopedData Container erstellt.
   * <p>
   * Es müssen noch die Empfänger-Schlüssel mit der Builder-Methode
   * {@link EnvelopedDataEncrypterBuilder#addRecipient(KeyCertificateContainer)} und ggf. weitere Parameter der
   * Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EnvelopedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird AES-256 verwendet.
   * <p>
   * Der initialisierte Algorithmus RSA_OAEP.
   *
   * @return die {@link EnvelopedDataEncrypterBuilder}
   */
  public static EnvelopedDataEncrypterBuilder newAES256EnvelopedDataEncrypter() {
    return new EnvelopedDataEncrypterBuilder().withSymmetricAlgorithm(AES_256_CBC).withAsymmetricAlgorithm(RSA_OAEP);
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EncryptedData Container erstellt.
   * <p>
   * Der Encrypted-Data-Encrypter wird zur Verschlüsselung der Nutzdaten verwendet. Der symmetrische Schlüssel muss ausserhalb der
   * {@link Encrypter} generiert werden und kann mit der Builder-Methode {@link EncryptedDataEncrypterBuilder#withEncryptionKey(SymmetricKeyContainer)}
   * gesetzt werden.
   * <p>
   * Es können noch weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EncryptedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird AES-256 verwendet.
   *
   * @return die {@link EncryptedDataEncrypterBuilder}
   */
  public static EncryptedDataEncrypterBuilder newAES256EncryptedDataEncrypter() {
    return new EncryptedDataEncrypterBuilder().withSymmetricAlgorithm(AES_256_CBC);
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EncryptedData Container erstellt.
   * <p>
   * Der Encrypted-Data-Encrypter wird zur Verschlüsselung der Nutzdaten verwendet. Der symmetrische Schlüssel muss ausserhalb der
   * {@link Encrypter} generiert werden und kann mit der Builder-Methode {@link EncryptedDataEncrypterBuilder#withEncryptionKey(SymmetricKeyContainer)}
   * gesetzt werden.
   * <p>
   * Es können noch weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EncryptedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird 3DES verwendet.
   *
   * @return die {@link EncryptedDataEncrypterBuilder}
   */
  @Deprecated(forRemoval = true)
  public static EncryptedDataEncrypterBuilder newCMSEncryptedDataEncrypter() {
    EncryptedDataEncrypterBuilder result = new EncryptedDataEncrypterBuilder();
    result.withSymmetricAlgorithm(SymmetricAlgorithm.DES_EDE3_CBC);
    return result;
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EncryptedData Container erstellt.
   * <p>
   * Der Encrypted-Data-Encrypter wird zur Verschlüsselung der Nutzdaten verwendet. Der symmetrische Schlüssel muss ausserhalb der
   * {@link Encrypter} generiert werden und kann mit der Builder-Methode {@link EncryptedDataEncrypterBuilder#withEncryptionKey(SymmetricKeyContainer)}
   * gesetzt werden.
   * <p>
   * Es können noch weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EncryptedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird 3DES verwendet.
   *
   * @return die {@link EncryptedDataEncrypterBuilder}
   */
  @Deprecated(forRemoval = true)
  public static EncryptedDataEncrypterBuilder newPKCS7EncryptedDataEncrypter() {
    EncryptedDataEncrypterBuilder result = new EncryptedDataEncrypterBuilder();
    result.withSymmetricAlgorithm(SymmetricAlgorithm.DES_EDE3_CBC);
    return result;
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EnvelopedData Container erstellt.
   * <p>
   * Es müssen noch die Empfänger-Schlüssel mit der Builder-Methode
   * {@link EnvelopedDataEncrypterBuilder#addRecipient(KeyCertificateContainer)} und ggf. weitere Parameter der
   * Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EnvelopedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird 3DES verwendet.
   * <p>
   * Der initialisierte Algorithmus RSA_OAEP.
   *
   * @return die {@link EnvelopedDataEncrypterBuilder}
   */
  @Deprecated(forRemoval = true)
  public static EnvelopedDataEncrypterBuilder newCMSEnvelopedDataEncrypter() {
    EnvelopedDataEncrypterBuilder result = new EnvelopedDataEncrypterBuilder();
    result.withSymmetricAlgorithm(SymmetricAlgorithm.DES_EDE3_CBC);
    result.withAsymmetricAlgorithm(RSA_OAEP);
    return result;
  }

  /**
   * Konfiguriert einen Builder für einen {@link Encrypter}, der CMS EnvelopedData Container erstellt.
   * <p>
   * Es müssen noch die Empfänger-Schlüssel mit der Builder-Methode
   * {@link EnvelopedDataEncrypterBuilder#addRecipient(KeyCertificateContainer)} und ggf. weitere Parameter der
   * Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EnvelopedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden. Ohne Angabe eines Algorithmus wird 3DES verwendet.
   *
   * @return die {@link EnvelopedDataEncrypterBuilder}
   */
  @Deprecated(forRemoval = true)
  public static EnvelopedDataEncrypterBuilder newPKCS7EnvelopedDataEncrypter() {
    EnvelopedDataEncrypterBuilder result = new EnvelopedDataEncrypterBuilder();
    result.withSymmetricAlgorithm(SymmetricAlgorithm.DES_EDE3_CBC);
    // This is the only factory that selects RSA_PKCS1 instead of RSA_OAEP.
    result.withAsymmetricAlgorithm(AsymmetricAlgorithm.RSA_PKCS1);
    return result;
  }

  /**
   * Erzeugt einen {@link EnvelopedDataEncrypterBuilder}, der ein {@link Encrypter} mit CMS {@link Encrypter} erzeugt,
   * welches als Werkseinstellung 3DES zur Verschlüsselung des Nutzdaten einsetzt.
   * <p>
   * Es müssen noch die Empfänger-Schlüssel mit der Builder-Methode {@link EnvelopedDataEncrypterBuilder#addRecipient(KeyCertificateContainer)}
   * und ggf. weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EnvelopedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden.
   * <p>
   * Der initialisierte Algorithmus RSA_OAEP.
   *
   */
  @Deprecated(since = "1.4.6")
  public static EnvelopedDataEncrypterBuilder newEnvelopedDataEncrypter() {
    return new EnvelopedDataEncrypterBuilder().withSymmetricAlgorithm(DES_EDE3_CBC).withAsymmetricAlgorithm(RSA_OAEP);
  }

  /**
   * Erzeugt einen {@link EncryptedDataEncrypterBuilder}, der ein {@link Encrypter} mit CMS {@link Encrypter} erzeugt,
   * welches als Werkseinstellung 3DES zur Verschlüsselung des Nutzdaten einsetzt.
   * <p>
   * Es müssen noch der symmetrische Schlüssel mit der Builder-Methode {@link EncryptedDataEncrypterBuilder#withEncryptionKey(SymmetricKeyContainer)}
   * und ggf. weitere Parameter der Datenverschlüsselung konfiguriert werden.
   * <p>
   * Der Verschlüsselungsalgorithmus kann über {@link EncryptedDataEncrypterBuilder#withSymmetricAlgorithm(SymmetricAlgorithm)}
   * gesetzt werden.
   *
   */
  @Deprecated(since = "1.4.6")
  public static EncryptedDataEncrypterBuilder newEncryptedDataEncrypter() {
    return new EncryptedDataEncrypterBuilder().withSymmetricAlgorithm(DES_EDE3_CBC);
  }

  protected Encrypter(Coding coding, Compression compression) {
    this.coding = coding;
    this.compression = compression;
  }

  /**
   * Verschlüsselt Nutzdaten.
   *
   * @param clearData enthält die zu verschlüsselnden Nutzdaten
   * @return CMS-Daten, zur Übertragung der verschlüsselten Daten
   * @throws IllegalArgumentException wenn <code>clearData</code>
   *                                  <code>null</code> ist
   * @throws CryptoApiException       wenn die Daten nicht verschlüsselt werden können
   */
  public byte[] encrypt(byte[] clearData) throws CryptoApiException {
    // The cast resolves the overload to the Identifier varargs method, so no binding is added.
    return encrypt(clearData, (Identifier[]) null);
  }

  /**
   * Passes a null identifier array, so no cryptographic binding is created.
   */
  public byte[] encrypt(byte[] clearData, EncryptionInfoHandler encryptionInfoHandler) throws CryptoApiException {
    return encrypt(clearData, encryptionInfoHandler, (Identifier[]) null);
  }

  /**
   * Verschlüsselt Nutzdaten.
   *
   * @param clearData  enthält die zu verschlüsselnden Nutzdaten
   * @param identifier die Liste der zu verwendenden Identifikatoren.
   * @return CMS-Daten, zur Übertragung der verschlüsselten Daten
   * @throws IllegalArgumentException wenn <code>clearData</code> <code>null</code> ist
   * @throws CryptoApiException       wenn die Daten nicht verschlüsselt werden können
   */
  public byte[] encrypt(byte[] clearData, Identifier... identifier) throws CryptoApiException {
    return encrypt(clearData, null, identifier);
  }

  public byte[] encrypt(byte[] clearData, EncryptionInfoHandler encryptionInfoHandler, Identifier... identifiers)
          throws CryptoApiException {
    // An empty array is accepted and still yields a complete CMS container, compressed and encoded
    // as configured.
    checkArgument(clearData != null, "clearData is not allowed to be null.");

    // 1024 is only the starting capacity. The buffer grows as needed for larger output.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    // Closing the compression stream also closes the CMS and Base64 streams beneath it, which
    // writes the gzip trailer, the final cipher block and the Base64 padding. baos is complete
    // only after the try block ends, so toByteArray must come after it.
    try (OutputStream out = openStream(baos, encryptionInfoHandler, identifiers)) {
      out.write(clearData);
    } catch (IOException e) {
      throw new CryptoApiException("Encrypt data failed.", e);
    }
    return baos.toByteArray();
  }

  public OutputStream openStream(OutputStream out) throws CryptoApiException {
    // A null handler and null identifiers mean no callback is made and no binding is added.
    return openStream(out, null, (Identifier[]) null);
  }

  public OutputStream openStream(OutputStream out, Identifier... identifiers) throws CryptoApiException {
    checkArgument(out != null, "out is not allowed to be null.");

    // The "BC" provider must be registered before any cipher stream is built, because the content
    // encryptor and the recipient generators ask for it by name.
    BCRegistrar.INSTANCE.registerBCProvider();

    // Streams are stacked innermost first: encoding wraps the caller's stream, the cipher wraps
    // that, and compression sits outermost. Written data is therefore compressed, then encrypted,
    // then Base64-encoded. Swapping the order would compress ciphertext, which gains nothing, or
    // encrypt the encoded text.
    return openCompressionStream(openCipherStream(openEncodingStream(out), null, identifiers));
  }

  public OutputStream openStream(
          OutputStream out, EncryptionInfoHandler encryptionInfoHandler, Identifier... identifiers) throws CryptoApiException {
    checkArgument(out != null, "out is not allowed to be null.");

    // Same registration as the other overload. The cipher stream below depends on the "BC"
    // provider.
    BCRegistrar.INSTANCE.registerBCProvider();

    return openCompressionStream(openCipherStream(openEncodingStream(out), encryptionInfoHandler, identifiers));
  }

  protected abstract OutputStream openCipherStream(OutputStream out, EncryptionInfoHandler encryptionInfoHandler, Identifier... identifiers)
          throws CryptoApiException;

  private OutputStream openEncodingStream(OutputStream out) {
    // Only B64 adds an encoding layer. Every other coding value writes the raw CMS bytes.
    return B64 == coding ? new Base64OutputStream(out) : out;
  }

  private OutputStream openCompressionStream(OutputStream out) throws CryptoApiException {
    OutputStream compressedOut = out;
    try {
      switch (compression) {
        case DEFLATE:
          compressedOut = new DeflaterOutputStream(out);
          break;
        case GZIP:
          compressedOut = new GZIPOutputStream(out);
          break;
        case ZIP:
          ZipOutputStream zipOut = new ZipOutputStream(out);
          // A ZIP stream rejects writes until an entry is open, so the single entry "cms" is
          // opened here, before any payload is written.
          zipOut.putNextEntry(new ZipEntry("cms"));
          compressedOut = zipOut;
          break;
        // Any other compression value passes the cipher stream through unchanged, so no
        // compression is applied.
        default:
      }
    } catch (IOException e) {
      throw new CryptoApiException("Could not open compression stream", e);
    }

    return compressedOut;
  }

  /**
   * Produces CMS EncryptedData with a key the caller supplies. There are no recipients.
   */
  private static class SymmetricEncrypter extends Encrypter {
    private final SymmetricAlgorithm algorithm;
    private final SecretKey secretKey;

    public SymmetricEncrypter(Coding coding, Compression compression, SymmetricAlgorithm algorithm, SecretKey secretKey) {
      super(coding, compression);
      this.algorithm = algorithm;
      this.secretKey = secretKey;
    }

    @Override
    protected OutputStream openCipherStream(OutputStream out, EncryptionInfoHandler encryptionInfoHandler, Identifier... identifiers)
            throws CryptoApiException {
      try {
        CMSEncryptedDataStreamGenerator cmsEncryptedDataGenerator = new CMSEncryptedDataStreamGenerator();
        // The 16 KiB buffer size must be set before open is called.
        cmsEncryptedDataGenerator.setBufferSize(16 * 1024);

        if (encryptionInfoHandler != null) {
          // The handler is notified before the stream opens, so it receives the caller's own key
          // and algorithm OID.
          encryptionInfoHandler.handleEncryptionInfo(new EncryptionInfoImpl(secretKey, algorithm.getObjectIdentifier()));
        }

        // Identifiers are ignored for EncryptedData. Only the EnvelopedData path adds a binding.
        return cmsEncryptedDataGenerator.open(out, new CMSOutputEncryptor(algorithm.getObjectIdentifier(), secretKey));

      } catch (Exception e) {
        // Any failure, including a runtime exception from the handler, is rethrown as
        // CryptoApiException.
        throw new CryptoApiException(e.getMessage(), e);
      }
    }
  }

  /**
   * Produces CMS EnvelopedData. Each call generates a fresh content key and wraps it for every
   * registered recipient.
   */
  private static class AsymmetricEncrypter extends Encrypter {
    private final SymmetricAlgorithm symmetricAlgorithm;
    private final AsymmetricAlgorithm asymmetricAlgorithm;
    private final RecipientInfo recipients;

    public AsymmetricEncrypter(Coding coding, Compression compression, SymmetricAlgorithm symmetricAlgorithm,
                               AsymmetricAlgorithm asymmetricAlgorithm, RecipientInfo recipients) {
      super(coding, compression);
      this.symmetricAlgorithm = symmetricAlgorithm;
      this.asymmetricAlgorithm = asymmetricAlgorithm;
      this.recipients = recipients;
    }

    @Override
    protected OutputStream openCipherStream(OutputStream out, EncryptionInfoHandler encryptionInfoHandler, Identifier... identifiers)
            throws CryptoApiException {
      try {
        CMSEnvelopedDataStreamGenerator envelopedDataGenerator = new CMSEnvelopedDataStreamGenerator();

        OutputEncryptor outputEncrypter =
                new JceCMSContentEncryptorBuilder(symmetricAlgorithm.getObjectIdentifier()).setProvider("BC").build();

        // The content key is generated by the encryptor built above. The handler and the binding
        // below must use this same key, so it is read here before the stream is opened.
        GenericKey contentEncryptionKey = outputEncrypter.getKey();
        if (encryptionInfoHandler != null) {
          EncryptionInfo encryptionInfo = new EncryptionInfoImpl(contentEncryptionKey, symmetricAlgorithm.getObjectIdentifier());
          encryptionInfoHandler.handleEncryptionInfo(encryptionInfo);
        }

        byte[] keyParameters = null;
        // A binding is computed only when at least one identifier is given. With null or an empty
        // array, keyParameters stays null and the algorithm identifier carries no binding.
        if (identifiers != null && identifiers.length != 0) {
          // The SHA-256 binding is taken over the raw content-key bytes together with the
          // identifiers, and is placed in the parameters of the key transport algorithm.
          keyParameters = CryptographicBinding.create(getRawContentEncryptionKey(contentEncryptionKey), "SHA-256", identifiers);
        }

        // Every recipient uses this one identifier, so all recipients carry the same binding
        // parameters.
        AlgorithmIdentifier algorithmIdentifier = asymmetricAlgorithm.createAlgorithmIdentifier(keyParameters);

        // The buffer size must be set before open, because open begins writing the container.
        envelopedDataGenerator.setBufferSize(16 * 1024);
        // Recipients must be registered before open. Otherwise the recipient infos are not in the
        // header that open writes.
        addRecipients(envelopedDataGenerator, algorithmIdentifier);
        return envelopedDataGenerator.open(out, outputEncrypter);
      } catch (CMSException | IOException | GeneralSecurityException e) {
        throw new CryptoApiException("Could not open cipher stream", e);
      }
    }

    private void addRecipients(CMSEnvelopedDataStreamGenerator envelopedDataGenerator, AlgorithmIdentifier algorithmIdentifier)
            throws CryptoApiException, NoSuchAlgorithmException {
      JceKeyTransRecipientInfoGenerator recipientInfoGenerator;
      try {
        // Certificate recipients are added before raw public-key recipients, and this order
        // carries into the order of the recipient infos.
        for (X509Certificate certificate : recipients.getCertificates()) {
          recipientInfoGenerator = createJceKeyTransRecipientInfoGenerator(certificate, algorithmIdentifier);
          envelopedDataGenerator.addRecipientInfoGenerator(recipientInfoGenerator);
        }
        for (PublicKey publicKey : recipients.getPublicKeys()) {
          recipientInfoGenerator = createJceKeyTransRecipientInfoGenerator(publicKey, algorithmIdentifier);
          envelopedDataGenerator.addRecipientInfoGenerator(recipientInfoGenerator);
        }
      } catch (GeneralSecurityException e) {
        throw new CryptoApiException("Could not use registered recipient", e);
      }
    }

    private JceKeyTransRecipientInfoGenerator createJceKeyTransRecipientInfoGenerator(X509Certificate certificate,
                                                                                      AlgorithmIdentifier algorithmIdentifier) throws CertificateEncodingException {
      // The mapping makes the provider resolve the asymmetric OID to this algorithm name when
      // wrapping the content key.
      return new JceKeyTransRecipientInfoGenerator(certificate, algorithmIdentifier)
              .setProvider("BC")
              .setAlgorithmMapping(this.asymmetricAlgorithm.getObjectIdentifier(), this.asymmetricAlgorithm.getAlgorithmName());
    }

    private JceKeyTransRecipientInfoGenerator createJceKeyTransRecipientInfoGenerator(PublicKey publicKey,
                                                                                      AlgorithmIdentifier algorithmIdentifier) throws NoSuchAlgorithmException {
      // Without a certificate, the recipient is identified by a subject key identifier derived
      // from the public key. The receiving side has to derive the same identifier to find its
      // entry.
      SubjectKeyIdentifier subjectKeyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey);
      return new JceKeyTransRecipientInfoGenerator(subjectKeyIdentifier.getKeyIdentifier(), algorithmIdentifier, publicKey)
              .setProvider("BC")
              .setAlgorithmMapping(this.asymmetricAlgorithm.getObjectIdentifier(), this.asymmetricAlgorithm.getAlgorithmName());
    }

    /**
     * The content key may be represented as a JCA Key or as raw bytes, and both forms yield the
     * same encoded bytes. Any other representation is rejected.
     */
    private static byte[] getRawContentEncryptionKey(GenericKey key) throws InvalidKeyException {
      Object result = key.getRepresentation();
      if (result instanceof Key k) {
        return k.getEncoded();
      }
      if (result instanceof byte[] b) {
        return b;
      }
      throw new InvalidKeyException("Unsupported key representation found: " + result.getClass().getName());
    }

  }

  /**
   * Holds the content key and its algorithm OID that were used for one container.
   */
  private static final class EncryptionInfoImpl implements EncryptionInfo {
    private final SecretKey secretKey;
    private final ASN1ObjectIdentifier contentEncryptionAlgorithm;

    private EncryptionInfoImpl(GenericKey contentEncryptionKey, ASN1ObjectIdentifier contentEncryptionAlgorithm) {
      // The Key branch casts to SecretKey, so a Key of another kind fails with ClassCastException.
      if (contentEncryptionKey.getRepresentation() instanceof Key) {
        this.secretKey = (SecretKey) contentEncryptionKey.getRepresentation();
      } else if (contentEncryptionKey.getRepresentation() instanceof byte[]) {
        // Raw key bytes are wrapped with the algorithm OID string as the key's algorithm name, not
        // a JCA name such as "AES".
        this.secretKey = new SecretKeySpec((byte[]) contentEncryptionKey.getRepresentation(), contentEncryptionAlgorithm.getId());
      } else {
        throw new IllegalArgumentException("Ungültige Schlüsseldarstellung: " + contentEncryptionKey.getRepresentation().getClass());
      }
      this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    /**
     * Used for EncryptedData, where the caller supplies the key directly.
     */
    private EncryptionInfoImpl(SecretKey secretKey, ASN1ObjectIdentifier contentEncryptionAlgorithm) {
      this.secretKey = secretKey;
      this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    @Override
    public SecretKey getSecretKey() {
      return secretKey;
    }

    @Override
    public String getContentEncryptionAlgorithm() {
      return contentEncryptionAlgorithm.getId();
    }
  }
}
