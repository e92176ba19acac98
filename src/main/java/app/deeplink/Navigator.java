/*
 * Static helpers that choose a screen for the current device type and start it. Each "...For"
 * method sends DeviceType.TV to a TV activity and every other type to the phone one. Helpers that
 * take a plain Context add FLAG_ACTIVITY_NEW_TASK when it is not an Activity and attach the slide
 * animation bundle. Plans and purchases first check the PURCHASE entitlement and fall back to a TV
 * handoff with RENEW when it is disabled.
 */
package app.deeplink;

import app.browse.BrowseQuery;

import app.tvgrid.TvGridArguments;

import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffLauncher;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenledor.android.DetailsActivity;
import com.zenledor.android.LoginActivity;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.WebViewActivity;
import com.zenledor.android.feature.catalog.CatalogActivity;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import com.zenledor.android.feature.purchases.PurchasesActivity;
import com.zenledor.android.feature.search.SearchActivity;
import com.zenledor.android.feature.tv.TvDetailsActivity;
import com.zenledor.android.feature.tv.TvLinksActivity;
import com.zenledor.android.feature.tv.TvMainActivity;
import com.zenledor.android.feature.tv.login.PairLoginActivity;

import java.util.Collections;

import container.AppContainer;

import entitlements.DeviceType;
import entitlements.Entitlements;

public abstract class Navigator {
    /**
     * The device type is read from AppContainer on every call, not cached.
     */
    private static DeviceType currentPlatform() {
        return AppContainer.getInstance().getDeviceType();
    }

    public static Class loginActivityFor(DeviceType p) {
        return  p == DeviceType.TV
           ? PairLoginActivity.class : LoginActivity.class;
    }

    public static Class mainActivityFor(DeviceType p) {
        return  p == DeviceType.TV
           ? TvMainActivity.class : MainActivity.class;
    }

    /**
     * On TV there is no separate search screen, so the main TV screen is returned.
     */
    public static Class searchActivityFor(DeviceType p) {
        return  p == DeviceType.TV
           ? TvMainActivity.class : SearchActivity.class;
    }

    public static Class detailsActivityFor(DeviceType p) {
        return  p == DeviceType.TV
           ? TvDetailsActivity.class : DetailsActivity.class;
    }

    public static Class linksActivityFor(DeviceType p) {
        return  p == DeviceType.TV
           ? TvLinksActivity.class : LinksActivity.class;
    }

    /**
     * Maps tab names to the TV main screen's tab keys: "archive" becomes "movies", and null or
     * unknown names such as "settings" become "home".
     */
    public static String mapTabName(String tab) {
        if (tab == null) {
            return "home";
        }
        return switch (tab) {
            case "genres" -> "genres";
            case "archive" -> "movies";
            case "profile" -> "profile";
            default -> "home";
        };
    }

    /**
     * "series" maps to the series tab, "genre" and "country" to the genres tab, and anything else,
     * including null, to movies.
     */
    public static String mapMediaTab(String mediaType) {
        if ("series".equals(mediaType)) {
            return "series";
        }
        if ("genre".equals(mediaType) || "country".equals(mediaType)) {
            return "genres";
        }
        return "movies";
    }

    public static BrowseQuery genreFilter(int genreId, String type) {
        return BrowseQuery.defaultFilter().toBuilder().setType(type).setGenres(Collections.singletonList(genreId)).build();
    }

    public static void openDetails(Context context, String type, String code) {
        openDetailsResume(context, type, code, false);
    }

