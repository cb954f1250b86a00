package de.norrivia.zkl.binding;

import de.norrivia.asn1.NORRIVIAObjectIdentifiers;
import de.norrivia.zkl.commons.Condition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Represents an identifier which is bound.
 *
 */
public final class Identifier {

    /**
     * Defines the types of identifiers, which can be bound.
     */
    public enum Type {
        /**
         * AccountId.
         */
        ACCOUNT_ID(NORRIVIAObjectIdentifiers.idAccountId),
        /**
         * Identification number.
         */
        IDENTIFICATION_NUMBER(NORRIVIAObjectIdentifiers.idIdNr),
        /**
         * Certificate thumbprint.
         */
        CERTIFICATE_FINGERPRINT(NORRIVIAObjectIdentifiers.idCertFp),
        /**
         * Duebel Id.
         */
        DUEBEL_ID(NORRIVIAObjectIdentifiers.idDuebelId),
        /**
         * Organizations Id.
         */
        ORGANISATIONS_ID(NORRIVIAObjectIdentifiers.idOrganisationsId),
        /**
         * Verifikations Id.
         */
        VERIFIKATIONS_ID(NORRIVIAObjectIdentifiers.idVerifikationsId),;
        /**
         * Lookup by OID in valueOf depends on each constant having a distinct OID.
         */
        private ASN1ObjectIdentifier oid;

        private Type(ASN1ObjectIdentifier oid) {
            this.oid = oid;
        }

        public ASN1ObjectIdentifier getOid() {
            return oid;
        }

        /**
         * Returns a value representation with a specified ASN1 object identifier.
         *
         * @param oid ASN1 object identifier is not allowed to be null.
         * @return the matching Type or null.
         */
        public static Type valueOf(ASN1ObjectIdentifier oid) {
            // Linear search over all constants; returns null instead of throwing for an unknown
            // OID.
            for (Type type : values()) {
                if (type.getOid().equals(oid)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Builder for a list of identifiers.
     *
     */
    public static class IdentifierListBuilder {

        private List<Identifier> identifiers = new ArrayList<>();

        /**
         * Only obtainable through listBuilder().
         */
        private IdentifierListBuilder() {
        }

        public IdentifierListBuilder withAccountId(long value) {
            // Stored as 8 big-endian bytes, e.g. 1 becomes 00 00 00 00 00 00 00 01.
            identifiers.add(new Identifier(Type.ACCOUNT_ID, Long.valueOf(value)));
            return this;
        }

        public IdentifierListBuilder withIdentificationNumber(String value) {
            identifiers.add(new Identifier(Type.IDENTIFICATION_NUMBER, value));
            return this;
        }

        public IdentifierListBuilder withCertificateFingerprint(byte[] value) {
            identifiers.add(new Identifier(Type.CERTIFICATE_FINGERPRINT, value));
            return this;
        }

        /**
         * @deprecated please use {@link IdentifierListBuilder#withDuebelId(String)}.
         */
        @Deprecated
        public IdentifierListBuilder withZobelId(String value) {
            // Produces exactly the same identifier as withDuebelId.
            identifiers.add(new Identifier(Type.DUEBEL_ID,value));
            return this;
        }

        /**
         * Adds a dübel identifier to this builder instance.
         *
         * @param value to be set as dübel id.
         * @return this builder instance.
         */
        public IdentifierListBuilder withDuebelId(String value) {
            identifiers.add(new Identifier(Type.DUEBEL_ID, value));
            return this;
        }

        public IdentifierListBuilder withOrganisationsId(String value) {
            identifiers.add(new Identifier(Type.ORGANISATIONS_ID, value));
            return this;
        }

        /**
         * Stored as the UTF-8 bytes of the canonical 36-character string form, not the 16 raw
         * bytes.
         */
        public IdentifierListBuilder withVerifikationsId(UUID value) {
            identifiers.add(new Identifier(Type.VERIFIKATIONS_ID, value));
            return this;
        }

        /**
         * The builder never checks for emptiness; an empty result makes create reject it.
         */
        public Identifier[] build() {
            return identifiers.toArray(new Identifier[identifiers.size()]);
        }
    }

    public static IdentifierListBuilder listBuilder() {
        return new IdentifierListBuilder();
    }

    private Type type;
    private byte[] value;

    /**
     * Creates an identifier.
     *
     * @param type of the identifier, is not allowed to be null.
     * @param value of the identifier, support values of types byte array,
     *            String, Integer, Long and UUID.
     */
    public Identifier(Type type, Object value) {
        Condition.checkArgument(type != null, "type is not allowed to be null.");
        Condition.checkArgument(value != null, "value is not allowed to be null.");

        this.type = type;
        setValue(value);
    }

    /**
     * Dispatch order matters only for readability; types are disjoint. Integer and Long encode
     * differently, so 1 and 1L yield different values and different digests.
     */
    private void setValue(Object value) {
        if (value instanceof byte[]) {
            setValue((byte[])value);
        } else if (value instanceof String) {
            setValue((String)value);
        } else if (value instanceof Integer) {
            setValue((Integer)value);
        } else if (value instanceof Long) {
            setValue((Long)value);
        } else if (value instanceof UUID) {
            setValue(value.toString());
        } else {
            throw new IllegalArgumentException("Unsupported identification value: " + value.getClass().getName());
        }
    }

    /**
     * The array is stored without copying, so later changes by the caller alter this identifier.
     */
    private void setValue(byte[] value) {
        this.value = value;
    }

    private void setValue(String value) {
        setValue(value.getBytes(StandardCharsets.UTF_8));
    }

    private void setValue(Integer value) {
        // Stored as 4 big-endian bytes, e.g. 258 becomes 00 00 01 02.
        setValue(
                        ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.BIG_ENDIAN).putInt(value.intValue()).array());
    }

    private void setValue(Long value) {
        setValue(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.BIG_ENDIAN).putLong(value.longValue()).array());
    }

    /**
     * Returns type of this identifier.
     *
     * @return the type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the raw value of this identifier.
     *
     * @return the byte array containing the raw value.
     */
    public byte[] getValue() {
        // Returns the internal array itself, not a copy.
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Identifier other = (Identifier)obj;
        // Compares value contents, matching the Arrays.hashCode used in hashCode.
        return type == other.type && org.bouncycastle.util.Arrays.areEqual(value, other.value);
    }

}
