/*
 * Static helpers for X.509 certificates. They compute digests of a certificate's encoding and of a
 * public key's raw bits, parse a certificate from DER, PEM or bare Base64 input, and test whether
 * a CMS EnvelopedData blob names a given certificate as a key-transport recipient. The byte-array
 * reader wraps its input and hands it to the stream reader, so both overloads share one format
 * check. The recipient test accepts a match on issuer plus serial number, or on subject key
 * identifier.
 */
package de.norrivia.zkl.crypto;

import static de.norrivia.zkl.commons.Condition.checkArgument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public final class X509CertificateUtils {
  
  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private X509CertificateUtils(){}
  
  
  /**
   * Hashes the certificate's full DER encoding, giving 20 bytes. Encoding or algorithm failures
   * are rethrown unchecked.
   */
  public static byte[] getSHA1Fingerprint(final X509Certificate certificate){
    checkArgument(certificate != null, "X509Certificate cant be null");

    try {
      final MessageDigest md = MessageDigest.getInstance("SHA1");
      return md.digest(certificate.getEncoded());
    } catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  public static byte[] getPublicKeyMD5Fingerprint(final PublicKey publicKey){
    checkArgument(publicKey != null, "publicKey cant be null");

    try {
      final MessageDigest md = MessageDigest.getInstance("MD5");
      // The key's encoding is parsed as SubjectPublicKeyInfo, a SEQUENCE of algorithm identifier
      // and key BIT STRING.
      final ASN1StreamParser parser = new ASN1StreamParser(publicKey.getEncoded());
      final ASN1Encodable encodable = parser.readObject();
      final ASN1Primitive asn1Primitive = encodable.toASN1Primitive();
      final ASN1Sequence seq = (ASN1Sequence) asn1Primitive;
      // Index 1 selects the BIT STRING, so the MD5 covers only the key bits and not the algorithm
      // identifier. An encoding of another shape fails these casts with a ClassCastException,
      // which the catch below does not handle.
      final DERBitString derBitString = (DERBitString) seq.getObjectAt(1).toASN1Primitive();
      return md.digest(derBitString.getBytes());
    } catch(final NoSuchAlgorithmException | IOException ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  
  /**
   * Returns null when the stream is already at its end. Any read or parse failure surfaces as
   * IllegalArgumentException.
   */
  public static X509Certificate readX509Certificate(final InputStream in){
    checkArgument(in != null, "InputStream cant be null");
    
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
    } catch (final CertificateException ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }

    try {
      // The pushback wrapper lets the first byte be inspected and then returned to the stream, so
      // the factory still sees the complete input.
      final PushbackInputStream pis = new PushbackInputStream(in);
      final int tag = pis.read();
      if (tag == -1)
        return null;
      
      // DER (0x30) or PEM ('-') encoded streams are read directly
      pis.unread(tag);
      // 0x30 is the DER SEQUENCE tag and 0x2d is '-', the first character of a PEM header.
      if (tag == 0x30 || tag == 0x2d)
        return (X509Certificate) cf.generateCertificate(pis);
      
      // construct pem input stream
      final String header = "-----BEGIN CERTIFICATE-----\n";
      final String footer = "\n-----END CERTIFICATE-----";
      
      final List<InputStream> streams = 
              Arrays.asList(
                      new ByteArrayInputStream(header.getBytes()),
                      pis,
                      new ByteArrayInputStream(footer.getBytes()));

      // Closing the sequence stream also closes pis and therefore the caller's stream. The direct
      // branch above leaves the caller's stream open.
      try(final InputStream source = new SequenceInputStream(Collections.enumeration(streams))){
        return (X509Certificate) cf.generateCertificate(source);
      }              
        
    } catch (final Exception ex) {
      // This catch also covers a ClassCastException from a non-X.509 result.
      throw new IllegalArgumentException("Cant read the certificate contents from given stream", ex);
    }
  }

  
  /**
   * Uses the same format detection as the stream overload, so an empty array yields null.
   */
  public static X509Certificate readX509Certificate(final byte[] encodedCertificate){
    checkArgument(encodedCertificate != null, "encodedCertificate cant be null");

    final InputStream in = new ByteArrayInputStream(encodedCertificate);
    return readX509Certificate(in);
  }
  
  /**
   * Returns true at the first key-transport recipient that names the certificate. Content other
   * than envelopedData raises IllegalArgumentException instead of returning false.
   */
  public static boolean isEncryptedWithCertificate(
          final byte[] data,
          final X509Certificate certificate){
    
    checkArgument(data != null, "data cant be null");
    checkArgument(certificate != null, "certificate cant be null");

    final ContentInfo contentInfo = ContentInfo.getInstance(data);
    final ASN1ObjectIdentifier contentInfoType = contentInfo.getContentType();
    checkArgument(
            contentInfoType.equals(PKCSObjectIdentifiers.envelopedData), 
            "Unsupported content type (" + contentInfoType + ") encountered");
    
    final EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
    checkArgument(envelopedData != null, "Could not parse EnvelopedData part");
    final ASN1Set recipientInfos = envelopedData.getRecipientInfos();
    if (recipientInfos == null) {
      return false;
    }
    
    // The issuer is converted to an X500Name so it can be compared with the name type used in
    // IssuerAndSerialNumber.
    final X500Name certIssuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
    final BigInteger certSn = certificate.getSerialNumber();
    byte[] certSubjectKeyIdentifier = null;
    // getExtensionValue returns the extension value still wrapped in an OCTET STRING, and the SKI
    // is an OCTET STRING itself, hence the two unwraps below; if the certificate has no SKI the
    // identifier stays null.
    final byte[] skiExtValue = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
    if (skiExtValue != null) {
      final ASN1OctetString skiValue = ASN1OctetString.getInstance(skiExtValue);
      certSubjectKeyIdentifier = ASN1OctetString.getInstance(skiValue.getOctets()).getOctets();
    }
    
    final Enumeration<?> recipients = recipientInfos.getObjects();
    while (recipients.hasMoreElements()) {
      final org.bouncycastle.asn1.cms.RecipientInfo rinfo = 
              org.bouncycastle.asn1.cms.RecipientInfo.getInstance(recipients.nextElement());
      // Only key-transport recipients name a certificate; other recipient kinds are skipped.
      final ASN1Encodable info = rinfo.getInfo();
      if (!(info instanceof KeyTransRecipientInfo)) {
        continue;
      }
      final KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo) info;
      
      final RecipientIdentifier rid = keyTransRecipientInfo.getRecipientIdentifier();
      final ASN1Encodable id = rid.getId();
      if (id instanceof IssuerAndSerialNumber) {
        final IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) id;
        // Both issuer and serial number must match; a serial number alone is only unique within
        // one issuer.
        if (certIssuer.equals(issuerAndSerialNumber.getName()) 
            && certSn.equals(issuerAndSerialNumber.getSerialNumber().getValue())) {
          return true;
        }

      } else if (id instanceof ASN1OctetString) {
        // The subject key identifier comes as a bare OCTET STRING.
        final SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(id);
        // When the certificate has no SKI, certSubjectKeyIdentifier is null. Arrays.equals then
        // returns false against any parsed identifier, so SKI recipients cannot match such a
        // certificate.
        if (Arrays.equals(certSubjectKeyIdentifier, subjectKeyIdentifier.getKeyIdentifier())){
          return true;
        }
      }
    }
    
    // Reached when no recipient matched, including when the set holds only non-key-transport
    // recipients.
    return false;
  }
  

}
