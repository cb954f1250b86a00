package de.norrivia.zkl.crypto;

/**
 * Compression applied to the content before it is encrypted.
 */
public enum Compression {
    /**
     * NONE passes data through unchanged. For ZIP, decryption reads only the first entry.
     */
    NONE,
    DEFLATE,
    GZIP,
    ZIP
}
