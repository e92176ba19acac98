/*
 * Builds the settings screen. Each row's subtitle is read from a preference store or from
 * AppSettings, and tapping a row opens a picker, dialog or page whose callback saves the choice
 * and refreshes that row's label. AppSettings also decides which rows are visible, and an
 * entitlement decides whether the downloads section appears at all. The update row runs an
 * asynchronous check and stays disabled until the callback restores its text, while the cache and
 * data rows hand their clearing to a dialog. The theme is chosen through the radio group, and
 * SettingsToggles is rebound on each resume.
 */
package com.zenledor.android;

import app.support.SettingsToggles;
import app.support.CacheUtils;
import app.support.UrlUtils;
import app.support.SubtitleUtils;
import app.ui2.BaseActivity;
import app.ui2.DialogHelper;
import app.ui.binding.SettingsBinding;
import app.deeplink.Navigator;
import app.update.UpdateDialog;
import app.theme.ThemePreferences;
import app.theme.ThemeUtils;
import app.theme.ThemeMode;
import app.player.SubtitleStyleStore;
import entitlements.Entitlements;
import app.util.TextFormatter;

import ui.dialog.SearchableListDialog;

import app.details2.ConfirmDialogs;
import app.account.LogoutHelper;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import downloads.DownloadManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.core.config.HiddenRow;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.data.local.WatchHistory;
import com.zenledor.android.feature.player.ResumePreference;
import com.zenledor.android.feature.update.UpdateChecker;
import com.zenledor.android.network.model.config.SubtitleLanguageDto;
import com.zenledor.android.network.model.update.UpdateInfo;
import com.zenledor.android.network.model.update.UpdateVersion;
import com.zenledor.android.utils.AccountLinks;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    private SettingsBinding binding;
    /**
     * Created in onCreate and bound again in every onResume.
     */
    private SettingsToggles themeObserver;
    /**
     * Stays null when downloads are not enabled; onImagePicked checks for that.
     */
    private DownloadManager downloadManager;
    /**
     * Registered in onCreate and handed to DownloadManager; the Uri it returns comes back through
     * onImagePicked.
     */
    private ActivityResultLauncher imagePickerLauncher;
    private WatchHistory localStore;
    private ToastHelper dialogHelper;

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult has to be called before the activity is started, so it comes
        // first in onCreate. The launcher opens a document-tree picker.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                this::onImagePicked);
        binding = SettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar(binding.toolbar, getString(R.string.settings));
        localStore = new WatchHistory(this);
        dialogHelper = new ToastHelper(this);
        AppSettings settings = AppContainer.getInstance().getAppSettings();
        // The manage-account row follows the share flag from AppSettings.
        binding.seventhRow.setVisibility(settings.isShareVisible() ? View.VISIBLE : View.GONE);
        binding.eleventhRow.setSub(getString(R.string.app_version,
                AppContainer.getInstance().getFeatureStore().getVersionName()));
        binding.secondRow.setSub(settings.getContactUs());
        String contactUrl = UrlUtils.normalizeLink(settings.getContactUs());
        // When the contact setting does not normalise to a link, no click listener is set, though
        // the raw value is still shown as the subtitle.
        binding.secondRow.setOnClickListener(contactUrl == null ? null : view -> onContactClick(contactUrl, view));
        binding.secondRow.setVisibility(settings.isRowHidden(HiddenRow.CONTACT) ? View.GONE : View.VISIBLE);
        binding.tenthRow.setVisibility(settings.isRowHidden(HiddenRow.TERMS) ? View.GONE : View.VISIBLE);
        themeObserver = new SettingsToggles(this, binding.contentLayout,
                binding.switchView, binding.sixthRow);
        setupThemeOptions();
        binding.tenthRow.setOnClickListener(view -> onTermsClick(settings, view));
        binding.seventhRow.setOnClickListener(this::onManageAccountClick);
        SubtitleStyleStore subtitleStyleStore = new SubtitleStyleStore(
                AppContainer.getInstance().getPreferenceStore());
        binding.eighthRow.setOnClickListener(view -> onPlanClick(subtitleStyleStore, view));
        refreshPlanLabel(subtitleStyleStore);
        // Hidden when the server lists no subtitle languages; showSubtitleLanguagePicker also
        // returns early in that case.
        binding.ninthRow.setVisibility(settings.getSubtitleLanguages().isEmpty() ? View.GONE : View.VISIBLE);
        binding.ninthRow.setOnClickListener(this::onSubtitlesClick);
        refreshSubtitleLabel();
        setupDownloads();
        binding.fifthRow.setOnClickListener(this::onQualityClick);
        refreshQualityLabel();
        setupUpdateRow();
        binding.firstRow.setOnClickListener(this::onLogoutClick);
        binding.titleView.setOnClickListener(this::confirmClearCache);
        binding.subtitleView.setOnClickListener(this::confirmClearData);
        refreshCacheSize();
        refreshStorageLabel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is bound on every resume, not only after creation.
        if (themeObserver != null) themeObserver.bind();
    }
    private void setupDownloads() {
        // Without the DOWNLOADS entitlement, the summary and the whole section are hidden and
        // downloadManager stays null.
        if (!AppContainer.getInstance().getEntitlements()
                .isEnabled(Entitlements.Feature.DOWNLOADS)) {
            binding.summaryView.setVisibility(View.GONE);
            binding.downloadSection.getRoot().setVisibility(View.GONE);
            return;
        }
        downloadManager = new DownloadManager(this, binding.downloadSection.getRoot(),
                AppContainer.getInstance().getDownloadManager().getSettingsStore(),
                AppContainer.getInstance().getDownloadManager(), imagePickerLauncher);
        downloadManager.start();
    }

    private void setupThemeOptions() {
        ThemePreferences themePrefs = new ThemePreferences(
                AppContainer.getInstance().getPreferenceStore());
        // The saved mode is checked before the listener is attached, so restoring the selection
        // does not call applyTheme and save it again.
        binding.radioGroup.check(themeToRadioId(themePrefs.getThemeMode()));
        binding.radioGroup.setOnCheckedChangeListener(
                (group, id) -> applyTheme(themePrefs, group, id));
    }

    private void setupUpdateRow() {
        UpdateChecker updater = AppContainer.getInstance().getUpdateChecker();
        // The plain version text is captured so onUpdateCompleted can put it back after the row
        // has shown update_checking.
        String normalText = getString(R.string.app_version,
                AppContainer.getInstance().getFeatureStore().getVersionName());
        binding.footerText.setVisibility(updater.isOptionalPromptShown() ? View.VISIBLE : View.GONE);
        binding.eleventhRow.setOnClickListener(view -> onCheckUpdateClick(updater, normalText, view));
        refreshUpdateInfo();
    }

    private void refreshUpdateInfo() {
        // The twelfth row appears only when the stored update info has a current version;
        // otherwise its listener is removed as well.
        UpdateInfo latest = AppContainer.getInstance().getUpdateStore().getLatest();
        UpdateVersion info = latest == null ? null : latest.current;
        binding.twelfthRow.setVisibility(info == null ? View.GONE : View.VISIBLE);
        binding.twelfthRow.setOnClickListener(info == null ? null :
                view -> onUpdateVersionClick(info, view));
    }
    private void showQualityPicker() {
        ResumePreference resumePrefs = new ResumePreference(
                AppContainer.getInstance().getPreferenceStore());
        // Item ids 0, 1 and 2 are the values stored by setResumeSetting and read back by
        // refreshQualityLabel.
        List<SearchableListDialog.Item> items = new ArrayList<>(3);
        items.add(new SearchableListDialog.Item(0, getString(R.string.quality_on_reconnect)));
        items.add(new SearchableListDialog.Item(1, getString(R.string.quality_ask_exists)));
        items.add(new SearchableListDialog.Item(2, getString(R.string.quality_resume)));
        // The saved setting is passed as the preselected id.
        SearchableListDialog.show(this, getString(R.string.resume_video), items,
                resumePrefs.getResumeSetting(),
                item -> onQualitySelected(resumePrefs, item));
    }

    private void showSubtitleLanguagePicker() {
        List<SubtitleLanguageDto> langs = AppContainer.getInstance().getAppSettings().getSubtitleLanguages();
        if (langs.isEmpty()) return;
        List<SearchableListDialog.Item> items = new ArrayList<>(langs.size());
        for (SubtitleLanguageDto l : langs) {
            String name = l.name;
            // A language with a null name gets an empty label instead of null.
            items.add(new SearchableListDialog.Item(l.id, name == null ? "" : name));
        }
        SubtitlePrefs subPrefs = new SubtitlePrefs(
                AppContainer.getInstance().getPreferenceStore());
        SearchableListDialog.show(this, getString(R.string.default_subtitle), items,
                subPrefs.getSubtitleLanguageId(),
                item -> onSubtitleLanguageSelected(subPrefs, item));
    }

    private void clearCache() {
        CacheUtils.clearCache(this);
        // Recomputes the size after clearing so the cache row shows the new total.
        refreshCacheSize();
        dialogHelper.showSuccess(getString(R.string.cache_cleared));
    }

    private void clearLocalData() {
        // Both the local WatchHistory and the watch repository are emptied before the storage
        // label is recounted.
        localStore.clearAll();
        AppContainer.getInstance().getWatchRepository().clearAll();
        refreshStorageLabel();
        dialogHelper.showSuccess(getString(R.string.data_cleared));
    }

    private static void applyTheme(ThemePreferences prefs, RadioGroup group, int checkedId) {
        ThemeMode mode;
        // Any id other than the light or system button, including -1 when nothing is checked, maps
        // to DARK, matching the default case of themeToRadioId.
        if (checkedId == R.id.light_button) {
            mode = ThemeMode.LIGHT;
        } else if (checkedId == R.id.system_button) {
            mode = ThemeMode.SYSTEM;
        } else {
            mode = ThemeMode.DARK;
        }
        ThemeUtils.saveThemeMode(prefs, mode);
    }

    private void onUpdateCompleted(String normalText, UpdateChecker updater) {
        // The check can finish after the screen has started closing; in that case the row is left
        // as it is.
        if (isFinishing()) return;
        binding.eleventhRow.setEnabled(true);
        binding.eleventhRow.setSub(normalText);
        binding.footerText.setVisibility(
                updater.isOptionalPromptShown() ? View.VISIBLE : View.GONE);
        refreshUpdateInfo();
    }
    private void onCheckUpdateClick(UpdateChecker updater, String normalText, View view) {
        // Disabling the row while the check runs keeps a second tap from starting another check;
        // onUpdateCompleted enables it again.
        binding.eleventhRow.setEnabled(false);
        binding.eleventhRow.setSub(getString(R.string.update_checking));
        updater.checkForUpdate(() -> onUpdateCompleted(normalText, updater));
    }

    private void onUpdateVersionClick(UpdateVersion info, View view) {
        UpdateDialog.show(this, info);
    }

    private void onQualitySelected(ResumePreference resumePrefs, SearchableListDialog.Item item) {
        // The ids come from the items built in showQualityPicker, 0 to 2, so the cast to int loses
        // nothing.
        resumePrefs.setResumeSetting((int) item.id);
        refreshQualityLabel();
    }

    private void onSubtitleLanguageSelected(SubtitlePrefs subPrefs, SearchableListDialog.Item item) {
        subPrefs.setSubtitleLanguageId(item.id);
        refreshSubtitleLabel();
    }

    private void onImagePicked(Uri uri) {
        if (downloadManager != null) downloadManager.setImageUri(uri);
    }

    private void onContactClick(String url, View view) {
        Navigator.openUrl(this, url);
    }

    private void confirmClearCache(View view) {
        // clearCache is passed as the dialog's action rather than called here; confirmClearData
        // does the same with clearLocalData.
        DialogHelper.showSimpleDialog(this, R.drawable.ic_settings,
                R.string.clear_cache_title, R.string.clear_cache_desc,
                R.string.clear, this::clearCache);
    }

    private void confirmClearData(View view) {
        DialogHelper.showSimpleDialog(this, R.drawable.ic_settings,
                R.string.clear_data_title, R.string.clear_data_desc,
                R.string.clear, this::clearLocalData);
    }

    private void onTermsClick(AppSettings settings, View view) {
        Intent intent = new Intent(this, WebViewActivity.class)
                .putExtra("url", settings.getTermsUrl());
        startActivity(intent, Navigator.animationBundle(this));
    }

    private void onManageAccountClick(View view) {
        AccountLinks.open(this, "");
    }

    private void onPlanSelected(SubtitleStyleStore store) {
        refreshPlanLabel(store);
    }

    private void onPlanClick(SubtitleStyleStore store, View view) {
        // Written fully qualified because the simple name DialogHelper already refers to
        // app.ui2.DialogHelper; the callback refreshes the plan row.
        app.support.DialogHelper.show(this, store, () -> onPlanSelected(store));
    }

    private void onSubtitlesClick(View view) {
        showSubtitleLanguagePicker();
    }

    private void onQualityClick(View view) {
        showQualityPicker();
    }

    private void onLogoutClick(View view) {
        ConfirmDialogs.showActionDialog(this, this::signOut);
    }

    /**
     * Runs only after the user confirms. Signs out here and at the server, then restarts at the
     * splash screen, as the profile tab's and the TV's sign-out do.
     */
    private void signOut() {
        LogoutHelper.logout(this);
    }

    private void refreshCacheSize() {
        long size = CacheUtils.totalCacheSize(this);
        binding.thirdRow.setSub(getString(R.string.cache_size, CacheUtils.formatSize(size)));
    }

    private void refreshQualityLabel() {
        int setting = new ResumePreference(AppContainer.getInstance().getPreferenceStore()).getResumeSetting();
        int label;
        if (setting == 1) label = R.string.quality_ask_exists;
        else if (setting == 2) label = R.string.quality_resume;
        else label = R.string.quality_on_reconnect;
        binding.fifthRow.setSub(getString(label));
    }

    private void refreshSubtitleLabel() {
        long selectedId = new SubtitlePrefs(AppContainer.getInstance().getPreferenceStore()).getSubtitleLanguageId();
        binding.ninthRow.setSub(getSubtitleLanguageName(selectedId));
    }

    private void refreshPlanLabel(SubtitleStyleStore store) {
        binding.eighthRow.setSub(SubtitleStyleStore.formatStyleLabel(store.loadStyle(),
                SubtitleStyleStore.getStyleNames(this), getString(R.string.subtitle_plan_default)));
    }

    private void refreshStorageLabel() {
        int watched = localStore.getPosterWatchedCount();
        // A count of 0 shows storage_empty; for example, a count of 12 shows storage_watched
        // filled with formatCount(12).
        binding.fourthRow.setSub(watched == 0 ? getString(R.string.storage_empty)
                : getString(R.string.storage_watched, TextFormatter.formatCount(watched)));
    }

    private String getSubtitleLanguageName(long id) {
        return SubtitleUtils.nameOfId(AppContainer.getInstance().getAppSettings()
                .getSubtitleLanguages(), id, getString(R.string.subtitle_language_missing));
    }

    private static int themeToRadioId(ThemeMode mode) {
        // The inverse of applyTheme: LIGHT and SYSTEM get their own buttons, and every other mode
        // gets the dark button.
        switch (mode) {
            case LIGHT:
                return R.id.light_button;
            case SYSTEM:
                return R.id.system_button;
            default:
                return R.id.dark_button;
        }
    }
}