    /**
     * The details screen reads the media type from "vType", the id from "id" and the resume flag
     * from "resume".
     */
    public static void openDetailsResume(Context context, String type, String code, boolean open) {
        Class<?> cls = detailsActivityFor(currentPlatform());
        Intent intent = new Intent(context, cls);
        intent.putExtra("resume", open);
        intent.putExtra("vType", type);
        intent.putExtra("id", code);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, animationBundle(context));
    }

    /**
     * On TV the preset name from TvGridArguments fills the subtitle slot; on other devices
     * CatalogRouteResolver builds the filter.
     */
    public static void openGenreOrCountry(Context context, String type, String code, String title) {
        if (currentPlatform() == DeviceType.TV) {
            TvGridArguments.TvPreset preset = TvGridArguments.resolvePreset(type, code);
            openTvCatalog(context, mapMediaTab(type), title, preset.presetName, preset.filter);
            return;
        }
        CatalogRouteResolver.CatalogRoute route = CatalogRouteResolver.routeFor(type, code);
        startWithAnimation(context, CatalogActivity.newIntent(context, title, route.kind, route.filter));
    }

    public static void openTitleCatalog(Context context, int id, String type, String label) {
        // A label of "series" picks the series noun and any other label the movie noun; the label
        // is also the filter's type, while type fills the title format.
        int noun = "series".equals(label) ? R.string.media_series : R.string.movie;
        openCatalog(context, context.getString(R.string.search_for_type, type, context.getString(noun)), null, genreFilter(id, label));
    }

    public static void openCatalog(Context context, String title, String subtitle, BrowseQuery filter) {
        if (currentPlatform() == DeviceType.TV) {
            // The TV tab follows the filter type: "series" opens the series tab and any other
            // value the movies tab.
            String tab = ("series".equals(filter.getType())) ? "series" : "movies";
            openTvCatalog(context, tab, title, subtitle, filter);
            return;
        }
        startWithAnimation(context, CatalogActivity.newIntent(context, title, subtitle, filter));
    }

    /**
     * Starts the login screen with the target as "return_target", not the target screen itself.
     */
    public static void openReturnTarget(Activity activity, Destination target) {
        activity.startActivity(LoginLauncher.loginIntent(activity, target));
        activity.overridePendingTransition(R.anim.v_slide_in_right, R.anim.v_hold);
    }

    public static void openMainScreen(Activity activity) {
        Intent intent = new Intent(activity, mainActivityFor(currentPlatform()));
        // The current screen is finished after the start, so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.v_slide_in_right, R.anim.v_hold);
        activity.finish();
    }

    public static void openHomeTab(Activity activity, String tab) {
        // Until the splash screen has navigated, the activity is only finished and no main screen
        // is started.
        if (!SplashScreenActivity.isNavigated()) {
            activity.finish();
            return;
        }
        boolean isTv = currentPlatform() == DeviceType.TV;
        // The TV main screen reads "tv_tab" with mapped names, while the phone main screen reads
        // "open_tab" with the tab name unchanged.
        String key = isTv ? "tv_tab" : "open_tab";
        String value = isTv ? mapTabName(tab) : tab;
        // CLEAR_TOP with SINGLE_TOP reuses an existing main screen instead of stacking a new one.
        activity.startActivity(new Intent(activity, mainActivityFor(currentPlatform())).putExtra(key, value).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.overridePendingTransition(R.anim.v_slide_in_right, R.anim.v_hold);
    }

    public static Intent profileIntent(Context context) {
        // Opens the profile tab with "open_request" set, reusing an existing main screen through
        // CLEAR_TOP and SINGLE_TOP.
        return new Intent(context, mainActivityFor(currentPlatform())).putExtra("open_tab", "profile").putExtra("open_request", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static void restartToSplash(Activity activity) {
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task by the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openPlans(Context context) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.PURCHASE)) {
            TvHandoffLauncher.launchHandoff(context, HandoffPurpose.RENEW, null);
            return;
        }
        // The current screen's destination is passed on to the plans screen when the context
        // implements HasDestination; otherwise home is used.
        Destination destination = context instanceof Destination.HasDestination ? ((Destination.HasDestination) context).getDestination() : Destination.home();
        if (!AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            // A logged-out user is sent to login with the subscription screen as return target,
            // not the destination computed above.
            startWithAnimation(context, LoginLauncher.loginIntent(context, Destination.forScreen(Destination.Screen.SUBSCRIPTION)).putExtra("return_open", true));
            return;
        }
        startWithAnimation(context, PlansActivity.createIntent(context, destination));
    }

    public static void openPurchases(Context context) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.PURCHASE)) {
            TvHandoffLauncher.launchHandoff(context, HandoffPurpose.RENEW, null);
            return;
        }
        boolean loggedIn = AppContainer.getInstance().getAuthStore().isLoggedIn();
        // Logged-out users get the plain login screen, without a return target.
        Class<?> activityClass = loggedIn ? PurchasesActivity.class : loginActivityFor(currentPlatform());
        startActivityClass(context, activityClass);
    }

    public static void startActivityClass(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, animationBundle(context));
    }

    public static void openUrl(Context context, String url) {
        // Null, empty and unsafe URLs are dropped without any message.
        if (url == null || url.isEmpty() || !ActionRouter.isSafeUrl(url)) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // NEW_TASK makes this work from any context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // If no app can handle the VIEW intent, the exception is caught and nothing further
        // happens.
        try {
            context.startActivity(intent, animationBundle(context));
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openWebView(Context context, String url) {
        // Only null and empty values are rejected here, and the URL is put into the "url" extra as
        // given.
        if (url == null || url.isEmpty()) {
            return;
        }
        startWithAnimation(context, new Intent(context, WebViewActivity.class).putExtra("url", url));
    }

    public static void openPlayStore(Context context, String packageName) {
        int flags = !(context instanceof Activity) ? Intent.FLAG_ACTIVITY_NEW_TASK : 0;
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)).addFlags(flags));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static Bundle animationBundle(Context context) {
        // A new bundle is built on each call, with the slide-in animation for the entering screen
        // and the hold animation for the leaving one.
        return ActivityOptions.makeCustomAnimation(context, R.anim.v_slide_in_right, R.anim.v_hold).toBundle();
    }

    private static void startWithAnimation(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, animationBundle(context));
    }

    private static void openTvCatalog(Context context, String tab, String title, String subtitle, BrowseQuery filter) {
        Bundle bundle = new Bundle();
        // TvGridArguments writes the title, subtitle and filter into the bundle, and the bundle's
        // extras are added to the intent next to "tv_tab".
        TvGridArguments.putArguments(bundle, title, subtitle, filter);
        startWithAnimation(context, new Intent(context, TvMainActivity.class).putExtra("tv_tab", tab).putExtras(bundle));
    }
}
