/*
 * Runs the search screen: text typed in the query field goes to SearchViewModel, and each
 * SearchState it emits is drawn by renderState, which switches between the idle sections, a
 * suggestion list and a catalog fragment of results. Trending and recent poster lists arrive on
 * two other LiveData streams and are merged with the state's history in renderSections. Filter
 * changes come from the filter dialog's fragment result, the category bar and the catalog fragment
 * callback, and all three end in viewModel.applyFilters. Back asks the view model to clear the
 * search before finishing. The static start helpers send some device types to a different search
 * activity.
 */
package com.zenledor.android.feature.search;

import app.browse.BundleCodec;
import app.browse.CatalogFragment;
import app.browse.FilterDialogFragment;
import app.browse.PosterItem;
import app.browse.SearchAnalytics;
import app.browse.BrowseQuery;

import app.deeplink.Navigator;
import app.deeplink.ParsedLink;

import entitlements.DeviceType;

import app.ui2.BaseActivity;
import app.ui2.DialogFactory;
import app.ui2.DividerDecoration;
import app.ui2.RadioGroupSelector;

import app.util.TextFormatter;

import container.AppContainer;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements CatalogFragment.OnCatalogFilterListener, SearchAdapter.Listener, SearchResultsAdapter.Listener {

    private EditText queryInput;
    private View clearButton;
    private TextView resultCount;
    private RecyclerView resultsList;
    private SearchResultsAdapter suggestionAdapter;
    private View resultsView;
    private View suggestionsView;
    private RadioGroup filterGroup;
    private SearchSections sections;
    private SearchFilterController filterBar;

    private SearchViewModel viewModel;
    /**
     * Last state drawn; null until the first emission. onPostResume, renderSections, showFilters
     * and onCategoryPicked all skip their work while it is null.
     */
    private SearchState state;
    /**
     * Start as empty lists so renderSections can pass them before either poster stream has
     * delivered.
     */
    private List<PosterItem> trendingList = Collections.emptyList();
    private List<PosterItem> recentList = Collections.emptyList();

    @Override
    protected String getNavigationTitle() {
        return "home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        queryInput = findViewById(R.id.search_query);
        ImageView searchIcon = findViewById(R.id.search_icon);
        // The search icon takes the accent tint while the field has focus and the normal tint
        // otherwise.
        queryInput.setOnFocusChangeListener((v, focused) -> tintOnFocusChange(searchIcon, v, focused));
        // Captured once, so ellipsizeHint always shortens the full hint and never an already
        // shortened one.
        CharSequence searchHint = queryInput.getHint();
        queryInput.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> ellipsizeHint(searchHint, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        clearButton = findViewById(R.id.search_clear);
        resultCount = findViewById(R.id.search_result_count);
        resultsList = findViewById(R.id.search_results);
        resultsView = findViewById(R.id.search_results_panel);
        findViewById(R.id.search_back).setOnClickListener(this::onBackClick);
        // System back takes the same path as the on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishIfNotBusy();
            }
        });
        clearButton.setOnClickListener(this::onClearClick);
        findViewById(R.id.search_top_menu).setOnClickListener(this::onFilterClick);

        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reaches the view model, including programmatic setText calls from
                // renderState, onQueryClicked and onClearClick.
                viewModel.onQueryChanged(s.toString());
            }
        });
        queryInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        sections = new SearchSections(this, this, Glide.with(this));

        suggestionAdapter = new SearchResultsAdapter(this, Glide.with(this));
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(suggestionAdapter);
        resultsList.addItemDecoration(new DividerDecoration(this, 3));
        suggestionsView = findViewById(R.id.search_suggestions);
        filterGroup = findViewById(R.id.suggestions_filters);
        // A radio selection switches the suggestion adapter's mode and scrolls back to the top.
        new RadioGroupSelector(filterGroup, checkedId -> onFilterChecked(checkedId));

        // Picking a category in the bar rebuilds the current filter with the new type, through
        // onCategoryPicked.
        filterBar = new SearchFilterController(findViewById(R.id.filter_bar),
                AppContainer.getInstance().getCatalogRepository(), viewModel.getResultsAdapter(),
                type -> onCategoryPicked(type));
        // Bundles posted under the "catalog_filter" key carry a filter and its names, which
        // onFilterResult applies.
        getSupportFragmentManager().setFragmentResultListener("catalog_filter", this,
                (requestKey, result) -> onFilterResult(requestKey, result));

        viewModel.getResults().observe(this, given -> updateTrending(given));
        // The people stream is cast to poster items and used as the recent section.
        viewModel.getPeople().observe(this, given -> updateRecent((List<PosterItem>) given));
        viewModel.getStates().observe(this, given -> renderState(given));

        String initialQuery = ParsedLink.normalizeWhitespace(getIntent().getStringExtra("query"));
        // Both branches run only on a fresh launch. After recreation the view model already holds
        // the state, so nothing is resubmitted and focus is left alone.
        if (savedInstanceState == null && !initialQuery.isEmpty()) {
            viewModel.submitQuery(initialQuery);
        } else if (savedInstanceState == null) {
            queryInput.requestFocus();
            // The adjust bits of the current soft input mode are kept and the state bits are
            // replaced with STATE_VISIBLE, so the keyboard opens for the focused field.
            int mode = getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
            getWindow().setSoftInputMode(mode | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected boolean shouldCreateHelper() {
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // renderResults returns early while fragment state is saved. A results state that arrived
        // while the activity was stopped therefore gets its catalog fragment here.
        if (state != null && state.mode == SearchMode.Mode.RESULTS) {
            renderResults(state);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the filter bar's pending loads before the views are torn down.
        filterBar.cancelLoads();
        super.onDestroy();
    }

    private void finishIfNotBusy() {
        // When clearSearch returns true, back only resets the search and the activity stays open.
        // When it returns false, the activity finishes.
        if (!viewModel.clearSearch()) {
            finish();
        }
    }

    private void onBackClick(View view) {
        finishIfNotBusy();
    }

    private void onClearClick(View view) {
        // Clearing the text goes through the text watcher, so the view model sees an empty query.
        queryInput.setText("");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
        }
        queryInput.clearFocus();
    }

    private void tintOnFocusChange(ImageView icon, View it, boolean focused) {
        ImageViewCompat.setImageTintList(icon, ContextCompat
                .getColorStateList(this, focused ? R.color.accent_0019 : R.color.search_icon_tint));
    }

    /** Re-fits hint to field width, ellipsized when narrow; only when width changes. */
    private void ellipsizeHint(CharSequence full, View it, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Width left for text inside the field's horizontal padding.
        int available = queryInput.getWidth() - queryInput.getPaddingLeft() - queryInput.getPaddingRight();
        // Skips the update before the field has any width, and on layout passes where the width
        // did not change, such as a change in height only.
        if (available <= 0 || (right - left) == (oldRight - oldLeft)) {
            return;
        }
        queryInput.setHint(TextUtils.ellipsize(full, queryInput.getPaint(), available, TextUtils.TruncateAt.END));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME actions arrive with a null event; -1 is then passed for both the key code and the
        // action.
        int keyCode = event == null ? -1 : event.getKeyCode();
        int keyAction = event == null ? -1 : event.getAction();
        if (SearchKeys.isSubmitKey(actionId, keyCode, keyAction)) {
            viewModel.submit();
            hideKeyboard();
            return true;
        }
        return false;
    }

    @Override
    public void onSeeAll() {
        hideKeyboard();
        viewModel.submit();
    }

    @Override
    public void onVideoClicked(Video item) {
        viewModel.saveQuery();
        // A flag of "1" opens the item as a TV series; any other value opens it as a movie.
        String type = "1".equals(item.getIsTvseries())
                ? "tvseries" : "movie";
        AnalyticsEvents.trackSearchClick(null, -1, type, item.getVideosId());
        Navigator.openDetails(this, type, item.getVideosId());
    }

    @Override
    public void onPersonClicked(SuggestResponse.Person person) {
        viewModel.saveQuery();
        // The person's id is narrowed to int, and the default browse filter gets it as the only
        // actor or as the only director.
        List<Integer> ids = Collections.singletonList((int) person.id);
        BrowseQuery.Builder filter = BrowseQuery.defaultFilter().toBuilder();
        if (person.isActor()) {
            filter = filter.setActors(ids);
        } else {
            filter = filter.setDirectors(ids);
        }
        Navigator.openCatalog(this, person.name, null, filter.build());
    }

    @Override
    public void onQueryClicked(String query) {
        queryInput.setText(query);
        // Puts the cursor at the end. The setText above already sent the query to the view model
        // through the text watcher.
        queryInput.setSelection(query.length());
    }

    private void onFilterChecked(int checkedId) {
        suggestionAdapter.setMode(checkedId);
        resultsList.scrollToPosition(0);
    }

    private void renderState(SearchState next) {
        state = next;
        // The field is rewritten only when it differs from the state, so echoed states don't reset
        // the cursor while the user types.
        if (!queryInput.getText().toString().equals(next.query)) {
            queryInput.setText(next.query);
            queryInput.setSelection(next.query.length());
        }
        clearButton.setVisibility(next.query.isEmpty() ? View.GONE : View.VISIBLE);
        // The filter count is hidden at zero.
        resultCount.setVisibility(next.filterCount > 0 ? View.VISIBLE : View.GONE);
        resultCount.setText(TextFormatter.formatCount(next.filterCount));
        // Exactly one of the sections, results and suggestions panels is visible for each mode.
        sections.setContainerVisible(next.mode == SearchMode.Mode.IDLE);
        resultsView.setVisibility(next.mode == SearchMode.Mode.RESULTS ? View.VISIBLE : View.GONE);
        suggestionsView.setVisibility(next.mode == SearchMode.Mode.SUGGESTING ? View.VISIBLE : View.GONE);
        switch (next.mode) {
            case IDLE:
                renderSections();
                break;
            case SUGGESTING:
                // Suggestions take priority over the failure flag; when neither is set, the list
                // is emptied.
                if (next.suggestions != null) {
                    suggestionAdapter.populate(next.suggestions);
                } else if (next.suggestFailed) {
                    suggestionAdapter.showError();
                } else {
                    suggestionAdapter.clear();
                }
                // The suggestion filter radios appear only when the adapter has something to
                // filter.
                filterGroup.setVisibility(suggestionAdapter.hasResults() ? View.VISIBLE : View.GONE);
                break;
            case RESULTS:
                renderResults(next);
                break;
        }
    }

    private void updateTrending(List<PosterItem> items) {
        trendingList = items;
        renderSections();
    }

    private void updateRecent(List<PosterItem> items) {
        recentList = items;
        renderSections();
    }

    private void renderSections() {
        // Nothing is drawn until the first state arrives, because the history list comes from the
        // state.
        if (state != null) {
            sections.update(state.history, trendingList, recentList);
        }
    }

    @Override
    public void onHistorySelect(String query) {
        hideKeyboard();
        viewModel.submitQuery(query);
    }

    @Override
    public void onHistoryRemove(String query) {
        viewModel.removeHistoryItem(query);
    }

    @Override
    public void onClearHistory() {
        // Asks for confirmation first; the negative button only dismisses the dialog.
        DialogFactory.createAlertBuilder(this)
                .setTitle(R.string.search_clear_title)
                .setPositiveButton(R.string.search_clear_confirm, (d, w) -> onClearConfirmed(d, w))
                .setNegativeButton(R.string.search_clear_cancel, null)
                .show();
    }

    private void onClearConfirmed(DialogInterface d, int w) {
        viewModel.clearHistory();
    }

    private void renderResults(SearchState s) {
        // The filter bar is bound on every call, even when the fragment is kept.
        filterBar.bind(s.filter);
        FragmentManager fm = getSupportFragmentManager();
        // Keeps the existing catalog fragment when it already shows this exact filter, so repeated
        // states do not rebuild it.
        if (fm.findFragmentById(R.id.catalog_fragment) != null
                && s.filter.equals(viewModel.getShownFilter())) {
            return;
        }
        // A commit after the state is saved would throw. onPostResume calls this method again once
        // the activity is resumed.
        if (fm.isStateSaved()) {
            return;
        }
        // Besides the full filter, the catalog gets a second filter: the defaults with only the
        // query set.
        BrowseQuery catalogFilter = BrowseQuery.defaultFilter().toBuilder()
                .setQuery(s.filter.getQuery()).build();
        fm.beginTransaction().replace(R.id.catalog_fragment, CatalogFragment.newInstance(null, s.filter, s.names, catalogFilter)).commit();
        // Recorded so the next state with the same filter is recognised as already shown.
        viewModel.setShownFilter(s.filter);
    }

    private void onFilterClick(View view) {
        showFilters();
    }

    private void showFilters() {
        CatalogFragment catalog = (CatalogFragment) getSupportFragmentManager().findFragmentById(R.id.catalog_fragment);
        // While results are shown, the filter button opens the catalog's own filters instead of the
        // dialog.
        if (state != null && state.mode == SearchMode.Mode.RESULTS && catalog != null) {
            catalog.openAdvancedFilters();
            return;
        }
        // The dialog is shown only once a state exists, and never after the state has been saved.
        if (state != null && !getSupportFragmentManager().isStateSaved()) {
            hideKeyboard();
            FilterDialogFragment.newInstance(state.textFilter, null, state.names)
                    .setTitleRes(R.string.search_filters_title)
                    .show(getSupportFragmentManager(), "search_filters");
        }
    }

    private void onFilterResult(String requestKey, Bundle result) {
        // The filter and its display names are read back from the "filter" and "names" keys of the
        // result bundle.
        BrowseQuery filter = BundleCodec.readFilter(result, "filter");
        SearchAnalytics.trackSearch("search", filter);
        viewModel.applyFilters(filter, BundleCodec.readMap(result, "names"));
    }

    private void onCategoryPicked(String type) {
        if (state != null) {
            viewModel.applyFilters(state.filter.toBuilder().setType(type).build(), state.names);
        }
    }

    @Override
    public void onFilterApplied(BrowseQuery filter, Map<String, String> names) {
        // Marking the filter as shown first means that the RESULTS state which follows matches it.
        // renderResults then keeps the catalog fragment that applied the filter rather than
        // replacing it.
        viewModel.setShownFilter(filter);
        viewModel.applyFilters(filter, names);
    }

    @Override
    public void onItemSelected(PosterItem item) {
        AnalyticsEvents.trackSearchClick(null, -1, item.type, item.id);
        Navigator.openDetails(this, item.type, item.id);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit mirrors the slide-up entry set in startWithQuery.
        overridePendingTransition(R.anim.hold_still, R.anim.search_slide_down_out);
    }

    public static void start(Context context) {
        startWithQuery(context, null);
    }

    public static void startWithQuery(Context context, String query) {
        DeviceType deviceType = AppContainer.getInstance().getDeviceType();
        // When the device type maps to another activity, it is opened on its search tab instead.
        // The query is not passed on this path.
        if (Navigator.searchActivityFor(deviceType) != SearchActivity.class) {
            Intent intent = new Intent(context, Navigator.searchActivityFor(deviceType))
                    .putExtra("tv_tab", "search")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A context that is not an activity cannot start one without NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        Intent intent = new Intent(context, SearchActivity.class);
        if (query != null) {
            intent.putExtra("query", query);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The entry animation can only be overridden when the caller is an activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.search_slide_up_in, R.anim.hold_still);
        }
    }
}
