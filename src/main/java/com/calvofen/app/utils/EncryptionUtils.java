/*
 * Offers SHA-256 hex hashing and AES-GCM encryption of text. Both the hash and the key derivation
 * go through sha256, so any key string becomes a 32-byte AES key. encrypt emits Base64 of a
 * 12-byte random IV followed by ciphertext and a 128-bit tag, and decrypt reads exactly that
 * layout back. Every public method returns null instead of throwing.
 */
package com.calvofen.app.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password hashing (SHA-256 hex) and AES-GCM text encryption. The AES key is the SHA-256 of the
 * key string; the result is Base64 (NO_WRAP) of IV + ciphertext.
 */
public class EncryptionUtils {
    private static final String TAG = "EncryptionUtils";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /** Lowercase hex SHA-256 of the password, or null on failure. */
    public static String hashPassword(String password) {
        try {
            byte[] hash = sha256(password);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // "%02x" keeps leading zeros, so the result is always 64 characters; byte 0x0a
                // becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Hashing failed", e);
            return null;
        }
    }

    /** Null on failure. */
    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means the same text and key encrypt differently every
            // time; GCM must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // For a 5-byte text, this is 12 IV bytes plus 5 ciphertext bytes plus the 16-byte tag,
            // 33 bytes in all, which is 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed", e);
            return null;
        }
    }

    /** Null when the text is not ciphertext made with this key. */
    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // Input too short to hold more than the IV returns null before any cipher work.
            if (data.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // GCM checks the tag here, so a wrong key or altered data throws instead of returning
            // garbage; the catch turns that into null without logging.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        return new SecretKeySpec(sha256(key), "AES");
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }
}
