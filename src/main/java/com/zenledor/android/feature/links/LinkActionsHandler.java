/*
 * Carries out link decisions made by LinkActionRouter, which it creates with itself as listener.
 * It builds picker dialogs, checks that a link has a file URL and that any needed external app is
 * installed, and then downloads, opens, copies or plays the link. When an app is missing,
 * requireInstalled stores three retry callbacks and asks the host to handle it, and
 * onExternalAppResult later runs and clears them. Downloads on legacy storage without write
 * permission park the link until onPermissionResult resumes it. The download manager's callback
 * then chooses the snackbar, sometimes after an async check of downloaded episodes.
 */
package com.zenledor.android.feature.links;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.feature.downloads.DownloadItemFactory;
import com.zenledor.android.feature.downloads.DownloadSnackbars;
import com.zenledor.android.feature.downloads.DownloadsActivity;
import com.zenledor.android.feature.external.ExternalAppActivity;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import container.AppContainer;

import app.details2.ExternalPlayerLauncher;

import app.download2.DownloadEntity;

import externalapps.ExternalPlayers;
import externalapps.InstallChecker;

import app.links.DialogHelper;
import app.links.LinkItem;
import app.links.MediaItem;
import app.links.PlaybackOption;
import app.links.PlayerApp;
import app.links.SelectionHolder;
import app.links.ShareTarget;

import push.PushPermissionPrompt;

import app.downloads.storage.StorageKind;

/**
 * Handles what happens once a link is picked: downloading it in the app, sending it to ADM,
 * a browser or the clipboard, playing it in-app, in an external player or on a TV, and
 * prompting to install a missing external app.
 * <p>
 * Owns the {@link LinkActionRouter} and talks back to its host via {@link LinkActionsHost}.
 */
public final class LinkActionsHandler implements LinkActionRouter.LinkActionListener {

    /**
     * Host callbacks that LinkActionsHandler needs.
     */
    public interface LinkActionsHost {
        MediaItem getMediaItem();
        LinksViewState state();
        String getPosterUrl();
        void playOption(PlaybackOption option);
        /**
         * Called when a required external app is not installed; the three pending callbacks are
         * stored just before this call and wait for onExternalAppResult.
         */
        void onExternalPlayerSelected(PlayerApp player);
        /**
         * Receives the link from the missing-episodes snackbar's action.
         */
        void onDownloadRequested(LinkItem link);
        /**
         * Called after a picker choice and after a remembered choice is cleared.
         */
        void refresh();
    }

    private final Activity activity;
    private final LinkActionsHost host;
    private final ExternalPlayerLauncher externalOpener;
    private final TvLinkHandler tvLauncher;
    /**
     * Method reference used as the InstallChecker passed to every ExternalPlayers.isInstalled call
     * here.
     */
    private final InstallChecker installChecker = AppContainer.getInstance().getFeatureStore()::isPackageInstalled;
    private final LinkActionRouter actionRouter;

    /**
     * Set together by requireInstalled and cleared together by onExternalAppResult, so only the
     * latest install prompt's callbacks survive.
     */
    private Runnable pendingOnSuccess;
    private Runnable pendingOnOther;
    private Runnable pendingOnCancel;
    /**
     * Link waiting for the storage permission answer; onPermissionResult consumes it once.
     */
    private LinkItem pendingStorageLink;

    public LinkActionsHandler(Activity activity, LinkActionsHost host) {
        this.activity = activity;
        this.host = host;
        this.externalOpener = new ExternalPlayerLauncher(activity);
        this.tvLauncher = new TvLinkHandler(
                activity,
                AppContainer.getInstance().getTvSendRepository(),
                AppContainer.getInstance().getPreferenceStore()
        );
        // The router receives this handler as its listener, so its decisions come back into the
        // callbacks below.
        this.actionRouter = new LinkActionRouter(
                SelectionHolder.getInstance(),
                this,
                externalOpener.isDownloadEnabled(),
                externalOpener.isAutoPlayEnabled(),
                AppContainer.getInstance().getEntitlements()
        );
    }

    // ---- LinkActionRouter callbacks ----

