/*
 * Keeps one AES key under a fixed alias in AndroidKeyStore and creates it on first use. Strings
 * are encrypted and decrypted through GcmCipherHelper, with a new AES/GCM/NoPadding Cipher on
 * every call. The constructor loads or generates the key, then checks it with a round trip before
 * the object is used. Encryption failures throw IllegalStateException. Decryption failures return
 * null.
 */
package app.integrity;

import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Cifrario AES-256-GCM con chiave in AndroidKeyStore. Il costruttore fallisce se il keystore non è
 * utilizzabile o se il test di andata e ritorno non riesce.
 */
public final class KeystoreCipher implements StringCipher {
    private static final String keystoreProvider = "AndroidKeyStore";
    private static final String keystoreAlias = "zenledor_secure_v1";

    private final Key secretKey;

    public KeystoreCipher() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keystore = KeyStore.getInstance(keystoreProvider);
        keystore.load(null);

        // A null key means the alias is absent. An existing key is reused, so values stored in
        // earlier runs stay readable.
        Key key = keystore.getKey(keystoreAlias, null);
        if (key == null) {
            KeyGenerator creator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, keystoreProvider);
            // A 256-bit key limited to GCM with no padding, matching the transformation that
            // encrypt and decrypt request.
            creator.init(KeyGenSpecs.newKeyGenBuilder(keystoreAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = creator.generateKey();
        }
        secretKey = key;

        // verifica di andata e ritorno con la chiave
        if (!"ok".equals(decrypt(encrypt("ok")))) {
            // IllegalStateException is unchecked, so it escapes the throws clause.
            // SecureStoreFactory catches Throwable and falls back.
            throw new IllegalStateException("keystore round trip failed");
        }
    }

    /**
     * Any exception, including one from Cipher.getInstance, is rethrown as IllegalStateException,
     * so SecureStore.put propagates it.
     */
    @Override
    public synchronized String encrypt(String plainText) {
        try {
            return GcmCipherHelper.encrypt(Cipher.getInstance("AES/GCM/NoPadding"),
                    secretKey, true, plainText);
        } catch (Exception e) {
            throw new IllegalStateException("keystore encrypt failed", e);
        }
    }

    /**
     * Returns null instead of throwing. SecureStore.get therefore yields null for altered data,
     * and the constructor's round-trip comparison fails.
     */
    @Override
    public synchronized String decrypt(String cipherText) {
        try {
            return GcmCipherHelper.decrypt(Cipher.getInstance("AES/GCM/NoPadding"),
                    secretKey, cipherText);
        } catch (Exception ignore) {
            // testo cifrato alterato o chiave non valida: nessun valore
            return null;
        }
    }
}
