/*
 * Turns an action string from a link or message, plus an optional code, URL and title, into a
 * screen launch. route first asks ShareResolver, keyed by the current entitlements, whether the
 * action is unavailable, handed off, or ignored; only otherwise does it switch on the lowercased
 * action. Screens that need an account go through startLoginFlow or a login intent that carries a
 * Destination and the "return_open" extra, so the login screen can go on to the target.
 * startIntent adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity and applies the
 * Navigator slide animation, as the Navigator helpers do.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zenledor.android.ProfileActivity;
import com.zenledor.android.R;
import com.zenledor.android.ReportsActivity;
import com.zenledor.android.WebViewActivity;
import com.zenledor.android.feature.affiliate.AffiliateActivity;
import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.feature.downloads.DownloadsActivity;
import com.zenledor.android.feature.support.SupportActivity;
import com.zenledor.android.utils.ShareUtils;
import com.zenledor.android.utils.ToastHelper;

import app.tv.handoff.HandoffMediaKeys;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffLauncher;

import container.AppContainer;

import pairing.PairCodeRules;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ActionRouter {
    /**
     * Null, empty, "nothing" and "dismiss" in any letter case are not actionable; for example
     * "Dismiss" gives false and "support" gives true. An unknown word such as "foo" still counts
     * as actionable here, although route's default case does nothing with it.
     */
    public static boolean isActionable(String action) {
        return !(action == null || action.isEmpty() || "nothing".equalsIgnoreCase(action) || "dismiss".equalsIgnoreCase(action));
    }

    /**
     * Case-insensitive match on "pair_tv" or "go"; a null action gives false because
     * equalsIgnoreCase returns false for null.
     */
    public static boolean isTvPairAction(String action) {
        return "pair_tv".equalsIgnoreCase(action) || "go".equalsIgnoreCase(action);
    }

    // Accepts only http(s) URLs that have something other than a slash right after the scheme.
    public static boolean isSafeUrl(String url) {
        if (url == null) {
            return false;
        }
        String value = url.trim().toLowerCase(Locale.ROOT);
        int schemeLength = value.startsWith("https://") ? "https://".length() : 0;
        if (value.startsWith("http://")) {
            schemeLength = "http://".length();
        }
        return (schemeLength <= 0 || value.length() <= schemeLength || value.charAt(schemeLength) == '/') ? false : true;
    }

    public static void route(Context context, String action, String code, String url, String title) {
        // A null action returns before the resolver runs, so nothing is launched.
        if (action == null) {
            return;
        }
        // The resolver's answer comes first, so an action it marks unavailable, handoff or ignore
        // never reaches the string cases below.
        ShareResolver match = ShareResolver.fromKey(AppContainer.getInstance().getEntitlements(), action);
        switch (match.kind) {
            case UNAVAILABLE:
                showUnavailable(context);
                return;
            case HANDOFF:
                TvHandoffLauncher.launchHandoff(context, match.handoffTarget, null);
                return;
            case IGNORE:
                return;
            default:
                // Cases are compared against the lowercased action, so "SUPPORT" and "support"
                // behave the same.
                String normalized = action.toLowerCase();
                switch (normalized) {
                    case "support":
                        startLoginFlow(context, Destination.Screen.SUPPORT, SupportActivity.class);
                        return;
                    case "external_browser":
                        // The URL must pass isSafeUrl and is handed on trimmed; Navigator.openUrl
                        // runs the same check again before starting a VIEW intent.
                        if (isSafeUrl(url)) {
                            Navigator.openUrl(context, url.trim());
                        } else {
                            Log.w("ActionRouter", "browser action ignored: unsafe url");
                        }
                        return;
                    case "pair_tv":
                        // For this action the code argument is the pair code, which
                        // routeDeviceCode validates.
                        routeDeviceCode(context, code);
                        return;
                    case "go":
                        // Here code holds a HandoffPurpose value and url carries an extra key that
                        // only the SPEEDTEST purpose reads.
                        routeAccount(context, HandoffPurpose.fromValue(code), url);
                        return;
                    case "tv":
                    case "movie":
                    case "tvseries":
                        // Login is forced only when the app settings make it mandatory and nobody
                        // is logged in; the return target is built from the action as given, not
                        // from its lowercased form.
                        if (AppContainer.getInstance().getAppSettings().isMandatoryLogin() && !AppContainer.getInstance().getAuthStore().isLoggedIn()) {
                            startIntent(context, LoginLauncher.loginIntent(context, Destination.createDetails(action, code, null)).putExtra("return_open", true));
                            return;
                        } else {
                            Navigator.openDetails(context, action, code);
                            return;
                        }
                    case "sub":
                        Navigator.openPlans(context);
                        return;
                    case "play":
                        // The url argument is used as the Play Store package name.
                        Navigator.openPlayStore(context, url);
                        return;
                    case "genre":
                    case "country":
                        // The lowercased action is passed, so the catalog code receives "genre" or
                        // "country" exactly.
                        Navigator.openGenreOrCountry(context, normalized, code, title);
                        return;
                    case "share":
                        ShareUtils.share(context, "");
                        return;
                    case "webview":
                        if (isSafeUrl(url)) {
                            // The WebView screen receives the trimmed URL under the "url" extra.
                            startIntent(context, new Intent(context, WebViewActivity.class).putExtra("url", url.trim()));
                            return;
                        } else {
                            Log.w("ActionRouter", "webview action ignored: unsafe url");
                            return;
                        }
                    case "downloads":
                        Navigator.startActivityClass(context, DownloadsActivity.class);
                        return;
                    case "devices":
                        startLoginFlow(context, Destination.Screen.DEVICES, DevicesActivity.class);
                        return;
                    case "affiliate":
                        startLoginFlow(context, Destination.Screen.AFFILIATE, AffiliateActivity.class);
                        return;
                    // Any other action ends here without a launch or a log.
                    default:
                        return;
                }
        }
    }

    /**
     * A logged-in user opens the screen directly; otherwise the login screen is started with that
     * screen as its return target and "return_open" set, so the login flow can continue to it.
     */
    private static void startLoginFlow(Context context, Destination.Screen screen, Class<?> activityClass) {
        if (AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            Navigator.startActivityClass(context, activityClass);
        } else {
            startIntent(context, LoginLauncher.loginIntent(context, Destination.forScreen(screen)).putExtra("return_open", true));
        }
    }

    /**
     * Maps a handoff purpose to a local screen. ACCOUNT, PASSWORD and DEACTIVATE all lead to the
     * profile screen; REQUEST, REPORT and RENEW start their screens without the login check that
     * the other account screens use.
     */
    private static void routeAccount(Context context, HandoffPurpose purpose, String extra) {
        if (purpose == null) {
            return;
        }
        switch (purpose) {
            case RENEW:
                Navigator.openPlans(context);
                return;
            case ACCOUNT:
            case PASSWORD:
            case DEACTIVATE:
                startLoginFlow(context, Destination.Screen.ACCOUNT, ProfileActivity.class);
                return;
            case REQUEST:
                startIntent(context, Navigator.profileIntent(context));
                return;
            case REPORT:
                Navigator.startActivityClass(context, ReportsActivity.class);
                return;
            case INVITE:
                startLoginFlow(context, Destination.Screen.AFFILIATE, AffiliateActivity.class);
                return;
            case DEVICES:
                startLoginFlow(context, Destination.Screen.DEVICES, DevicesActivity.class);
                return;
            case SUPPORT:
                startLoginFlow(context, Destination.Screen.SUPPORT, SupportActivity.class);
                return;
            case SPEEDTEST:
                // The extra string is decoded by HandoffMediaKeys into a media type and an id;
                // openLinks does nothing if either comes back null.
                openLinks(context, HandoffMediaKeys.mediaTypeFromKey(extra), HandoffMediaKeys.mediaIdFromKey(extra));
                return;
            default:
                return;
        }
    }

    /**
     * Only codes that pass PairCodeRules.isValid do anything. A logged-in user goes straight to
     * the devices screen with the code; otherwise the code is put into the Destination extras so
     * it is still there after login.
     */
    private static void routeDeviceCode(Context context, String code) {
        if (code != null && PairCodeRules.isValid(code)) {
            Intent intent;
            if (AppContainer.getInstance().getAuthStore().isLoggedIn()) {
                intent = DevicesActivity.intentWithCode(context, true, code);
            } else {
                Map<String, String> extras = new LinkedHashMap<>();
                extras.put("code", code);
                intent = LoginLauncher.loginIntent(context, new Destination(Destination.Screen.DEVICES, extras, null)).putExtra("return_open", true);
            }
            startIntent(context, intent);
        }
    }

    /**
     * Builds a details return target tagged "open_links" and opens it; the login screen comes
     * first only when login is mandatory and the user is logged out.
     */
    private static void openLinks(Context context, String mediaType, String mediaId) {
        if (mediaType != null && mediaId != null) {
            Destination returnTarget = Destination.createDetails(mediaType, mediaId, "open_links");
            startIntent(context, (AppContainer.getInstance().getAppSettings().isMandatoryLogin() && !AppContainer.getInstance().getAuthStore().isLoggedIn()) ? LoginLauncher.loginIntent(context, returnTarget).putExtra("return_open", true) : DestinationRouter.intentFor(context, returnTarget));
        }
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
     */
    private static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Every launch through this helper gets the same slide animation bundle from Navigator.
        context.startActivity(intent, Navigator.animationBundle(context));
    }

    /**
     * Activity contexts get the app's ToastHelper info style for the action_unavailable text.
     */
    private static void showUnavailable(Context context) {
        String message = context.getString(R.string.action_unavailable);
        if (context instanceof Activity) {
            new ToastHelper(context).showInfo(message);
        } else {
            // The plain Toast covers contexts that are not an Activity.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
