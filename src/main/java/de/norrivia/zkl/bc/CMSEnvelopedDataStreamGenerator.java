package de.norrivia.zkl.bc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Streams CMS EnvelopedData like Bouncy Castle's generator, but closing the returned stream also closes the
 * stream it was given.
 */
public class CMSEnvelopedDataStreamGenerator extends org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator {

    @Override
    public OutputStream open(OutputStream target, OutputEncryptor encryptor) throws CMSException, IOException {
        return new FilterOutputStream(super.open(target, encryptor)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The FilterOutputStream default would forward an array one byte at a time. This
                // passes it on in one call.
                this.out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The finally block closes the target even when finishing the enveloped structure
                // fails.
                try {
                    super.close();
                } finally {
                    target.close();
                }
            }
        };
    }
}
