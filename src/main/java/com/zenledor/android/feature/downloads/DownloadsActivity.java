/*
 * Runs the downloads screen: a two-column list of downloads with filter chips, a search bar, three
 * dismissible banners and a storage status panel. onCreate wires the views, builds the adapter
 * over a DownloadsDataSource and observes the ViewModel results and the manager's new-count
 * LiveData; each emission updates the list, the title subtitle, the chip counts and the banners.
 * onResume refreshes storage and folder information asynchronously and may check subscription
 * status. Row taps and action sheet choices are routed to DownloadManager calls or to confirmation
 * dialogs. The banner visibility in updateControls depends on pendingCount, hasQuotaFailure,
 * storageBlocked and three static dismissal flags.
 */
package com.zenledor.android.feature.downloads;

import push.PushPermissionPrompt;

import app.api.DownloadManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.lifecycle.ViewModelProvider;

import app.deeplink.Navigator;
import folder.FolderGrant;
import folder.FolderPermissionHelper;
import app.download2.DownloadEntity;
import app.downloads.storage.StorageResolver;
import app.downloads.storage.StorageUnits;
import app.downloads.storage.StorageUtils;
import app.downloads.storage.VolumeType;
import app.links.PlayerApp;
import externalapps.ExternalPlayers;
import app.network.ApiCallback;
import app.network.LoadError;
import schedule.NetworkGate;
import schedule.TimeWindow;
import schedule.WaitFormatter;
import app.ui.binding.LabelRowBinding;
import app.ui.binding.SearchScreenBinding;
import app.ui2.BaseActivity;
import app.ui2.DialogHelper;
import app.util.TextFormatter;
import container.AppContainer;
import grid.ColumnLayouts;

import com.zenledor.android.R;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.feature.external.ExternalAppActivity;
import com.zenledor.android.feature.watch.WatchActivity;
import com.zenledor.android.network.model.ActiveStatusNew;
import com.zenledor.android.network.model.config.SubtitleLanguageDto;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.chip.Chip;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Downloads screen with filters, search and storage status. */
public final class DownloadsActivity extends BaseActivity implements DownloadAdapter.DownloadActions {

    /**
     * The dismissal flags are static, so a dismissed banner stays hidden for every later instance
     * of this activity until the process ends; only dismissedHint is ever set back to false, by
     * handleFolderPick after a successful folder grant.
     */
    private static boolean dismissedBanner;
    private static boolean dismissedHint;
    private static boolean dismissedSchedule;
    /**
     * refreshAll uses this helper to request folder access, and handleFolderPick uses it to check
     * whether a picked URI is already granted.
     */
    private final FolderPermissionHelper permissionHelper = new FolderPermissionHelper();

    private SearchScreenBinding binding;
    private DownloadsViewModel viewModel;
    private DownloadManager downloadManager;
    private DownloadAdapter adapter;
    /**
     * This is registered first in onCreate, and its result is delivered to handleFolderPick.
     */
    private ActivityResultLauncher folderPickerLauncher;
    /**
     * These three values are inputs to updateControls: pendingCount comes from the new-count
     * LiveData (null becomes 0), hasQuotaFailure from the totals in updateTitle, and
     * storageBlocked from onBrowseResult.
     */
    private int pendingCount;
    private boolean hasQuotaFailure;
    private boolean storageBlocked;

    /**
     * This holds the last folder URI string reported to onBrowseResult; showOpenFolderError shows
     * it for a custom folder and falls back to a fixed text while it is null.
     */
    private String folderName;

