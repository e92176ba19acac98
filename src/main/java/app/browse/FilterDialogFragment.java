/*
 * Lets the user edit a catalog BrowseQuery in a bottom sheet and shows a live count of matching
 * items. It reads the starting query and id-to-name map from saved state or arguments, loads
 * catalog options, then builds one chip row per category, rating and year sliders, and
 * dubbed/subbed switches. Every edit goes through applyFilter and updateState, which replace
 * filterState and copy its filters and labels into the filter and names fields. Chips are then
 * re-rendered and a count request is queued. No control acts until bindCatalogOptions has created
 * filterState, and onDestroyView cancels pending work and clears that state.
 */
package app.browse;

import app.network.ApiCallback;
import app.network.LoadError;

import app.util.Debouncer;
import app.util.TextFormatter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;

import app.browse.FilterState.FilterType;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.GenreCard;
import com.zenledor.android.utils.ToastHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import container.AppContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ui.dialog.DialogUtils;

/**
 * Bottom-sheet catalog filter. The count of matching items is refreshed
 * whenever the filter changes; the chosen {@link BrowseQuery} and its
 * id-to-name map are published through the "catalog_filter" fragment result
 * only when the results button is pressed.
 */
public class FilterDialogFragment extends BottomSheetDialogFragment {

    /**
     * The order here sets the order of the rows on screen and the order refreshChips visits them;
     * each entry gets exactly one row in chipGroups.
     */
    private static final List<FilterType> CATEGORIES = Arrays.asList(
            FilterType.TYPE, FilterType.SORT, FilterType.GENRE,
            FilterType.COUNTRY, FilterType.LANGUAGE, FilterType.QUALITY,
            FilterType.RATED, FilterType.COMPANY, FilterType.ACTOR,
            FilterType.DIRECTOR);

    /**
     * These keys are shared by the arguments, the saved state and the published result, so
     * BundleCodec reads and writes the same pair everywhere.
     */
    private static final String ARG_FILTER = "filter";
    private static final String ARG_NAMES = "names";
    private static final String ARG_PRESET = "preset";

    private CatalogRepository repository;
    /**
     * The query being edited; null until onViewCreated reads it, then kept in step with
     * filterState by updateState.
     */
    private BrowseQuery filter;
    private Map names;
    private String presetName;
    /**
     * Null before the options arrive and after onDestroyView; handlers check it before building a
     * new state.
     */
    private FilterState filterState;
    private TextView resultsText;
    /**
     * Maps each FilterType to its inflated row View, whose tag caches the last rendered selection.
     */
    private final Map chipGroups = new EnumMap<>(FilterType.class);
    private final Debouncer debouncer = new Debouncer(400L);
    /**
     * Only the latest count call is held, so loadFilterCount can cancel the one before it.
     */
    private Call filterRequest;
    private Call optionsRequest;

