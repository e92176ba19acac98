/*
 * Draws four filter chips (sort, genres, rating, advanced) from the filter and options given to
 * bind(), rebuilding all of them on each call. Tapping a chip opens a picker or the advanced
 * sheet; a pick builds a new BrowseQuery and hands it to the listener, and the bar shows it only
 * when the host calls bind() again. The sort and genre pickers need catalog options; if none have
 * arrived yet, the request is kept in pendingAction, options are requested, and the next bind()
 * that brings options replays it. The advanced sheet returns its result through the
 * "catalog_filter" fragment result, which is sent on to the same listener.
 */
package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Chipsli filter strip: sort/genre/rating chiplari + "advanced filters" bottom sheet.
 */
public final class FilterChipBar {

    public interface OnFilterAppliedListener {
        void onFilterApplied(BrowseQuery filter, Map<String, String> names);
    }

    /**
     * Each step becomes a choice keyed by String.valueOf(step), for example 7.5f gives "7.5",
     * which applyRating parses back with Float.valueOf.
     */
    private static final float[] RATING_STEPS = {5f, 6f, 7f, 7.5f, 8f, 8.5f, 9f};

    private final Fragment host;
    private final ChipGroup chipGroup;
    private final OnFilterAppliedListener listener;

    private BrowseQuery filter = BrowseQuery.defaultFilter();
    private Map<String, String> names = Collections.emptyMap();
    private CatalogOptions options;
    private String presetName;
    private int titleRes;
    private Runnable optionsRequester;
    /**
     * Holds at most one parked picker request; a newer request replaces an older one.
     */
    private Runnable pendingAction;

    public FilterChipBar(Fragment host, ChipGroup chipGroup,
            OnFilterAppliedListener listener) {
        this.host = host;
        this.chipGroup = chipGroup;
        this.listener = listener;

        // The result listener is tied to the host's view lifecycle, so results from the sheet
        // shown in showAdvancedFilters() arrive only while the view exists.
        host.getChildFragmentManager().setFragmentResultListener("catalog_filter", host.getViewLifecycleOwner(),
                (requestKey, result) -> dispatchResult(listener, requestKey, result));
    }

    private String text(int resId) {
        return host.getString(resId);
    }

    /**
     * singleSelection only adds a close icon; tapping the close icon and tapping the chip run the
     * same action.
     */
    private void addChip(String label, boolean active, int iconRes, boolean singleSelection,
            View.OnClickListener action) {
        Chip chip = (Chip) LayoutInflater.from(chipGroup.getContext())
                .inflate(R.layout.item_filter_chip, chipGroup, false);
        chip.setText(label);
        chip.setCheckable(true);
        chip.setChecked(active);
        if (iconRes != 0) {
            chip.setChipIconResource(iconRes);
            chip.setChipIconVisible(true);
        }
        if (singleSelection) {
            chip.setCloseIconResource(R.drawable.ic_chip_close_24);
            chip.setCloseIconVisible(true);
        }
        // Bosilganda chip holati o'zgarmaydi; faqat amal chaqiriladi
        View.OnClickListener onChipClick = v -> {
            chip.setChecked(active);
            action.onClick(v);
        };
        chip.setOnClickListener(onChipClick);
        chip.setOnCloseIconClickListener(onChipClick);
        chipGroup.addView(chip);
    }

    private void onSortClicked(View v) {
        showSortPicker();
    }

    private void onGenreClicked(View v) {
        showGenrePicker();
    }

    private void onRatingClicked(View v) {
        showRatingPicker();
    }

    private void onAdvancedClicked(View v) {
        showAdvancedFilters();
    }

    /**
     * Reads the filter and names under the same keys that the sheet's arguments use, then passes
     * them on unchanged.
     */
    private static void dispatchResult(OnFilterAppliedListener listener, String requestKey, Bundle result) {
        BrowseQuery f = BundleCodec.readFilter(result, "filter");
        Map<String, String> updatedNames = BundleCodec.readMap(result, "names");
        listener.onFilterApplied(f, updatedNames);
    }

    /**
     * The new filter comes from FilterState.withValues, built on the options, filter and names of
     * the last bind().
     */
    private void applyGenres(List<FilterState.Choice> selected) {
        List<String> keys = new ArrayList<>(selected.size());
        for (FilterState.Choice choice : selected) {
            keys.add(choice.key);
        }
        listener.onFilterApplied(
                optionsModel().withValues(FilterState.FilterType.GENRE, keys), names);
    }

    private void applyRating(List<FilterState.Choice> selected) {
        String picked = selected.get(0).key;
        // The empty key belongs to the "any" choice and becomes null, which clears the lower bound
        // while keeping the current maximum.
        Float minRating = "".equals(picked) ? null : Float.valueOf(picked);
        listener.onFilterApplied(
                filter.toBuilder().setImdbRange(minRating, filter.getImdbMax()).build(), names);
    }

