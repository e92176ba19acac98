/*
 * Runs one bottom sheet where the user picks a quality link and some episodes of a season, then
 * either queues them as downloads or copies their file URLs. The static instance field lets only
 * one sheet exist; show sets it and onDismissed clears it. All selection, link and size data lives
 * in linkStore. Each async callback (the LinksLoader, the three DownloadManager lookups that
 * attach starts) and each user action changes linkStore or availableSpace, then calls refresh,
 * which redraws every view from that state. A download goes from startDownload, through an
 * optional storage-permission request, to queueDownloads, and finishes in onQueued, which closes
 * the sheet.
 */
package app.download;

import push.PushPermissionPrompt;

import app.api.DownloadManager;
import app.download2.DownloadEntity;
import app.downloads.storage.StorageKind;
import app.downloads.storage.StorageResolver;
import app.links.DialogHelper;
import app.links.LinkHandlerRegistry;
import app.links.MediaItem;
import app.network.LoadError;
import app.util.TextFormatter;

import download.DownloadRequest;

import container.AppContainer;

import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.feature.downloads.DownloadSnackbars;
import com.zenledor.android.feature.downloads.SizeFormatter;
import com.zenledor.android.feature.links.LinksApiImpl;
import com.zenledor.android.feature.speedtest.StoreSpeedLookup;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.List;
import java.util.Set;

/**
 * Quality-link-select + episode-selector download sheet: a bottom sheet with a row of quality chips,
 * an episode grid with selection, and an async links loader. Only one download sheet is open at a time.
 */
public final class DownloadSheet {

    /**
     * The one open sheet. It is read by onPermissionResult, which has no other way to reach the
     * sheet that asked for permission.
     */
    private static DownloadSheet instance;

    private final Activity activity;

    private final DownloadRequest params;
    private final Runnable onDismiss;
    private final BottomSheetDialogBuilder dialog;
    private final LinearLayout linksContainer;
    private final HorizontalScrollView linksScroll;
    private final View loadingContainer;
    private final TextView loadingMessage;
    private final View selectAllButton;
    private final LinearProgressIndicator progressBar;
    private final TextView selectedSizeText;
    private final SwitchCompat autoCheckBox;
    private final RecyclerView recycler;
    private final TextView spaceText;
    private final TextView downloadButton;
    private final TextView copyButton;

    private final PlaybackState linkStore;
    private final EpisodeListAdapter adapter;
    private final DownloadManager downloadManager = AppContainer.getInstance().getDownloadManager();
    private final LinksLoader loader;
    private final int columns;
    /**
     * True only while refresh sets the switch in code, so onToggleChanged does not treat that as a
     * user tap and select or clear every episode.
     */
    private boolean suppressToggle;
    /**
     * Set on dismissal. Async callbacks can still arrive after that, and refresh checks this flag
     * so they do not touch views that are gone.
     */
    private boolean closed;
    /**
     * Set once a batch is queued. It disables both buttons and makes startDownload return, so a
     * second tap cannot queue the same episodes again.
     */
    private boolean dataLoading;
    /**
     * Together with lastLinkCount, records what the chip row last scrolled to, so updateLinkViews
     * can re-center only when this changes.
     */
    private LinkSelector.LinkProfile lastSelected;
    private int lastLinkCount;
    /**
     * -1 means the free space is not known yet. SpaceInfo treats any negative free value as
     * unknown.
     */
    private long availableSpace = -1L;
    /**
     * Download entities already built before the permission request. They are kept here until
     * onPermissionResult either queues them or drops them.
     */
    private java.util.List pendingPermissionDownload;