    /** Looks up the user-facing name of a subtitle language by id; "" when unknown. */
    private static String getSubtitleName(long languageId) {
        // The scan runs in list order and returns on the first match, so if ids repeat, the
        // earliest entry's name wins.
        for (SubtitleLanguageDto lang : AppContainer.getInstance().getAppSettings().getSubtitleLanguages()) {
            if (lang.id == languageId) {
                return lang.name;
            }
        }
        return "";
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadsActivity.class);
    }

    @Override protected String getNavigationTitle() { return "profile"; }

    @Override
    public void onRowClick(@NonNull DownloadEntity download) {
        // The sheet gets the one-line text from describeDownload, and the chosen action comes back
        // through onAction.
        ActionSheet.show(this, download, describeDownload(download), this::onAction);
    }

    @Override
    public void onActionClick(@NonNull DownloadEntity download, @NonNull DownloadRowState.ButtonAction action) {
        // START applies the current settings to the download and reports through onStartDone; MORE
        // reuses the row-click sheet, and any action not listed here resumes the download.
        switch (action) {
            case START -> downloadManager.applySettingsTo(download.id, started -> onStartDone(download, started));
            case PLAY -> playDownload(download);
            case PAUSE -> downloadManager.pauseDownload(download.id);
            case BUY -> Navigator.openPlans(this);
            case MORE -> onRowClick(download);
            case DELETE, CANCEL -> confirmDelete(download);
            default -> downloadManager.resumeDownload(download.id);
        }
    }

    @Override
    public void onBackPressed() {
        // An open search bar takes priority, so Back first closes search and clears the query, and
        // only a second press leaves the screen.
        if (binding.searchBar.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed, and it just hides the keyboard, because the text
        // watcher has already sent the query to the ViewModel; returning false leaves other editor
        // actions to their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            toggleKeyboard(false);
            return true;
        }
        return false;
    }

    /**
     * These are the secondary (close) actions for the banners; runAndRefresh calls updateControls
     * right after, so the banner disappears at once.
     */
    private static void dismissBanner() { dismissedBanner = true; }

    private static void dismissHint() { dismissedHint = true; }

    private static void dismissSchedule() { dismissedSchedule = true; }

    /** Opens the system folder picker. */
    private void openFilePicker() {
        try {
            // OpenDocumentTree takes an optional starting URI, and null means no preset location;
            // any runtime failure to launch the picker, including ActivityNotFoundException, shows
            // an error toast instead of crashing.
            folderPickerLauncher.launch(null);
        } catch (RuntimeException e) {
            new ToastHelper(this).showError(getString(R.string.downloads_subtitle_picker_error));
        }
    }

    /** Handles an action picked from the download's action sheet. */
    private void onAction(@NonNull DownloadEntity download, @NonNull DownloadActions.DownloadAction action) {
        switch (action) {
            case PLAY -> playDownload(download);
            case VLC -> openExternalPlayer(download, PlayerApp.VLC);
            case MX -> openExternalPlayer(download, PlayerApp.MX);
            case SHARE -> shareDownload(download);
            case RETRY -> downloadManager.resumeDownload(download.id);
            case SCHEDULE -> {
                // The expiry notice and the possible push prompt appear only when startById
                // returns true; the prompt is offered only when NetworkGate reports that downloads
                // are not allowed under the current settings.
                if (downloadManager.startById(download.id)) {
                    if (!NetworkGate.allowsDownloads(this, downloadManager.getSettingsStore())) {
                        PushPermissionPrompt.maybeShowPrompt(this);
                    }
                    DownloadSnackbars.showExpiryNotice(this, download.id);
                }
            }
            // Both actions clear the download's flag with the same updateFlag(id, false) call.
            case NOW, UNSCHEDULE -> downloadManager.updateFlag(download.id, false);
            // Season actions key on the season batch id (batchId, as in DownloadActions),
            // so they affect every download sharing that id.
            case PAUSE_SEASON -> downloadManager.pauseGroup(download.batchId);
            case RESUME_SEASON -> downloadManager.resumeGroup(download.batchId);
            case DELETE_SEASON -> confirmDeleteSeason(download);
            case DELETE -> confirmDelete(download);
            // Any remaining action opens the download's own folder; a null or empty folderUri
            // falls back to the default downloads directory in openFolder.
            default -> openFolder(download.folderUri);
        }
    }

    /**
     * Used for downloads that are not DONE; it passes true, the same value confirmDoneDelete
     * passes when the delete-files radio button is checked.
     */
    private void cancelSchedule(DownloadEntity d) { downloadManager.removeDownload(d.id, true); }

    private void confirmDoneDelete(DownloadEntity d, RadioGroup group) {
        // The radio selection is read when the user confirms, not when the dialog is built, so the
        // last choice made in the dialog counts.
        boolean withFiles = group.getCheckedRadioButtonId() == R.id.radioDeleteFiles;
        downloadManager.removeDownload(d.id, withFiles);
    }

    private void cancelSeasonSchedule(DownloadEntity d) { downloadManager.removeGroup(d.batchId, true); }

    private void confirmSeasonDelete(DownloadEntity d, RadioGroup group) {
        boolean withFiles = group.getCheckedRadioButtonId() == R.id.radioDeleteFiles;
        downloadManager.removeGroup(d.batchId, withFiles);
    }

    private void confirmDelete(DownloadEntity download) {
        // A download that is not DONE gets a plain confirmation that leads to cancelSchedule; only
        // a DONE download gets the radio group that lets the user choose whether files are
        // removed.
        DownloadState status = DownloadController.statusOf(download);
        DownloadsActivity self = this;
        if (status != DownloadState.DONE) {
            DialogHelper.showSimpleDialog(this, R.drawable.svg_global_alert_circle,
                    R.string.downloads_delete_download_title,
                    R.string.downloads_delete_download_warning,
                    R.string.movies_details_delete_confirm,
                    () -> self.cancelSchedule(download));
            return;
        }
        RadioGroup group = (RadioGroup) LayoutInflater.from(this)
                .inflate(R.layout.radio_group_padded, null, false);
        // The larger of the two byte counts is shown, so an unknown total (0) with 5 MB downloaded
        // still shows 5 MB; when both are 0 the label without a size is used.
        long size = Math.max(download.totalBytes, download.downloadedBytes);
        String sizeText = size > 0
                ? getString(R.string.downloads_delete_remove_from_my_device,
                        BidiFormatter.getInstance(true).unicodeWrap(SizeFormatter.formatBytes(size)))
                : getString(R.string.downloads_delete_remove_from_my_device_plain);
        ((RadioButton) group.findViewById(R.id.radioDeleteFiles)).setText(sizeText);
        DialogHelper.showCustomDialog(this, R.drawable.svg_global_alert_circle,
                getText(R.string.downloads_delete_download_title),
                getText(R.string.downloads_delete_download_and_file_to_your_storage),
                group,
                R.string.movies_details_delete_confirm,
                () -> self.confirmDoneDelete(download, group));
    }

    private void confirmDeleteSeason(@NonNull DownloadEntity download) {
        // The dialog needs every item in the batch, so it is built in the async callback, after
        // the list has loaded.
        downloadManager.loadDownloadListAsync(download.batchId, items -> showSeasonDeleteDialog(download, items));
    }

    private void showSeasonDeleteDialog(@NonNull DownloadEntity download, @NonNull List<DownloadEntity> items) {
        // The activity may have closed while the list was loading, and an empty batch leaves
        // nothing to delete, so both cases show no dialog.
        if (isFinishing() || isDestroyed() || items.isEmpty()) {
            return;
        }
        boolean hasCompleted = false;
        for (DownloadEntity item : items) {
            // A single DONE item is enough to offer the file-removal radio group; otherwise the
            // dialog has no custom view and confirming removes the whole group with true.
            hasCompleted |= DownloadController.statusOf(item) == DownloadState.DONE;
        }
        CharSequence title = getText(R.string.downloads_delete_season_title);
        CharSequence message = getString(R.string.downloads_delete_season_message,
                TextFormatter.formatCount(items.size()));
        DownloadsActivity self = this;
        if (!hasCompleted) {
            DialogHelper.showCustomDialog(this, R.drawable.svg_global_alert_circle,
                    title, message, null,
                    R.string.downloads_delete_season_confirm,
                    () -> self.cancelSeasonSchedule(download));
            return;
        }
        RadioGroup group = (RadioGroup) LayoutInflater.from(this)
                .inflate(R.layout.radio_group_padded, null, false);
        ((RadioButton) group.findViewById(R.id.radioDeleteFiles))
                .setText(R.string.downloads_delete_season_files);
        DialogHelper.showCustomDialog(this, R.drawable.svg_global_alert_circle,
                title, message, group,
                R.string.downloads_delete_season_confirm,
                () -> self.confirmSeasonDelete(download, group));
    }

    private void openFolder(@Nullable String treeUri) {
        // A null or empty tree URI selects the default downloads directory on primary storage,
        // reached through the platform's external storage documents provider.
        boolean custom = treeUri != null && !treeUri.isEmpty();
        Uri folder;
        try {
            if (custom) {
                Uri tree = Uri.parse(treeUri);
                // getTreeDocumentId throws for a URI that is not a tree URI; that case and any
                // other runtime failure while building the URI end in the same error toast.
                folder = DocumentsContract.buildDocumentUriUsingTree(
                        tree, DocumentsContract.getTreeDocumentId(tree));
            } else {
                folder = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:" + StorageUtils.downloadsPath());
            }
        } catch (RuntimeException e) {
            showOpenFolderError(custom);
            return;
        }
        // The directory is opened with ACTION_VIEW and the directory MIME type; if no app handles
        // it or a SecurityException occurs, the user gets the same error toast as for a bad URI.
        Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(open);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            showOpenFolderError(custom);
        }
    }

    private void playDownload(@NonNull DownloadEntity download) {
        // Playback starts only after the manager's async check reports the download as ready; see
        // playWhenReady.
        downloadManager.checkMovableAsync(download, ready -> playWhenReady(download, ready));
    }

    private void refreshAll() {
        // The helper may launch the folder picker through folderPickerLauncher; afterwards
        // refreshAfterStatus reloads storage information and the banners.
        permissionHelper.requestAccess(this, downloadManager, folderPickerLauncher, this::refreshAfterStatus);
    }

    private void refreshList() {
        // The four callback values are passed in order to onBrowseResult as stats, subtitleFound,
        // folderUri and permissionOk.
        downloadManager.fetchSubtitleInfo((memberId, storageOk, folder, folderOk) ->
                onBrowseResult(memberId, storageOk, folder, folderOk));
    }

    private void observeActiveStatus() {
        // This reads the current ViewModel value and does nothing if no result has been emitted
        // yet.
        DownloadsViewModel.DownloadsUiState ui = viewModel.getResults().getValue();
        if (ui == null) return;
        boolean hasFailedAtMax = false;
        for (DownloadEntity d : ui.all) {
            // The network call is made only if at least one FAILED download has errorCode equal
            // to 6. Errors are ignored and leave the list as it is.
            if (DownloadController.statusOf(d) == DownloadState.FAILED
                    && d.errorCode == 6) {
                hasFailedAtMax = true;
                break;
            }
        }
        if (!hasFailedAtMax) return;
        DownloadsActivity self = this;
        AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(new ApiCallback<ActiveStatusNew>() {
            @Override
            public void onSuccess(ActiveStatusNew result) {
                // The result is not inspected; a successful reply only rebinds every row of the
                // adapter, and only while the activity is still alive.
                handleStatus(result);
            }

            @Override
            public void onError(LoadError error) { }

            void handleStatus(ActiveStatusNew asn) {
                if (!self.isFinishing() && !self.isDestroyed()) {
                    getAdapter(self).notifyDataSetChanged();
                }
            }

        });
    }

    private void onDownloadsChanged(@NonNull DownloadsViewModel.DownloadsUiState ui) {
        // The filtered items feed the list and the empty state, while the unfiltered ui.all feeds
        // the title and the chip counts, so the counts do not change when the user switches
        // filters.
        adapter.submitList(ui.items);
        updateEmptyState(ui.items.isEmpty(), ui.empty);
        updateTitle(ui.all);
        updateFilterChips(DownloadFilters.countByFilter(ui.all));
    }

    private void onPendingCount(@Nullable Integer count) {
        pendingCount = count == null ? 0 : count;
        updateControls();
    }

    private void onBrowseResult(@Nullable StorageResolver.VolumeStats stats, boolean subtitleFound,
            @Nullable String folderUri, boolean permissionOk) {
        if (isFinishing() || isDestroyed()) return;
        folderName = folderUri;
        // The storage is treated as blocked only when subtitleFound is true and permission is
        // missing; for example, (true, false) sets it, and the folder hint then shows unless it
        // was dismissed.
        storageBlocked = subtitleFound && !permissionOk;
        showStatus(stats, subtitleFound);
        updateControls();
    }

    private void playWhenReady(@NonNull DownloadEntity download, boolean ready) {
        if (isFinishing() || isDestroyed()) return;
        // A download that is not ready shows the play error and opens nothing.
        if (!ready) {
            new ToastHelper(this).showError(getString(R.string.downloads_play_error));
            return;
        }
        // The stored subtitle language id and its looked-up name go into the watch request; the
        // name is "" when the id is not in the app settings.
        long languageId = new SubtitlePrefs(AppContainer.getInstance().getPreferenceStore()).getSubtitleLanguageId();
        startActivity(WatchActivity.createIntent(this,
                DownloadWatchRequestFactory.toWatchRequest(download, languageId, getSubtitleName(languageId))));
    }

    private void updateTitle(List<DownloadEntity> items) {
        // A null list is treated as empty, so the totals still include the manager's active
        // downloads map.
        DownloadTotals totals = DownloadTotals.summarize(
                items != null ? items : Collections.emptyList(),
                downloadManager.getActiveDownloads());
        if (getSupportActionBar() != null) {
            String active = TextFormatter.formatCount(totals.runningCount);
            // The subtitle is cleared when nothing is running; for example, 2 running with
            // runningBytes 0 gives the plain active text with "2", and a positive runningBytes
            // adds the formatted speed.
            String subtitle = totals.runningCount == 0 ? null
                    : (totals.runningBytes > 0
                            ? getString(R.string.downloads_active_subtitle_with_speed,
                                    active, SizeFormatter.formatSpeed(totals.runningBytes))
                            : getString(R.string.downloads_active_subtitle, active));
            getSupportActionBar().setSubtitle(subtitle);
        }
        // updateControls runs only when the quota-failure flag actually changes, not on every list
        // emission.
        if (totals.hasQuotaFailure != hasQuotaFailure) {
            hasQuotaFailure = totals.hasQuotaFailure;
            updateControls();
        }
    }

    private void updateControls() {
        // Callers may run before onCreate has set binding, so the method returns early in that
        // case.
        if (binding == null) return;

        boolean showBanner = pendingCount > 0 && !dismissedBanner;
        binding.pendingBanner.getRoot().setVisibility(showBanner ? View.VISIBLE : View.GONE);
        if (showBanner) {
            binding.pendingBanner.messageText.setText(getString(R.string.downloads_pending_banner,
                    TextFormatter.formatCount(pendingCount)));
        }

        // The folder hint has two triggers: a quota failure reported by the totals, or storage
        // blocked as set by onBrowseResult.
        boolean showHint = (hasQuotaFailure || storageBlocked) && !dismissedHint;
        binding.folderBanner.getRoot().setVisibility(showHint ? View.VISIBLE : View.GONE);

        // The schedule banner follows the stored schedule setting and shows the configured window
        // start formatted by WaitFormatter.
        boolean showSchedule = downloadManager.getSettingsStore().isDownloadScheduleEnabled() && !dismissedSchedule;
        binding.scheduleBanner.getRoot().setVisibility(showSchedule ? View.VISIBLE : View.GONE);
        if (showSchedule) {
            binding.scheduleBanner.messageText.setText(getString(R.string.downloads_schedule_banner,
                    WaitFormatter.format(downloadManager.getSettingsStore().getDownloadWindowStart())));
        }
    }

    private void showStatus(@Nullable StorageResolver.VolumeStats stats, boolean subtitleFound) {
        binding.storageStatus.setVisibility(View.VISIBLE);
        // The status text is chosen as follows: no stats with subtitleFound gives the unavailable
        // text; no stats otherwise gives the generic text; stats on an OTHER volume give the
        // permission text; all other stats give the generic text.
        int statusRes = stats == null
                ? (subtitleFound ? R.string.downloads_storage_unavailable
                        : R.string.downloads_storage_status)
                : stats.volumeType == VolumeType.OTHER
                        ? R.string.downloads_storage_permission_status
                        : R.string.downloads_storage_status;
        binding.storageStatusText.setText(statusRes);
        binding.storageUsageText.setText(stats == null
                ? null
                : StorageUnits.formatUsage(stats.freeBytes, stats.totalBytes));
        // The usage text and the progress bar appear only when stats exist; the progress value is
        // the percentage computed from the free and total bytes.
        boolean showProgress = stats != null;
        binding.storageProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            binding.storageProgress.setProgress(StorageUnits.usagePercent(stats.freeBytes, stats.totalBytes));
        }
    }

    private void updateFilterChips(int[] counts) {
        // When counts is null, only the checked state changes and the chip labels are kept; the
        // All chip always gets null, so it never shows a count.
        DownloadFilters.DownloadFilter selected = viewModel.getFilter();
        setChipState(binding.chipAll, DownloadFilters.DownloadFilter.ALL,
                selected, null, R.string.downloads_filter_all);
        setChipState(binding.chipActive, DownloadFilters.DownloadFilter.ACTIVE,
                selected, counts, R.string.downloads_filter_active);
        setChipState(binding.chipScheduled, DownloadFilters.DownloadFilter.SCHEDULED,
                selected, counts, R.string.downloads_filter_scheduled);
        setChipState(binding.chipDone, DownloadFilters.DownloadFilter.DONE,
                selected, counts, R.string.downloads_filter_done);
        setChipState(binding.chipStopped, DownloadFilters.DownloadFilter.STOPPED,
                selected, counts, R.string.downloads_filter_stopped);
    }

    private void setupButton(LabelRowBinding row, int labelRes, Runnable primary, Runnable secondary) {
        // The primary action runs on its own, while the close button's action is followed by
        // updateControls so banner visibility updates at once.
        row.actionButton.setText(labelRes);
        row.actionButton.setOnClickListener(v -> invokeRunnable(primary, v));
        row.closeButton.setOnClickListener(v -> runAndRefresh(secondary, v));
    }

    private void onToggleSearch(View v) {
        if (binding.searchBar.getVisibility() == View.VISIBLE) {
            hideSearch();
            return;
        }

        showSearchBar();
    }

    private void showSearchBar() {
        binding.searchBar.setVisibility(View.VISIBLE);
        binding.searchInput.requestFocus();
        toggleKeyboard(true);
    }

    private void hideSearch() {
        toggleKeyboard(false);
        // Setting null text empties the field, which fires afterTextChanged and clears the
        // ViewModel query as well.
        binding.searchInput.setText(null);
        binding.searchBar.setVisibility(View.GONE);
    }

    private void onClearSearch(View v) {
        hideSearch();
    }

    private void onFilterSelected(DownloadFilters.DownloadFilter filter, View v){
        // The chips are redrawn with null counts, so only the checked chip changes here and the
        // count labels stay as they were.
        viewModel.setFilter(filter);
        updateFilterChips(null);
    }

    private void onArchiveClick(View v){
        Navigator.openHomeTab(this, "archive");
    }

    private void onRefreshClick(View v){
        refreshAll();
    }

    private void onOpenFolderClick(View v){
        openDownloadFolder();
    }

    private void toggleKeyboard(boolean show) {
        // The keyboard is shown or hidden for the search field; if the service is unavailable,
        // nothing happens.
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager == null) return;

        if (show) {
            manager.showSoftInput(binding.searchInput, InputMethodManager.SHOW_IMPLICIT);

        } else {
            manager.hideSoftInputFromWindow(binding.searchInput.getWindowToken(), 0);
        }
    }

    private static void invokeRunnable(Runnable r, View v) {
        r.run();
    }

    private void runAndRefresh(Runnable action, View view) {
        action.run();
        updateControls();
    }

    private void showAllDownloads() {
        downloadManager.applySettings(null);
    }

    private void openDownloadFolder() {
        openFolder(downloadManager.getSettingsStore().getDownloadFolderUri());
    }

    private void handleFolderPick(Uri uri) {
        // If the user cancels the picker, the URI may be null. An already-granted folder only
        // needs a refresh; otherwise a successful grant re-enables the folder hint before
        // refreshing, and a failed grant changes nothing.
        if (permissionHelper.isGranted(uri)) {
            refreshList();
            return;
        }
        if (FolderGrant.grant(this, downloadManager, uri)) {
            dismissedHint = false;
            refreshList();
        }
    }

    private String statusLabel(DownloadEntity download, DownloadState status) {
        // RUNNING reuses the active filter label, NEW and PAUSED show the action that would apply,
        // and FAILED text comes from DownloadMessages based on errorCode.
        return switch (status) {
            case NEW -> getString(R.string.downloads_action_start);
            case QUEUED -> getString(R.string.downloads_status_queued);
            case RUNNING -> getString(R.string.downloads_filter_active);
            case PAUSED -> getString(R.string.downloads_action_resume);
            // Failed text depends on errorCode. DONE and any other state fall through to the play
            // label.
            case FAILED -> DownloadMessages.describe(this, download.errorCode);
            default -> getString(R.string.downloads_action_play);
        };
    }

    private String describeDownload(@NonNull DownloadEntity download) {
        DownloadState status = DownloadController.statusOf(download);
        // The size part is left empty when totalBytes is not positive.
        String sizeText = download.totalBytes > 0
                ? SizeFormatter.formatBytes(download.totalBytes) : "";
        // joinParts is applied twice: first to resolution, quality and size, then to that result
        // and the status label.
        String s = DownloadRowState.joinParts(download.resolution, download.quality, sizeText);
        return DownloadRowState.joinParts(s, statusLabel(download, status), "");
    }

    private void shareDownload(@NonNull DownloadEntity download) {
        try {
            // Building the file URI and starting the chooser are in the same try block, so a
            // failure at either step shows the play error toast.
            Uri fileUri = downloadManager.getStorageHandle(download).toUri(download.contentUri);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("video/*")
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.downloads_share_chooser_title)));
        } catch (RuntimeException e) {
            new ToastHelper(this).showError(getString(R.string.downloads_play_error));
        }
    }

    /** Hands the downloaded file to an external player app (VLC, MX Player). */
    private void openExternalPlayer(@NonNull DownloadEntity download, @NonNull PlayerApp player) {
        // resolvePackage checks installed packages through the feature store; when it returns
        // null, ExternalAppActivity is opened for that player instead of sending the file.
        String targetPackage = ExternalPlayers.resolvePackage(player,
                AppContainer.getInstance().getFeatureStore()::isPackageInstalled);
        if (targetPackage == null) {
            startActivity(ExternalAppActivity.createIntent(this, player));
            return;
        }
        Uri fileUri = downloadManager.getStorageHandle(download).toUri(download.contentUri);
        // setPackage sends the intent only to the resolved app, and the read grant lets that app
        // open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, "video/*")
                .setPackage(targetPackage)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("title", download.title);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            new ToastHelper(this).showError(getString(R.string.downloads_play_error));
        }
    }

    private void showOpenFolderError(boolean custom) {
        // The text is chosen as follows: a custom folder with a known folderName shows that name;
        // a custom folder without one shows the unavailable string; the default folder shows the
        // downloads path.
        String path = custom && folderName != null ? folderName
                : (custom ? getString(R.string.downloads_storage_unavailable)
                : StorageUtils.downloadsPath());
        new ToastHelper(this).showSuccess(getString(R.string.downloads_open_folder_unsupported, path));
    }

    private void setupChip(@NonNull Chip chip, DownloadFilters.DownloadFilter filter) {
        chip.setCheckable(true);

        // Chips are set as checkable so setChecked in setChipState can mark the selected filter; a
        // click only sets the filter.
        chip.setOnClickListener(v -> onFilterSelected(filter, v));
    }

    private void setChipState(Chip chip, DownloadFilters.DownloadFilter filter, DownloadFilters.DownloadFilter selected, int[] counts, int strRes) {
        chip.setChecked(filter == selected);
        if (counts != null) {
            // The counts array is indexed by the filter's ordinal, so
            // DownloadFilters.countByFilter must return entries in enum order.
            int count = counts[filter.ordinal()];
            chip.setText(count > 0
                    ? getString(R.string.downloads_filter_with_count,
                            getString(strRes), TextFormatter.formatCount(count))
                    : getString(strRes));
        }
    }

    /**
     * The adapter calls these methods to read live values from the manager; the class is static,
     * so it keeps no reference to the activity.
     */
    private static final class DownloadsDataSource implements DownloadAdapter.ListState {
        private final DownloadManager repository;

        DownloadsDataSource(@NonNull DownloadManager repository) {
            this.repository = repository;
        }

        @Override
        public int getActiveCount() {
            return repository.getSettingsStore().getDownloadWindowStart();
        }

        @Override
        public Map getProgressMap() {
            return repository.getActiveDownloads();
        }

        @Override
        public Set getAvailableSubtitleIds() {
            return repository.getObservedIds();
        }


        @Override
        public boolean isWifiOnly() {
            return AppContainer.getInstance().getDownloadManager().getSettingsStore().isDownloadWifiOnly();
        }


        @Override
        public boolean isMobileAllowed() {
            // The current local time is checked against the configured start-end window; a new
            // Calendar is created on every call.
            TimeWindow window = new TimeWindow(repository.getSettingsStore().getDownloadWindowStart(), repository.getSettingsStore().getDownloadWindowEnd());
            return window.contains(Calendar.getInstance());

        }
    }

    /**
     * These static accessors give the anonymous callback and the text watcher access to the
     * activity's fields.
     */
    private static DownloadAdapter getAdapter(DownloadsActivity activity) {
        return activity.adapter;
    }

    private void updateEmptyState(boolean isEmpty, boolean isFiltered) {
        // When the list is not empty, only the container is hidden; the title, message and archive
        // button keep their last state.
        binding.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if(isEmpty) {
            binding.emptyTitle.setText(isFiltered ? R.string.error_no_data : R.string.downloads_empty_title);
            binding.emptyMessage.setVisibility(isFiltered ? View.VISIBLE : View.GONE);
            binding.archiveButton.setVisibility(isFiltered ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    private static DownloadsViewModel getViewModel(DownloadsActivity activity) {
        return activity.viewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // registerForActivityResult is called before anything else, because it must be registered
        // before the activity starts.
        folderPickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                uri -> handleFolderPick(uri));

        binding = SearchScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar(binding.toolbar, getString(R.string.downloads_title));
        downloadManager = AppContainer.getInstance().getDownloadManager();
        viewModel = new ViewModelProvider(this).get(DownloadsViewModel.class);
        // downloadManager must be assigned before this line, because the adapter's data source
        // holds that manager.
        adapter = new DownloadAdapter(this, new DownloadsDataSource(downloadManager));

        ColumnLayouts.setupGrid(binding.downloadsList, 2, null);

        binding.downloadsList.setItemAnimator(null);
        binding.downloadsList.setAdapter(adapter);

        setupChip(binding.chipAll, DownloadFilters.DownloadFilter.ALL);
        setupChip(binding.chipActive, DownloadFilters.DownloadFilter.ACTIVE);
        setupChip(binding.chipScheduled, DownloadFilters.DownloadFilter.SCHEDULED);
        setupChip(binding.chipDone, DownloadFilters.DownloadFilter.DONE);
        setupChip(binding.chipStopped, DownloadFilters.DownloadFilter.STOPPED);


        binding.openFolderButton.setOnClickListener(this::onOpenFolderClick);
        binding.storageButton.setOnClickListener(this::onRefreshClick);
        binding.archiveButton.setOnClickListener(this::onArchiveClick);

        setupSearch();
        setupBottomActions();

        // The observers are attached after all views and listeners are set up, because their
        // callbacks write to binding and the adapter right away.
        viewModel.getResults().observe(this, ui -> onDownloadsChanged(ui));

        downloadManager.getNewCountLiveData().observe(this, count -> onPendingCount(count));

        // This sets the initial checked chip from the ViewModel's filter, before any counts are
        // known.
        updateFilterChips(null);
    }

    private void setupSearch() {
        binding.searchButton.setOnClickListener(this::onToggleSearch);
        binding.clearSearchButton.setOnClickListener(this::onClearSearch);

        // The query is restored from the ViewModel before the watcher is attached, so restoring it
        // does not send the same value back; the bar stays open when the query is not empty.
        binding.searchInput.setText(viewModel.getQuery());
        binding.searchBar.setVisibility(viewModel.getQuery().isEmpty() ? View.GONE : View.VISIBLE);
        binding.searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { getViewModel(DownloadsActivity.this).setQuery(s.toString()); }
        });
        binding.searchInput.setOnEditorActionListener(this::onSearchAction);
    }

    private void setupBottomActions() {
        // Each banner gets a primary action and a dismiss action; the schedule banner's primary
        // action runs the full access refresh in refreshAll.
        setupButton(binding.pendingBanner, R.string.downloads_pending_download_action,
                this::showAllDownloads, DownloadsActivity::dismissBanner);
        setupButton(binding.folderBanner, R.string.downloads_storage_choose_folder,
                this::openFilePicker, DownloadsActivity::dismissHint);
        binding.folderBanner.messageText.setText(R.string.downloads_choose_subtitle_message);
        setupButton(binding.scheduleBanner, R.string.downloads_change_schedule,
                this::refreshAll, DownloadsActivity::dismissSchedule);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume asks the manager to check for updates, starts the async storage refresh,
        // redraws the banners with the current values, and may trigger the subscription status
        // check.
        downloadManager.checkForUpdates(true, null);

        refreshList();
        updateControls();

        observeActiveStatus();
    }

    private void onStartDone(@NonNull DownloadEntity download, boolean started) {
        // The snackbar appears only if the settings were applied and the activity is not
        // finishing.
        if (started && !isFinishing()) {
            DownloadSnackbars.showSoonExpiry(this, download.id);
        }
    }

    private void refreshAfterStatus() {
        // This is the completion callback for refreshAll: it reloads storage information and then
        // redraws the banners with the values known at this point.
        refreshList();
        updateControls();
    }

}
