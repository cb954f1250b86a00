package de.norrivia.zkl.crypto;

/**
 * Implementation of DecryptionInfoHandler for convenient access to used key and algorithm during decryption.
 */
public final class DecryptionInfoHolder implements DecryptionInfoHandler {

    private DecryptionInfo decryptionInfo;

    /**
     * Implementation for handling the {@link DecryptionInfo}
     *
     * @param decryptionInfo encapsulates the technical details
     */
    @Override
    public void handleDecryptionInfo(DecryptionInfo decryptionInfo) {
        // Each call overwrites the previous info, so the holder keeps only the last reported
        // decryption.
        this.decryptionInfo = decryptionInfo;
    }

    /**
     * This returns null if no info was reported, for example when the handler call failed or
     * decryption stopped early.
     */
    public DecryptionInfo getDecryptionInfo() {
        return decryptionInfo;
    }

}
