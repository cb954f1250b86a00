/*
 * Callback that receives the content-encryption key and algorithm OID an Encrypter uses.
 */
package de.norrivia.zkl.crypto;

public interface EncryptionInfoHandler {
  /**
   * Called at most once per opened stream, before the cipher stream opens.
   */
  void handleEncryptionInfo(EncryptionInfo encryptionInfo);
}
