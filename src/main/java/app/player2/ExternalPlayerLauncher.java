/*
 * Hands a stream URL to an installed external video player app. showChooser asks the user to
 * confirm: the positive button goes straight to launch, and the negative button cancels the dialog
 * and runs the completion callback. launch first checks isAvailable, which needs the
 * external-player entitlement and a logged-in account. It then records an analytics event and
 * resolves the player's package through the feature store's installed-package check. With a
 * package it sends a VIEW intent to that package; without one it opens an in-app screen for that
 * player.
 */
package app.player2;

import entitlements.Entitlements;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.feature.external.ExternalAppActivity;
import com.zenledor.android.utils.ToastHelper;

import app.links.PlayerApp;
import externalapps.ExternalPlayers;

import container.AppContainer;

public abstract class ExternalPlayerLauncher {

    /**
     * The completion callback is not run on this path, only on cancel.
     */
    private static void onChooserSelected(Activity context, PlayerApp player, String url, String title, DialogInterface dialog, int which) {
        launch(context, player, url, title);
    }

    private static void onChooserCancelled(Runnable onComplete, DialogInterface dialog, int which) {
        dialog.cancel();
        onComplete.run();
    }

    /**
     * A disabled entitlement returns false silently; the error toast appears only when the feature
     * is enabled but nobody is logged in.
     */
    public static boolean isAvailable(Activity context) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.EXTERNAL_PLAYERS)) {
            return false;
        }
        if (AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            return true;
        }
        new ToastHelper(context).showError(context.getString(R.string.external_player_error_no_account));
        return false;
    }

    public static void showChooser(Activity context, PlayerApp player, String url, String title, Runnable onComplete) {
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.set_external_player_description, player.displayName)).setPositiveButton(R.string.external_players_update_permission, (dialog, which) -> onChooserSelected(context, player, url, title, dialog, which)).setNegativeButton(R.string.alert_cancel, (dialog, which) -> onChooserCancelled(onComplete, dialog, which)).create().show();
    }

    public static void launch(Activity context, PlayerApp player, String url, String title) {
        if (!isAvailable(context)) {
            return;
        }
        // Players other than ADM, MX and VLC are all reported under the single label "other".
        AnalyticsEvents.trackExternalPlayer(player == PlayerApp.ADM ? "adm" : player == PlayerApp.MX ? "mx" : player == PlayerApp.VLC ? "vlc" : "other");
        String packageName = ExternalPlayers.resolvePackage(player, AppContainer.getInstance().getFeatureStore()::isPackageInstalled);
        // When the installed-package check resolves nothing, the user is sent to the in-app screen
        // for that player and no VIEW intent is built.
        if (packageName == null) {
            context.startActivity(ExternalAppActivity.createIntent(context, player));
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(packageName);
        intent.putExtra("title", title);
        // MX gets an explicit HLS MIME type and a plain start. Every other player gets a
        // normalized URI and MIME type (scheme and type lowercased), a generic video type and
        // from_start=false, and is started for a result under request code 42.
        if (player == PlayerApp.MX) {
            intent.setDataAndType(Uri.parse(url), "application/x-mpegURL");
            context.startActivity(intent);
        } else {
            intent.setDataAndTypeAndNormalize(Uri.parse(url), "video/*");
            intent.putExtra("from_start", false);
            context.startActivityForResult(intent, 42);
        }
    }
}
