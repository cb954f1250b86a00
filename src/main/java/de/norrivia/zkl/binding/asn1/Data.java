/*
 * Holds the same crypto binding OID and Identifiers as BindingData, but with a content encryption
 * key octet string in the third position instead of a digest, and encodes them as a DER sequence.
 * Unlike BindingData it has no getInstance or parsing constructor, so instances come only from the
 * public constructor, which rejects any null part.
 */
package de.norrivia.zkl.binding.asn1;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * Represents the data: crypto binding identifier, identifiers and content encryption key.
 */
public class Data extends ASN1Object {

  private ASN1ObjectIdentifier idCryptoBinding;
  private Identifiers identifiers;
  private ASN1OctetString contentEncryptionKey;

  /**
   * Create a new Data object.
   *
   * @param idCryptoBinding    The identifier designating binding data
   * @param identifiers        The identifiers
   * @param contentEncryptionKey The content encryption key
   */
  public Data(ASN1ObjectIdentifier idCryptoBinding, Identifiers identifiers, ASN1OctetString contentEncryptionKey) {
    checkArgument(idCryptoBinding != null, "idCryptoBinding is not allowed to be null.");
    checkArgument(identifiers != null, "identifiers is not allowed to be null.");
    checkArgument(contentEncryptionKey != null, "contentEncryptionKey is not allowed to be null.");

    this.idCryptoBinding = idCryptoBinding;
    this.identifiers = identifiers;
    this.contentEncryptionKey = contentEncryptionKey;
  }

  public ASN1ObjectIdentifier getIdCryptoBinding() {
    return idCryptoBinding;
  }

  public Identifiers getIdentifiers() {
    return identifiers;
  }

  public ASN1OctetString getContentEncryptionKey() {
    return contentEncryptionKey;
  }

  @Override
  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();

    // The fixed order OID, identifiers, key sets each element's position in the encoded sequence,
    // matching BindingData except that the key takes the third slot where BindingData puts the
    // digest info.
    v.add(idCryptoBinding);
    v.add(identifiers);
    v.add(contentEncryptionKey);

    return new DERSequence(v);
  }
}