    private DownloadSheet(Activity activity, DownloadRequest params, Runnable onDismiss) {
        this.activity = activity;
        this.params = params;
        this.onDismiss = onDismiss;
        // The value is clamped to at least 1 so the grid has a valid span count and
        // updateListHeight never divides by zero.
        this.columns = Math.max(1, activity.getResources().getInteger(R.integer.download_sheet_columns));
        // title() reads params, so params must be assigned before this line.
        this.dialog = BottomSheetDialogBuilder.create(activity, title());
        View content = dialog.inflateCustom(R.layout.sheet_download_episodes);
        View footer = dialog.inflateBottom(R.layout.sheet_download_footer);
        this.linksContainer = content.findViewById(R.id.links_container);
        this.linksScroll = content.findViewById(R.id.links_scroll);
        // Re-center the selected chip when the chip row's width changes.
        linksContainer.addOnLayoutChangeListener(this::onLayoutChanged);
        this.loadingContainer = content.findViewById(R.id.loading_container);
        this.loadingMessage = content.findViewById(R.id.loading_message);
        this.selectAllButton = content.findViewById(R.id.select_all_button);
        this.progressBar = content.findViewById(R.id.progress_bar);
        this.selectedSizeText = content.findViewById(R.id.selected_size_text);
        this.autoCheckBox = content.findViewById(R.id.auto_check_box);
        this.recycler = content.findViewById(R.id.recycler);
        this.spaceText = content.findViewById(R.id.space_text);
        this.downloadButton = footer.findViewById(R.id.download_button);
        this.copyButton = footer.findViewById(R.id.copy_button);
        // Holds the links state, the profiles, the rows, the selection and the sizes. refresh
        // reads everything it shows from here.
        this.linkStore = new PlaybackState(params.config, LinkHandlerRegistry.getFilterSelection(), new StoreSpeedLookup(AppContainer.getInstance().getSpeedResultStore()));
        // A tap on a grid cell passes that episode's id to onSourceSelected, which toggles it.
        this.adapter = new EpisodeListAdapter(this::onSourceSelected);

        recycler.setLayoutManager(new GridLayoutManager(activity, columns));
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);

        this.loader = new LinksLoader(new LinksApiImpl(AppContainer.getInstance().getLinksRepository()), params.item.id,
                params.item.seasonId, new LinksLoader.LoaderCallback() {
                    @Override
                    public void onNoLinks() {
                        // With no links there is nothing to show, so the sheet closes and the
                        // caller's onDismiss runs.
                        dialog.dismiss();
                        onDismiss.run();
                    }

                    @Override
                    public void onError(LoadError error) {
                        // On error the sheet closes and a toast is shown, but onDismiss is not run
                        // here.
                        dialog.dismiss();
                        new ToastHelper(activity).showError(activity.getString(R.string.domain_change_retry));
                    }

                    @Override
                    public void onStateChanged(EpisodeLinksState state) {
                        // Every new links state replaces the stored one and is redrawn right away,
                        // so progress and chips update as episodes load.
                        linkStore.setLinksState(state);
                        refresh();
                    }
                });

