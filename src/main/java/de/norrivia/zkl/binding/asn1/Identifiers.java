package de.norrivia.zkl.binding.asn1;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;

/**
 * Represents a list of Identifier elements being part of the Binding data.
 */
public class Identifiers extends ASN1Object {

  private final ASN1Sequence identifiers;

  public static Identifiers getInstance(Object obj) {
    if (obj instanceof Identifiers) {
      return (Identifiers) obj;
    }

    if (obj != null) {
      return new Identifiers(ASN1Sequence.getInstance(obj));
    }

    return null;
  }

  /**
   * No check on the elements; each one is converted only when getIdentifiers is called, so a
   * malformed entry fails there rather than here.
   */
  private Identifiers(ASN1Sequence identifiers) {
    this.identifiers = identifiers;
  }

  /**
   * Create a new Identifiers object.
   *
   * @param v A vector of ASN.1 encodables.
   */
  public Identifiers(ASN1EncodableVector v) {
    checkArgument(v != null, "v is not allowed to be null.");
    // DL encoding keeps the elements in the given order, without the sorting that DER applies to
    // sets.
    this.identifiers = new DLSequence(v);
  }

  /**
   * Create a new Identifiers object. The order of the identifiers is the same as given by varargs {@code identifiers}.
   *
   * @param identifiers The Identifier elements
   */
  public Identifiers(Identifier... identifiers) {
    checkArgument(identifiers != null, "identifiers is not allowed to be null.");
    ASN1EncodableVector v = new ASN1EncodableVector();
    // A null element in the varargs is not rejected here.
    for (Identifier id : identifiers) {
      v.add(id);
    }
    this.identifiers = new DLSequence(v);
  }

  public Identifier[] getIdentifiers() {
    // Builds a new array on each call; an empty sequence yields an empty array.
    Identifier[] rv = new Identifier[identifiers.size()];
    for (int i = 0; i != rv.length; i++) {
      rv[i] = Identifier.getInstance(identifiers.getObjectAt(i));
    }
    return rv;
  }

  @Override
  public ASN1Primitive toASN1Primitive() {
    // Returns the held sequence itself, so re-encoding keeps the parsed or given element order.
    return identifiers;
  }
}
