/*
 * Hosts the catalog screen: a filter chip bar, a reset summary label, a result count title and the
 * poster grid. The ViewModel keeps the filter, names, loader and scroll position across view
 * recreation; onViewCreated restores it from the arguments, builds the content view and the chip
 * bar, then binds the grid. Every filter change, from a chip picker, the advanced sheet, the reset
 * label or the empty-state button, goes through viewModel.updateFilter, then refreshFilterViews,
 * then the host listener. onDestroyView saves the first visible position, which the next
 * onViewCreated passes back to bind().
 */
package app.browse;

import app.deeplink.Navigator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.feature.search.SearchActivity;
import com.zenledor.android.network.model.catalog.CatalogOptions;

import java.util.Map;

/**
 * Katalog ro'yxati fragmenti: filter chiplari va poster grid'i.
 */
public class CatalogFragment extends Fragment {

    /** Filtr o'zgarganda host'ga xabar beradigan kontrakt. */
    public interface OnCatalogFilterListener {
        /**
         * Receives the filter and display names that apply after a change.
         */
        void onFilterApplied(BrowseQuery filter, Map<String, String> names);
    }

    private CatalogViewModel viewModel;
    private CatalogContentView contentView;
    private FilterChipBar filterBar;
    private TextView titleView;
    private TextView resetView;
    private final SearchAnalytics analytics = new SearchAnalytics();

    /** Tozalashda qaytiladigan filtr (argumentlardagi "reset"). */
    private BrowseQuery resetFilter() {
        // The filter that newInstance stored under "reset"; the screen counts as filtered whenever
        // the current filter differs from it.
        return BundleCodec.readFilter(requireArguments(), "reset");
    }

    private void resetFilters() {
        Bundle args = requireArguments();
        // Restores the names given in the arguments, not the current ones, together with the reset
        // filter.
        viewModel.updateFilter(resetFilter(), BundleCodec.readMap(args, "names"));
        refreshFilterViews();
        notifyFilterListener();
    }

    private void onResetClicked(View v) {
        resetFilters();
    }

    private void onItemSelected(PosterItem item) {
        analytics.trackResults(getActivity(), viewModel.getFilter(), contentView.getLastClickedPosition(), item);
        Navigator.openDetails(requireContext(), item.type, item.id);
    }

    /**
     * Runs as the content view's bound callback on every render, so the count title follows each
     * loader change; passing a null preset keeps an "all" filter counted as ALL.
     */
    private void refreshSummary() {
        titleView.setText(FilterLabels.countLabel(requireContext(),
                FilterLabels.mediaKindOf(viewModel.getFilter(), null),
                viewModel.requireLoader().getTotal()));
        analytics.trackResultsShown(getActivity(), viewModel.getFilter(), viewModel.requireLoader());
    }

    private void onFiltersApplied(BrowseQuery newFilter, Map<String, String> newNames) {
        viewModel.updateFilter(newFilter, newNames);
        SearchAnalytics.trackSearch((getActivity() instanceof SearchActivity) ? "search" : "catalog_list", newFilter);
        refreshFilterViews();
        notifyFilterListener();
    }

    private void onOptionsLoaded(CatalogOptions options) {
        refreshFilterViews();
    }

    /** Bir xil filtr va reset uchun qulay overload. */
    public static CatalogFragment newInstance(String preset, BrowseQuery initial, Map<String, String> names) {
        // Uses the initial filter as the reset target, so the screen opens without the reset label
        // or the empty-state reset button.
        return newInstance(preset, initial, names, initial);
    }

    public static CatalogFragment newInstance(String preset, BrowseQuery initial, Map<String, String> names,
                                               BrowseQuery resetTo) {
        Bundle args = new Bundle();
        args.putString("preset", preset);
        BundleCodec.writeFilter(args, "filter", initial);
        BundleCodec.writeMap(args, "names", names);
        BundleCodec.writeFilter(args, "reset", resetTo);
        CatalogFragment fragment = new CatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog, container, false);
    }

    /** View yo'qolsa ham joriy pozitsiyani saqlab turadi — qayta yaratilganda shu joydan davom etadi. */
    @Override
    public void onDestroyView() {
        // The position is taken while the grid still exists, before super tears the view down.
        viewModel.setPage(contentView.detach());
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ViewModel is scoped to the fragment, so it outlives the view; restore() does nothing
        // once its loader exists, so a recreated view keeps the current filter.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(CatalogViewModel.class);
        viewModel.restore(requireArguments());

        titleView = view.findViewById(R.id.title_view);
        resetView = view.findViewById(R.id.reset_filters_view);
        resetView.setOnClickListener(this::onResetClicked);

        contentView = new CatalogContentView(view.findViewById(R.id.content_layout), Glide.with(this),
                this::onItemSelected);
        // Both callbacks are set before bind(), which may render at once.
        contentView.setBoundCallback(this::refreshSummary);
        contentView.setEmptyAction(this::resetFilters);

        // The chip bar registers a fragment result listener on the view lifecycle owner, so it can
        // only be built once the view exists.
        filterBar = new FilterChipBar(this, view.findViewById(R.id.filter_chips), this::onFiltersApplied);
        filterBar.setOptionsRequester(viewModel::reloadOptions);
        if (getActivity() instanceof SearchActivity) {
            // Qidiruv ekranida sheet sarlavhasi boshqacha
            filterBar.setTitleRes(R.string.search_hint);
        }

        viewModel.getOptionsLiveData().observe(getViewLifecycleOwner(), options -> onOptionsLoaded((CatalogOptions) options));
        // Runs before bind(); its setActionEnabled call cannot render yet because the new content
        // view has no loader.
        refreshFilterViews();
        contentView.bind(viewModel.requireLoader(), viewModel.getPage());
    }

    /** Filter chiplari, reset yorlig'i va empty tugmasini yangilaydi. */
    private void refreshFilterViews() {
        BrowseQuery currentFilter = viewModel.getFilter();
        filterBar.bind(currentFilter, viewModel.getNames(), (CatalogOptions) viewModel.getOptionsLiveData().getValue(),
                viewModel.getPreset());

        // Dirty means the current filter differs from the reset filter; it controls both the
        // summary label and the empty-state reset button.
        boolean dirty = !currentFilter.equals(resetFilter());
        FilterLabels.bindSummary(resetView, currentFilter, (CatalogOptions) viewModel.getOptionsLiveData().getValue(), dirty);
        contentView.setActionEnabled(dirty);
    }

    /** Advanced filter sheet'ni ochadi. */
    public void openAdvancedFilters() {
        if (filterBar != null) {
            filterBar.showAdvancedFilters();
        }
    }

    /**
     * A parent fragment that implements the listener takes precedence over the activity; if
     * neither does, nothing is notified.
     */
    private void notifyFilterListener() {
        OnCatalogFilterListener target = null;
        if (getParentFragment() instanceof OnCatalogFilterListener) {
            target = (OnCatalogFilterListener) getParentFragment();
        } else if (getActivity() instanceof OnCatalogFilterListener) {
            target = (OnCatalogFilterListener) getActivity();
        }
        if (target != null) {
            target.onFilterApplied(viewModel.getFilter(), viewModel.getNames());
        }
    }
}