    private void applySort(List<FilterState.Choice> selected) {
        listener.onFilterApplied(filter.toBuilder().setSort(selected.get(0).key).build(), names);
    }

    /** Options hali kelmagan bo'lsa, yuklashni so'raydi va {@code true} qaytaradi. */
    private boolean ensureOptionsLoaded(Runnable action) {
        // Returns false when options are present so the caller goes on; true means the caller
        // stops, and bind() replays the action once options arrive.
        if (options != null) {
            return false;
        }
        pendingAction = action;
        if (optionsRequester != null) {
            optionsRequester.run();
        }
        return true;
    }

    private FilterState optionsModel() {
        return new FilterState(options, filter, names);
    }

    /**
     * Needs no options. The current minimum is matched to a step by exact float equality, so 7.5
     * checks the 7.5 choice, and a minimum that is not one of the steps leaves no choice checked.
     */
    private void showRatingPicker() {
        Float current = filter.getImdbMin();
        List<FilterState.Choice> choices = new ArrayList<>();
        choices.add(new FilterState.Choice("", text(R.string.filter_any), current == null));
        for (float step : RATING_STEPS) {
            choices.add(new FilterState.Choice(String.valueOf(step),
                    host.getString(R.string.rating_min_format, FilterChipLabels.formatRating(step)),
                    current != null && current.floatValue() == step));
        }
        ChipPicker.showSingleChoice(host, text(R.string.rating_title), choices, this::applyRating);
    }

    private void showSortPicker() {
        // The parked action calls this method again, so the replay repeats the options check
        // before opening the picker.
        if (ensureOptionsLoaded(() -> showSortPicker())) {
            return;
        }
        ChipPicker
                .showSingleChoice(host, text(R.string.sort_by), optionsModel().choices(FilterState.FilterType.SORT), this::applySort);
    }

    private void showGenrePicker() {
        if (ensureOptionsLoaded(() -> showGenrePicker())) {
            return;
        }
        ChipPicker
                .showMultiChoice(host, text(R.string.genres_title), optionsModel().choices(FilterState.FilterType.GENRE), this::applyGenres);
    }

    /** Options hali yo'q bo'lsa ularni yuklash uchun chaqiriladigan amal. */
    public void setOptionsRequester(Runnable optionsRequester) {
        this.optionsRequester = optionsRequester;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    /** Filter+options+nomlar berilganda chiplarni qayta quradi, kutilayotgan amalni bajaradi. */
    public void bind(BrowseQuery filter, Map<String, String> names,
            CatalogOptions options, String presetName) {
        this.filter = filter;
        this.names = names;
        this.options = options;
        this.presetName = presetName;

        // Chips are rebuilt from scratch, so each chip's checked state and label always come from
        // the filter just bound.
        chipGroup.removeAllViews();
        addChip(FilterChipLabels.sortLabel(filter, options, text(R.string.sort_by)),
                !filter.getSort().isEmpty(), R.drawable.ic_sort_filled_24, true, this::onSortClicked);
        addChip(FilterChipLabels.genreLabel(filter, options, text(R.string.genres)),
                !filter.getGenres().isEmpty(), 0, true, this::onGenreClicked);
        addChip(FilterChipLabels.ratingLabel(filter, text(R.string.rating), text(R.string.rating_min_format)),
                filter.getImdbMin() != null, 0, true, this::onRatingClicked);
        // The advanced chip counts active filters, is checked when that count is above zero, and
        // has no close icon.
        addChip(FilterChipLabels.appendCount(filter.countActiveFilters(), text(R.string.advanced_filters)),
                filter.countActiveFilters() > 0, R.drawable.ic_filter_advanced_24, false, this::onAdvancedClicked);

        // Options kelgach kutilayotgan picker amalini bajaramiz (faqat UI tirik bo'lsa)
        if (options != null && pendingAction != null) {
            Runnable action = pendingAction;
            // Cleared before running, because the action re-enters a show*Picker method and would
            // otherwise replay on later binds. If host.isResumed() && host.isVisible() fails, the action is
            // dropped, not deferred.
            pendingAction = null;
            if (host.isResumed() && host.isVisible()) {
                action.run();
            }
        }
    }

    public void showAdvancedFilters() {
        // Returns without opening the sheet once the child fragment manager has saved its state,
        // because showing a dialog fragment then would throw an IllegalStateException.
        if (host.getChildFragmentManager().isStateSaved()) {
            return;
        }
        FilterDialogFragment sheet = FilterDialogFragment.newInstance(filter, presetName, names);
        if (titleRes != 0) {
            // A custom title is set only after setTitleRes() has given a nonzero resource.
            sheet.setTitleRes(titleRes);
        }
        sheet.show(host.getChildFragmentManager(), "filter_sheet");
    }
}
