package app.search;

import app.network.ApiCallback;

import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.List;

import retrofit2.Call;

/**
 * What the search screen asks of the server.
 */
public interface SearchController {

    /** Titles and people matching the typed text. */
    Call suggest(String query, ApiCallback<SuggestResponse> callback);

    /** The titles shown before anything is typed, as poster cards. */
    Call fetchPeople(ApiCallback<List> callback);
}