    /**
     * The preset is stored as given and later passed unchanged to totalCount.
     */
    public static FilterDialogFragment newInstance(BrowseQuery current, String preset,
                                                   Map names) {
        Bundle args = new Bundle();
        BundleCodec.writeFilter(args, ARG_FILTER, current);
        BundleCodec.writeMap(args, ARG_NAMES, names);
        args.putString(ARG_PRESET, preset);
        FilterDialogFragment f = new FilterDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public int getTheme() {
        return R.style.FilterBottomSheetDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogUtils.createThemedDialog(requireActivity(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_dialog_fragment_0151, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once loaded, saved state takes precedence over the arguments in onViewCreated, so it must carry the
        // edited filter and names rather than the ones passed to newInstance.
        if (filter != null) {
            BundleCodec.writeFilter(outState, ARG_FILTER, filter);
            BundleCodec.writeMap(outState, ARG_NAMES, names);
        }
    }

    /**
     * Sets the sheet to 90% of the screen height, e.g. 2000 px gives 1800 px, and opens it fully
     * expanded with the collapsed state skipped.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        DialogUtils.applyWideLayout(requireContext(), dialog);
        if (dialog instanceof com.google.android.material.bottomsheet.BottomSheetDialog) {
            View sheet = dialog.findViewById(R.id.filterContent);
            if (sheet == null) {
                return;
            }
            sheet.getLayoutParams().height = (int)
                    (getResources().getDisplayMetrics().heightPixels * 0.9f);
            BottomSheetBehavior behavior =
                    ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog).getBehavior();
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = AppContainer.getInstance().getCatalogRepository();
        // The drag handle is hidden unless the dialog is a BottomSheetDialog.
        if (!(requireDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog)) {
            view.findViewById(R.id.filterHandle).setVisibility(View.GONE);
        }
        // Saved state is read first so edits survive recreation; presetName and the title always
        // come from the arguments, since onSaveInstanceState does not write them.
        filter = BundleCodec.readFilter(savedInstanceState != null ? savedInstanceState : requireArguments(),
                ARG_FILTER);
        names = BundleCodec.readMap(savedInstanceState != null ? savedInstanceState : requireArguments(),
                ARG_NAMES);
        presetName = requireArguments().getString(ARG_PRESET);

        // "title" is only set by setTitleRes; the default 0 leaves the layout's own text.
        int titleRes = requireArguments().getInt("title", 0);
        if (titleRes != 0) {
            ((TextView) view.findViewById(R.id.filterTitle)).setText(titleRes);
        }
        resultsText = view.findViewById(R.id.filterResultsText);

        view.findViewById(R.id.filterDone).setOnClickListener(this::onDismissClicked);
        resultsText.setOnClickListener(this::onApplyClicked);
        view.findViewById(R.id.filterReset).setOnClickListener(this::onResetClicked);

        // On failure the user gets a toast and the dialog closes; the isAdded check keeps
        // requireContext from throwing once detached, and the state-loss variant lets the dismiss
        // run after state is saved.
        optionsRequest = repository.options(new ApiCallback() {
            @Override
            public void onSuccess(Object body) {
                applyOptions((CatalogOptions) body);
            }

            @Override
            public void onError(LoadError error) {
                if (!isAdded()) {
                    return;
                }
                new ToastHelper(requireContext()).showError(getString(R.string.filter_options_failed));
                dismissAllowingStateLoss();
            }

            public void applyOptions(CatalogOptions options) {
                // Binding is skipped when getView() is null, since bindCatalogOptions reads the view
                // through requireView().
                if (getView() == null) {
                    return;
                }
                bindCatalogOptions(options);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling the debounced count and both calls stops late callbacks from touching views;
        // filter and names are kept because onSaveInstanceState still writes them.
        debouncer.cancel();
        cancelTask(filterRequest);
        cancelTask(optionsRequest);
        chipGroups.clear();
        filterState = null;
        super.onDestroyView();
    }

    private static void cancelTask(Call task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * filterState must exist before bindRangeSliders reads its options and before refreshChips,
     * which returns early without it; the body is shown and the first count requested only after
     * every control is bound.
     */
    private void bindCatalogOptions(CatalogOptions options) {
        View view = requireView();
        filterState = new FilterState(options, filter, names);
        LinearLayout categories = view.findViewById(R.id.filterCategories);
        // Clearing first keeps a repeat bind from adding a second set of rows; the new rows start
        // with null tags, so refreshChips renders each of them.
        categories.removeAllViews();
        for (FilterType type : CATEGORIES) {
            View row = LayoutInflater.from(requireContext()).inflate(
                    R.layout.filter_dialog_fragment_00a7, categories, false);
            ((TextView) row.findViewById(R.id.categoryLabel)).setText(type.resId);
            categories.addView(row);
            chipGroups.put(type, row);
        }

        bindRangeSliders(view);
        bindSwitches(view);
        refreshChips();
        view.findViewById(R.id.filterLoading).setVisibility(View.GONE);
        view.findViewById(R.id.filterBody).setVisibility(View.VISIBLE);
        refreshResults();
    }

    /**
     * Also called on reset to re-sync the sliders with the new filter. Listeners are cleared
     * before setValues so repeated binds do not stack them. The fromUser check also ignores these
     * programmatic changes.
     */
    private void bindRangeSliders(View root) {
        CatalogOptions.Years years = filterState.getOptions().getYears();
        RangeSlider ratingSlider = root.findViewById(R.id.ratingSlider);
        TextView ratingLabel = root.findViewById(R.id.ratingLabel);
        ratingSlider.clearOnChangeListeners();
        // A null minimum shows as 0 and a null maximum as 10, while the label is built from the
        // raw, possibly null, filter values.
        ratingSlider.setValues(
                clampRating(filter.getImdbMin(), 0f),
                clampRating(filter.getImdbMax(), 10f));
        setRangeLabel(ratingLabel, filter.getImdbMin(), filter.getImdbMax());
        ratingSlider.addOnChangeListener(
                (slider, value, fromUser) -> {
                    if (!fromUser || filterState == null) {
                        return;
                    }
                    List<Float> values = slider.getValues();
                    applyFilter(filterState.withRating(
                            values.get(0), values.get(1)));
                    // The label is read back from filter, which applyFilter has just replaced, so
                    // it shows the value FilterState accepted.
                    setRangeLabel(ratingLabel, filter.getImdbMin(), filter.getImdbMax());
                });

        RangeSlider yearSlider = root.findViewById(R.id.yearSlider);
        TextView yearLabel = root.findViewById(R.id.yearLabel);
        yearSlider.clearOnChangeListeners();
        yearSlider.setValueFrom(years.getMin());
        // The slider needs valueTo above valueFrom, so a single-year catalog, e.g. min = max =
        // 2020, gets the range 2020 to 2021.
        yearSlider.setValueTo(Math.max(years.getMax(), years.getMin() + 1));
        yearSlider.setValues(
                clampYear(filter.getYearMin(), years.getMin(), years),
                clampYear(filter.getYearMax(), years.getMax(), years));
        setRangeLabel(
                yearLabel,
                filter.getYearMin(),
                filter.getYearMax());
        yearSlider.addOnChangeListener(
                (slider, value, fromUser) -> {
                    if (!fromUser || filterState == null) {
                        return;
                    }
                    List<Float> values = slider.getValues();
                    // Slider values are floats; rounding turns them into whole years.
                    applyFilter(filterState.withYearRange(
                            Math.round(values.get(0)),
                            Math.round(values.get(1))));
                    setRangeLabel(
                            yearLabel,
                            filter.getYearMin(),
                            filter.getYearMax());
                });
    }

    /**
     * Listeners are detached before setChecked so restoring or resetting the switches does not
     * fire withDubbed or withSubtitles and queue a needless count.
     */
    private void bindSwitches(View root) {
        SwitchMaterial dubbed =
                root.findViewById(R.id.dubbedSwitch);
        SwitchMaterial subbed =
                root.findViewById(R.id.subbedSwitch);
        dubbed.setOnCheckedChangeListener(null);
        subbed.setOnCheckedChangeListener(null);
        dubbed.setChecked(filter.isDubbed());
        subbed.setChecked(filter.isSubbed());
        dubbed.setOnCheckedChangeListener(
                (button, checked) -> onFirstSwitchChanged(button, checked));
        subbed.setOnCheckedChangeListener(
                (button, checked) -> onSecondSwitchChanged(button, checked));
    }

    private void onFirstSwitchChanged(CompoundButton button, boolean checked) {
        applyFilter(filterState.withDubbed(checked));
    }

    private void onSecondSwitchChanged(CompoundButton button, boolean checked) {
        applyFilter(filterState.withSubtitles(checked));
    }

    private void onDismissClicked(View button) {
        dismiss();
    }

    private void onApplyClicked(View button) {
        publishFilter();
    }

    /**
     * defaultFilters only rebuilds the state and chips, so sliders and switches are re-bound by
     * hand to match it.
     */
    private void onResetClicked(View button) {
        if (filterState == null) {
            return;
        }
        applyFilter(filterState.defaultFilters());
        bindRangeSliders(requireView());
        bindSwitches(requireView());
    }

    private void applyFilter(BrowseQuery updatedFilter) {
        if (filterState == null) {
            return;
        }
        updateState(filterState.withFilters(updatedFilter));
    }

    /**
     * The single place where filterState, filter and names change together; chips are refreshed
     * before the count is queued.
     */
    private void updateState(FilterState updatedState) {
        filterState = updatedState;
        filter = updatedState.getFilters();
        names = updatedState.getLabels();
        refreshChips();
        refreshResults();
    }

    /**
     * Only this path publishes; the Done button dismisses without sending any result.
     */
    private void publishFilter() {
        Bundle result = new Bundle();
        BundleCodec.writeFilter(result, ARG_FILTER, filter);
        BundleCodec.writeMap(result, ARG_NAMES, names);
        getParentFragmentManager().setFragmentResult("catalog_filter", result);
        dismiss();
    }

    /** Sets the bottom-sheet title. */
    public FilterDialogFragment setTitleRes(int titleRes) {
        // This writes into the arguments, so it has to be called on an instance from newInstance
        // and before onViewCreated reads "title"; 0 keeps the layout's title.
        requireArguments().putInt("title", titleRes);
        return this;
    }

    private void refreshChips() {
        if (filterState == null) {
            return;
        }
        for (FilterType type : CATEGORIES) {
            bindChipGroup(type, (View) chipGroups.get(type));
        }
    }

    /**
     * Person, TYPE and SORT rows list every choice, while the other rows list the visibleChoices
     * subset plus a "more" link when hasMoreChoices is true. Person rows get a trailing add chip
     * for remote search instead.
     */
    private void bindChipGroup(FilterType type, View row) {
        boolean person = isPersonType(type);
        List<FilterState.Choice> selected =
                person || type == FilterType.TYPE || type == FilterType.SORT
                        ? filterState.choices(type)
                        : filterState.visibleChoices(type);
        String selectionKey = serializeSelection(selected);
        // The row's tag holds the last rendered selection; skip unchanged rows.
        if (selectionKey.equals(row.getTag())) {
            return;
        }
        // Read before the tag is overwritten; only the first render skips scrolling back to the
        // start.
        boolean firstRender = row.getTag() == null;
        row.setTag(selectionKey);
        ChipGroup chips = row.findViewById(R.id.categoryChips);
        TextView more = row.findViewById(R.id.categoryMore);
        chips.removeAllViews();

        for (FilterState.Choice choice : selected) {
            chips.addView(createChip(chips, choice.label, choice.selected,
                    view -> onChipClicked(type, choice, view)));
        }
        if (person) {
            chips.addView(createChip(chips, "+ " + getString(R.string.filter_more_chip),
                    false, view -> onAddChipClicked(type, view)));
        }

        boolean hasMore = !person && filterState.hasMoreChoices(type);
        more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        if (hasMore) {
            more.setText(R.string.filter_more);
            more.setOnClickListener(view -> showChipPicker(type, view));
        }
        // People categories stay visible even when empty so the add chip
        // stays reachable; the others hide when empty.
        row.setVisibility(person || !selected.isEmpty() ? View.VISIBLE : View.GONE);

        if (firstRender) {
            return;
        }
        HorizontalScrollView scroll = row.findViewById(R.id.categoryScroll);
        // Posted so the scroll runs after the new chips are laid out.
        scroll.post(() -> scrollToStart(scroll));
    }

    /**
     * Each choice adds key, a +/- selection mark, label and '|', e.g. key 12, selected, "Drama"
     * gives "12+Drama|". Any change to key, selection or label changes the string and forces a
     * re-render, and an empty list still differs from the initial null tag.
     */
    private static String serializeSelection(List<FilterState.Choice> choices) {
        StringBuilder out = new StringBuilder();
        for (FilterState.Choice choice : choices) {
            out.append(choice.key)
                    .append(choice.selected ? '+' : '-')
                    .append(choice.label)
                    .append('|');
        }
        return out.toString();
    }

    /**
     * The checked state comes from FilterState and is redrawn on the next refresh, so a click only
     * passes the change on.
     */
    private Chip createChip(ChipGroup chips, String label, boolean selected,
                            View.OnClickListener listener) {
        Chip chip = (Chip) LayoutInflater.from(chips.getContext()).inflate(
                R.layout.filter_dialog_fragment, chips, false);
        chip.setText(label);
        chip.setCheckable(true);
        chip.setChecked(selected);
        chip.setOnClickListener(listener);
        return chip;
    }

    /**
     * Clamps to 0–10 and rounds to the nearest half, e.g. 7.3 gives 14.6, rounded to 15, then 7.5.
     */
    private static float clampRating(Float value, float fallback) {
        if (value == null) {
            return fallback;
        }
        float clamped = Math.max(0f, Math.min(10f, value));
        return Math.round(clamped * 2f) / 2f;
    }

    /**
     * A null value falls back to the given bound and is clamped to the slider's own range, e.g.
     * 1900 with years 1950–2024 gives 1950, so setValues gets an in-range value.
     */
    private static float clampYear(Integer value, int fallback, CatalogOptions.Years years) {
        int year = value != null ? value : fallback;
        int min = years.getMin();
        int max = Math.max(years.getMax(), min + 1);
        return Math.max(min, Math.min(max, year));
    }

    /**
     * Both ends null shows the any-year text, and this holds for the rating label as well; one
     * null end shows "…" for that side only.
     */
    private void setRangeLabel(TextView label, Number min, Number max) {
        if (min == null && max == null) {
            label.setText(R.string.filter_any_year);
            return;
        }
        String from = min == null ? "…" : TextFormatter.localizeNumber(formatNumber(min));
        String to = max == null ? "…" : TextFormatter.localizeNumber(formatNumber(max));
        label.setText(getString(R.string.filter_range, from, to));
    }

    /**
     * Whole values print without a decimal, e.g. 7.0 gives "7" and 2020 gives "2020", while 7.5
     * stays "7.5".
     */
    private static String formatNumber(Number value) {
        float number = value.floatValue();
        double asDouble = number;
        return asDouble == Math.rint(asDouble) ? String.valueOf((int) number) : String.valueOf(number);
    }

    private static boolean isPersonType(FilterType type) {
        return type == FilterType.COMPANY
                || type == FilterType.ACTOR
                || type == FilterType.DIRECTOR;
    }

    private void onChipClicked(FilterType type, FilterState.Choice choice, View view) {
        applyFilter(filterState.withChoice(type,
                choice.key));
    }

    /**
     * In right-to-left layouts the start of the row is its right edge.
     */
    private static void scrollToStart(android.widget.HorizontalScrollView view) {
        boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        view.fullScroll(rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
    }

    /**
     * The picker gets the full choice list, and its result replaces this category's values through
     * withValues with the chosen keys.
     */
    private void showChipPicker(FilterType type, View view) {
        ChipPicker.showMultiChoice(
                this,
                getString(type.resId),
                filterState.choices(type),
                selected -> applyChoices(type, selected));
    }

    private void onAddChipClicked(FilterType type, View view) {
        startSearch(type);
    }

    private void startSearch(FilterType type) {
        ChipPicker.showRemoteSearch(
                this,
                getString(type.resId),
                (query, callback) -> loadSuggestions(type, query, callback),
                selected -> applyChipSelection(type, selected));
    }

    /**
     * Each response list of GenreCard is mapped into choices; COMPANY uses the companies call,
     * DIRECTOR the "director" people query, and any other type the "actor" query.
     */
    private Call loadSuggestions(FilterType type, String query,
                             app.network.ApiCallback
                                 callback) {
        app.network.ApiCallback mapped =
                app.network.ApiCallback.mapped(
                        callback, body -> toChipItems((List) body));
        if (type == FilterType.COMPANY) {
            return repository.companies(query, mapped);
        }
        String job = type == FilterType.DIRECTOR ? "director" : "actor";
        return repository.people(job, query, mapped);
    }

    /**
     * The numeric id becomes the key and the name the label, with every item unselected.
     */
    private static List<FilterState.Choice> toChipItems(List<GenreCard> items) {
        List<FilterState.Choice> chips = new ArrayList<>(items.size());
        for (GenreCard item : items) {
            chips.add(new FilterState.Choice(
                    String.valueOf(item.getId()), item.getName(), false));
        }
        return chips;
    }

    private void applyChoices(FilterType type, List<FilterState.Choice> choices) {
        applyFilter(filterState.withValues(type, namesOf(choices)));
    }

    /**
     * Each picked item is folded in with its label so names gains an entry; a single updateState
     * at the end means one chip refresh and one count request for the whole pick.
     */
    private void applyChipSelection(FilterType type,
                                    List<FilterState.Choice> selected) {
        if (filterState == null) {
            return;
        }
        FilterState selection = filterState;
        for (FilterState.Choice choice : selected) {
            selection = selection.withLabeledValue(
                    type, choice.key, choice.label);
        }
        updateState(selection);
    }

    /**
     * Collects each choice's key in list order.
     */
    private static List<String> namesOf(List<FilterState.Choice> choices) {
        List<String> names = new ArrayList<>(choices.size());
        for (FilterState.Choice choice : choices) {
            names.add(choice.key);
        }
        return names;
    }

    /**
     * The counting text shows at once, and the query is captured now so the posted task counts
     * this snapshot even if filter changes later.
     */
    private void refreshResults() {
        resultsText.setText(R.string.filter_counting);
        BrowseQuery candidate = filter;
        debouncer.post(() -> loadFilterCount(candidate));
    }

    private void loadFilterCount(BrowseQuery candidate) {
        // Cancelling the previous call keeps a slower, older response from overwriting a newer
        // count.
        cancelTask(filterRequest);
        filterRequest = repository.totalCount(presetName, candidate,
                new CountCallback());
    }

    /**
     * Both paths check getView because a response can land after the view is gone; on error the
     * button still works but shows "…" in place of the number.
     */
    class CountCallback extends ApiCallback {

        @Override
        public void onSuccess(Object body) {
            showCount((Integer) body);
        }

        @Override
        public void onError(LoadError error) {
            if (getView() == null) {
                return;
            }
            resultsText.setText(getString(R.string.filter_see_results, "…"));
        }

        public void showCount(Integer total) {
            if (getView() == null) {
                return;
            }
            resultsText.setText(
                    getString(R.string.filter_see_results, TextFormatter.formatCount(total)));
        }
    }
}
