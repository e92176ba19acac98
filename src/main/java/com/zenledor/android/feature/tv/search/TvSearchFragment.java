/*
 * Drives the TV search screen from SearchViewModel state. Each edit to the field is reported to
 * the view model, and the observed SearchState decides which part of the screen is visible. In
 * IDLE mode, up to four recent queries and up to three top-result chips show. In SUGGESTING mode,
 * the response becomes rows for SearchResultsAdapter, with a status message on failure or no
 * match. In RESULTS mode, a child TvGridFragment shows the search grid. Clicks, the editor search
 * action and voice input all lead back to the view model or Navigator.
 */
package com.zenledor.android.feature.tv.search;

import app.browse.PosterItem;
import app.browse.BrowseQuery;
import app.deeplink.Navigator;
import app.focus.FocusScaler;
import app.tvgrid.GridKind;
import app.tvgrid.TvGridArguments;
import app.tvgrid.TvGridFragment;
import app.ui.common.ChipViews;
import app.util.TextFormatter;

import speech.SpeechHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.feature.search.SearchState;
import com.zenledor.android.feature.search.SearchViewModel;
import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.Collections;
import java.util.List;

/**
 * TV search screen: query box with optional voice input, recent queries and
 * top results, a suggestion list while typing, and a results grid for a
 * submitted search.
 */
public class TvSearchFragment extends Fragment implements SearchResultsAdapter.SearchResultListener {

    private EditText searchField;
    private ViewGroup topResultsContainer;
    private View topResultsHeader;

    private RecyclerView resultsList;
    private View suggestionsPanel;
    private View loadingView;

    private ViewGroup suggestionsContainer;
    private TextView statusText;
    private View suggestionsMore;
    private View voiceButton;
    private SearchViewModel viewModel;
    /**
     * Holds the latest list from the results LiveData, so renderTopResults can redraw the chips on
     * each IDLE render, not only when new results arrive.
     */
    private List<PosterItem> topResults = java.util.Collections.emptyList();
    private SearchResultsAdapter resultsAdapter;

