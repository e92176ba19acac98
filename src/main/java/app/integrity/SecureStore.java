/*
 * Sits between callers and a PreferenceStore. get, put and remove share one lock on the store
 * instance. usesFallbackCipher only reports which cipher SecureStoreFactory picked.
 */
package app.integrity;

import app.settings2.PreferenceStore;

/**
 * Store chiave/valore sincronizzato e cifrato: ogni valore è cifrato con il cifrario dato
 * e salvato sotto la chiave con prefisso "s_".
 */
public class SecureStore {
    private final PreferenceStore storage;
    private final StringCipher cipher;
    private final boolean usesFallbackCipher;

    public SecureStore(PreferenceStore storage, StringCipher cipher, boolean usesFallbackCipher) {
        this.storage = storage;
        this.cipher = cipher;
        this.usesFallbackCipher = usesFallbackCipher;
    }

    /** Il valore decifrato, o null se non esiste. */
    public synchronized String get(String key) {
        String encrypted = storage.getString("s_" + key);
        // An empty stored string counts as missing. A non-empty value that fails to decrypt can
        // also give null, as KeystoreCipher.decrypt does.
        if (encrypted.isEmpty()) {
            return null;
        }
        return cipher.decrypt(encrypted);
    }

    /**
     * The value is encrypted first, so if the cipher throws, nothing is written.
     */
    public synchronized void put(String key, String value) {
        storage.putString("s_" + key, cipher.encrypt(value));
    }

    public synchronized void remove(String key) {
        storage.remove("s_" + key);
    }

    /** True se lo store usa il cifrario di riserva invece del keystore. */
    public boolean usesFallbackCipher() {
        return usesFallbackCipher;
    }
}
