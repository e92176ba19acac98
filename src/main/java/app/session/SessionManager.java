package app.session;

import app.network.StringSupplier;

import app.integrity.SecureStore;

import app.settings2.PreferenceStore;

import com.zenledor.android.network.model.ActiveStatusNew;
import com.zenledor.android.network.model.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Account and subscription state kept in a preference store. The session token and the
 * dedicated API base are kept in a secure store and cached after the first read.
 */
public class SessionManager implements StringSupplier {

    /** Legacy keys that are removed from the preference store at construction. */
    static final String[] sessionKeys = {"USER_TOKEN", "EMAIL_LOGIN", "PASS_LOGIN"};
    private final PreferenceStore columns;
    private final SecureStore prefs;
    private final Clock clock;
    /**
     * Guards sessionToken, apiBase and loaded. Every read and write of the secure-store cache
     * happens under it.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write, so a listener can add another listener while logout() is iterating without a
     * ConcurrentModificationException.
     */
    private final List<Runnable> logoutListeners = new CopyOnWriteArrayList<>();
    private String sessionToken;
    private String apiBase;
    private boolean loaded;

    public SessionManager(PreferenceStore columns, SecureStore prefs) {
        this(columns, prefs, System::currentTimeMillis);
    }

    public SessionManager(PreferenceStore columns, SecureStore prefs, Clock clock) {
        this.columns = columns;
        this.prefs = prefs;
        this.clock = clock;
        // Legacy session keys are dropped on every construction. Keys that are absent are skipped.
        for (String key : sessionKeys) {
            if (columns.contains(key)) {
                columns.remove(key);
            }
        }
    }

    public void addLogoutListener(Runnable listener) {
        logoutListeners.add(listener);
    }

    /**
     * Clears the stored subscription columns.
     */
    public void clearSubscriptionColumns() {
        String[] subscriptionColumns = new String[]{"SUBS_COLUMN_STATUS", "SUBS_COLUMN_PACKAGE_TITLE", "SUBS_COLUMN_EXPIRE_DATE", "SUBS_COLUMN_EXPIRE_TIME_ST", "SUBS_COLUMN_EXPIRE_TIME_INT"};
        for (String key : subscriptionColumns) {
            columns.remove(key);
        }
    }

    @Override
    public String get() {
        // A stored token is not returned while the LOGGED flag is false.
        if (prefs != null && isLoggedIn()) {
            return readSessionToken();
        } else {
            return null;
        }
    }

    public String getDedicatedApiBase() {
        SecureStore ssp = prefs;
        if (ssp == null) {
            return null;
        }
        synchronized (lock) {
            loadPreferences();
            // An empty stored base is reported as null, the same as a missing one.
            return apiBase != null && !apiBase.isEmpty() ? apiBase : null;
        }
    }

    public String getEmail() {
        return columns.getString("USER_COLUMN_EMAIL");
    }

    public String getExpireTime() {
        return columns.getString("SUBS_COLUMN_EXPIRE_TIME_ST");
    }

    public String getName() {
        return columns.getString("USER_COLUMN_NAME");
    }

    public String getPackageTitle() {
        return columns.getString("SUBS_COLUMN_PACKAGE_TITLE");
    }

    public String getUserId() {
        return columns.getString("USER_COLUMN_USER_ID");
    }

    public boolean hasUserId() {
        return !getUserId().isEmpty();
    }

