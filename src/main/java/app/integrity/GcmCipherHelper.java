/*
 * Frames AES-GCM output as base64 of the IV followed by the ciphertext and 128-bit tag, and
 * reverses that framing to decrypt. Callers pass a Cipher and key; the Cipher is initialised here.
 * Encrypt propagates crypto exceptions, while decrypt turns every failure, including a tag
 * mismatch, into null.
 */
package app.integrity;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

abstract class GcmCipherHelper {

    private static final int TAG_BITS = 128;
    private static final int IV_SIZE = 12;
    private static final SecureRandom SHARED_RANDOM = new SecureRandom();

    static String encrypt(Cipher cipher, Key key, boolean useProviderIv, String plaintext)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                    BadPaddingException, IllegalBlockSizeException {
        // Either the cipher picks its own IV or a random 12-byte IV is supplied.
        if (useProviderIv) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            byte[] ivBytes = new byte[IV_SIZE];
            SHARED_RANDOM.nextBytes(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ivBytes));
        }
        // The IV is read back from the cipher so that a provider-chosen IV is framed the same way,
        // and its length sets where the ciphertext starts in combined.
        byte[] iv = cipher.getIV();

        byte[] ctAndTag = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + ctAndTag.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(ctAndTag, 0, combined, iv.length, ctAndTag.length);

        return okio.ByteString.of(combined).base64();
    }

    static String decrypt(Cipher cipher, Key key, String encryptedText) {
        try {
            okio.ByteString decoded = okio.ByteString.decodeBase64(encryptedText);
            // Input of 12 bytes or fewer cannot hold an IV plus data. Decrypt always takes the
            // first 12 bytes as the IV.
            if (decoded == null || decoded.size() <= IV_SIZE) {
                return null;
            }

            byte[] combined = decoded.toByteArray();
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, combined, 0, IV_SIZE));
            // For example, 40 decoded bytes give a 12-byte IV and 28 bytes of ciphertext plus tag,
            // which is 12 bytes of plaintext once the 16-byte tag checks out.
            byte[] plain = cipher.doFinal(combined, IV_SIZE, combined.length - IV_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }
}
