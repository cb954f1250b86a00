package de.norrivia.zkl.binding;

import de.norrivia.asn1.NORRIVIAObjectIdentifiers;
import de.norrivia.zkl.binding.asn1.BindingData;
import de.norrivia.zkl.binding.asn1.Data;
import de.norrivia.zkl.binding.asn1.Identifiers;
import de.norrivia.zkl.commons.Condition;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Helper class to create and verifiy cryptography bindings.
 *
 */
public final class CryptographicBinding {

    private CryptographicBinding() {
    }

    /**
     * Maps the JCA digest name to its ASN.1 identifier; create resolves names and verify resolves
     * identifiers through this one map, so only algorithms listed here can be bound or verified.
     */
    private static final Map<String, AlgorithmIdentifier> SUPPORTED_ALGORITHMS = new HashMap<>();

    static {
        SUPPORTED_ALGORITHMS.put("SHA-256", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        SUPPORTED_ALGORITHMS.put("SHA-384", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384));
        SUPPORTED_ALGORITHMS.put("SHA-512", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512));
    }

    /**
     * Creates a byte array containing a crypto binding with specified parameters.
     *
     * @param contentEncryptionKey to be bound, not allowed to be null.
     * @param mdAlgorithm for message digest calculation, only &quot;SHA-256&quot;, &quot;SHA-384&quot; and
     *        &quot;SHA-512&quot; are supported
     * @param identifiers to be bound, must not be null or empty
     * @return an encoded byte array containing a crypto binding.
     * @throws NoSuchAlgorithmException if the message digest algorithm is not supported
     * @throws IOException on encoding error
     */
    public static byte[] create(byte[] contentEncryptionKey, String mdAlgorithm,
                    Identifier... identifiers) throws IOException, NoSuchAlgorithmException {
        Condition.checkArgument(contentEncryptionKey != null, "contentEncryptionKey is not allowed to be null.");
        Condition.checkArgument(mdAlgorithm != null, "mdAlgorithm is not allowed to be null.");
        Condition.checkArgument(identifiers != null && identifiers.length != 0,
                        "identifiers is not allowed to be null or empty.");

        // Resolved before any encoding so an unsupported name fails with NoSuchAlgorithmException
        // even if the JCA provider would accept it.
        AlgorithmIdentifier mdId = resolveAlgorithmIdentifier(mdAlgorithm);

        Identifiers ids = toAsn1Identifiers(identifiers);
        DEROctetString key = new DEROctetString(contentEncryptionKey);

        // The digest covers the binding OID, the identifiers and the key in this exact DER
        // encoding; verify rebuilds the same structure, so any change to field order or encoding
        // breaks every existing binding.
        byte[] encodedData = new Data(NORRIVIAObjectIdentifiers.idCryptoBinding, ids, key).getEncoded();
        MessageDigest md = MessageDigest.getInstance(mdAlgorithm);
        byte[] hashValue = md.digest(encodedData);

        DigestInfo di = new DigestInfo(mdId, hashValue);

        // The key itself is not stored, only its digest together with the identifiers in clear.
        return new BindingData(NORRIVIAObjectIdentifiers.idCryptoBinding, ids, di).getEncoded();
    }

    /**
     * Verifies, that the supplied crypto binding is valid.
     *
     * @param binding to be verified, not allowed to be null.
     * @param contentEncryptionKey to be verified, not allowed to be null.
     * @param callback on which identifiers, extracted from binding, are to be passed
     * @return <code>true</code>, if binding is valid, otherwise <code>false</code>.
     * @throws IOException on encoding error
     * @throws NoSuchAlgorithmException if the message digest algorithm is not supported
     */
    public static boolean verify(byte[] binding, byte[] contentEncryptionKey,
                    IdentifierVerfificationCallback callback) throws NoSuchAlgorithmException, IOException {
        Condition.checkArgument(binding != null, "binding is not allowed to be null.");
        Condition.checkArgument(contentEncryptionKey != null, "contentEncryptionKey is not allowed to be null.");
        Condition.checkArgument(callback != null, "callback is not allowed to be null.");

        BindingData bindingData = BindingData.getInstance(binding);
        Identifiers identifiers = bindingData.getIdentifiers();
        DigestInfo digestInfo = bindingData.getDigestInfo();
        ASN1ObjectIdentifier idCryptoBinding = bindingData.getIdCryptoBinding();
        // A binding of another kind is rejected before any digest is computed.
        if (!idCryptoBinding.equals(NORRIVIAObjectIdentifiers.idCryptoBinding)) {
            return false;
        }

        // Throws NoSuchAlgorithmException for a digest algorithm outside the supported map rather
        // than returning false.
        String mdAlgorithm = resolveAlgorithmName(digestInfo.getAlgorithmId());
        DEROctetString key = new DEROctetString(contentEncryptionKey);

        // The identifiers are reused as decoded from the binding, so a mismatched key or altered
        // identifier list changes the digest.
        byte[] encodedData = new Data(idCryptoBinding, identifiers, key).getEncoded();
        MessageDigest md = MessageDigest.getInstance(mdAlgorithm);
        byte[] hashValue = md.digest(encodedData);

        // Identifiers are passed to the callback only after the digest matches, so the callback
        // sees identifiers tied to this key.
        if (!Arrays.equals(hashValue, digestInfo.getDigest())) {
            return false;
        }

        return callback.checkIdentifiers(getIdentifiers(identifiers));
    }

    private static List<Identifier> getIdentifiers(Identifiers identifiers) {
        List<Identifier> ids = new ArrayList<>();

        for (de.norrivia.zkl.binding.asn1.Identifier id : identifiers.getIdentifiers()) {

            // An OID with no known Type yields a null type, and the Identifier constructor then
            // rejects it with an argument error.
            ids.add(new Identifier(Identifier.Type.valueOf(id.getOid()), id.getValue().getOctets()));
        }

        return ids;
    }

    /**
     * Exact, case-sensitive lookup; "sha-256" is rejected.
     */
    private static AlgorithmIdentifier resolveAlgorithmIdentifier(String mdAlgorithm) throws NoSuchAlgorithmException {
        AlgorithmIdentifier algId = SUPPORTED_ALGORITHMS.get(mdAlgorithm);
        if (algId != null) {
            return algId;
        }
        throw new NoSuchAlgorithmException(mdAlgorithm + " is not supported");
    }

    /**
     * Linear search is fine for three entries; equality includes the parameters field, so an
     * encoding that differs only in parameters is reported as unknown.
     */
    private static String resolveAlgorithmName(AlgorithmIdentifier algId) throws NoSuchAlgorithmException {
        for (Map.Entry<String, AlgorithmIdentifier> entry : SUPPORTED_ALGORITHMS.entrySet()) {
            if (entry.getValue().equals(algId)) {
                return entry.getKey();
            }
        }
        throw new NoSuchAlgorithmException(
                        "Unknown AlgorithmIdentifier (" + algId.getAlgorithm().getId() + ") encountered");
    }

    /**
     * Preserves the caller's order, which is part of the digested encoding.
     */
    private static Identifiers toAsn1Identifiers(Identifier[] identifiers) {

        ASN1EncodableVector vec = new ASN1EncodableVector();
        for (Identifier id : identifiers) {
            // Null elements are rejected individually, while an empty array was already rejected
            // by create.
            Condition.checkArgument(id != null, "All identifiers from supplied list must be not null."
                            + " Encountered one which violates this rule");
            vec.add(new de.norrivia.zkl.binding.asn1.Identifier(id.getType().getOid(), new DEROctetString(id.getValue())));
        }
        return new Identifiers(vec);
    }
}
