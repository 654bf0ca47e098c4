/*
 * Checks that DBPasswordEncodingStrategy decodes what it encoded, rejects Base64 text it never
 * produced, and ties decoding to the key in the column.encryption.key property.
 */
package com.pb.spectrum.platform.server.database.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DBPasswordEncodingStrategyTest {

    private final DBPasswordEncodingStrategy strategy = new DBPasswordEncodingStrategy();

    @Test
    void decodesWhatItEncoded() {
        String encoded = strategy.encode("s3cret");
        assertNotEquals("s3cret", encoded);
        assertEquals("s3cret", strategy.decode(encoded));
    }

    @Test
    void refusesTextItNeverEncoded() {
        assertThrows(IllegalArgumentException.class, () -> strategy.decode("czNjcmV0IHRoYXQgd2FzIG5ldmVyIGVuY3J5cHRlZA=="));
    }

    @Test
    void decodesOnlyUnderTheKeyItWasEncodedWith() {
        String encoded = strategy.encode("s3cret");
        // The value is 16 bytes long (7 + 1 + 2 + 1 + 5), a valid AES key length, so the failure
        // below comes from the key mismatch and not from a bad key size.
        System.setProperty("column.encryption.key", "another-16-bytes");
        try {
            assertThrows(IllegalArgumentException.class, () -> strategy.decode(encoded));
            assertEquals("s3cret", strategy.decode(strategy.encode("s3cret")));
        } finally {
            // Cleared in finally so that later tests go back to the default key even when an
            // assertion fails.
            System.clearProperty("column.encryption.key");
        }
    }
}
