/*
 * Checks text encryption under a key made by hashPassword, and that PreferenceManager stores a
 * password as that hash and verifies against it.
 */
package com.calvofen.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Test
    public void textComesBackOnlyUnderTheSameKey() {
        String key = EncryptionUtils.hashPassword("s3cret");
        // The en dash and accented e make the round trip prove that non-ASCII text survives.
        String text = "Meet at 8 \u2013 caf\u00e9";
        String cipher = EncryptionUtils.encrypt(text, key);

        assertFalse(cipher.contains("Meet"));
        // Two encryptions of the same text under one key must differ.
        assertNotEquals(cipher, EncryptionUtils.encrypt(text, key));
        assertEquals(text, EncryptionUtils.decrypt(cipher, key));
        // A wrong key and text that was never encrypted both give null, not an exception.
        assertNull(EncryptionUtils.decrypt(cipher, EncryptionUtils.hashPassword("other")));
        assertNull(EncryptionUtils.decrypt("plain words", key));
    }

    @Test
    public void thePasswordIsKeptAsItsHash() {
        PreferenceManager preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
        preferences.setSecretPassword("s3cret");

        assertEquals(EncryptionUtils.hashPassword("s3cret"), preferences.getSecretPassword());
        // The stored value is 64 characters long and matches hashPassword, never the password
        // itself.
        assertEquals(64, preferences.getSecretPassword().length());
        assertNotEquals(EncryptionUtils.hashPassword("s3cret"), EncryptionUtils.hashPassword("s3creT"));
        // verifyPassword is case-sensitive, as the s3cret and s3creT pair shows.
        assertTrue(preferences.verifyPassword("s3cret"));
        assertFalse(preferences.verifyPassword("s3creT"));
    }
}
