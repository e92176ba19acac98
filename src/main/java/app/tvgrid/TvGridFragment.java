/*
 * Shows a TV catalog grid whose kind is stored in the fragment arguments. onViewCreated gets the
 * PlaybackState view model, starts its load with any preset arguments, wires the views, builds the
 * filter chips for the kind and observes state. Each state update goes through renderState, which
 * decides focus with FocusPolicy before it changes visibility, then moves focus again once the
 * adapter has the new list. Chip and menu choices go to the view model; when it reports a change,
 * the remembered focus for the grid row is cleared and the grid scrolls to the top. Item clicks
 * either load more or open details.
 */
package app.tvgrid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import app.browse.FilterState;
import app.browse.PosterItem;
import app.browse.BrowseQuery;
import app.catalog.CatalogAdapter;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.deeplink.Navigator;
import app.focus.FocusScaler;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.common.CatalogFilterPanel;
import app.ui.common.ChipViews;
import app.ui.common.FocusOverlay;
import app.ui.common.InfoDialogs;
import app.ui.common.LabelResources;
import app.ui.common.QueryListener;
import app.ui.common.SortMenu;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.focus.FocusMemory;
import com.zenledor.android.core.ui.focus.FocusMemoryRecyclerView;
import com.zenledor.android.lists.WatchHistoryMapper;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.utils.ToastHelper;

import com.bumptech.glide.Glide;

