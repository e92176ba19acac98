/*
 * Encrypts and decrypts strings with AES-GCM under a 32-byte key that is created once, stored
 * base64-encoded under "fallback_key" after XOR with the seed, and then cached in memory. Both
 * public methods are synchronized, build a fresh Cipher per call and leave the IV framing to
 * GcmCipherHelper. Encryption failures surface as IllegalStateException, while any decryption
 * failure yields null.
 */
package app.integrity;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.settings2.PreferenceStore;

public final class FallbackStringCipher implements StringCipher {

    private final PreferenceStore store;
    private final byte[] fallbackSeed;
    private SecretKeySpec cachedKey;

    public FallbackStringCipher(PreferenceStore store, byte[] seed) {
        this.store = store;
        // An empty seed is replaced by a one-byte seed, so xorWithSeed never takes a modulo by
        // zero.
        this.fallbackSeed = seed.length == 0 ? new byte[]{0x5a} : seed;
    }

    private SecretKeySpec getOrCreateKey() {
        SecretKeySpec cached = cachedKey;
        if (cached != null) {
            return cached;
        }

        okio.ByteString decoded = store.contains("fallback_key") ? okio.ByteString.decodeBase64(store.getString("fallback_key")) : null;
        byte[] keyBytes;
        // A stored value that fails to decode or is not exactly 32 bytes is replaced by a new key,
        // so text encrypted under the old key then decrypts to null.
        if (decoded != null && decoded.size() == 32) {
            keyBytes = xorWithSeed(decoded.toByteArray());
        } else {
            // The key is stored masked with the seed.
            keyBytes = new byte[32];
            new SecureRandom().nextBytes(keyBytes);
            byte[] obfuscated = xorWithSeed(keyBytes);
            store.putString("fallback_key", okio.ByteString.of(obfuscated).base64());
        }

        cached = new SecretKeySpec(keyBytes, "AES");
        this.cachedKey = cached;
        return cached;
    }

    private byte[] xorWithSeed(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Seed bytes repeat cyclically, so with a 3-byte seed, data byte 4 is XORed with seed
            // byte 1. XOR undoes itself, so the same routine both masks and unmasks.
            out[i] = (byte) (data[i] ^ fallbackSeed[i % fallbackSeed.length]);
        }
        return out;
    }

    @Override
    public synchronized String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            return GcmCipherHelper.encrypt(cipher, getOrCreateKey(), false, plainText);
        } catch (Exception e) {
            throw new IllegalStateException("fallback cipher failed", e);
        }
    }

    @Override
    public synchronized String decrypt(String encryptedText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            return GcmCipherHelper.decrypt(cipher, getOrCreateKey(), encryptedText);
        } catch (Exception ignored) {
            return null;
        }
    }
}
