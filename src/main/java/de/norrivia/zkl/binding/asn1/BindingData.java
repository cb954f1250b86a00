/*
 * Models a three-part ASN.1 structure made of a crypto binding object identifier, an Identifiers
 * list and a DigestInfo, and converts it to and from a DER sequence. Objects come either from the
 * public constructor or from getInstance, which parses an encoded sequence through the private
 * constructor. Both paths reject a missing part with checkArgument, so every instance holds three
 * non-null fields. toASN1Primitive writes the parts in the same order the parser reads them, so an
 * encoded instance can be parsed back.
 */
package de.norrivia.zkl.binding.asn1;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Represents the binding data: crypto binding identifier, identifiers and digest info.
 */
public class BindingData extends ASN1Object {

  private ASN1ObjectIdentifier idCryptoBinding;
  private Identifiers identifiers;
  private DigestInfo digestInfo;

  /**
   * Returns the argument itself when it is already a BindingData and otherwise parses it as a
   * sequence; null input yields null rather than an exception.
   */
  public static BindingData getInstance(Object o) {
    if (o instanceof BindingData) {
      return (BindingData) o;
    }

    if (o != null) {
      return new BindingData(ASN1Sequence.getInstance(o));
    }

    return null;
  }

  /**
   * Create a new BindingData object.
   *
   * @param idCryptoBinding The identifier designating binding data
   * @param identifiers     The identifiers
   * @param digestInfo      The digest info
   */
  public BindingData(ASN1ObjectIdentifier idCryptoBinding, Identifiers identifiers, DigestInfo digestInfo) {
    checkArgument(idCryptoBinding != null, "idCryptoBinding is not allowed to be null.");
    checkArgument(identifiers != null, "identifiers is not allowed to be null.");
    checkArgument(digestInfo != null, "digestInfo is not allowed to be null.");

    this.idCryptoBinding = idCryptoBinding;
    this.identifiers = identifiers;
    this.digestInfo = digestInfo;
  }

  private BindingData(ASN1Sequence seq) {
    ASN1ObjectIdentifier idCryptoBinding = null;
    Identifiers identifiers = null;
    DigestInfo digestInfo = null;

    try {
      // Position decides the meaning: element 0 must be the OID, and any other type fails the
      // cast. Element 1 is read as the identifiers and element 2 as the digest info, and elements
      // after index 2 are ignored.
      idCryptoBinding = (ASN1ObjectIdentifier) seq.getObjectAt(0);
      identifiers = Identifiers.getInstance(seq.getObjectAt(1));
      digestInfo = DigestInfo.getInstance(seq.getObjectAt(2));
    } catch (ArrayIndexOutOfBoundsException e) { // malformed sequence will be caught by following constraints.
    }

    checkArgument(idCryptoBinding != null, "idCryptoBinding is not allowed to be null.");
    checkArgument(identifiers != null, "identifiers is not allowed to be null.");
    checkArgument(digestInfo != null, "digestInfo is not allowed to be null.");

    this.idCryptoBinding = idCryptoBinding;
    this.identifiers = identifiers;
    this.digestInfo = digestInfo;
  }

  public ASN1ObjectIdentifier getIdCryptoBinding() {
    return idCryptoBinding;
  }

  public Identifiers getIdentifiers() {
    return identifiers;
  }

  public DigestInfo getDigestInfo() {
    return digestInfo;
  }

  @Override
  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();

    v.add(idCryptoBinding);
    v.add(identifiers);
    v.add(digestInfo);

    return new DERSequence(v);
  }
}
