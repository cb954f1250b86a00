package de.norrivia.zkl.bc;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Streams a CMS ContentInfo of type encryptedData (RFC 5652, section 8). Closing the returned stream ends the
 * structure and closes the stream it was given.
 */
public class CMSEncryptedDataStreamGenerator {

    /**
     * The content is written as a constructed BER octet string in chunks of up to this many bytes.
     */
    private int bufferSize = 1024;

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public OutputStream open(OutputStream out, OutputEncryptor encryptor) throws IOException {
        BERSequenceGenerator contentInfo = new BERSequenceGenerator(out);
        contentInfo.addObject(CMSObjectIdentifiers.encryptedData);

        // The content of a ContentInfo is [0] EXPLICIT, hence the explicit tag.
        BERSequenceGenerator encryptedData = new BERSequenceGenerator(contentInfo.getRawOutputStream(), 0, true);
        // Version 0 matches an EncryptedData without unprotected attributes, which is the only
        // form written here.
        encryptedData.addObject(new ASN1Integer(0));

        BERSequenceGenerator encryptedContentInfo = new BERSequenceGenerator(encryptedData.getRawOutputStream());
        // The inner content type is always data. The decrypted bytes are not interpreted further.
        encryptedContentInfo.addObject(CMSObjectIdentifiers.data);
        encryptedContentInfo.addObject(encryptor.getAlgorithmIdentifier());

        // encryptedContent is [0] IMPLICIT, so the tag replaces the OCTET STRING tag.
        OutputStream octets = new BEROctetStringGenerator(encryptedContentInfo.getRawOutputStream(), 0, false)
                .getOctetOutputStream(new byte[bufferSize]);
        OutputStream cipherOut = encryptor.getOutputStream(octets);

        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                cipherOut.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                cipherOut.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Closing the cipher stream also ends the octet string beneath it.
                cipherOut.close();
                // The structures are ended from the innermost outwards. Each end-of-contents must
                // follow the one nested inside it, or the BER encoding is invalid.
                encryptedContentInfo.close();
                encryptedData.close();
                contentInfo.close();
                // The caller's stream is closed as well, so it cannot be written to after this.
                out.close();
            }
        };
    }
}