    /**
     * Set while {@link #renderState(SearchState)} writes the query into
     * {@link #searchField}, so the text watcher does not report it back to
     * {@link #viewModel}.
     */
    private boolean suppressTextWatcher;

    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the fragment starts. Results arrive in onSpeechResult.
     */
    private final ActivityResultLauncher<Intent> speechLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onSpeechResult
            );

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to this fragment, so the search state is tied to the fragment rather than to the
        // activity.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        // The root view is cast to TvSearchLayout, so the layout's root must be that class. The
        // field becomes its default focus, and the field row becomes its exit boundary for upward
        // D-pad moves.
        searchField = view.findViewById(R.id.tvSearchField);
        ((TvSearchLayout) view).setFocusTargets(
                searchField,
                view.findViewById(R.id.tvSearchFieldRow));
        topResultsContainer = view.findViewById(R.id.tvSearchTopResults);
        topResultsHeader = view.findViewById(R.id.tvSearchTopResultsTitle);
        voiceButton = view.findViewById(R.id.tvSearchVoiceButton);
        suggestionsPanel = view.findViewById(R.id.tvSearchSuggestions);
        suggestionsContainer = view.findViewById(R.id.tvSuggestionsContainer);
        suggestionsMore = view.findViewById(R.id.tvSuggestionsMore);
        resultsList = view.findViewById(R.id.tvSearchResultsList);
        statusText = view.findViewById(R.id.tvSearchStatus);
        // The grid container doubles as the loading view, so its visibility also shows or hides
        // the TvGridFragment placed into it.
        loadingView = view.findViewById(R.id.searchResultsContainer);

        resultsAdapter = new SearchResultsAdapter(this);
        resultsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // No item animations when the list is updated.
        resultsList.setItemAnimator(null);
        resultsList.setAdapter(resultsAdapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips edits made by renderState itself; otherwise mirroring the state's query
                // would send the view model a change it produced.
                if (suppressTextWatcher) {
                    return;
                }
                // Every other edit reaches the view model here, including text set from voice
                // input in onSpeechResult.
                viewModel.onQueryChanged(s.toString());
            }
        });
        searchField.setOnEditorActionListener(this::onEditorAction);

        // The voice button is made visible, given its focus scale and wired to a click handler
        // only when speech recognition is reported available.
        if (SpeechHelper.isAvailable(requireContext().getPackageManager())) {
            voiceButton.setVisibility(View.VISIBLE);
            FocusScaler.applyFocusScale(voiceButton);
            voiceButton.setOnClickListener(this::onVoiceClick);
        }

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // even though the fragment and its view model remain.
        viewModel.getStates().observe(
                getViewLifecycleOwner(),
                this::renderState);

        viewModel.getResults().observe(
                getViewLifecycleOwner(),
                this::setTopResults);

    }

    @Override
    public void onVideoClick(Video video) {
        // Saves the current query before leaving the screen, as a person click does.
        viewModel.saveQuery();
        // The series flag is compared with "1", so null or any other value sends the movie type to
        // both analytics and navigation.
        String type = "1".equals(video.getIsTvseries()) ? "tvseries" : "movie";
        AnalyticsEvents.trackSearchClick(null, -1, type, video.getVideosId());
        Navigator.openDetails(requireContext(), type, video.getVideosId());
    }

    @Override
    public void onPersonClick(SuggestResponse.Person person) {
        viewModel.saveQuery();
        // The person id is cast to int to fit the Integer list the filter takes.
        List<Integer> ids = Collections.singletonList((int) person.id);
        BrowseQuery.Builder builder = BrowseQuery.defaultFilter().toBuilder();
        // Actors filter the catalog by actor and anyone else by director, starting from the
        // default filter so all other criteria keep their defaults.
        BrowseQuery filter = person.isActor()
                ? builder.setActors(ids).build()
                : builder.setDirectors(ids).build();
        Navigator.openCatalog(
                requireContext(),
                person.name,
                null,
                filter);
    }

    @Override
    public void onSearchAll() {
        submitSearch();
    }

    /**
     * Shows the part of the screen that matches the state's mode: the results
     * grid, the suggestion list, or recent queries and top results.
     */
    private void renderState(SearchState state) {
        // Mirror the state's query into the EditText without reporting it
        // back to the view model.
        if (!searchField.getText().toString().equals(state.query)) {
            suppressTextWatcher = true;
            searchField.setText(state.query);
            // Moves the cursor to the end of the mirrored text, so further typing appends.
            searchField.setSelection(state.query.length());
            suppressTextWatcher = false;
        }

        // RESULTS skips hideResults because showResults either reuses or replaces the grid
        // fragment itself.
        switch (state.mode) {
            case RESULTS:
                showResults(state.filter);
                break;
            case SUGGESTING:
                hideResults();
                showSuggestionsState(state);
                break;
            // IDLE and any unknown mode remove a leftover grid and show history with top results.
            case IDLE:
            default:
                hideResults();
                renderSuggestions(state.history);
                break;
        }
    }

    private void renderSuggestions(List<String> history) {
        suggestionsPanel.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        // Rows are rebuilt from scratch on every render, so old rows and their listeners are
        // removed first.
        suggestionsContainer.removeAllViews();
        // At most four history entries are shown. With six saved queries, suggestionCount is
        // min(6, 4) = 4 and the other two are not drawn.
        int suggestionCount = Math.min(history.size(), 4);
        for (int i = 0; i < suggestionCount; i++) {
            String value = history.get(i);
            View row = createSuggestionView(suggestionsContainer, value);
            // Each lambda captures its own value, so each row submits its own query.
            row.setOnClickListener(v -> onSuggestionClick(value, v));
        }
        suggestionsContainer.setVisibility(suggestionCount > 0 ? View.VISIBLE : View.GONE);
        // The more control and the container show only when at least one history row exists.
        suggestionsMore.setVisibility(suggestionCount > 0 ? View.VISIBLE : View.GONE);
        renderTopResults();
    }

    private void setTopResults(List<PosterItem> items) {
        // Stored and redrawn right away whatever the mode. Container visibility then depends only
        // on the count.
        topResults = items;
        renderTopResults();
    }

    private void renderTopResults() {
        if (topResultsContainer == null) {
            return;
        }
        topResultsContainer.removeAllViews();
        // Shows up to three chips. With two results, count is 2 and both chips plus the header
        // show; with none, both container and header are hidden.
        int count = Math.min(topResults.size(), 3);
        for (int i = 0; i < count; i++) {
            PosterItem item = topResults.get(i);
            View chip = ChipViews.createChip(topResultsContainer, item.title, false);
            chip.setOnClickListener(v -> onTopResultClick(item, v));
        }
        topResultsContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        topResultsHeader.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private View createSuggestionView(ViewGroup container, String value) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Reuses the adapter's row layout, inflated without attaching and then added explicitly,
        // with the subtitle hidden.
        View row = inflater.inflate(R.layout.tv_item_suggestion, container, false);
        TextView title = row.findViewById(R.id.tvSuggestionTitle);
        TextView subtitle = row.findViewById(R.id.tvSuggestionSubtitle);
        title.setText(value);
        subtitle.setVisibility(View.GONE);
        container.addView(row);
        return row;
    }

    private void showSuggestionsState(SearchState state) {
        suggestionsPanel.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // Zero means no status message; any other value is the string resource to show.
        @StringRes int message = 0;
        List<SearchItems.SearchItem> items;
        // A null suggestions object gives an empty list and, below, no message unless the request
        // failed.
        if (state.suggestions == null) {
            items = java.util.Collections.emptyList();
        } else {
            items = SearchItems.buildItems(state.suggestions, createLabels());
        }
        resultsAdapter.setItems(items);
        resultsList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        // Failure takes priority over the empty case. The no-match message appears only for a real
        // response that built no rows, which buildItems produces only when both titles and people
        // are empty.
        if (state.suggestFailed) {
            message = R.string.something_went_worng_try;
        } else if (state.suggestions != null && items.isEmpty()) {
            message = R.string.no_related_movies_found;
        }
        statusText.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
        if (message != 0) {
            statusText.setText(message);
        }
    }

    /**
     * Hides the keyboard, then submits the tapped history entry through the view model.
     */
    private void onSuggestionClick(String value, View view) {
        hideKeyboard();
        viewModel.submitQuery(value);
    }

    private void onTopResultClick(PosterItem item, View view) {
        // Opens details with the chip's own type and id, without saving the query or sending
        // analytics, unlike onVideoClick.
        Navigator.openDetails(requireContext(), item.type, item.id);
    }

    /**
     * Shows the results grid for {@code filter}. The grid fragment is only
     * replaced when no grid is shown yet or it was built for another filter.
     */
    private void showResults(BrowseQuery filter) {
        // While results show, only the grid container stays visible; the suggestion panel, list
        // and status text are hidden.
        suggestionsPanel.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        Fragment existingFragment =
                getChildFragmentManager().findFragmentByTag("tv_search_results");
        // Reuses the fragment when its stored filter equals the new one, so repeated renders of
        // the same RESULTS state don't rebuild the grid.
        if (existingFragment != null
                && filter.equals(
                        TvGridArguments.getFilter(
                        existingFragment.getArguments()))) {
            return;
        }
        Bundle gridArgs = new Bundle();
        // The grid title is the search_results string formatted with the filter's query, and no
        // catalog name is passed.
        TvGridArguments.putArguments(
                gridArgs,
                getString(
                        R.string.search_results, filter.getQuery()),
                /* catalogName= */ null,
                filter
        );

        // The tag tv_search_results is what hideResults and the reuse check look up.
        // commitAllowingStateLoss lets the transaction run even after state is saved, but then it
        // isn't kept if the fragment is restored.
        getChildFragmentManager().beginTransaction()
            .replace(
            R.id.searchResultsContainer,
            TvGridFragment.newInstance(
                    GridKind.SEARCH,
                    gridArgs),
            "tv_search_results")
            .commitAllowingStateLoss();
    }

    private void hideResults() {
        // Remove the results grid fragment if one is shown.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("tv_search_results");
        if (fragment != null) {
            // Also allows state loss, so removal works from a state update that arrives after
            // state was saved.
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void submitSearch() {
        hideKeyboard();
        // Takes no text argument, because the view model already holds the query from the text
        // watcher.
        viewModel.submit();
    }

    private InputMethodManager imm() {
        return (InputMethodManager) requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = imm();
        // The system service may be null, in which case the keyboard is left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    searchField.getWindowToken(),
                    0
            );
        }
    }

    private SearchItems.SearchLabels createLabels() {
        return new SearchItems.SearchLabels() {
            @Override
            public String getTotalLabel(int total) {
                // A positive total gives the all_count label with a formatted count, for example
                // for 42 results. Zero or a negative total gives the plain all label.
                return total > 0
                        ? getString(
                                R.string.all_count,
                                TextFormatter.formatCount(total))
                        : getString(
                                R.string.all);
            }

            @Override
            public String getActorLabel() {
                return getString(
                                R.string.actor_label
                );
            }

            @Override
            public String getMovieLabel() {
                return getString(
                                R.string.movie
                );
            }

            @Override
            public String getSeriesLabel() {
                return getString(
                                R.string.series
                );
            }

            @Override
            public String getPersonLabel() {
                return getString(
                                R.string.person_label
                );
            }
        };
    }

    /**
     * Puts the first recognized phrase into the search field. Non-OK results
     * (including {@link android.app.Activity#RESULT_CANCELED}) leave the
     * EditText untouched.
     */
    private void onSpeechResult(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled or failed recognition, missing data, or a field not yet looked up leaves the
        // field unchanged.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || searchField == null) {
            return;
        }
        java.util.ArrayList<String> matches =
                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String query = SpeechHelper.firstResult(matches);
        if (query != null) {
            // The text watcher isn't suppressed here, so the spoken phrase reaches the view model
            // as a normal query change without submitting a search.
            searchField.setText(query);
            searchField.setSelection(query.length());
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event may be null, as for soft-keyboard actions. A hardware Enter counts only on
        // key-down, so its key-up doesn't submit a second time.
        boolean enterPressed = event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
            submitSearch();
            return true;
        }
        return false;
    }

    private void onVoiceClick(View v) {
        launchVoiceSearch();
    }

    /**
     * Starts the speech recognizer. If no activity can handle the intent, the
     * voice button is hidden.
     */
    private void launchVoiceSearch() {
        Intent intent = SpeechHelper.createIntent()
                .putExtra(
                        RecognizerIntent.EXTRA_PROMPT,
                        getString(
                                R.string.voice_search_prompt
                        )
                );
        try {
            speechLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // Hides the button when no recognizer activity exists despite the earlier availability
            // check, so further attempts stop.
            voiceButton.setVisibility(View.GONE);
        }
    }
}
