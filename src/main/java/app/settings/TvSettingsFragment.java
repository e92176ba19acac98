/*
 * Builds the TV settings screen as a vertical list from ProfileMenu.getSettingsRows. THEME is
 * drawn as a group of chips; the other rows are menu items wired to the subtitle picker, remote
 * guide, about dialog and log-out confirmation. Rows are rebuilt from scratch when the view is
 * created and each time the fragment is shown again, re-reading login state and subtitle
 * languages. A global focus listener tracks the focused row and, for the theme row, the chip
 * index. Both are saved to instance state and used by test() from Condition, which consumes a
 * saved restore request once before falling back to live tracking.
 */
package app.settings;

import com.zenledor.android.R;

import app.support.SubtitleUtils;
import app.theme.ThemeMode;
import app.theme.ThemePreferences;
import app.theme.ThemeUtils;
import app.ui.common.ChipViews;
import app.ui.common.Condition;
import app.util.TextFormatter;
import container.AppContainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zenledor.android.core.config.SubtitlePrefs;

import java.util.List;

/**
 * TV settings screen: theme chips, subtitle language, remote guide,
 * about and log-out rows.
 */
public class TvSettingsFragment
        extends androidx.fragment.app.Fragment
        implements Condition {

    /** Theme options in display order. */
    private static final ThemeMode[] THEME_MODES =
            {ThemeMode.DARK, ThemeMode.LIGHT,
                    ThemeMode.SYSTEM};

    private View rootView;
    private ViewGroup container;
    private ViewGroup themeGroup;
    private TextView subtitleValue;
    /**
     * These are not cleared in onDestroyView, so the last focus survives view recreation and is
     * written out in onSaveInstanceState. focusedChip is a position within themeGroup and is only
     * meaningful when focusedRow is THEME.
     */
    private ProfileMenu.SettingsRow focusedRow;
    private int focusedChip;

    /** One-shot focus restore request from saved state. */
    private ProfileMenu.SettingsRow restoreRow;
    /**
     * restoreChip is read only while restoreRow is non-null.
     */
    private int restoreChip;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                         ViewGroup c,
                                         Bundle s) {
        return inflater.inflate(R.layout.fragment_settings_screen, c, false);
    }

    @Override
    public void onDestroyView() {
        if (rootView != null) {
            rootView.getViewTreeObserver()
                    .removeOnGlobalFocusChangeListener(focusListener);
        }
        super.onDestroyView();
        rootView = null;
        container = null;
        themeGroup = null;
        subtitleValue = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // There is no isResumed check here, unlike the profile screen, so every re-show with a
        // view rebuilds the rows and picks up login or subtitle changes made elsewhere.
        if (!hidden && rootView != null) {
            buildRows();
        }
    }

    @Override
    public void onViewCreated(View view,
                                     Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        container = view.findViewById(R.id.settings_container);
        if (savedInstanceState != null) {
            String row =
                    savedInstanceState.getString("tv_settings_row");
            // The name comes from focusedRow.name() in onSaveInstanceState, so valueOf maps it
            // back to the same constant.
            restoreRow = row == null
                    ? null
                    : ProfileMenu.SettingsRow
                    .valueOf(row);
            // A missing key defaults to 0, the first chip.
            restoreChip =
                    savedInstanceState.getInt("tv_settings_chip", 0);
        }
        // Rows are built before the focus listener is added, so focus changes caused by building
        // are not recorded.
        buildRows();
        view.getViewTreeObserver()
                .addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the focused row and the theme chip within it for restore.
        outState.putString("tv_settings_row",
                focusedRow == null
                        ? null
                        : focusedRow.name());
        outState.putInt("tv_settings_chip", focusedChip);
    }

    private void buildRows() {
        // Clearing the references means that when no subtitle row is built this time,
        // subtitleValue stays null and updateSubtitle becomes a no-op.
        container.removeAllViews();
        themeGroup = null;
        subtitleValue = null;

        boolean loggedIn =
                AppContainer.getInstance()
                        .getAuthStore()
                        .isLoggedIn();
        List
                langs =
                AppContainer.getInstance()
                        .getAppSettings()
                        .getSubtitleLanguages();
        // An empty language list leaves SUBTITLE_LANGUAGE out of the rows entirely.
        boolean hasSubtitles = !langs.isEmpty();

        LayoutInflater inflater =
                LayoutInflater.from(requireContext());
        for (final ProfileMenu.SettingsRow row :
                (List<ProfileMenu.SettingsRow>) ProfileMenu.getSettingsRows(
                        loggedIn, hasSubtitles)) {
            // The theme row is built by addThemeRow, not createSettingsItem, so it carries no tag.
            // Focus on its chips is recognised through themeGroup instead.
            if (row == ProfileMenu.SettingsRow.THEME) {
                addThemeRow(inflater);
                continue;
            }
            View item =
                    MenuItemViews.createSettingsItem(container, row);
            View.OnClickListener listener;
            switch (row) {
                case SUBTITLE_LANGUAGE:
                    subtitleValue =
                            MenuItemViews.showSubtitleView(item);
                    updateSubtitle();
                    listener = v -> onSubtitleClick(v);
                    break;
                case REMOTE_GUIDE:
                    MenuItemViews.hideArrow(item);
                    listener = v -> onRemoteGuideClick(v);
                    break;
                case ABOUT:
                    // The About row shows the formatted version as its subtitle.
                    MenuItemViews.showSubtitleView(item)
                            .setText(getString(
                                    R.string.version_format,
                                    TextFormatter.formatVersion(
                                            "1.2.0")));
                    listener = v -> onAboutClick(v);
                    break;
                // After THEME, SUBTITLE_LANGUAGE, REMOTE_GUIDE and ABOUT are handled, LOGOUT is
                // the only row left for the default branch.
                default:
                    listener = v -> onLogoutClick(v);
                    break;
            }
            item.setOnClickListener(listener);
        }
    }

    private void addThemeRow(LayoutInflater inflater) {
        View row =
                inflater.inflate(R.layout.settings_theme_row, container, false);
        themeGroup = row.findViewById(R.id.settings_theme_options);
        ThemePreferences prefs = new ThemePreferences(
                AppContainer.getInstance().getPreferenceStore());
        ThemeMode
                current =
                prefs.getThemeMode();
        for (final ThemeMode mode : THEME_MODES) {
            View chip = ChipViews.createChip(themeGroup,
                    getString(themeLabel(mode)),
                    mode == current);
            // Chips carry no view id, and focus restore finds them by position in themeGroup.
            chip.setId(View.NO_ID);
            // All three chips share one ThemePreferences instance, created once per theme row.
            chip.setOnClickListener(v -> onThemeChosen(
                    prefs, mode, v));
        }
        container.addView(row);
    }

    /**
     * Marks only the chosen chip as selected and saves the theme mode.
     */
    private void onThemeChosen(ThemePreferences prefs, ThemeMode mode, View selected) {
        // Every child is restyled, selected or not, by comparing view identity with the clicked
        // chip, so exactly one chip looks selected afterwards.
        for (int i = 0; i < themeGroup.getChildCount(); i++) {
            ChipViews.styleChip((TextView) themeGroup.getChildAt(i),
                    themeGroup.getChildAt(i) == selected);
        }
        ThemeUtils.saveThemeMode(prefs, mode);
    }

    private static int themeLabel(ThemeMode mode) {
        switch (mode) {
            case LIGHT:
                return R.string.settings_theme_light;
            case SYSTEM:
                return R.string.settings_theme_system;
            // DARK shares the default branch, so any unlisted mode is labelled as dark.
            case DARK:
            default:
                return R.string.settings_theme_dark;
        }
    }

    private void updateSubtitle() {
        if (subtitleValue == null) {
            return;
        }
        List langs =
                AppContainer.getInstance()
                        .getAppSettings()
                        .getSubtitleLanguages();
        SubtitlePrefs prefs =
                new SubtitlePrefs(
                        AppContainer.getInstance()
                                .getPreferenceStore());
        // The localized "off" string is passed to nameOfId as the fallback label.
        subtitleValue.setText(
                SubtitleUtils.nameOfId(langs,
                        prefs.getSubtitleLanguageId(),
                        getString(R.string.subtitles_off)));
    }

    private void showLanguagePicker() {
        List languages = AppContainer.getInstance().getAppSettings().getSubtitleLanguages();
        // The languages are re-read here because they may have changed since the row was built;
        // with none, no picker is shown.
        if (languages.isEmpty()) {
            return;
        }
        SubtitlePrefs prefs =
                new SubtitlePrefs(AppContainer.getInstance()
                                .getPreferenceStore());

        SubtitleLanguagePicker.show(this, languages,
                prefs.getSubtitleLanguageId(),
                langId -> onLanguageSelected(prefs, langId)
        );
    }

    private void onLanguageSelected(SubtitlePrefs prefs, long langId) {
        prefs.setSubtitleLanguageId(langId);
        updateSubtitle();
    }

    // ---- click handlers ----

    private void onSubtitleClick(View v) {
        showLanguagePicker();
    }

    private void onRemoteGuideClick(View v) {
        com.zenledor.android.feature.tv.TvGuideDialog.show(requireActivity(), null);
    }

    private void onAboutClick(View v) {
        AboutDialog.showAboutDialog(this);
    }

    // ---- focus ----

    @Override
    public boolean test() {
        // A pending restore from saved state is used once; afterwards the
        // row tracked by focus events is used.
        ProfileMenu.SettingsRow
                row =
                restoreRow != null ? restoreRow : focusedRow;
        // For example, after a restore with row THEME and chip 2, the first call targets the third
        // chip. restoreRow is cleared even if focus fails, so later calls use focusedRow and
        // focusedChip.
        int chip = restoreRow != null ? restoreChip : focusedChip;
        restoreRow = null;
        if (rootView == null || row == null) {
            return false;
        }
        if (row == ProfileMenu.SettingsRow.THEME
                && themeGroup != null) {
            // Clamps the index into range: a chip of 5 with three chips becomes 2. With an empty
            // group, min gives -1 and max lifts it to 0, getChildAt(0) returns null, and the
            // method returns false.
            int index =
                    Math.max(0, Math.min(chip, themeGroup.getChildCount() - 1));
            View target =
                    themeGroup.getChildAt(index);
            return target != null && target.requestFocus();
        }
        View entry = container.findViewWithTag(row);
        return entry != null && entry.requestFocus();
    }

    private void onFocusChanged(View prev, View current) {
        if (container == null || current == null) {
            return;
        }
        // Chips are checked first because they are neither tagged nor direct children of
        // container.
        if (current.getParent() == themeGroup) {
            focusedRow = ProfileMenu.SettingsRow.THEME;
            focusedChip = themeGroup.indexOfChild(current);
        } else if (current.getParent() == container
                && current.getTag()
                instanceof ProfileMenu.SettingsRow) {
            // Untagged direct children, such as the theme row wrapper, leave focusedRow unchanged.
            focusedRow =
                    (ProfileMenu.SettingsRow) current.getTag();
        }
    }

    private void onLogoutClick(View v)
    {
        ConfirmDialogHelper.showConfirmDialog(requireActivity());
    }

    /**
     * Kept in a field so onDestroyView removes the same instance that onViewCreated registered.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
            (prev, current) -> onFocusChanged(prev, current);
}
