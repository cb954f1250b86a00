package de.norrivia.zkl.crypto;

/**
 * Provide convenient access to {@link DecryptionInfo} about used key and algorithm during decryption.
 */
public interface DecryptionInfoHandler {

    /**
     * Hands over the information used for decryption.
     *
     * @param decryptionInfo encapsulates the technical details
     */
    void handleDecryptionInfo(DecryptionInfo decryptionInfo);

}
