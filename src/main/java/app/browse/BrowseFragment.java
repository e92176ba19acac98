/*
 * Runs the browse screen: it fetches a FilterViewModel scoped to this fragment, then wires a
 * CatalogContentView for results, a FilterChipBar for filters and a TabLayout with one tab per
 * preset. Chip changes apply the filters in the view model, log them and refresh the chip row and
 * clear summary. Options arriving through LiveData trigger the same refresh. Selecting a tab saves
 * the sheet's position, switches the preset and rebinds everything. The view model must be
 * obtained first, because every later step reads from it.
 */
package app.browse;

import app.deeplink.Navigator;
import app.header.HeaderHelper;
import app.ui2.Reloadable;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.PresetDto;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;

/** Tela de navegação do acervo.
 * Agrega: categorias (tabs), filtros e resultados paginados.
 */
public class BrowseFragment extends Fragment implements Reloadable {

    private CatalogContentView filterSheet;
    private FilterChipBar chipsController;
    private FilterViewModel viewModel;
    private TextView titleView;
    private TextView clearButton;
    private TabLayout tabs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewModelProvider(this) scopes the view model to the fragment rather than its view, so
        // positions saved in onDestroyView are still there when a new view is created.
        viewModel = new ViewModelProvider(this).get(FilterViewModel.class);

        HeaderHelper.attach(this, view.findViewById(R.id.browse_header));
        titleView = view.findViewById(R.id.browse_title);
        clearButton = view.findViewById(R.id.browse_clear);
        clearButton.setOnClickListener(this::onClearClicked);

        // The sheet gets a Glide request manager tied to this fragment, and tapping an item calls
        // openPreview.
        filterSheet = new CatalogContentView(view.findViewById(R.id.filter_sheet_layout), Glide.with(this), this::openPreview);
        // Both values are pixel sizes read from dimension resources; the second adds the large
        // spacing to the card height.
        filterSheet.applyBottomInset(
                getResources().getDimensionPixelSize(R.dimen.card_width),
                getResources().getDimensionPixelSize(R.dimen.card_height) + getResources().getDimensionPixelSize(R.dimen.space_lg));
        // The title is recomputed each time the sheet reports a bind, so the count follows the
        // section's total.
        filterSheet.setBoundCallback(this::updateTitle);
        filterSheet.setEmptyAction(this::clearFilters);

        chipsController = new FilterChipBar(
                this,
                view.findViewById(R.id.chips_group),
                this::onChipsChanged);
        // The chip bar can ask for an options reload; the result comes back through the LiveData
        // observed below.
        chipsController.setOptionsRequester(viewModel::reloadOptions);

        // The observer is tied to the view lifecycle, so it stops at onDestroyView and a recreated
        // view registers again.
        viewModel.getOptionsLiveData().observe(getViewLifecycleOwner(), this::onOptionsLoaded);

        tabs = view.findViewById(R.id.tabs);
        setupTabs();

