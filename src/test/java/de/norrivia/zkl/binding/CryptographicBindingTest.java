package de.norrivia.zkl.binding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.asn1.NORRIVIAObjectIdentifiers;
import de.norrivia.zkl.binding.asn1.BindingData;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CryptographicBindingTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final UUID VERIFIKATIONS_ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    private static Identifier[] identifiers() {
        return Identifier.listBuilder().withAccountId(258L).withDuebelId("D-1").withVerifikationsId(VERIFIKATIONS_ID)
                .build();
    }

    @Test
    void bindsIdentifiersToKeyAndHandsThemToCallbackInOrder() throws Exception {
        byte[] binding = CryptographicBinding.create(KEY, "SHA-256", identifiers());

        List<Identifier> seen = new ArrayList<>();
        assertTrue(CryptographicBinding.verify(binding, KEY, ids -> seen.addAll(ids)));

        assertEquals(3, seen.size());
        assertEquals(Identifier.Type.ACCOUNT_ID, seen.get(0).getType());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, seen.get(0).getValue());
        assertEquals(Identifier.Type.DUEBEL_ID, seen.get(1).getType());
        assertArrayEquals("D-1".getBytes(StandardCharsets.UTF_8), seen.get(1).getValue());
        assertEquals(Identifier.Type.VERIFIKATIONS_ID, seen.get(2).getType());
        assertArrayEquals(VERIFIKATIONS_ID.toString().getBytes(StandardCharsets.UTF_8), seen.get(2).getValue());
    }

    @Test
    void verifyRejectsOtherKeyRefusingCallbackAndForeignBindingType() throws Exception {
        byte[] binding = CryptographicBinding.create(KEY, "SHA-512", identifiers());

        assertFalse(CryptographicBinding.verify(binding, "another key".getBytes(StandardCharsets.US_ASCII), ids -> true));
        assertFalse(CryptographicBinding.verify(binding, KEY, ids -> false));

        BindingData parsed = BindingData.getInstance(binding);
        byte[] foreign = new BindingData(NORRIVIAObjectIdentifiers.idNorriviaIdentifier, parsed.getIdentifiers(),
                parsed.getDigestInfo()).getEncoded();
        assertFalse(CryptographicBinding.verify(foreign, KEY, ids -> true));
    }

    @Test
    void createRejectsUnsupportedDigestMissingKeyAndMissingIdentifiers() {
        assertThrows(NoSuchAlgorithmException.class, () -> CryptographicBinding.create(KEY, "SHA-1", identifiers()));
        assertThrows(NoSuchAlgorithmException.class, () -> CryptographicBinding.create(KEY, "sha-256", identifiers()));
        assertThrows(IllegalArgumentException.class, () -> CryptographicBinding.create(null, "SHA-256", identifiers()));
        assertThrows(IllegalArgumentException.class,
                () -> CryptographicBinding.create(KEY, "SHA-256", Identifier.listBuilder().build()));
    }
}