import container.AppContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TvGridFragment extends Fragment implements CatalogAdapter.CatalogListener {

    private PlaybackState viewModel;

    private FocusMemoryRecyclerView gridView;

    private CatalogAdapter adapter;

    private TextView titleView;

    private ViewGroup filterContainer;

    private View loadingView;

    private View contentView;

    private TextView emptyText;

    private View retryView;

    /**
     * The history chip, created only for HISTORY; rebuildChips resets it to null, and renderState
     * shows it only in READY.
     */
    private TextView headerView;

    /**
     * Set once the first non-empty list is shown while visible, so the automatic grid focus
     * request happens only once; nothing here clears it.
     */
    private boolean focusRequested;

    private static int getTitleResId(GridKind kind) {
        switch (kind) {
            case SERIES:
                return R.string.tv_title_series;
            case GENRES:
                return R.string.tv_title_genres;
            case FAVORITES:
                return R.string.tv_title_favorites;
            case HISTORY:
                return R.string.tv_title_history;
            case SEARCH:
                return R.string.tv_title_search;
            default:
                // MOVIES and any kind not listed use the movies title.
                return R.string.tv_title_movies;
        }
    }

    public static TvGridFragment newInstance(GridKind kind, Bundle args) {

        TvGridFragment fragment = new TvGridFragment();

        // Copies the caller's bundle, so adding the kind leaves the caller's bundle unchanged.
        Bundle finalArgs = args != null ? new Bundle(args) : new Bundle();

        finalArgs.putString("tv_grid_kind", kind.name());

        fragment.setArguments(finalArgs);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tv_grid, container, false);
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {

        super.onHiddenChanged(isVisibleToUser);

        // viewModel is only set in onViewCreated, so it can still be null when this runs.
        if (!isVisibleToUser && isResumed() && viewModel != null) {
            viewModel.refreshIfStale();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Hidden fragments wait for onHiddenChanged; viewModel is set by now because onViewCreated
        // runs before onResume.
        if (!isHidden()) {
            viewModel.refreshIfStale();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        GridKind kind = getGridKind();

        LabelResources.setAccessibleLabel(view, LabelResources.getSectionEmptyRes(kind, TvGridArguments.hasPresetArguments(getArguments())));

        viewModel = new ViewModelProvider(this).get(PlaybackState.class);

        // The arguments are passed only when they carry a preset or a filter; otherwise the view
        // model gets null.
        viewModel.load(kind, TvGridArguments.hasPresetArguments(getArguments()) ? getArguments() : null);

        TextView titleTextView = view.findViewById(R.id.tvGridTitle);

        String title = TvGridArguments.getTitle(getArguments());

        // An absent or empty title argument falls back to the kind's title resource.
        titleTextView.setText(title == null || title.isEmpty() ? getString(getTitleResId(kind)) : title);

        titleView = view.findViewById(R.id.tvGridMessage);

        filterContainer = view.findViewById(R.id.tvGridFilterContainer);

        loadingView = view.findViewById(R.id.tvGridLoading);

        contentView = view.findViewById(R.id.tvGridContent);

        emptyText = view.findViewById(R.id.tvGridEmpty);

        retryView = view.findViewById(R.id.tvGridRetry);

        FocusScaler.applyFocusScale(retryView);

        retryView.setOnClickListener((v) -> onShuffleClick(v));

        gridView = view.findViewById(R.id.tvGridRecycler);

        // Example: GENRES uses 5 columns and every other kind uses 6.
        int spanCount = (kind == GridKind.GENRES ? 5 : 6);

        gridView.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));

        gridView.setItemAnimator(null);

        // Ties the grid's remembered focus to the view model's row key, which restoreFocusMemory
        // later forgets.
        gridView.setRowKey(viewModel.getRowKey());

        adapter = new CatalogAdapter(Glide.with(this), this);

        gridView.setAdapter(adapter);

        // Needs viewModel and filterContainer, so it must run after both are set.
        rebuildChips();

        // Observing with the view lifecycle owner stops updates once the view is destroyed, and
        // renderState relies on the views found above.
        viewModel.getState().observe(getViewLifecycleOwner(), (state) -> renderState(state));
    }

    @Override
    public void onItemFocus(CatalogItem item, int position) {
    }

    @Override
    public void onItemClick(CatalogItem item, int position) {

        Object data = item.tag;

        // MORE_TAG is matched by identity; a tag of any type not listed here is ignored.
        if (data == PlaybackState.MORE_TAG) {
            viewModel.loadMore();

        } else if (data instanceof WatchHistoryMapper.WatchHistoryItem) {
            WatchHistoryMapper.WatchHistoryItem history = (WatchHistoryMapper.WatchHistoryItem) data;

            Navigator.openDetails(requireContext(), history.key, history.id);

        } else if (data instanceof PosterItem) {
            PosterItem poster = (PosterItem) data;

            Navigator.openDetails(requireContext(), poster.type, poster.id);

        } else if (data instanceof CatalogItemFactory.GenreRef) {
            CatalogItemFactory.GenreRef genreRef = (CatalogItemFactory.GenreRef) data;

            Navigator.openTitleCatalog(requireContext(), genreRef.card.getId(), genreRef.card.getName(), genreRef.source);
        }
    }

    private void addFilterChip(int labelRes, String value, String selectedValue) {

        // A null selectedValue leaves the chip unselected, since value.equals(null) is false.
        TextView chip = ChipViews.createChip(filterContainer, getString(labelRes), value.equals(selectedValue));

        chip.setOnClickListener((v) -> onFilterSelected(value, v));
    }

    private boolean hasActiveFilters() {

        return viewModel.getFilter().countActiveFilters() > 0;
    }

    private String buildFilterLabel() {

        int count = viewModel.getFilter().countActiveFilters();

        String label = getString(R.string.tv_filter_label);

        // Example: with 2 active filters the label becomes the base text, a middle dot and the
        // formatted 2.
        return count > 0 ? label + " · " + TextFormatter.formatCount(count) : label;
    }

    private void showSortMenu() {

        // The three sorts are fixed here; a null current sort marks none of them as selected.
        String currentSort = viewModel.getFilterState().getSort();

        List<SortMenu.Option> options = new ArrayList<>();

        options.add(new SortMenu.Option("new", getString(R.string.tv_sort_new), "new".equals(currentSort)));

        options.add(new SortMenu.Option("old", getString(R.string.tv_sort_old), "old".equals(currentSort)));

        options.add(new SortMenu.Option("imdb", getString(R.string.tv_sort_imdb), "imdb".equals(currentSort)));

        SortMenu.showMenu(this, options, (sort) -> onSortSelected(sort));
    }

    private void showFilterMenu() {

        CatalogFilterPanel.show(
                this,
                viewModel.getPanelTitle(),
                viewModel.getFilter(),
                viewModel.getFilterOptions(),
                (filter, assignments) -> onFilterApplied(filter, assignments)
        ).setMessageRes(LabelResources.getSectionTitleRes(getGridKind()));
    }

    private void loadCatalogOptions() {

        // Fetches catalog options and, on success, offers sort choices built from them instead of
        // the fixed list in showSortMenu.
        AppContainer.getInstance().getCatalogRepository().options(new ApiCallback() {

            @Override
            public void onSuccess(Object response) {
                onOptionsLoaded((CatalogOptions) response);
            }

            public void onOptionsLoaded(CatalogOptions options) {

                // Stops when getView() is null, so a late response does nothing.
                if (TvGridFragment.this.getView() == null) return;

                FilterState filterState = new FilterState(options, viewModel.getFilter(), viewModel.getFilterOptions());

                List<SortMenu.Option> sortOptions = new ArrayList<>();

                // The unchecked cast assumes that choices returns FilterState.Choice elements.
                for (FilterState.Choice choice : (List<FilterState.Choice>) filterState.choices(FilterState.FilterType.SORT)) {

                    sortOptions.add(new SortMenu.Option(choice.key, choice.label, choice.selected));
                }

                SortMenu.showMenu(TvGridFragment.this, sortOptions, (sort) -> onSortChosen(sort));
            }

            private void onSortChosen(String sort) {

                // Uses applySort, unlike onSortSelected, which goes through applyFilterState; both
                // clear focus memory only when something changed.
                if (viewModel.applySort(sort)) {
                    restoreFocusMemory();
                }
            }

            @Override
            public void onError(LoadError error) {

                // Shows the toast only while the fragment still has a context, since the error can
                // arrive after detach.
                if (TvGridFragment.this.getContext() != null) {
                    new ToastHelper(TvGridFragment.this.requireContext()).showError(TvGridFragment.this.getString(R.string.error_network));
                }
            }
        });
    }

    private void onFilterSelected(String type, View chip) {

        // Focus memory and chip styles change only when the view model accepts the new type.
        if (viewModel.applyFilterState(viewModel.getFilterState().withType(type))) {

            restoreFocusMemory();

            updateChipSelection(chip);
        }
    }

    private void onSortSelected(String sort) {

        if (viewModel.applyFilterState(viewModel.getFilterState().withSort(sort))) {
            restoreFocusMemory();
        }
    }

    private void onPresetSelected(String preset, View chip) {

        if (viewModel.selectPreset(preset)) {

            restoreFocusMemory();

            updateChipSelection(chip);
        }
    }

    private void onFilterApplied(BrowseQuery filter, Map<String, String> assignments) {

        // On a change, the last chip's count label and style are also refreshed.
        if (viewModel.applyFilter(filter, assignments)) {

            restoreFocusMemory();

            updateLastChip();
        }
    }

    /**
     * Clears the remembered focus for this grid and scrolls to the first item, so new results do
     * not open at a stale position.
     */
    private void restoreFocusMemory() {

        FocusMemory.getInstance().forget(viewModel.getRowKey());

        gridView.scrollToPosition(0);
    }

    private void updateChipSelection(View selectedChip) {

        for (int i = 0; i < filterContainer.getChildCount(); i++) {

            TextView chip = (TextView) filterContainer.getChildAt(i);

            // Chips labelled with the filter title keep their own style; the check compares text,
            // so it depends on that label staying unique.
            if (!chip.getText().toString().equals(getString(R.string.tv_title_filter))) {

                ChipViews.styleChip(chip, chip == selectedChip);
            }
        }
    }

    private void updateLastChip() {

        // Relies on the count chip being the last child, as rebuildChips adds it; on an empty
        // container getChildAt returns null, which the check below handles.
        TextView chip = (TextView) filterContainer.getChildAt(filterContainer.getChildCount() - 1);

        if (chip != null) {

            chip.setText(buildFilterLabel());

            ChipViews.styleChip(chip, hasActiveFilters());
        }
    }

    private void renderState(PlaybackState.State state) {

        // Captured before any change, because the visibility updates and submitList below can
        // move or drop focus.
        boolean gridFocused = gridView.hasFocus();

        View focused = getView() == null ? null : getView().findFocus();

        // The first visible chip other than the history chip; null for GUEST, where the chip row
        // is hidden.
        View focusableFilter = findFocusableChild(state.status);

        // True when the focused view is one this state is about to hide; it is passed to
        // FocusPolicy as focusInHeader.
        boolean focusInGrid = (focused != null && shouldKeepFocus(focused, state.status));

        // Example: an EMPTY state with no items, the grid focused and a visible chip gives HEADER,
        // so focus moves to that chip before the grid empties.
        FocusPolicy.FocusAction focusAction = FocusPolicy.resolveFocusAction(gridFocused, focusInGrid, state.items.isEmpty(), focusableFilter != null, state.status);

        if (focusAction == FocusPolicy.FocusAction.HEADER && focusableFilter != null) {

            focusableFilter.requestFocus();

        } else if (focusAction == FocusPolicy.FocusAction.MENU && getActivity() instanceof QueryListener) {

            ((QueryListener) getActivity()).onQueryCleared();
        }

        // An empty grid cannot take focus.
        gridView.setFocusable(!state.items.isEmpty());

        titleView.setText(state.message);

        titleView.setVisibility(state.message.isEmpty() ? View.GONE : View.VISIBLE);

        loadingView.setVisibility(state.status == PlaybackState.Status.LOADING ? View.VISIBLE : View.GONE);

        // ERROR, EMPTY and GUEST share the content panel, each with its own message from
        // getEmptyMessage.
        boolean showContent = state.status == PlaybackState.Status.ERROR || state.status == PlaybackState.Status.EMPTY || state.status == PlaybackState.Status.GUEST;

        contentView.setVisibility(showContent ? View.VISIBLE : View.GONE);

        retryView.setVisibility(state.status == PlaybackState.Status.ERROR ? View.VISIBLE : View.GONE);

        if (showContent) {
            emptyText.setText(getEmptyMessage(state.status));
        }

        if (headerView != null) {

            headerView.setVisibility(state.status == PlaybackState.Status.READY ? View.VISIBLE : View.GONE);
        }

        // GUEST hides the whole chip row, which matches findFocusableChild returning null.
        filterContainer.setVisibility(state.status == PlaybackState.Status.GUEST ? View.GONE : View.VISIBLE);

        // RETRY is applied here, after the retry view was made visible above, because a hidden
        // view cannot take focus.
        if (focusAction == FocusPolicy.FocusAction.RETRY) {

            retryView.requestFocus();
        }

        // onStateFocusChanged runs as the list's commit callback, so focus is settled against the
        // new items.
        adapter.submitList(state.items, () -> onStateFocusChanged(state, gridFocused));

        if (state.status == PlaybackState.Status.ERROR) {

            // Posted to run later on the main thread, and it only acts if nothing else took focus
            // in the meantime.
            retryView.post(() -> requestRetryFocus());
        }
    }

    private void onErrorClick(View v) {
        showErrorDialog();
    }

    private View findFocusableChild(PlaybackState.Status status) {

        if (status == PlaybackState.Status.GUEST) return null;

        for (int i = 0; i < filterContainer.getChildCount(); i++) {

            View child = filterContainer.getChildAt(i);

            if (child != headerView && child.getVisibility() == View.VISIBLE) {

                return child;
            }
        }

        return null;
    }

    private boolean shouldKeepFocus(View view, PlaybackState.Status status) {

        // Each check returns true when the state hides the focused view: the history chip shows
        // only in READY, retry only in ERROR, and the chip row is hidden in GUEST.
        if (view == headerView) return status != PlaybackState.Status.READY;

        if (view == retryView) return status != PlaybackState.Status.ERROR;

        if (status == PlaybackState.Status.GUEST) return isDescendant(view, filterContainer);

        return false;
    }

    private static boolean isDescendant(View view, View parent) {

        View current = view;

        // Walks up the parents, counting the view itself, and stops at the first parent that is
        // not a View, such as the view root.
        while (current != null) {

            if (current == parent) return true;

            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                current = null;
            }
        }

        return false;
    }

    private void onStateFocusChanged(PlaybackState.State state, boolean gridFocused) {

        // The first non-empty list shown while visible posts one grid focus request; after that,
        // the grid is refocused only if it had focus before this update, lost it, and nothing else
        // is focused.
        if (!focusRequested && isVisible() && !state.items.isEmpty()) {

            focusRequested = true;

            gridView.post(() -> requestGridFocus());

        } else if (gridFocused && !gridView.hasFocus() && !state.items.isEmpty() && getView() != null && getView().findFocus() == null) {

            gridView.requestFocus();
        }
    }

    private void requestRetryFocus() {

        // Skipped when another view already has focus or the fragment is not visible.
        if (getView() != null && getView().findFocus() == null && isVisible()) {
            retryView.requestFocus();
        }
    }

    private void requestGridFocus() {

        // Also skipped while FocusOverlay reports a current overlay, when the view is gone, or
        // when the grid already has focus.
        if (getView() != null && isVisible() && !gridView.hasFocus() && FocusOverlay.getCurrent() == null) {
            gridView.requestFocus();
        }
    }

    private void onShuffleClick(View v) {
        viewModel.refresh();
    }

    private GridKind getGridKind() {
        String kind = (getArguments() == null ? null : getArguments().getString("tv_grid_kind"));
        // A missing kind means MOVIES; an unknown name makes valueOf throw
        // IllegalArgumentException.
        return kind == null ? GridKind.MOVIES : GridKind.valueOf(kind);
    }

    private String getEmptyMessage(PlaybackState.Status status) {

        int messageRes;

        // GUEST and ERROR have fixed messages; other statuses pick one by kind, and FAVORITES and
        // HISTORY have their own.
        switch (status) {
            case GUEST:
                messageRes = R.string.tv_guest_title;
                break;
            case ERROR:
                messageRes = R.string.error_network;
                break;
            default:
                switch (getGridKind()) {
                    case FAVORITES:
                        messageRes = R.string.tv_empty_favorites;
                        break;
                    case HISTORY:
                        messageRes = R.string.tv_empty_history;
                        break;
                    default:
                        messageRes = R.string.tv_empty_default;
                        break;
                }
                break;
        }

        return getString(messageRes);
    }

    private void showErrorDialog() {
        // The dialog's label depends on whether the user is logged in, and its retry button calls
        // viewModel.retry.
        InfoDialogs.showInfoWithCancel(requireActivity(), R.drawable.ic_error, getText(R.string.watch_history_error), getText(WatchHistoryMapper.labelFor(AppContainer.getInstance().getAuthStore().isLoggedIn())), R.string.tv_button_retry, viewModel::retry);
    }

    private void onSortClick(View v) {
        showSortMenu();
    }

    private void onPresetClick(View v) {
        showFilterMenu();
    }

    private void onFilterClick(View v) {
        loadCatalogOptions();
    }

    private void rebuildChips() {

        // Clears the existing chips and headerView first, so each call builds a fresh row.
        filterContainer.removeAllViews();

        headerView = null;

        switch (getGridKind()) {

            case HISTORY:
                // Hidden at first; renderState shows it in READY, and a click opens the error
                // dialog.
                headerView = ChipViews.createChip(filterContainer, getString(R.string.history_chip), false);
                headerView.setVisibility(View.GONE);
                headerView.setOnClickListener((v) -> onErrorClick(v));
                break;

            case FAVORITES:
                String currentType = viewModel.getFilterState().getType();
                addFilterChip(R.string.tv_type_all, "all", currentType);
                addFilterChip(R.string.tv_type_movies, "movie", currentType);
                addFilterChip(R.string.tv_type_series, "series", currentType);
                // This sort chip uses the filter title text, which makes updateChipSelection skip
                // it.
                TextView sortChip = ChipViews.createChip(filterContainer, getString(R.string.tv_title_filter), false);
                sortChip.setOnClickListener((v) -> onSortClick(v));
                break;

            case GENRES:
                String currentPreset = viewModel.getCurrentPreset();
                addPresetChip(R.string.genres_movies, "movie", currentPreset);
                addPresetChip(R.string.genres_series, "series", currentPreset);
                break;

            default:
                // The first chip loads catalog options and offers sorts; the second shows the
                // active filter count, opens the filter panel and stays last for updateLastChip.
                ChipViews.createChip(filterContainer, getString(R.string.tv_title_filter), false).setOnClickListener((v) -> onFilterClick(v));
                TextView filterChip = ChipViews.createChip(filterContainer, buildFilterLabel(), hasActiveFilters());
                filterChip.setOnClickListener((v) -> onPresetClick(v));
                break;
        }
    }

    private void addPresetChip(int labelRes, String value, String selectedValue) {

        // Works like addFilterChip, but a click selects a preset through the view model.
        TextView chip = ChipViews.createChip(filterContainer, getString(labelRes), value.equals(selectedValue));

        chip.setOnClickListener((v) -> onPresetSelected(value, v));
    }
}
