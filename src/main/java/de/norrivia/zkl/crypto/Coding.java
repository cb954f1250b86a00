package de.norrivia.zkl.crypto;

/**
 * Transport coding of a CMS container.
 */
public enum Coding {
    /**
     * Base64 coded CMS bytes.
     */
    B64,
    /**
     * The raw CMS bytes.
     */
    NONE
}
