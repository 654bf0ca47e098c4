package com.g1.cdq.util.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts column values such as passwords with AES (GCM) under the install's key: the system property
 * {@value #KEY_PROPERTY} (16, 24 or 32 characters), or without it the built-in key.
 * The encrypted text is Base64 of a random IV followed by the cipher text.
 */
public class ColumnEncryptor {
    /**
     * A single shared instance is enough: SecureRandom may be used from several threads, and a new
     * Cipher is made for each call.
     */
    private static final ColumnEncryptor INSTANCE = new ColumnEncryptor();
    private static final int IV_LENGTH = 12;
    private static final String KEY_PROPERTY = "column.encryption.key";
    private static final String DEFAULT_KEY = "g1-cdq-column-k1";

    private final SecureRandom random = new SecureRandom();

    private ColumnEncryptor() {
    }

    public static ColumnEncryptor getInstance() {
        return INSTANCE;
    }

    /**
     * Encrypt the text.
     *
     * @param text the plain text
     * @return Base64 of the encrypted text
     */
    public String encrypt(String text) {
        // A fresh random IV on every call, so encrypting the same text twice gives different
        // results and no IV repeats under one key.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
        // Output length is 12 IV bytes + text bytes + 16 tag bytes, e.g. "s3cret" gives 34 bytes,
        // which is 48 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * Decrypt text made by {@link #encrypt(String)}.
     *
     * @param encryptedText Base64 of the encrypted text
     * @return the plain text
     * @throws IllegalArgumentException when the text was not made by encrypt
     */
    public String decrypt(String encryptedText) {
        byte[] bytes = Base64.getDecoder().decode(encryptedText);
        // Exactly 12 bytes also passes this check, but then fails in doFinal because there is no
        // 16-byte tag.
        if (bytes.length < IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        byte[] plain = doFinal(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH), Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is read on every call, so changing the property affects the next call. It
            // must be 16, 24 or 32 UTF-8 bytes.
            SecretKeySpec key = new SecretKeySpec(System.getProperty(KEY_PROPERTY, DEFAULT_KEY).getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // A wrong key, altered bytes or a failed tag check also end here, on encrypt as well
            // as decrypt.
            throw new IllegalArgumentException("Not an encrypted value", e);
        }
    }
}