        // This first full bind happens after setupTabs, which selects the tab without triggering
        // refreshAll.
        refreshAll();
    }

    @Override
    public void onDestroyView() {
        // Guarda o índice selecionado do conteúdo no ViewModel.
        viewModel.saveScrollPosition(filterSheet.detach());
        super.onDestroyView();
    }

    /** Aplica os filtros escolhidos nos chips, registra no analytics e atualiza a tela. */
    private void onChipsChanged(@NonNull BrowseQuery query, @NonNull Map<String, String> filteredPresets) {
        // The filters must be applied before refreshResults, which reads the current filter back
        // from the view model's presets.
        viewModel.applyFilters(query, filteredPresets);
        // "catalog" is passed as the source tab for the analytics event.
        SearchAnalytics.trackSearch("catalog", query);
        refreshResults();
    }

    private void onOptionsLoaded(@Nullable CatalogOptions options) {
        // The options argument is unused; refreshResults reads the current LiveData value itself,
        // and that value may still be null.
        refreshResults();
    }

    private void refreshResults() {
        BrowseQuery query = viewModel.getPresets().currentFilter();
        chipsController.bind(query, viewModel.getPresets().currentNames(), viewModel.getOptionsLiveData().getValue(), viewModel.currentPresetKey());
        // This single flag drives both the clear summary and whether the sheet's action is
        // enabled.
        boolean active = FilterLabels.hasActiveFilters(query);
        FilterLabels.bindSummary(clearButton, query, viewModel.getOptionsLiveData().getValue(), active);
        filterSheet.setActionEnabled(active);
    }

    private void updateTitle() {
        titleView.setText(FilterLabels.countLabel(requireContext(), viewModel.getPresets().currentMediaType(), viewModel.currentSection().getTotal()));
    }

    private void refreshAll() {
        refreshResults();
        filterSheet.bind(viewModel.currentSection(), viewModel.getPresets().getPage());
    }

    private void setupTabs() {
        // If no preset key equals this one, no tab is selected, made bold or scrolled to.
        String selectedKey = viewModel.getPresets().getCurrentKey();
        TabLayout.Tab selected = null;
        for (PresetDto preset : viewModel.getPresets().getPresets()) {
            // The tag holds the preset key, and onTabSelected casts it back to a String.
            TabLayout.Tab tab = tabs.newTab().setCustomView(R.layout.item_result_label).setTag(preset.getKey());
            tabTextView(tab).setText(preset.getTitle());
            tab.setText(preset.getTitle());
            // Passing false adds the tab without selecting it; otherwise the first tab added would
            // be selected automatically.
            tabs.addTab(tab, false);
            if (preset.getKey().equals(selectedKey)) {
                selected = tab;
            }
        }
        // The first tab is selected before the listener below is attached, so that selection does
        // not run selectPreset or refreshAll. The refreshAll in onViewCreated does the first bind.
        if (selected != null) {
            selected.select();
            setTabBold(selected, true);
            final TabLayout.Tab selectedTab = selected;
            // The scroll is posted so that it runs after layout, when tab positions have been
            // measured.
            tabs.post(() -> scrollToTab(selectedTab));
        }
        // The tab row is shown only when there are at least two presets.
        tabs.setVisibility(viewModel.getPresets().getPresets().size() > 1 ? View.VISIBLE : View.GONE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabReselected(TabLayout.Tab tab) {
                filterSheet.scrollToTop();
            }
            @Override public void onTabSelected(TabLayout.Tab tab) {
                setTabBold(tab, true);
                // The outgoing preset's index is saved before the preset changes, as onDestroyView does.
                // Reversing these two calls would store it under the new preset.
                viewModel.saveScrollPosition(filterSheet.detach());
                viewModel.selectPreset((String) tab.getTag());
                refreshAll();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {
                setTabBold(tab, false);
            }
        });
    }

    private void openPreview(@NonNull PosterItem item) {
        Navigator.openDetails(requireContext(), item.type, item.id);
    }

    private void clearFilters() {
        viewModel.resetFilters();
        refreshResults();
    }

    private void setTabBold(@NonNull TabLayout.Tab tab, boolean bold) {
        Typeface typeface = androidx.core.content.res.ResourcesCompat.getFont(requireContext(), R.font.inter);
        tabTextView(tab).setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    private static TextView tabTextView(@NonNull TabLayout.Tab tab) {
        // The cast relies on setupTabs having given every tab the item_result_label custom view.
        return (TextView) tab.getCustomView();
    }

    private void scrollToTab(@NonNull TabLayout.Tab tab) {
        tabs.setScrollPosition(tab.getPosition(), 0, true);
    }

    private void onClearClicked(@Nullable View view) {
        clearFilters();
    }

    @Override
    public void reload() {
        // reload may run before onViewCreated has created the sheet.
        if (filterSheet != null) filterSheet.scrollToTop();
    }
}
