/*
 * Picks the cipher behind the secure_store preferences and reports the choice through the
 * SecureStore flag. Both the keystore and fallback paths write to the same storage file name.
 */
package app.integrity;

import app.settings2.SharedPreferenceStore;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class SecureStoreFactory {
    /**
     * Usa il cifrario del keystore se disponibile (API 23+) e se supera il test; altrimenti
     * il cifrario di riserva, segnalato nello store restituito.
     */
    public static SecureStore create(Context context) {
        SharedPreferenceStore storage = new SharedPreferenceStore(context, "secure_store");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Catching Throwable covers both the checked keystore exceptions and the
                // constructor's round-trip IllegalStateException.
                return new SecureStore(storage, new KeystoreCipher(), false);
            } catch (Throwable e) {
                // keystore non utilizzabile: si usa il cifrario di riserva
            }
        }
        // Reached below API 23 or when the keystore cipher could not be built.
        return new SecureStore(storage, new FallbackStringCipher(storage, deriveFallbackKey()), true);
    }

    /**
     * SHA-256 of a fixed UTF-8 string, so every run derives the same bytes.
     */
    static byte[] deriveFallbackKey() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(
                    "com.example.app/secure_store/v1".getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {
            // SHA-256 è sempre disponibile in pratica
            return new byte[]{0x00};
        }
    }
}
