/*
 * Stores at most one pending purchase as JSON under a single preference key. save overwrites it,
 * get reads it back, and clear or the logout hook run removes it. isValidReturnKey accepts a
 * return only for that purchase's key and within MAX_AGE_MS of its start. The accessors are
 * synchronized on this store, so a read never interleaves with a write.
 */
package billing;

import app.json.JsonMapper;
import app.settings2.PreferenceStore;
import app.util.Clock;

import com.zenledor.android.network.model.plans.PendingPurchase;

import java.security.SecureRandom;

/**
 * Keeps the one purchase the user started in the browser and has not resolved yet, so the
 * payment return link can be matched to it by its return key. Logging out drops it (run).
 */
public class PendingPurchaseStore {

    private static final String KEY = "pending_purchase";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int KEY_LENGTH = 32;
    /** A return older than this no longer matches the stored purchase. */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private final PreferenceStore prefs;
    private final Clock clock;
    private final JsonMapper json = new JsonMapper();

    public PendingPurchaseStore(PreferenceStore prefs, Clock clock) {
        this.prefs = prefs;
        this.clock = clock;
    }

    /** 32 letters and digits, the form the payment return link accepts. */
    public static String generateReturnKey(SecureRandom random) {
        StringBuilder key = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            // nextInt draws each character uniformly from the 62 letters and digits.
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public synchronized void save(PendingPurchase purchase) {
        prefs.putString(KEY, json.toJson(purchase));
    }

    /** The stored purchase, or null when there is none or it can't be read. */
    public synchronized PendingPurchase get() {
        PendingPurchase purchase = json.fromJson(prefs.getString(KEY), PendingPurchase.class);
        // A stored purchase without a return key is treated as none, since no key could ever match
        // it.
        return purchase != null && purchase.returnKey != null ? purchase : null;
    }

    public synchronized void clear() {
        prefs.remove(KEY);
    }

    /** True only for the stored purchase's own key, within a day of starting it. */
    public boolean isValidReturnKey(String key) {
        PendingPurchase purchase = get();
        // The age test is strict and uses the clock's milliseconds: for a purchase started at
        // 1000, a return at 86 401 000 is rejected.
        return key != null && purchase != null && key.equals(purchase.returnKey)
                && clock.now() - purchase.startedAt < MAX_AGE_MS;
    }

    /** Logout listener: a purchase started by the signed-out account is dropped. */
    public void run() {
        clear();
    }
}