        selectAllButton.setOnClickListener(this::onSelectAllClick);
        autoCheckBox.setOnCheckedChangeListener((button, checked) -> onToggleChanged(button, checked));
        downloadButton.setOnClickListener(this::onDownloadClick);
        copyButton.setOnClickListener(this::onCopyClick);
        copyButton.setVisibility(AppContainer.getInstance().getAppSettings().isExternalDownload() ? View.VISIBLE : View.GONE);
        dialog.setDismissListener(this::onDismissed);
    }

    /**
     * This button is visible only when some episodes are unlocked and all links are loaded (see
     * updateProgress).
     */
    private void onSelectAllClick(View v) {
        loader.refreshUnlocked();
    }

    private void onToggleChanged(CompoundButton b, boolean on) {
        if (!suppressToggle) {
            // A user flip selects or clears all episodes at once.
            linkStore.setAllSelected(on);
            refresh();
        }
    }

    private void onDownloadClick(View v) {
        startDownload();
    }

    private void onCopyClick(View v) {
        copyLinks();
    }

    private void onDismissed() {
        // Set first so any refresh triggered while cancelling is ignored.
        closed = true;
        loader.cancelAll();
        // Clears the slot only if it still points to this sheet, so a newer sheet opened meanwhile
        // is not unregistered.
        if (instance == this) {
            instance = null;
        }
    }

    private void requestStoragePermission(java.util.List items) {
        pendingPermissionDownload = items;
        // Request code 31 must match the check in onPermissionResult.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 31);
    }

    private void onLinkClick(LinkSelector.LinkProfile profile, View link) {
        linkStore.selectProfile(profile);
        refresh();
    }

    private void onSelectionChanged(Set downloadedIds) {
        linkStore.setDownloadedIds(downloadedIds);
        refresh();
    }

    private void onFileChanged(DownloadEntity entity) {
        // Null means no existing download was found, so there is nothing to apply.
        if (entity == null) return;
        linkStore.applyDownload(entity.linkId, entity.resolution);
        refresh();
    }

    private void onSourceChanged(StorageResolver.VolumeStats stats, boolean isInitialized, String source, boolean storageAlreadySet) {
        // A null stats result leaves the space unknown (-1) instead of zero.
        availableSpace = stats == null ? -1L : stats.freeBytes;
        refresh();
    }

    private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
        // Acts only when the width changes. Posting defers the scroll until the layout pass has
        // ended, when child positions are final.
        if (r - l != orr - ol) {
            linksScroll.post(this::scrollToSelected);
        }
    }

    private void onSourceSelected(long episodeId) {
        linkStore.toggleEpisode(episodeId);
        refresh();
    }

    private void startDownload() {
        // Nothing is done while the store says no download is possible or while a batch is already
        // being queued.
        if (!linkStore.canDownload() || dataLoading) return;
        long now = System.currentTimeMillis();
        // Select the links: every selected episode that has a quality link.
        java.util.List rows = linkStore.getRows();
        // The same timestamp serves as both the batchId value and the base createdAt.
        java.util.List selected = DownloadItems.buildDownloads(rows, linkStore.getSelectedIds(), params.item,
                params.posterUrl, new com.zenledor.android.core.config.SubtitlePrefs(AppContainer.getInstance().getPreferenceStore()).getSubtitleLanguageId(), now, now);
        // Empty when no selected episode is available, for example when every selected row lacks a
        // link.
        if (selected.isEmpty()) return;
        // Legacy storage needs the broad write permission before queuing.
        if (StorageKind.select(downloadManager.getSettingsStore().getDownloadFolderUri(), Build.VERSION.SDK_INT) == StorageKind.LEGACY
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns without queuing; the entities reach the queue only if onPermissionResult
            // later reports a grant.
            DialogHelper.showConfirmDialog(activity, () -> requestStoragePermission(selected));
            return;
        }
        queueDownloads(selected);
    }

    private void copyLinks() {
        if (!linkStore.canDownload()) return;
        // One file URL per selected available episode. For three episodes the clipboard gets three
        // lines and the toast shows 3.
        java.util.List names = DownloadItems.selectedNames(linkStore.getRows(), linkStore.getSelectedIds());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies nothing and shows no toast when the clipboard service is missing or nothing is
        // selected.
        if (clipboard == null || names.isEmpty()) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("moviehub", TextUtils.join("\n", names)));
        new ToastHelper(activity).showSuccess(activity.getString(R.string.copy_message, TextFormatter.formatNumber(names.size())));
    }

    /** Queues the downloads held for a pending storage-permission request; does nothing while no sheet is open. */
    public static void onPermissionResult(int requestCode, int[] grantResults) {
        DownloadSheet sheet = instance;
        // Ignores other request codes, results that arrive after the sheet closed, and results
        // with nothing pending.
        if (requestCode != 31 || sheet == null || sheet.pendingPermissionDownload == null) return;
        java.util.List pending = sheet.pendingPermissionDownload;
        // Cleared before queuing so a repeated result cannot queue the same batch twice.
        sheet.pendingPermissionDownload = null;
        // An empty grantResults array, as for a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sheet.queueDownloads(pending);
        } else {
            new ToastHelper(sheet.activity).showError(sheet.activity.getString(R.string.error_permission_denied));
        }
    }

    private void refresh() {
        // Dismissal can come before late callbacks, and their refresh must not touch the closed
        // dialog.
        if (closed) return;
        EpisodeLinksState data = linkStore.getLinksState();
        updateProgress(data);
        updateLinkViews();
        int selectedCount = linkStore.getSelectedCount();
        selectedSizeText.setText(activity.getString(R.string.selected_total_size, TextFormatter.formatNumber(selectedCount)));
        // Guard flags around a programmatic change; without them the listener would call
        // setAllSelected and refresh again from inside refresh.
        suppressToggle = true;
        autoCheckBox.setChecked(linkStore.isAllSelected());
        suppressToggle = false;
        // The switch is disabled when no row has a downloadable link.
        autoCheckBox.setEnabled(hasDownloadableLink());
        adapter.setData(linkStore.getRows(), linkStore.getSelectedIds(), data);
        // Resizes the grid to the current row count after the adapter gets its new data.
        updateListHeight(linkStore.getRows().size());
        updateSpaceText(data, selectedCount);
        // Copy and download share one readiness rule: the store allows a download and no batch is
        // in flight.
        boolean isPrepared = linkStore.canDownload() && !dataLoading;
        downloadButton.setEnabled(isPrepared);
        downloadButton.setAlpha(isPrepared ? 1.0f : 0.45f);
        // With zero selected the button asks the user to choose. Otherwise the wording depends on
        // whether downloads run inside the app or go to an external downloader, and it includes
        // the count.
        downloadButton.setText(selectedCount == 0
                ? activity.getString(R.string.select_episodes_to_download)
                : activity.getString(AppContainer.getInstance().getAppSettings().isInternalDownload() ? R.string.start_downloading : R.string.start_sending_to_idm, TextFormatter.formatNumber(selectedCount)));
        copyButton.setEnabled(isPrepared);
        copyButton.setAlpha(isPrepared ? 1.0f : 0.45f);
    }

    private void updateLinkViews() {
        java.util.List links = linkStore.getProfiles();
        LayoutInflater inflater = dialog.getInflater();
        // Chip views are reused: the row grows or shrinks to match the profile count, then chip i
        // is rebound to profile i. scrollToSelected relies on this index match.
        while (linksContainer.getChildCount() < links.size()) {
            linksContainer.addView(inflater.inflate(R.layout.item_link_chip, linksContainer, false));
        }
        while (linksContainer.getChildCount() > links.size()) {
            linksContainer.removeViewAt(linksContainer.getChildCount() - 1);
        }

        // The same formatted episode count is passed to every chip's label.
        String avgSizeLabel = TextFormatter.formatNumber(linkStore.getEpisodeCount());
        for (int i = 0; i < links.size(); i++) {
            LinkSelector.LinkProfile link = (LinkSelector.LinkProfile) links.get(i);
            TextView chip = (TextView) linksContainer.getChildAt(i);
            String label = activity.getString(R.string.quality_format, qualityLabel(link.type), link.label);
            chip.setText(activity.getString(R.string.quality_size_format, label, TextFormatter.formatNumber(link.rank), avgSizeLabel));
            chip.setSelected(link.equals(linkStore.getSelectedProfile()));
            // The listener is replaced on each refresh so it always holds the current profile for
            // this position.
            chip.setOnClickListener(v -> onLinkClick(link, v));
        }
        // Re-center the selection only when it — or the set — actually changed, never on every
        // refresh, so it doesn't keep snapping the quality row back to the selected link.
        LinkSelector.LinkProfile selected = linkStore.getSelectedProfile();
        // Example: the first refresh has 0 links and no selection, so nothing scrolls. When 4
        // links arrive the count changes and the row scrolls once. Later refreshes with the same 4
        // links and the same selection do not scroll.
        if (links.size() != lastLinkCount || (selected != null && !selected.equals(lastSelected))) {
            lastLinkCount = links.size();
            lastSelected = selected;
            linksScroll.post(this::scrollToSelected);
        }
    }

    private void updateProgress(EpisodeLinksState data) {
        // No state yet: show an indeterminate bar and hide select-all until the loader reports.
        if (data == null) {
            loadingContainer.setVisibility(View.VISIBLE);
            loadingMessage.setText(R.string.loading_all_qualities);
            selectAllButton.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
            return;
        }
        int totalCount = data.episodes.size();
        int resolvedCount = 0;
        for (EpisodeRowBuilder.EpisodeRow row : linkStore.getRows()) {
            if (data.isUnlocked(row.episode.id)) {
                resolvedCount++;
            }
        }
        // The loading panel stays visible while links are still incomplete or while some episodes
        // are unlocked.
        boolean results = !data.hasAllLinks() || resolvedCount > 0;
        loadingContainer.setVisibility(results ? View.VISIBLE : View.GONE);
        if (!results) return;
        // Example: episodeCount() 3 and 2 unlocked rows out of 10 episodes gives 5 of 10, so the
        // bar is at 5*100/10 = 50.
        int progressCount = data.episodeCount() + resolvedCount;
        loadingMessage.setText(activity.getString(R.string.loaded_episodes_of, TextFormatter.formatNumber(progressCount), TextFormatter.formatNumber(totalCount)));
        selectAllButton.setVisibility(resolvedCount > 0 && data.hasAllLinks() ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(false);
        // With zero episodes the bar shows 100 instead of dividing by zero.
        progressBar.setProgressCompat(totalCount == 0 ? 100 : progressCount * 100 / totalCount, true);
    }

    private void updateSpaceText(EpisodeLinksState data, int selectedCount) {
        // The NO_LINKS state needs a loaded state with all links fetched. Without it, an empty
        // profile list still counts as loading.
        SpaceInfo space = SpaceInfo.create(data != null && data.hasAllLinks(), linkStore.getProfiles().isEmpty(),
                selectedCount, linkStore.getTotalSize(), availableSpace);
        String countString = TextFormatter.formatNumber(space.count);
        spaceText.setTextColor(ContextCompat.getColor(activity,
                space.status == SpaceInfo.SpaceStatus.NO_SPACE ? R.color.error : R.color.icon_secondary));
        switch (space.status) {
            case NO_LINKS:
                spaceText.setText(R.string.no_available_qualities);
                break;
            case NO_SPACE:
                spaceText.setText(activity.getString(R.string.space_needed, formatSize(space.size), formatSize(space.free)));
                break;
            case SIZE_AND_FREE:
                spaceText.setText(activity.getString(R.string.space_count_size_and_free, countString, formatSize(space.size), formatSize(space.free)));
                break;
            case SIZE_ONLY:
                spaceText.setText(activity.getString(R.string.space_count_and_size, countString, formatSize(space.size)));
                break;
            case FREE_ONLY:
                spaceText.setText(activity.getString(R.string.space_count_and_free, countString, formatSize(space.free)));
                break;
            // Reached for COUNT_ONLY, when neither the selected size nor the free space is known.
            default:
                spaceText.setText(activity.getString(R.string.space_count_only, countString));
        }
    }

    /** Scrolls the chip row so that {@code child} is fully visible, with an 8dp margin. */
    private void scrollToView(View child) {
        if (child != null && !closed) {
            int width = linksScroll.getWidth();
            int scrollX = linksScroll.getScrollX();
            int margin = Math.round(activity.getResources().getDisplayMetrics().density * 8.0f);
            // Past the right edge, the chip's right edge plus the margin is aligned to the view's
            // right edge, capped at the row's end. Example: view width 300, chip right 420,
            // density 2 (margin 16) gives scrollTo(136) if the row is wide enough. A chip already
            // in view is not scrolled.
            if (child.getRight() > scrollX + width) {
                linksScroll.scrollTo(Math.min(child.getRight() + margin - width, linksContainer.getWidth() - width), 0);
            } else if (child.getLeft() < scrollX) {
                // Past the left edge, the chip is aligned with the margin on its left, never
                // before 0.
                linksScroll.scrollTo(Math.max(0, child.getLeft() - margin), 0);
            }
        }
    }

    private void scrollToSelected() {
        LinkSelector.LinkProfile selected = linkStore.getSelectedProfile();
        // A selection that is missing from the profile list gives -1, and nothing scrolls.
        int selectedIndex = selected == null ? -1 : linkStore.getProfiles().indexOf(selected);
        if (selectedIndex >= 0) {
            scrollToView(linksContainer.getChildAt(selectedIndex));
        }
    }

    /** Shows the sheet unless one is already open or the activity is going away. */
    public static void show(Activity activity, DownloadRequest params, Runnable onDismiss) {
        // Also refuses a finishing or destroyed activity, since the dialog could not be shown
        // there.
        if (instance != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Assigned before attach so onPermissionResult and the instance check in onDismissed can
        // see this sheet once callbacks start.
        instance = new DownloadSheet(activity, params, onDismiss);
        instance.attach();
    }

    private static String formatSize(long bytes) {
        // The size string is wrapped for an RTL context, so a value like a number plus a unit
        // keeps its order inside right-to-left text.
        return BidiFormatter.getInstance(true).unicodeWrap(SizeFormatter.formatBytes(bytes));
    }

    private void updateListHeight(int episodeCount) {
        float dp = activity.getResources().getDisplayMetrics().density;
        // Ceiling division: 10 episodes in 3 columns gives 4 rows.
        int rows = (episodeCount + columns - 1) / columns;
        int natural = Math.round(50 * rows * dp);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int minPane = Math.round(50 * dp);
        int maxPane = Math.round(0.42f * screenHeight);
        // Example: 4 rows at density 2 is 400px. On a 2000px screen the limit is 840px and the
        // minimum is 100px, so the height is 400. The height is set only when it changes, to avoid
        // an extra layout pass.
        int target = Math.max(minPane, Math.min(natural, maxPane));
        ViewGroup.LayoutParams lp = recycler.getLayoutParams();
        if (lp.height != target) {
            lp.height = target;
            recycler.setLayoutParams(lp);
        }
    }

    private void attach() {
        // The dialog is shown and drawn in its loading state (null links state) before the loader
        // and the lookups start filling it.
        dialog.show();
        refresh();
        loader.load();
        downloadManager.getDownloadedEpisodeIds(params.item.seasonId, this::onSelectionChanged);
        downloadManager.findDownloadAsync("tvseries", params.item.id, entity -> onFileChanged(entity));
        downloadManager.fetchSubtitleInfo(this::onSourceChanged);
    }

    private CharSequence title() {
        MediaItem item = params.item;
        // A positive season number picks the numbered title; otherwise the season title is used.
        return item.seasonNumber > 0
                ? activity.getString(R.string.download_episode_title, TextFormatter.formatNumber(item.seasonNumber), item.title)
                : activity.getString(R.string.download_episode_title_named, item.seasonTitle, item.title);
    }

    private void queueDownloads(java.util.List downloads) {
        // Set before startBatch so refresh disables both buttons for the whole time the batch is
        // queued.
        dataLoading = true;
        refresh();
        downloadManager.startBatch(downloads, this::onQueued);
    }

    /**
     * True when at least one row can be downloaded. This controls whether the select-all switch is
     * enabled.
     */
    private boolean hasDownloadableLink() {
        for (EpisodeRowBuilder.EpisodeRow row : linkStore.getRows()) {
            if (row.isAvailable()) return true;
        }
        return false;
    }

    private String qualityLabel(app.links.LinkItem.LinkKind kind) {
        int resource;
        switch (kind) {
            case DUBBED:
                resource = R.string.quality_dubbed;
                break;
            case SOFTSUB:
                resource = R.string.quality_soft_subtitle;
                break;
            case HARDSUB:
                resource = R.string.quality_hard_subtitle;
                break;
            case DUB_AUDIO:
                resource = R.string.quality_dub_audio;
                break;
            // Any other link kind gets the base quality label.
            default:
                resource = R.string.quality_base;
                break;
        }
        return activity.getString(resource);
    }

    private void onQueued(int queued, int duplicates, boolean missingStorage, long freeSpace) {
        // Closes first. Then, if the activity is going away, it skips the snackbar and the push
        // prompt, which both need a live activity.
        dialog.dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        DownloadSnackbars.showDownloadStatus(activity, queued, duplicates, missingStorage, freeSpace);
        // The push prompt is offered only when at least one download was really queued, not when
        // all were duplicates.
        if (queued > 0) {
            PushPermissionPrompt.maybeShowPrompt(activity);
        }
    }
}
