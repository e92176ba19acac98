package com.zenledor.android.core.network.domains;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * Verifies and decrypts signed domain envelopes: an EC public key checks the signature over
 * the payload, and an AES-GCM key decrypts it. decode() is the only path to a trusted
 * {@link DomainEnvelope}; any failure yields null and the caller falls back to the static list.
 */
public class SignedEnvelopeDecoder {
    private static final int GCM_IV_LENGTH = 12; // standard GCM IV length
    private static final int GCM_TAG_BITS = 128;

    // Copies taken on construction, so callers cannot change the keys afterwards.
    private final byte[] publicKeyBytes;
    private final byte[] aesKeyBytes;

    @Nullable
    public static SignedEnvelopeDecoder create(@Nullable String publicKeyBase64, @Nullable String aesKeyBase64) {
        // Surrounding whitespace is trimmed before decoding. Null input is treated like empty
        // input.
        ByteString publicKey = ByteString.decodeBase64(publicKeyBase64 == null ? "" : publicKeyBase64.trim());
        ByteString aesKey = ByteString.decodeBase64(aesKeyBase64 == null ? "" : aesKeyBase64.trim());
        // The AES key must be exactly 32 bytes. Any other length, or an undecodable key, yields no
        // decoder at all.
        if (publicKey == null || publicKey.size() == 0 || aesKey == null || aesKey.size() != 32) {
            return null;
        }
        return new SignedEnvelopeDecoder(publicKey.toByteArray(), aesKey.toByteArray());
    }

    private static String stringOrEmpty(@Nullable JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return "";
        return element.getAsString();
    }

    private boolean verifySignature(@NonNull String msgBase64, @NonNull byte[] s) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // Verifies an ECDSA (SHA-256) signature over the ASCII bytes of the encoded payload.
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // The signature covers the base64 text of "p" exactly as received. The signer must sign
        // the same string, and re-encoding the payload breaks verification.
        verifier.update(msgBase64.getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(s);
    }

    /**
     * Verifies the signature, then decrypts and parses the embedded payload. Returns null —
     * never verifier or crypto output — for anything shy of a cryptographically valid,
     * well-formed envelope.
     */
    @Nullable
    public DomainEnvelope decode(@Nullable String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            String msgBase64 = stringOrEmpty(root.get("p"));
            ByteString signature = ByteString.decodeBase64(stringOrEmpty(root.get("s")));
            ByteString msg       = ByteString.decodeBase64(msgBase64);
            // p must decode and be long enough to hold the 12-byte IV, the 16-byte tag and data.
            if (msgBase64.isEmpty() || signature == null || msg == null || msg.size() <= GCM_IV_LENGTH + 16) {
                return null;
            }
            // The signature is checked before any decryption, so no unsigned data ever reaches the
            // cipher.
            if (!verifySignature(msgBase64, signature.toByteArray())) return null;

            byte[] packed = msg.toByteArray();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes of the decoded payload are the IV.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(aesKeyBytes, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, packed, 0, GCM_IV_LENGTH));
            // The rest, ciphertext followed by the 16-byte tag, is authenticated as a whole. A tag
            // mismatch throws and yields null.
            byte[] plain = cipher.doFinal(packed, GCM_IV_LENGTH, packed.length - GCM_IV_LENGTH);
            return DomainEnvelope.parse(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    public SignedEnvelopeDecoder(byte[] publicKeyBytes, byte[] aesKeyBytes) {
        // Cloned, so later changes to the caller's arrays do not alter the keys.
        this.publicKeyBytes = publicKeyBytes.clone();
        this.aesKeyBytes = aesKeyBytes.clone();
    }
}