    @Override
    public void showPlayerDialog(LinkItem link, List<PlayerApp> players) {
        List<OptionDialog.Option<PlayerApp>> options = new ArrayList<>(players.size());
        for (PlayerApp player : players) {
            // The last Option argument is true only for VLC or MX when they are not installed;
            // in-app and TV are never flagged.
            PlayerApp kind = toPlayerKind(player);
            options.add(new OptionDialog.Option<>(
                    player,
                    playerLabel(player),
                    playerIconRes(player),
                    kind != null && !ExternalPlayers.isInstalled(kind, installChecker)
            ));
        }
        // The answer goes through onPlayerChosen, so the remember flag reaches the router and the
        // host refreshes.
        OptionDialog.show(activity,
                activity.getString(R.string.select_player),
                buildSubtitle(link),
                options,
                (player, rememberChoice) -> onPlayerChosen(link, player, rememberChoice));
    }

    @Override
    public void performAction(ShareTarget target, LinkItem link) {
        if (!ensureLinkPlayable(link)) {
            return;
        }
        // Only ADM needs an installed app. Other targets pass null, for which requireInstalled
        // returns false at once.
        PlayerApp kind = target == ShareTarget.ADM ? PlayerApp.ADM : null;
        // If ADM is missing, the same action is retried after install and the action dialog
        // reopens on the OTHER result. On any result but INSTALLED, a remembered ADM choice is
        // forgotten.
        if (requireInstalled(kind,
                () -> onExternalRetry(target, link),
                () -> onCopyRetry(link),
                () -> clearExternalSelection(target))) {
            return;
        }
        switch (target) {
            case ADM:
                externalOpener.openInAdm(link.fileUrl);
                break;
            case BROWSER:
                externalOpener.openUrl(link.fileUrl);
                break;
            case COPY:
                TvLinkHandler.copyToClipboard(activity, link.fileUrl, R.string.download_link_copied);
                break;
            default:
                // The default branch covers APP and starts an in-app download, which goes through
                // the storage and permission checks of startDownload.
                startDownload(link);
                break;
        }
    }

    @Override
    public void showActionDialog(LinkItem link, List<ShareTarget> targets) {
        List<OptionDialog.Option<ShareTarget>> options = new ArrayList<>(targets.size());
        for (ShareTarget target : targets) {
            options.add(new OptionDialog.Option<>(
                    target,
                    actionLabel(target),
                    actionIconRes(target),
                    target == ShareTarget.ADM && !ExternalPlayers.isInstalled(PlayerApp.ADM, installChecker)
            ));
        }
        OptionDialog.show(activity,
                activity.getString(R.string.download_links),
                buildSubtitle(link),
                options,
                (target, rememberChoice) -> onActionChosen(link, target, rememberChoice));
    }

    @Override
    public void playInPlayer(PlayerApp player, LinkItem link) {
        PlayerApp kind = toPlayerKind(player);
        // Order matters: a link without a file URL is rejected with a toast before anything else.
        // For VLC or MX, the call stops silently when ExternalPlayerLauncher.isAvailable is false,
        // before any install prompt.
        if (!ensureLinkPlayable(link)) return;
        if (kind != null && !ExternalPlayerLauncher.isAvailable(activity)) return;
        // Retries the same player after install and reopens the player picker on OTHER. On any
        // result but INSTALLED, a remembered player is forgotten.
        if (requireInstalled(kind,
                () -> retryPlayer(player, link),
                () -> showPlayerPicker(link),
                () -> clearPlayerSelection(player))) {
            return;
        }
        switch (player) {
            // Reached for IN_APP and any player without its own case.
            default:
                openInAppPlayer(link);
                break;
            case VLC:
                ExternalPlayerLauncher.launch(activity, PlayerApp.VLC,
                        link.fileUrl, host.getMediaItem().title);
                break;
            case MX:
                ExternalPlayerLauncher.launch(activity, PlayerApp.MX,
                        link.fileUrl, host.getMediaItem().title);
                break;
            case TV:
                // TV needs no install check, since toPlayerKind maps it to null.
                tvLauncher.sendToTv(link);
                break;
        }
    }

    // ---- Public API ----

    void showOptions(LinkItem link) {
        actionRouter.showOptions(link);
    }

