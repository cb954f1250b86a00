package de.norrivia.zkl.bc;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSContentInfoParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jcajce.io.CipherInputStream;

/**
 * Parses a CMS ContentInfo of type encryptedData as a stream.
 */
public class CMSEncryptedDataParser extends CMSContentInfoParser {

    /**
     * The parser reads forward only. The EncryptedContentInfo fields must be taken in order: the
     * algorithm first, then the encrypted content.
     */
    private final EncryptedContentInfoParser encryptedContentInfo;

    public CMSEncryptedDataParser(InputStream in) throws CMSException, IOException {
        super(in);
        // Any other content type is rejected before the inner content is cast to a sequence.
        if (!CMSObjectIdentifiers.encryptedData.equals(_contentInfo.getContentType())) {
            throw new CMSException("Content is not of type encryptedData: " + _contentInfo.getContentType());
        }
        ASN1SequenceParser encryptedData = (ASN1SequenceParser) _contentInfo.getContent(BERTags.SEQUENCE);
        // The version INTEGER is read and discarded. Reading it is what advances the parser to the
        // EncryptedContentInfo.
        ASN1Integer.getInstance(encryptedData.readObject());
        encryptedContentInfo = new EncryptedContentInfoParser((ASN1SequenceParser) encryptedData.readObject());
    }

    public String getEncryptionAlgOID() {
        return encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().getId();
    }

    public InputStream getContentStream(SecretKey key) throws CMSException, IOException {
        AlgorithmIdentifier algorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
        try {
            Cipher cipher = Cipher.getInstance(algorithm.getAlgorithm().getId(), "BC");
            // The algorithm parameters are expected to be an OCTET STRING holding the IV, as for
            // the CBC ciphers.
            byte[] iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            ASN1OctetStringParser content =
                    (ASN1OctetStringParser) encryptedContentInfo.getEncryptedContent(BERTags.OCTET_STRING);
            // Decryption happens as the returned stream is read. A wrong key or bad padding
            // therefore shows up on read or close, not here.
            return new CipherInputStream(content.getOctetStream(), cipher);
        } catch (GeneralSecurityException e) {
            throw new CMSException("Cannot decrypt content: " + e.getMessage(), e);
        }
    }
}
