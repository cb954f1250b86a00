package de.norrivia.zkl.crypto;

import javax.crypto.SecretKey;

/**
 * Ermöglicht Zugriff auf Schlüsselmaterial das zum Verschlüsseln verwendet wurde.
 */
public interface EncryptionInfo {
  /**
   * Holt den Content Enciphering Key des CMS Containers.
   *
   * @return der Schlüssel
   */
  SecretKey getSecretKey();

  /**
   * Holt die OID als String des CEKs des CMS Containers.
   *
   * @return die Algorithmen OID
   */
  String getContentEncryptionAlgorithm();
}