    void onExternalAppResult(ExternalAppActivity.ExternalAppResult result) {
        // Worked cases: INSTALLED runs only the success callback, and OTHER runs the cancel
        // callback and then the other one. Any other result runs only the cancel callback.
        Runnable onSuccess = result == ExternalAppActivity.ExternalAppResult.INSTALLED
                ? pendingOnSuccess : null;
        Runnable onOther = result == ExternalAppActivity.ExternalAppResult.OTHER
                ? pendingOnOther : null;
        Runnable onCancel = result == ExternalAppActivity.ExternalAppResult.INSTALLED
                ? null : pendingOnCancel;
        // The fields are cleared before any callback runs, so a callback that starts a new install
        // prompt keeps the callbacks it stores.
        pendingOnSuccess = null;
        pendingOnOther = null;
        pendingOnCancel = null;

        if (onCancel != null) {
            onCancel.run();
        }
        if (onSuccess != null) {
            onSuccess.run();
        } else if (onOther != null) {
            onOther.run();
        }
    }

    void onPermissionResult(int requestCode, int[] grantResults) {
        // 29 is the storage permission request code used by requestStoragePermission.
        if (requestCode != 29) return;
        // The pending link is taken and cleared whatever the answer, so a repeated result finds no
        // link and starts nothing.
        LinkItem link = pendingStorageLink;
        pendingStorageLink = null;
        // An empty grant array counts as a denial, and a grant with no pending link does nothing.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && link != null) {
            startDownload(link);
        } else if (!granted) {
            new ToastHelper(activity).showError(activity.getString(R.string.error_storage_permission_needed));
        }
    }

    // ---- Internal flow ----

    public void showPlayerOptions(LinkItem link) {
        // Entry point for playback; the router may play at once or call back into
        // showPlayerDialog.
        actionRouter.choosePlayer(link);
    }

    private boolean ensureLinkPlayable(LinkItem link) {
        if (link.hasFileUrl()) return true;
        new ToastHelper(activity).showError(activity.getString(R.string.error_link_not_ready));
        return false;
    }

    private void onExternalRetry(ShareTarget target, LinkItem link) {
        performAction(target, link);
    }

    private void onCopyRetry(LinkItem link) {
        showActionDialog(link, actionRouter.availableExternalOptions());
    }

    private void onPlayerChosen(LinkItem link, PlayerApp player, boolean rememberChoice) {
        // The router runs first, so any remembered choice is stored before the host refreshes.
        actionRouter.playWithChosen(link, player, rememberChoice);
        host.refresh();
    }

    private void onActionChosen(LinkItem link, ShareTarget target, boolean rememberChoice) {
        actionRouter.chooseExternal(link, target, rememberChoice);
        host.refresh();
    }

    private void retryPlayer(PlayerApp player, LinkItem link) {
        playInPlayer(player, link);
    }

    private void showPlayerPicker(LinkItem link) {
        showPlayerDialog(link, actionRouter.getPlayerOptions());
    }

    private void clearPlayerSelection(PlayerApp player) {
        clearSelectedPlayer(player);
    }

    private void clearExternalSelection(ShareTarget target) {
        clearSelectedExternal(target);
    }

    private boolean requireInstalled(PlayerApp player,
                                     Runnable onSuccess, Runnable onOther, Runnable onCancel) {
        // Returns true when the caller must stop because an install prompt was started. A null
        // player means no external app is needed.
        if (player == null || ExternalPlayers.isInstalled(player, installChecker)) {
            return false;
        }
        pendingOnSuccess = onSuccess;
        pendingOnOther = onOther;
        pendingOnCancel = onCancel;
        host.onExternalPlayerSelected(player);
        return true;
    }

    private void clearSelectedExternal(ShareTarget target) {
        // Cleared only when the remembered target is this one, so a different remembered choice
        // survives a cancelled install.
        if (SelectionHolder.getInstance().getSubtitle() == target) {
            SelectionHolder.getInstance().setSubtitle(null);
            host.refresh();
        }
    }

    private void clearSelectedPlayer(PlayerApp player) {
        if (SelectionHolder.getInstance().getLink() == player) {
            SelectionHolder.getInstance().setLink(null);
            host.refresh();
        }
    }

    // ---- Download outcome ----

    /**
     * Called once the download has been queued: shows the expiry notice or the matching
     * "download started" snackbar.
     */
    void onDownloadDecision(MediaItem item,
                            LinksViewState state,
                            LinkItem link,
                            boolean hasDub,
                            long conflictingId,
                            boolean singletonConflict) {
        // Skipped once the activity is finishing or destroyed, since the snackbars below attach to
        // its content view.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PushPermissionPrompt.maybeShowPrompt(activity);
        // A conflict shows the expiry notice for conflictingId instead of any download-started
        // snackbar.
        if (singletonConflict) {
            DownloadSnackbars.showSoonExpiry(activity, conflictingId);
            return;
        }
        // The downloaded-episodes check runs only for a dubbed series with at least two episodes
        // in state. Otherwise showInstallSnackbar gets hasDub as it is and no link.
        if (hasDub && item.isSeries() && state != null
                && state.episodes.size() >= 2) {
            // The list is taken now, so the callback uses this list rather than reading state
            // again.
            List<EpisodeDto> episodes = state.episodes;
            AppContainer.getInstance().getDownloadManager()
                    .getDownloadedEpisodeIds(item.seasonId, downloaded -> onEpisodesChecked(episodes,link, downloaded));
        } else {
            showInstallSnackbar(hasDub, null);
        }
    }

    /** Runs once the ids of the already downloaded episodes are known. */
    private void onEpisodesChecked(List<EpisodeDto> episodes,
                                   LinkItem link,
                                   Set<Long> downloadedIds) {
        // Checked again because the episode lookup answers later.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean anyMissing = false;
        // Example: episodes 101 and 102 with downloaded ids {101} make anyMissing true, so the
        // snackbar offers to download the link. With both downloaded, the dubbed started message
        // shows.
        for (EpisodeDto e : episodes) {
            if (!downloadedIds.contains(e.id)) anyMissing = true;
        }
        showInstallSnackbar(true, anyMissing ? link : null);
    }

    private void showInstallSnackbar(boolean hasDub, @Nullable LinkItem missingPersian) {
        View root = activity.findViewById(android.R.id.content);
        Snackbar snackbar;
        if (missingPersian != null) {
            snackbar = Snackbar.make(root,
                    R.string.download_missing_persian, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_view,
                            v -> openDownloads(v));
            // The action view's click listener is replaced after setAction, so tapping it
            // dismisses the snackbar and asks the host to download the link instead of opening
            // downloads. If the view is not found, the downloads action stays.
            View actionView = snackbar.getView().findViewById(R.id.snackbar_action);
            if (actionView != null) {
                actionView.setOnClickListener(v -> onSnackbarAction(snackbar, missingPersian, v));
            }
        } else {
            int msgRes = hasDub
                    ? R.string.download_started_with_dub
                    : R.string.download_started;
            snackbar = Snackbar.make(root, msgRes, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_view,
                            v -> openDownloads(v));
        }
        snackbar.show();
    }

    private void onSnackbarAction(Snackbar snackbar, LinkItem missingPersian, View v) {
        snackbar.dismiss();
        host.onDownloadRequested(missingPersian);
    }

    private void openDownloads(View v) {
        activity.startActivity(DownloadsActivity.createIntent(activity));
    }

    private void requestStoragePermission(LinkItem link) {
        // Request code 29 must match the check in onPermissionResult, which resumes the download
        // of this link.
        pendingStorageLink = link;
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                29);
    }

    private void startDownload(LinkItem link) {
        StorageKind storageKind = StorageKind.select(
                AppContainer.getInstance().getDownloadManager().getSettingsStore().getDownloadFolderUri(),
                Build.VERSION.SDK_INT);
        // Only legacy storage needs the runtime write permission. Without it, a confirm dialog
        // leads to the request and this method returns, to be called again from onPermissionResult
        // on a grant.
        if (storageKind == StorageKind.LEGACY
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showConfirmDialog(activity, () -> requestStoragePermission(link));
            return;
        }

        MediaItem item = host.getMediaItem();
        LinksViewState state = host.state();
        // Without state or a selected episode, the whole item is queued with episode number 0.
        EpisodeDto episode = state == null ? null : state.getSelectedEpisode();
        MediaItem nestedItem = episode == null ? item : item.withEpisodeId(episode.id);
        int episodeNumber = episode == null ? 0 : episode.number;
        SubtitlePrefs subtitlePrefs = new SubtitlePrefs(AppContainer.getInstance().getPreferenceStore());
        DownloadEntity download = DownloadItemFactory.fromQueueItem(
                link, nestedItem, episodeNumber, host.getPosterUrl(),
                state == null ? Collections.emptyList() : state.subtitles,
                subtitlePrefs.getSubtitleLanguageId(),
                System.currentTimeMillis());
        // The decision callback passes the item, state and link captured here, not fresh host
        // values.
        AppContainer.getInstance().getDownloadManager().startDownload(download,
                (hasDub, conflictingId, soonExpiry) -> onDownloadDecision(item,state, link,hasDub,conflictingId, soonExpiry));
    }

    // ---- Helpers ----

    private String playerLabel(PlayerApp player) {
        // VLC and MX use their enum display names; other players use string resources, with IN_APP
        // going through the default branch.
        switch (player) {
            case VLC: return PlayerApp.VLC.displayName;
            case MX:  return PlayerApp.MX.displayName;
            case TV:  return activity.getString(R.string.video_option_send_to_tv);
            default:  return activity.getString(R.string.video_option_in_app);
        }
    }

    private static int playerIconRes(PlayerApp player) {
        switch (player) {
            case TV:     return R.drawable.ic_tv_cast;
            case IN_APP: return R.drawable.ic_play;
            default:     return R.drawable.ic_play_triangle;
        }
    }

    static int playerNameRes(PlayerApp player) {
        switch (player) {
            case VLC: return R.string.settings_video_option_vlc;
            case MX:  return R.string.settings_video_option_mx;
            case TV:  return R.string.settings_video_option_send_to_tv;
            default:  return R.string.settings_video_option_in_app;
        }
    }

    /**
     * Only VLC and MX map to an installable app. IN_APP and TV give null, which skips the install
     * checks and the dialog flags.
     */
    private static PlayerApp toPlayerKind(PlayerApp player) {
        if (player == PlayerApp.VLC) return PlayerApp.VLC;
        if (player == PlayerApp.MX)  return PlayerApp.MX;
        return null;
    }

    private String actionLabel(ShareTarget target) {
        switch (target) {
            case BROWSER: return activity.getString(R.string.browser);
            case COPY:    return activity.getString(R.string.copy_link);
            case ADM:     return PlayerApp.ADM.displayName;
            // The default label covers APP, the in-app download.
            default:      return activity.getString(R.string.download_manager);
        }
    }

    private static int actionIconRes(ShareTarget target) {
        switch (target) {
            case BROWSER: return R.drawable.ic_globe;
            case COPY:    return R.drawable.ic_copy;
            case ADM:     return R.drawable.ic_download_arrow;
            default:      return R.drawable.ic_download_tray;
        }
    }

    static int actionNameRes(ShareTarget target) {
        switch (target) {
            case ADM:     return R.string.download_option_adm;
            case BROWSER: return R.string.download_option_browser;
            case COPY:    return R.string.download_option_copy;
            default:      return R.string.download_option_app;
        }
    }

    private void openInAppPlayer(LinkItem link) {
        LinksViewState state = host.state();
        // No state means nothing is played and no message is shown.
        if (state == null) {
            return;
        }
        EpisodeDto episode = state.getSelectedEpisode();
        int episodeNumber = episode == null ? 0 : episode.number;
        host.playOption(PlaybackOption.fromLink(activity, link, episodeNumber, state.subtitles));
    }

    private String buildSubtitle(LinkItem link) {
        // Example: resolution 1080p, size 1.2 GB and server 3 give "1080p · 1.2 GB · " followed by
        // the formatted server string. An empty resolution uses the unknown string, and an empty
        // or "-" size is left out.
        StringBuilder sub = new StringBuilder(link.resolution.isEmpty()
                ? activity.getString(R.string.links_unknown)
                : link.resolution);
        if (!link.size.isEmpty() && !"-".equals(link.size)) {
            sub.append(" · ").append(link.size);
        }
        sub.append(" · ").append(activity.getString(R.string.links_server_format, String.valueOf(link.serverId)));
        return sub.toString();
    }
}
