/*
 * Wraps the KeyGenParameterSpec.Builder constructor so KeystoreCipher gets a builder for its alias
 * and purposes.
 */
package app.integrity;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Crea il builder di KeyGenParameterSpec (API 23+) per la chiave del keystore.
 */
public abstract class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder newKeyGenBuilder(String keystoreAlias, int keyPurposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, keyPurposes);
    }
}
