package app.details2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.network.DeepLinks;
import com.zenledor.android.R;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.feature.external.ExternalAppActivity;
import com.zenledor.android.utils.ToastHelper;
import container.AppContainer;

import java.util.ArrayList;
import java.util.List;

import app.links.PlayerApp;
import externalapps.ExternalPlayers;

/**
 * Hands URLs from the details page to Advanced Download Manager or to an
 * external viewer.
 */
public class ExternalPlayerLauncher extends app.player2.ExternalPlayerLauncher {
    private final Activity activity;
    private final AppSettings settings;

    public ExternalPlayerLauncher(Activity activity) {
        this.activity = activity;
        this.settings = AppContainer.getInstance().getAppSettings();
    }

    public boolean isAutoPlayEnabled() {
        return settings.isExternalDownload();
    }

    public boolean isDownloadEnabled() {
        return settings.isInternalDownload();
    }

    /**
     * Sends the file to Advanced Download Manager. When no ADM package is found,
     * the external app screen for ADM is opened instead.
     */
    public void openInAdm(String url) {
        PlayerApp admPlayer = PlayerApp.ADM;
        // A null result means no ADM package was found through the settings holder's package
        // lookup.
        String resolved = ExternalPlayers.resolvePackage(
            admPlayer,
            AppContainer.getInstance().getFeatureStore()::isPackageInstalled);
        // Without a package, no intent is sent; the user gets the ADM screen of the external app
        // page instead.
        if (resolved == null) {
            activity.startActivity(ExternalAppActivity.createIntent(activity, admPlayer));
            return;
        }
        // Candidates are tried in order and the first one that starts wins. A missing activity or
        // a refused launch moves on to the next candidate.
        for (Intent i : buildPlayerIntents(resolved, url)) {
            try {
                activity.startActivity(i);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // try next known activity variant
            }
        }
        // This is reached only when every candidate intent failed to start.
        new ToastHelper(activity).showError(activity.getString(R.string.adm_error_couldnt_open));
    }

    /** Opens a URL through DeepLinks when it handles it; otherwise with ACTION_VIEW. */
    public void openUrl(String rawUrl) {
        // DeepLinks gets the first chance. When it reports the URL as handled, no ACTION_VIEW
        // intent is started.
        if (DeepLinks.tryOpen(activity, rawUrl)) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)));
        activity.overridePendingTransition(R.anim.slide_in_left_enter, R.anim.slide_out_right_exit);
    }

    /** Candidate intents for the given ADM package, in the order they are tried. */
    private static List<Intent> buildPlayerIntents(String packageName, String url) {
        // The order is: editor activities, then VIEW as a package archive, then VIEW as video.
        // That gives four candidates up to API 32 and two above it.
        List<Intent> intents = new ArrayList<>();
        // The explicit editor activities are only tried up to API 32.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // The second class name is built from the resolved package, so a renamed ADM package
            // can still be reached.
            String[] classNames = {"com.dv.adm.AEditor", packageName + ".AEditor"};
            for (String className : classNames) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(packageName, className);
                // For editor activities, the URL travels as an extra rather than as the intent
                // data.
                intent.putExtra("com.dv.get.ACTION_LIST_ADD", url);
                intent.putExtra("com.dv.get.ACTION_LIST_OPEN", true);
                intents.add(intent);
            }
        }
        String[] mimeTypes = {"application/vnd.android.package-archive", "video/*"};
        for (String mimeType : mimeTypes) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Setting the package keeps the VIEW intents from resolving to any app other than the
            // resolved ADM package.
            intent.setPackage(packageName);
            intents.add(intent);
        }
        return intents;
    }
}
