import de.norrivia.zkl.crypto.Decrypter;
import de.norrivia.zkl.crypto.Encrypter;
import de.norrivia.zkl.crypto.KeyPairContainer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Encrypts the text given on the command line for a fresh 3072-bit RSA key pair and decrypts it again.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no arguments the text is empty, and an empty byte array is passed to encrypt.
        String text = String.join(" ", args);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        KeyPair keyPair = generator.generateKeyPair();

        // Only the public key is given because encryption needs nothing else. The private key
        // stays null.
        byte[] container = Encrypter.newAES256EnvelopedDataEncrypter()
                .addRecipient(new KeyPairContainer(keyPair.getPublic(), null))
                .build()
                .encrypt(text.getBytes(StandardCharsets.UTF_8));
        // The decrypter below uses its default B64 coding, so the container is expected to be
        // plain ASCII text.
        System.out.println(new String(container, StandardCharsets.US_ASCII));

        // Both keys are required here. The public key is checked for presence, and the subject key
        // identifier matched against the message is derived from it.
        byte[] clearData = Decrypter.newEnvelopedDataDecrypter()
                .addDecryptionKey(new KeyPairContainer(keyPair.getPublic(), keyPair.getPrivate()))
                .build()
                .decrypt(container);
        System.out.println(new String(clearData, StandardCharsets.UTF_8));
    }
}
