package de.norrivia.zkl.crypto;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public final class ZKLUtils {

  private ZKLUtils() {
  }

  /**
   * Extract the encoded recipient information(s) like KeyTransRecipientInfo or
   * RecipientInfo.
   *
   * @param envelopedData <code>byte[]</code> with encoded EnvelopedData.
   * @return <code>byte[]</code> with encoded RecipientInfos.
   * @throws CryptoApiException In case of a decoding issue.
   */
  public static byte[] extractRecipientInformation(byte[] envelopedData) throws CryptoApiException {
    checkArgument(envelopedData != null, "envelopedData cant be null");
    checkArgument(envelopedData.length != 0, "envelopedData cant be empty");
    try {
      ContentInfo contentInfo = ContentInfo.getInstance(envelopedData);
      EnvelopedData env = EnvelopedData.getInstance(contentInfo.getContent());
      // Returns the DER encoding of the whole RecipientInfos SET, not of a single recipient.
      return env.getRecipientInfos().getEncoded();
    } catch (IOException | IllegalArgumentException ex) {
      throw new CryptoApiException("Cannot extract the recipient information from given envelopedData.", ex);
    }
  }

  /**
   * Read RSA public key from byte array (X509 or PEM).
   *
   * @param encodedPublicKey Byte array to read from
   * @return {@link RSAPublicKey}
   * @throws CryptoApiException In case of a decoding issue.
   */
  public static RSAPublicKey readX509PublicKey(byte[] encodedPublicKey) throws CryptoApiException {
    checkArgument(encodedPublicKey != null, "Argument encodedPublicKey cannot be null");
    checkArgument(encodedPublicKey.length != 0, "Argument encodedPublicKey cannot be empty");

    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      X509EncodedKeySpec pubKeySpec;
      // PEM input is detected by the reader finding a PEM object; for raw DER the reader returns
      // null and the bytes are used as they are.
      PemObject pemObject = readPemObject(encodedPublicKey);
      byte[] content = pemObject != null ? pemObject.getContent() : encodedPublicKey;
      pubKeySpec = new X509EncodedKeySpec(content);
      // A valid X.509 key of another algorithm fails in the RSA factory with
      // InvalidKeySpecException, wrapped as CryptoApiException.
      return (RSAPublicKey) factory.generatePublic(pubKeySpec);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException ex) {
      throw new CryptoApiException("Cannot read public key", ex);
    }
  }

  /**
   * Read RSA public key from file (X509 or PEM)
   *
   * @param fileName File to read from
   * @return {@link RSAPublicKey}
   * @throws CryptoApiException In case of a decoding issue.
   */
  public static RSAPublicKey readX509PublicKey(Path fileName) throws CryptoApiException {
    checkArgument(fileName != null, "Argument fileName cannot be null");

    byte[] encodedPublicKey = readAllBytesFrom(fileName);
    return readX509PublicKey(encodedPublicKey);
  }

  /**
   * Read RSA private key from byte array (PKCS8 or PEM)
   *
   * @param encodedPrivateKey Byte array to read from
   * @return {@link RSAPrivateKey}
   * @throws CryptoApiException In case of a decoding issue.
   */
  public static RSAPrivateKey readPKCS8PrivateKey(byte[] encodedPrivateKey) throws CryptoApiException {
    checkArgument(encodedPrivateKey != null, "Argument encodedPrivateKey cannot be null");
    checkArgument(encodedPrivateKey.length != 0, "Argument encodedPrivateKey cannot be empty");

    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec privKeySpec;
      // Same PEM-or-DER detection as for public keys; the PEM label is not checked, so any PEM
      // block's content is tried as PKCS#8.
      PemObject pemObject = readPemObject(encodedPrivateKey);
      byte[] content = pemObject != null ? pemObject.getContent() : encodedPrivateKey;
      privKeySpec = new PKCS8EncodedKeySpec(content);
      return (RSAPrivateKey) factory.generatePrivate(privKeySpec);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException ex) {
      throw new CryptoApiException("Cannot read private key", ex);
    }
  }

  /**
   * Read private key from file (PKCS8 or PEM)
   *
   * @param fileName File to read from
   * @return {@link RSAPrivateKey}
   * @throws CryptoApiException In case of a decoding issue.
   */
  public static RSAPrivateKey readPKCS8PrivateKey(Path fileName) throws CryptoApiException {
    checkArgument(fileName != null, "Argument fileName cannot be null");
    byte[] encodedPrivateKey = readAllBytesFrom(fileName);
    return readPKCS8PrivateKey(encodedPrivateKey);
  }

  private static PemObject readPemObject(byte[] encoded) throws IOException {
    // The reader uses the platform default charset; PEM text is ASCII, so this only matters for
    // non-ASCII bytes around the block.
    try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(encoded))) {
      PemReader pemReader = new PemReader(reader);
      return pemReader.readPemObject();
    }
  }

  private static byte[] readAllBytesFrom(Path fileName) throws CryptoApiException {
    try {
      // The whole file is loaded into memory; keys are small, so no streaming is needed.
      return Files.readAllBytes(fileName);
    } catch (IOException ex) {
      throw new CryptoApiException("Cannot open key file", ex);
    }
  }

  /**
   * Encode a public key to the PEM format.
   *
   * @param publicKey public key to be PEM encoded
   * @return byte[] public key in PEM (Base64) encoding
   * @throws CryptoApiException In case of an encoding issue.
   */
  public static byte[] pemEncode(PublicKey publicKey) throws CryptoApiException {
    checkArgument(publicKey != null, "Argument publicKey cannot be null");
    // The label becomes the BEGIN/END line text, here "PUBLIC KEY" for X.509 SubjectPublicKeyInfo
    // encoding.
    return pemEncode(publicKey, "PUBLIC KEY");
  }

  /**
   * Encode a private key to the PEM format.
   *
   * @param privateKey private key to be PEM encoded
   * @return byte[] private key in PEM (Base64) encoding
   * @throws CryptoApiException In case of an encoding issue.
   */
  public static byte[] pemEncode(PrivateKey privateKey) throws CryptoApiException {
    checkArgument(privateKey != null, "Argument privateKey cannot be null");

    // "PRIVATE KEY" is the PEM label for an unencrypted PKCS#8 encoding, which is what getEncoded
    // gives for typical private keys.
    return pemEncode(privateKey, "PRIVATE KEY");
  }

  /**
   * Encode a public key to the PEM format and write into a file.
   *
   * @param publicKey public key to be PEM encoded
   * @param pemFilePath file path to store the PEM encoded public key
   * @throws CryptoApiException In case of an encoding issue.
   * @throws java.io.IOException if the file cannot be opened or closed
   */
  public static void pemEncode(PublicKey publicKey, Path pemFilePath) throws CryptoApiException, IOException {
    checkArgument(publicKey != null, "Argument publicKey cannot be null");
    checkArgument(pemFilePath != null, "Argument pemFilePath cannot be null");

    pemEncode(publicKey, "PUBLIC KEY", pemFilePath);
  }

  /**
   * Encode a private key to the PEM format and write into a file.
   *
   * @param privateKey private key to be PEM encoded
   * @param pemFilePath file path to store the PEM encoded private key
   * @throws CryptoApiException In case of an encoding issue.
   * @throws java.io.IOException if the file cannot be opened or closed
   */
  public static void pemEncode(PrivateKey privateKey, Path pemFilePath) throws CryptoApiException, IOException {
    checkArgument(privateKey != null, "Argument privateKey cannot be null");
    checkArgument(pemFilePath != null, "Argument pemFilePath cannot be null");

    pemEncode(privateKey, "PRIVATE KEY", pemFilePath);
  }

  private static byte[] pemEncode(Key key, String description) throws CryptoApiException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    pemEncode(key, description, outputStream);
    // The buffer is read only after the writer has been closed and flushed by the call above, so
    // it holds the full PEM text.
    return outputStream.toByteArray();
  }

  private static void pemEncode(Key key, String description, Path pemFileName) throws CryptoApiException, IOException {
    // An existing file is truncated and overwritten; open or close failures propagate as
    // IOException, not CryptoApiException.
    try (OutputStream outputStream = Files.newOutputStream(pemFileName)) {
      pemEncode(key, description, outputStream);
    }
  }

  private static void pemEncode(Key key, String description, OutputStream outputStream) throws CryptoApiException {
    //convert key to PEM object
    PemObject pemObject = new PemObject(description, key.getEncoded());
    //write PEM object to the provided output stream
    try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(outputStream))) {
      pemWriter.writeObject(pemObject);
    } catch (IOException ex) {
      throw new CryptoApiException("Cannot encode key", ex);
    }
  }

}
