/*
 * Defines a tree of ASN.1 object identifiers rooted at 2.16.276.1.9, where each constant is built
 * by appending one arc to its parent with branch, so changing a parent changes every descendant.
 * Arc 1 leads to 2.16.276.1.9.1.1, and arc 2 holds six children numbered .1 through .6. Static
 * fields initialize in textual order, so a parent must be declared before any child that branches
 * from it.
 */
package de.norrivia.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * ObjectIdentifier for NORRIVIA related binary objects.
 *
 */
public class NORRIVIAObjectIdentifiers {

    /**
     * The private constructor stops instances from being created, since the class only holds
     * static constants.
     */
    private NORRIVIAObjectIdentifiers() {
    }

    /**
     * 2.16.276.1.9.
     */
    public static final ASN1ObjectIdentifier idNorrivia = new ASN1ObjectIdentifier("2.16.276.1.9");

    /**
     * 2.16.276.1.9.1.
     */
    public static final ASN1ObjectIdentifier idEsig = idNorrivia.branch("1");

    /**
     * 2.16.276.1.9.1.1.
     */
    public static final ASN1ObjectIdentifier idCryptoBinding = idEsig.branch("1");

    /**
     * 2.16.276.1.9.2.
     */
    public static final ASN1ObjectIdentifier idNorriviaIdentifier = idNorrivia.branch("2");

    /**
     * 2.16.276.1.9.2.1.
     */
    public static final ASN1ObjectIdentifier idAccountId = idNorriviaIdentifier.branch("1");

    /**
     * 2.16.276.1.9.2.2.
     */
    public static final ASN1ObjectIdentifier idIdNr = idNorriviaIdentifier.branch("2");

    /**
     * 2.16.276.1.9.2.3.
     */
    public static final ASN1ObjectIdentifier idDuebelId = idNorriviaIdentifier.branch("3");

    /**
     * 2.16.276.1.9.2.4.
     */
    public static final ASN1ObjectIdentifier idCertFp = idNorriviaIdentifier.branch("4");

    /**
     * 2.16.276.1.9.2.5.
     */
    public static final ASN1ObjectIdentifier idOrganisationsId = idNorriviaIdentifier.branch("5");

    /**
     * 2.16.276.1.9.2.6.
     */
    public static final ASN1ObjectIdentifier idVerifikationsId = idNorriviaIdentifier.branch("6");

}
