package app.links;

import android.app.Activity;

import entitlements.Entitlements;

import app.deeplink.Navigator;

import app.model.parcel.TitleInfo;

import app.ui2.ImageDialog;

import com.zenledor.android.R;
import com.zenledor.android.feature.watch.WatchActivity;
import com.zenledor.android.feature.watch.WatchRequest;

import container.AppContainer;

/**
 * Starts playback of a link
 *
 */
public abstract class PlaybackLauncher {

    /**
     * What tapping play should do
     *
     */
    public enum PlaybackAction {
        PLAY,
        OPEN_BROWSER,
        TV_UNAVAILABLE
    }

    static PlaybackAction chooseAction(final Entitlements entitlements, final boolean titleIsPremium) {
        // Non-premium titles always play, whatever the entitlements.
        if (!titleIsPremium) {
            return PlaybackAction.PLAY;
        }
        // Premium titles open in the browser only with the PURCHASE entitlement.
        return entitlements.isEnabled(Entitlements.Feature.PURCHASE)
                ? PlaybackAction.OPEN_BROWSER : PlaybackAction.TV_UNAVAILABLE;
    }

    /**
     * Opens the playback of a link
     *
     * @param activity a current alive UI
     * @param mediaData the media being played
     * @param selection the selected link
     * @param titleInfo the title being played
     */
    public static void launch(final Activity activity, final MediaItem mediaData,
                              final PlaybackOption selection, final TitleInfo titleInfo) {
        // Entitlements are read from the app container at launch time, not passed in by the
        // caller.
        switch (chooseAction(AppContainer.getInstance().getEntitlements(), titleInfo.premium)) {
            case OPEN_BROWSER:
                // fileUrl holds the link's file URL, as set by PlaybackOption.create.
                Navigator.openUrl(activity, selection.fileUrl);
                return;
            case TV_UNAVAILABLE:
                ImageDialog.showImageDialog(activity, R.drawable.banner_tv_premium_en,
                                    R.string.warningPremiumOnTv, R.string.warningPremiumOnTvAction, R.string.globalCancel,
                                            () -> {});
                return;
            default:
        }
        // A nonzero episode id overrides the media's episode id; otherwise mediaData is passed
        // unchanged.
        final MediaItem mediaItem = selection.hasEpisodeId() ? mediaData.withEpisodeId(selection.episodeId) : mediaData;
        activity.startActivity(WatchActivity.createIntent(activity, new WatchRequest(mediaItem, selection, titleInfo, WatchRequest.WatchMode.LINKS)));
    }
}
