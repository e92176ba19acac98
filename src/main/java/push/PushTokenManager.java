/*
 * Keeps the device's push token registered with the backend. start clears two legacy topic
 * subscriptions once and then fetches a token; every token outcome goes through storeToken, which
 * migrates legacy settings, persists the token and the push_has_token flag, notifies a listener
 * when that flag changes, and calls api.register with the disabled categories. Token fetching,
 * topic handling and the legacy status sit behind interfaces, which create fills with
 * FcmTokenProvider and the "push" shared preferences.
 */
package push;

import app.api.PushRepository;
import app.network.ApiCallback;
import app.settings2.PreferenceStore;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushTokenManager {

    private final PushRepository api;
    private final PushSettings settings;
    private final PreferenceStore prefs;
    private final TokenFetcher tokenFetcher;
    private final TopicSubscriber topicSubscriber;
    private final NotificationStatusReader statusReader;
    private final int clientVersion;
    /**
     * storeToken reads it once into a local before the null check and the call.
     */
    private Runnable tokenChangedListener;

    public interface TokenFetcher {
        void fetch(TokenCallback callback);

        interface TokenCallback {
            void onNoToken();

            void onToken(String token);
        }
    }

    public interface TopicSubscriber {
        boolean unsubscribe(String topic);
    }

    public interface NotificationStatusReader {
        Boolean readStatus();
    }

    public PushTokenManager(final PushRepository api,
                            final PushSettings settings,
                            final PreferenceStore prefs,
                            final TokenFetcher tokenFetcher,
                            final TopicSubscriber topicSubscriber,
                            final NotificationStatusReader statusReader,
                            final int clientVersion) {
        this.api = api;
        this.settings = settings;
        this.prefs = prefs;
        this.tokenFetcher = tokenFetcher;
        this.topicSubscriber = topicSubscriber;
        this.statusReader = statusReader;
        this.clientVersion = clientVersion;
    }

    public static PushTokenManager create(final Context context,
                                          final PushRepository api,
                                          final PushSettings settings,
                                          final PreferenceStore prefs) {
        final Context appContext = context.getApplicationContext();
        // The same FcmTokenProvider serves as both token fetcher and topic subscriber.
        final FcmTokenProvider provider = new FcmTokenProvider(appContext);
        return new PushTokenManager(api, settings, prefs, provider, provider,
                () -> readNotificationStatus(appContext),
                10200);
    }

    /**
     * Returns null when no "status" key was ever written, which migrateLegacy treats as nothing to
     * migrate.
     */
    private static Boolean readNotificationStatus(final Context appContext) {
        final SharedPreferences prefs = appContext.getSharedPreferences(
                "push", Context.MODE_PRIVATE);
        return prefs.contains("status")
                ? Boolean.valueOf(prefs.getBoolean("status", true)) : null;
    }

    private void clearLegacyTopics() {
        if (prefs.getBoolean("push_legacy_topics_cleared")) return;
        // Every topic is tried even after a failure, since &= does not short-circuit; the done
        // flag is set only if all succeeded, so a failure retries the whole list on the next
        // start.
        boolean all = true;
        for (final String topic : legacyTopics) {
            all &= topicSubscriber.unsubscribe(topic);
        }
        if (all) {
            prefs.putBoolean("push_legacy_topics_cleared", true);
        }
    }

    private void restoreStoredToken() {
        // A null or empty stored token means nothing is re-registered and no listener fires.
        final String stored = prefs.getString("push_last_token");
        if (stored != null && !stored.isEmpty()) {
            storeToken(stored);
        }
    }

    private void storeToken(final String token) {
        // Called on every store, but a no-op after the first run.
        settings.migrateLegacy(statusReader.readStatus());
        final boolean hasToken = token != null && !token.isEmpty();
        if (hasToken) {
            prefs.putString("push_last_token", token);
        } else {
            prefs.remove("push_last_token");
        }
        // changed is true on the very first store and whenever token presence flips, e.g. a saved
        // token followed by null; replacing one non-empty token with another does not count.
        boolean changed = !prefs.contains("push_has_token")
                || prefs.getBoolean("push_has_token") != hasToken;
        prefs.putBoolean("push_has_token", hasToken);
        final Runnable listener = tokenChangedListener;
        if (changed && listener != null) {
            listener.run();
        }
        // Registration happens on every store, changed or not, and its result is ignored through
        // the empty callback.
        api.register(hasToken ? token : null,
                settings.getDisabledCategoryNames(), clientVersion,
                ApiCallback.empty());
    }

    public void updateToken(final String token) {
        // This path never clears the token: null or empty values are dropped here, unlike onToken
        // in fetchToken.
        if (token == null || token.isEmpty()) return;
        storeToken(token);
    }

    public void setTokenChangedListener(final Runnable listener) {
        tokenChangedListener = listener;
    }

    public void fetchToken() {
        // onToken stores whatever it gets, null included; onNoToken keeps the last stored token
        // and re-registers it.
        tokenFetcher.fetch(new TokenFetcher.TokenCallback() {
            @Override
            public void onToken(final String token) {
                storeToken(token);
            }

            @Override
            public void onNoToken() {
                restoreStoredToken();
            }
        });
    }

    public void start() {
        // Legacy topics are cleared before the token fetch starts.
        clearLegacyTopics();
        fetchToken();
    }

    private static final String[] legacyTopics = {
            "filmapp",
            "filmbaz"};
}
