/*
 * Shows every genre as a three-column grid loaded from the catalog repository, with a progress
 * view while loading and a retry view on failure. load runs from onViewCreated and from the retry
 * view, and keeps the running call in request so onDestroyView can cancel it. Callbacks check
 * getView first, since a response can arrive after the view is gone. A tap on a genre card opens
 * the title catalog for that genre through Navigator.
 */
package genres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.ArrayList;
import java.util.List;

import app.catalog.CatalogAdapter;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.deeplink.Navigator;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.TextFormatter;
import container.AppContainer;
import retrofit2.Call;

/**
 * Main tab "genres": a grid of every genre from the genres endpoint. A tap opens the catalog
 * filtered by that genre.
 */
public class GenresFragment extends Fragment implements CatalogAdapter.CatalogListener {

    private CatalogAdapter adapter;
    private View progressView;
    private View retryView;
    /**
     * The call in flight; null before the first load and after the view is destroyed.
     */
    @Nullable
    private Call request;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_genres, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.genres_list);
        progressView = view.findViewById(R.id.genres_progress);
        retryView = view.findViewById(R.id.genres_retry);
        adapter = new CatalogAdapter(Glide.with(this), this);
        list.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        list.setAdapter(adapter);
        retryView.setOnClickListener(v -> load());
        load();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late response from touching the views of a destroyed layout.
        if (request != null) request.cancel();
        request = null;
        super.onDestroyView();
    }

    /** A null type asks the endpoint for the genres of every type. */
    private void load() {
        progressView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        request = AppContainer.getInstance().getCatalogRepository().genres(null, new ApiCallback<List<GenreCard>>() {
            @Override
            public void onSuccess(List<GenreCard> genres) {
                // The fragment may outlive its view, so results arriving after onDestroyView are
                // dropped.
                if (getView() == null) return;
                progressView.setVisibility(View.GONE);
                List<CatalogItem> items = new ArrayList<>(genres.size());
                for (GenreCard card : genres) {
                    // Each card becomes a catalog item with source "genres" and a subtitle built
                    // from catalog_count_all and the card's formatted count.
                    items.add(CatalogItemFactory.genreItem(card, "genres",
                            getString(R.string.catalog_count_all, TextFormatter.formatNumber(card.getCount()))));
                }
                adapter.submitList(items);
            }

            @Override
            public void onError(LoadError error) {
                if (getView() == null) return;
                progressView.setVisibility(View.GONE);
                // The retry view is the only way out of an error; tapping it calls load again.
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onItemClick(CatalogItem item, int position) {
        // Only items tagged with a GenreRef open anything; other items are ignored.
        if (item.tag instanceof CatalogItemFactory.GenreRef) {
            GenreCard card = ((CatalogItemFactory.GenreRef) item.tag).card;
            Navigator.openTitleCatalog(requireContext(), card.getId(), card.getName(), null);
        }
    }

    @Override
    public void onItemFocus(CatalogItem item, int position) {
    }
}
