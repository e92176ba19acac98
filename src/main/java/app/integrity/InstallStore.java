/*
 * Caches the install id and secret, read lazily from SecureStore on first access, and writes both
 * through on save. The cached fields are read and written under the instance monitor, while
 * getSecretBytes decodes the base64 secret outside it.
 */
package app.integrity;

public class InstallStore {

    private final SecureStore prefs;
    private String installId;
    private String installSecret;
    private boolean loaded;

    public InstallStore(SecureStore prefs) {
        this.prefs = prefs;
    }

    private void ensureLoaded() {
        if (!loaded) {
            this.installId = prefs.get("install_id");
            this.installSecret = prefs.get("install_secret");
            this.loaded = true;
        }
    }

    public synchronized String getInstallId() {
        ensureLoaded();
        return installId;
    }

    public boolean hasInstall() {
        String id = getInstallId();
        // An install counts only if the id is non-empty and the secret decodes to at least one
        // byte. The two reads take the lock separately.
        return id != null && !id.isEmpty() && getSecretBytes() != null;
    }

    public synchronized void saveInstall(String installId, String installSecret) {
        prefs.put("install_id", installId);
        prefs.put("install_secret", installSecret);
        this.installId = installId;
        this.installSecret = installSecret;
        this.loaded = true;
    }

    public byte[] getSecretBytes() {
        String secret;
        synchronized (this) {
            ensureLoaded();
            secret = this.installSecret;
        }
        if (secret == null || secret.isEmpty()) {
            return null;
        }
        okio.ByteString decoded = okio.ByteString.decodeBase64(secret);
        if (decoded == null || decoded.size() == 0) {
            return null;
        }
        return decoded.toByteArray();
    }
}
