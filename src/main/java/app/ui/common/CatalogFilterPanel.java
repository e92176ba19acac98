/*
 * Builds a filter panel that is shown inside a FocusOverlay and lets the user pick catalog filters
 * as chips. show creates the panel, wraps its view in an overlay and starts loading the catalog
 * options. When the options arrive, a FilterState is built from them, the caller's current query
 * and the known labels, and a titled section is built for each filter type, followed by a
 * Dubbed/Subbed row. Each click replaces filterState with the value returned by withFilters,
 * restyles the affected chips and schedules a delayed count request that writes the result total
 * into the apply button. Apply hands the filters and labels to the listener and closes the
 * overlay, and closing cancels the scheduled count and any request still running.
 */
package app.ui.common;

import app.browse.CatalogRepository;
import app.browse.FilterState;
import app.browse.BrowseQuery;
import app.focus.FocusHelper;
import app.network.ApiCallback;
import app.network.LoadError;
import retrofit2.Call;
import app.util.TextFormatter;
import container.AppContainer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CatalogFilterPanel {

    /** Receives the committed filters and the labels behind the selected keys. */
    public interface FilterSubmitListener {
        void onFilterSubmitted(BrowseQuery filters, Map options);
    }

    /** Section order. */
    private static final FilterState.FilterType[] SECTION_TYPES = {
            FilterState.FilterType.TYPE,
            FilterState.FilterType.GENRE,
            FilterState.FilterType.COUNTRY,
            FilterState.FilterType.LANGUAGE,
            FilterState.FilterType.QUALITY,
            FilterState.FilterType.RATED,
            FilterState.FilterType.COMPANY,
            FilterState.FilterType.ACTOR,
            FilterState.FilterType.DIRECTOR,
    };

    /**
     * Kept as one instance so that removeCallbacks in updateTitle and cancelPending matches the
     * exact Runnable that was posted; a method reference created anew at each call is not
     * guaranteed to compare equal.
     */
    private final Runnable countRunnable = this::requestCount;

    private final CatalogRepository repository = AppContainer.getInstance().getCatalogRepository();
    private final Fragment activity;
    private final String mediaType;
    private final FilterSubmitListener listener;
    private final View rootView;
    private final ViewGroup sectionContainer;
    /** The Dubbed/Subbed row, rebuilt together with the sections. */
    private ViewGroup toggleRow;
    private final TextView applyButton;
    /**
     * Maps each filter type to the chip container of its section. rebuildSections clears and
     * refills it, and refreshCategory, populateCategory and focusFirstOption read it, skipping any
     * type that has no entry.
     */
    private final Map sectionGroups = new EnumMap<>(
            FilterState.FilterType.class);

    /**
     * The options load; set back to null once it succeeds or fails, so cancelPending cancels it
     * only while it may still be running.
     */
    private Call request;
    /**
     * The latest count call, which is cancelled before a new one replaces it.
     */
    private Call countRequest;
    /**
     * Assigned by show after the constructor returns, so every handler that reads it depends on
     * show having run first.
     */
    private FocusOverlay overlay;
    /**
     * Stays null until the options load; every handler that changes the state returns early while
     * it is null.
     */
    private FilterState filterState;

    private CatalogFilterPanel(Fragment activity, String mediaType,
            FilterSubmitListener listener) {
        this.activity = activity;
        this.mediaType = mediaType;
        this.listener = listener;

        // Inflated without a parent; FocusOverlay later adds it to its content container with
        // MATCH_PARENT layout params.
        rootView = LayoutInflater.from(activity.requireContext())
                .inflate(R.layout.view_filter_panel, null, false);
        sectionContainer = rootView.findViewById(R.id.filter_scroll_content);
        applyButton = rootView.findViewById(R.id.filter_apply_button);
        // The button shows the loading text until a count arrives, and onOptionsLoaded enables it.
        applyButton.setText(activity.getString(R.string.see_results,
                activity.getString(R.string.loading)));
        applyButton.setOnClickListener(v -> onApplyClicked(listener, v));
        rootView.findViewById(R.id.filter_reset_button)
                .setOnClickListener(v -> onResetClicked(v));
    }

    private void onSubbedClicked(View v) {
        toggleDubbed(false);
    }

    /**
     * If the options never loaded, apply only closes the overlay and the listener is not called.
     */
    private void onApplyClicked(FilterSubmitListener listener, View v) {
        if (filterState != null) {
            listener.onFilterSubmitted(
                    filterState.getFilters(), filterState.getLabels());
        }
        overlay.dismiss();
    }

    private void onResetClicked(View v) {
        if (filterState != null) {
            // Reset swaps in the state's default filters and rebuilds every section, including the
            // toggle row, then schedules a new count through updateTitle.
            filterState = filterState.withFilters(filterState.defaultFilters());
            rebuildSections();
            updateTitle();
        }
    }

    private void loadOptions(BrowseQuery current, Map knownLabels) {
        request = repository.options(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                onOptionsLoaded((CatalogOptions) result);
            }

            public void onOptionsLoaded(CatalogOptions options) {
                request = null;
                // If the overlay was closed while the load was running, the result is dropped and
                // no state is built.
                if (!overlay.isShowing()) {
                    return;
                }
                filterState = new FilterState(options, current, knownLabels);
                rootView.findViewById(R.id.filter_spinner).setVisibility(View.GONE);

                applyButton.setEnabled(true);
                rebuildSections();
                // Counts at once instead of waiting for the 300 ms delay that updateTitle adds.
                requestCount();

                // Move focus into the rebuilt sections once they are laid out.
                rootView.post(() -> {
                    if (overlay.isShowing()) {
                        focusFirstOption();
                    }
                });
            }

            @Override
            public void onError(LoadError error) {
                // On failure the spinner gives way to the error view. filterState stays null, so
                // chip, reset and toggle handlers do nothing and apply only closes the overlay.
                request = null;
                rootView.findViewById(R.id.filter_spinner).setVisibility(View.GONE);
                rootView.findViewById(R.id.filter_error).setVisibility(View.VISIBLE);
            }
        });
    }

    /** Restyles a category's chips to match the current selection. */
    private void refreshCategory(FilterState.FilterType type) {
        ViewGroup group = (ViewGroup) sectionGroups.get(type);
        if (group == null || filterState == null) {
            return;
        }
        // Collects the keys of the selected choices, then matches each chip through the tag set in
        // populateCategory, compared as a string. For example, if the selected keys are "a" and
        // "c", only the chips tagged "a" and "c" get the selected style.
        List selectedKeys = new ArrayList();
        for (FilterState.Choice choice
                : (List<FilterState.Choice>) filterState.choices(type)) {
            if (choice.selected) {
                selectedKeys.add(choice.key);
            }
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ChipViews.styleChip((TextView) child,
                    selectedKeys.contains(String.valueOf(child.getTag())));
        }
    }

    /** Inflates a titled section into the container and returns its option group. */
    private ViewGroup addCategorySection(int titleRes) {
        // Inflated with the container as parent only to get layout params, and then added
        // explicitly.
        View section = LayoutInflater.from(activity.requireContext()).inflate(
                R.layout.view_filter_category, sectionContainer, false);
        TextView title = section.findViewById(R.id.filter_label);
        // Zero is passed for the untitled toggle row; its title keeps whatever the layout sets.
        if (titleRes != 0) {
            title.setText(titleRes);
        }
        sectionContainer.addView(section);
        return section.findViewById(R.id.filter_options);
    }

    /**
     * Rebuilds the visible filter rows from the current state. Rows without
     * choices are hidden by {@link #populateCategory}.
     */
    private void rebuildSections() {
        // removeAllViews also drops the toggle row, so it is built again last each time. The order
        // of SECTION_TYPES fixes the order on screen.
        sectionContainer.removeAllViews();
        sectionGroups.clear();
        for (FilterState.FilterType type : SECTION_TYPES) {
            ViewGroup group = addCategorySection(type.resId);
            sectionGroups.put(type, group);
            populateCategory(type);
        }
        toggleRow = addCategorySection(0);
        populateToggles();
    }

    /** Cancels the scheduled count and any in-flight requests; called on dismiss. */
    private void cancelPending() {
        rootView.removeCallbacks(countRunnable);
        if (countRequest != null) {
            countRequest.cancel();
        }
        if (request != null) {
            request.cancel();
        }
    }

    private void selectChip(FilterState.FilterType type, String key) {
        if (filterState == null) {
            return;
        }
        // Whether withChoice adds, replaces or removes the key is decided by FilterState. Here
        // only the clicked category is restyled.
        filterState = filterState.withFilters(filterState.withChoice(type, key));
        refreshCategory(type);
        // A change of TYPE also rebuilds the genre chips from choices(GENRE); other sections are
        // only restyled.
        if (type == FilterState.FilterType.TYPE) {
            populateCategory(FilterState.FilterType.GENRE);
        }
        updateTitle();
    }

    /** Resets the apply title and schedules a count request after 300 ms. */
    private void updateTitle() {
        applyButton.setText(activity.getString(R.string.see_results,
                activity.getString(R.string.loading)));
        // Debounce: each change drops the pending run, so a burst of clicks less than 300 ms apart
        // sends one count request, 300 ms after the last click.
        rootView.removeCallbacks(countRunnable);
        rootView.postDelayed(countRunnable, 300L);
    }

    private void requestCount() {
        if (filterState == null || !overlay.isShowing()) {
            return;
        }
        if (countRequest != null) {
            countRequest.cancel();
        }
        // The callback captures this snapshot so that showCount can compare it with the state at
        // the time the answer arrives.
        BrowseQuery filters = filterState.getFilters();
        countRequest = repository.totalCount(mediaType, filters, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The repository result is cast to Integer and formatted by TextFormatter before
                // it is shown.
                showCount((Integer) result);
            }

            /** Count failures are ignored. */
            @Override
            public void onError(LoadError e) {
            }

            // For example, if the user picks A and then B, and the count for A arrives after B is
            // set, the snapshot no longer equals the current filters and the count for A is
            // discarded.
            public void showCount(Integer count) {
                // Ignore the count if the filters changed meanwhile or the panel closed.
                if (filterState == null
                        || !filters.equals(filterState.getFilters())
                        || !overlay.isShowing()) {
                    return;
                }
                applyButton.setText(activity.getString(R.string.see_results,
                        TextFormatter.formatCount(count)));
            }

        });
    }

    /**
     * The order matters: the overlay must exist before loadOptions, because its callbacks check
     * overlay.isShowing(). Creating the overlay also closes any overlay already showing.
     */
    public static FocusOverlay show(Fragment activity, String mediaType,
            BrowseQuery current, Map knownLabels,
            FilterSubmitListener listener) {
        CatalogFilterPanel panel = new CatalogFilterPanel(
                activity, mediaType, listener);
        // setOnDismissListener returns the overlay itself, so the chain can be assigned in one
        // expression.
        panel.overlay = FocusOverlay.create(activity,
                        R.drawable.ic_filter_option, R.string.filters,
                        panel.rootView)
                .setOnDismissListener(panel::cancelPending);
        panel.loadOptions(current, knownLabels);
        return panel.overlay;
    }

    /** Creates the Dubbed/Subbed chips in the toggle row. */
    private void populateToggles() {
        if (toggleRow == null || filterState == null) {
            return;
        }
        // The two chips are recreated from the current filters; their tags let toggleDubbed find
        // them again.
        toggleRow.removeAllViews();
        BrowseQuery filters = filterState.getFilters();
        TextView dubbed = ChipViews.createChip(toggleRow,
                activity.getString(R.string.dubbed),
                filters.isDubbed());
        dubbed.setTag("dubbed");
        dubbed.setOnClickListener(v -> onDubbedClicked(v));
        TextView subbed = ChipViews.createChip(toggleRow,
                activity.getString(R.string.subbed),
                filters.isSubbed());
        subbed.setTag("subbed");
        subbed.setOnClickListener(v -> onSubbedClicked(v));
    }

    /**
     * Focuses the first selected chip of the first non-empty category, or
     * its first chip when none is selected. Falls back to the focus helper
     * when no category has chips.
     */
    private void focusFirstOption() {
        for (FilterState.FilterType type : SECTION_TYPES) {
            ViewGroup group = (ViewGroup) sectionGroups.get(type);
            // Types with no group or no chips are skipped, so the first category in SECTION_TYPES
            // order that has chips wins.
            if (group == null || group.getChildCount() == 0) {
                continue;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).isSelected()) {
                    group.getChildAt(i).requestFocus();
                    return;
                }
            }
            // If no chip in that category is selected, its first chip gets the focus.
            group.getChildAt(0).requestFocus();
            return;
        }
        FocusHelper.handleFocus(sectionContainer);
    }

    /** Fills one category with a chip per choice; hides it when there are none. */
    private void populateCategory(FilterState.FilterType type) {
        ViewGroup group = (ViewGroup) sectionGroups.get(type);
        if (group == null || filterState == null) {
            return;
        }
        group.removeAllViews();
        List choices = filterState.choices(type);
        // The section root is the grandparent of the options group, so this depends on
        // filter_options being nested two levels below the root of view_filter_category.
        View section = (View) group.getParent().getParent();
        section.setVisibility(choices.isEmpty() ? View.GONE : View.VISIBLE);
        for (FilterState.Choice choice : (List<FilterState.Choice>) choices) {
            TextView chip = ChipViews.createChip(group, choice.label, choice.selected);
            chip.setTag(choice.key);
            // The lambda captures the type and the choice, so a click resolves to that choice's
            // key without reading the tag.
            chip.setOnClickListener(v -> onOptionClicked(type, choice, v));
        }
    }

    private void onOptionClicked(FilterState.FilterType type,
            FilterState.Choice choice, View view) {
        selectChip(type, choice.key);
    }

    /**
     * Toggles Dubbed (or Subbed when {@code dubbed} is false) and
     * refreshes both toggle chip styles.
     */
    private void toggleDubbed(boolean dubbed) {
        if (filterState == null || toggleRow == null) {
            return;
        }
        BrowseQuery filters = filterState.getFilters();
        // When dubbed is true the dubbed flag is flipped, otherwise the subtitle flag is flipped.
        // Both chips are then restyled in place from the new filters rather than recreated, so the
        // clicked chip keeps its focus.
        filterState = filterState.withFilters(dubbed
                ? filterState.withDubbed(!filters.isDubbed())
                : filterState.withSubtitles(!filters.isSubbed()));
        ChipViews.styleChip((TextView) toggleRow.findViewWithTag("dubbed"),
                filterState.getFilters().isDubbed());
        ChipViews.styleChip((TextView) toggleRow.findViewWithTag("subbed"),
                filterState.getFilters().isSubbed());
        updateTitle();
    }

    private void onDubbedClicked(View v) {
        toggleDubbed(true);
    }
}
