package de.norrivia.zkl.binding.asn1;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Represents the Identifier element being part of the Binding data.
 */
public class Identifier extends ASN1Object {

  private ASN1ObjectIdentifier oid;
  private ASN1OctetString value;

  /**
   * Same contract as the other getInstance methods: returns an existing instance unchanged, null
   * for null, and parses anything else as a sequence.
   */
  public static Identifier getInstance(Object o) {
    if (o instanceof Identifier) {
      return (Identifier) o;
    }

    if (o != null) {
      return new Identifier(ASN1Sequence.getInstance(o));
    }

    return null;
  }

  private Identifier(ASN1Sequence seq) {
    ASN1ObjectIdentifier oid = null;
    ASN1OctetString value = null;

    try {
      // Casts expect exactly an OID followed by an octet string; another element type throws
      // ClassCastException rather than failing the null checks below.
      oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
      value = (ASN1OctetString) seq.getObjectAt(1);
    } catch (IndexOutOfBoundsException e) { // malformed sequence will be caught by following constraints.
    }

    // A one-element or empty sequence reaches these checks with null locals, because the caught
    // index exception skips the remaining assignments.
    checkArgument(oid != null, "oid is not allowed to be null.");
    checkArgument(value != null, "value is not allowed to be null.");

    this.oid = oid;
    this.value = value;
  }

  /**
   * Create a new Identifier object.
   *
   * @param oid   The Object Identifier of the identifier
   * @param value The value of the identifier
   */
  public Identifier(ASN1ObjectIdentifier oid, ASN1OctetString value) {
    checkArgument(oid != null, "oid is not allowed to be null.");
    checkArgument(value != null, "value is not allowed to be null.");

    this.oid = oid;
    this.value = value;
  }

  public ASN1ObjectIdentifier getOid() {
    return oid;
  }

  public ASN1OctetString getValue() {
    return value;
  }

  @Override
  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();

    // The order must match the parsing constructor: OID first, value second.
    v.add(oid);
    v.add(value);

    return new DERSequence(v);
  }
}