    /**
     * Parses at most the first nine characters of the trimmed string as an int. Null or
     * non-numeric input yields 0 instead of a {@link NumberFormatException}.
     */
    static int parseIntOrZero(String expireTime) {
        if (expireTime == null) return 0;
        String trimmed = expireTime.trim();
        // Nine digits always fit in an int, so "2000000000" becomes "200000000" instead of
        // overflowing. A cut string that holds a non-digit still gives 0.
        String digits = trimmed.length() > 9 ? trimmed.substring(0, 9) : trimmed;
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean hasValidExpiry() {
        int expireTimeInt = columns.getInt("SUBS_COLUMN_EXPIRE_TIME_INT");
        // The clock value goes through the same nine-character cut. For example, the 13-digit
        // millisecond value 1234567890123 is compared as 123456789.
        return expireTimeInt > parseIntOrZero(String.valueOf(clock.now()));
    }

    public boolean isActive() {
        return "active".equals(columns.getString("SUBS_COLUMN_STATUS"));
    }

    public boolean isLoggedIn() {
        return columns.getBoolean("LOGGED");
    }

    public boolean isSubscribed() {
        return isActive() && hasValidExpiry();
    }

    public void logout() {
        columns.remove("USER_COLUMN_NAME");
        columns.remove("USER_COLUMN_EMAIL");
        columns.remove("USER_COLUMN_STATUS");
        columns.remove("USER_COLUMN_PROFILE_IMAGE_URL");
        columns.remove("USER_COLUMN_USER_ID");
        if (prefs != null) {
            // loaded stays true with both fields null, so later reads return null without going
            // back to the secure store.
            synchronized (lock) {
                prefs.remove("session_token");
                prefs.remove("dedicated_api_base");
                sessionToken = null;
                apiBase = null;
                loaded = true;
            }
        }
        clearSubscriptionColumns();
        columns.putBoolean("LOGGED", false);
        // Listeners run last, after LOGGED is false and the token is gone, so they see the
        // logged-out state.
        for (Runnable listener : logoutListeners) {
            listener.run();
        }
    }

    public boolean logoutIfStale() {
        // A true LOGGED flag with no usable token, or with no secure store, forces a full logout.
        // Returns true only in that case.
        if (isLoggedIn() && (prefs == null || readSessionToken() == null)) {
            logout();
            return true;
        }
        return false;
    }

    /**
     * Replaces the stored subscription with the given status. The expire time is stored both as
     * the original string and as an int; a missing or malformed expire time is stored as 0.
     */
    public void saveSubscription(ActiveStatusNew status) {
        clearSubscriptionColumns();
        columns.putString("SUBS_COLUMN_STATUS", emptyIfNull(status.getStatus()));
        columns.putString("SUBS_COLUMN_PACKAGE_TITLE", emptyIfNull(status.getPackageTitle()));
        columns.putString("SUBS_COLUMN_EXPIRE_DATE", emptyIfNull(status.getExpireDate()));
        columns.putString("SUBS_COLUMN_EXPIRE_TIME_ST", emptyIfNull(status.getexpire_Time()));
        // A missing or malformed expire time is stored as 0. hasValidExpiry() is then false for
        // any positive clock value.
        columns.putInt("SUBS_COLUMN_EXPIRE_TIME_INT", parseIntOrZero(status.getexpire_Time()));
    }

    /**
     * Stores the account and marks the session logged in. The session token is written to the
     * secure store, not to the plain preference columns.
     */
    public void saveSession(User user, String token, String dedicatedApiBase) {
        columns.putString("USER_COLUMN_NAME", emptyIfNull(user.getName()));
        columns.putString("USER_COLUMN_EMAIL", emptyIfNull(user.getEmail()));
        columns.putString("USER_COLUMN_STATUS", emptyIfNull(user.getStatus()));
        columns.putString("USER_COLUMN_PROFILE_IMAGE_URL", emptyIfNull(user.getImageUrl()));
        columns.putString("USER_COLUMN_USER_ID", emptyIfNull(user.getUserId()));
        if (prefs != null) {
            synchronized (lock) {
                // Loads the cache first so the loaded flag is set. A later load then does not
                // reread the store over the token assigned here.
                loadPreferences();
                prefs.put("session_token", token);
                this.sessionToken = token;
            }
        }
        // A null or blank base removes any base stored earlier.
        saveApiBase(dedicatedApiBase);
        // LOGGED is set only after the token and base are stored.
        columns.putBoolean("LOGGED", true);
    }

    public void saveApiBase(String dedicatedApiBase) {
        if (prefs == null) {
            return;
        }
        synchronized (lock) {
            loadPreferences();
            // The base is stored trimmed, and whitespace-only input counts as blank.
            if (dedicatedApiBase != null && !dedicatedApiBase.trim().isEmpty()) {
                prefs.put("dedicated_api_base", dedicatedApiBase.trim());
                apiBase = dedicatedApiBase.trim();
            } else {
                prefs.remove("dedicated_api_base");
                apiBase = null;
            }
        }
    }

    /**
     * Updates the stored profile fields without touching the token or the subscription block.
     */
    public void saveUserProfile(String name, String email, String imageUrl) {
        columns.putString("USER_COLUMN_NAME", emptyIfNull(name));
        columns.putString("USER_COLUMN_EMAIL", emptyIfNull(email));
        columns.putString("USER_COLUMN_PROFILE_IMAGE_URL", emptyIfNull(imageUrl));
    }

    /**
     * Reads the session token and the dedicated API base from the secure store once.
     */
    private void loadPreferences() {
        // The store is read at most once. After that, logout and the setters keep the cache
        // current.
        if (loaded || prefs == null) {
            return;
        }
        sessionToken = prefs.get("session_token");
        apiBase = prefs.get("dedicated_api_base");
        loaded = true;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private String readSessionToken() {
        synchronized (lock) {
            loadPreferences();
            String t = sessionToken;
            return t == null || t.isEmpty() ? null : sessionToken;
        }
    }

    /**
     * Time source in milliseconds; {@code System.currentTimeMillis()} by default.
     */
    public interface Clock {
        long now();
    }
}
