/*
 * Renders the genre section: a header with movie/series tabs above a row of genre tiles.
 * BaseSectionDelegate feeds section.genres into a GenreAdapter and uses initialTab as the binding
 * sub-key. bindExtras then marks the active tab, dims the row while a focused item is set, and
 * hands initialTab to the adapter. Tab clicks report "movie" or "series" through onGenreSelected,
 * and tile clicks report the card with the type the tile was bound with.
 */
package app.home;

import app.util.TextFormatter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.List;

final class GenreSectionDelegate extends BaseSectionDelegate {

    static final class GenreHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView count;
        GenreCard card;
        /**
         * Copied from the adapter on each bind, so a click reports the type the tile was showing.
         */
        String selectedType = "movie";

        GenreHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.heroPoster);
            this.title = itemView.findViewById(R.id.genreTitle);
            this.count = itemView.findViewById(R.id.genreCount);
        }
    }

    /**
     * Items match by numeric id. Contents match when name, count and image URL agree, and
     * String.valueOf lets a null URL compare as text instead of throwing.
     */
    private static final DiffUtil.ItemCallback<GenreCard> DIFF_CALLBACK = new DiffUtil.ItemCallback<GenreCard>() {
        @Override public boolean areContentsTheSame(GenreCard a, GenreCard b) {
            return a.getName().equals(b.getName())
                    && a.getCount() == b.getCount()
                    && String.valueOf(a.getImageUrl()).equals(String.valueOf(b.getImageUrl()));
        }
        @Override public boolean areItemsTheSame(GenreCard a, GenreCard b) {
            return a.getId() == b.getId();
        }
    };

    GenreSectionDelegate(AppDependencies deps) {
        super(deps, R.dimen.home_section_spacing_genre);
    }

    static DiffUtil.ItemCallback<GenreCard> diffCallback() { return DIFF_CALLBACK; }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.GENRES;
    }

    @Override
    ListAdapter createAdapter() { return new GenreAdapter(deps); }

    /**
     * Always true, unlike the base rule that needs a preset, so every genre header forwards clicks
     * to onSectionItemClick.
     */
    @Override
    boolean showsAccessory(HomeSection section) { return true; }

    @Override
    List itemsOf(HomeSection section) { return section.genres; }

    /**
     * Because the tab is part of the binding key, a movie/series switch takes the base class's
     * same-id branch: the list is cleared, rebound and scrolled to the start.
     */
    @Override
    String subtitleOf(HomeSection section) { return section.initialTab; }

    @Override
    void bindExtras(SectionViewHolder vh, HomeSection section) {
        // A focusedItemId overrides initialTab for the highlight. For example, initialTab "movie"
        // with focusedItemId "series" selects the series tab and shows the row at 40% opacity,
        // while the tiles keep the movie type.
        String activeTab = section.focusedItemId != null ? section.focusedItemId : section.initialTab;
        boolean isSeries = "series".equals(activeTab);
        vh.rowList.setAlpha(section.focusedItemId != null ? 0.4f : 1.0f);
        vh.header.findViewById(R.id.tabMovie).setSelected(!isSeries);
        vh.header.findViewById(R.id.tabSeries).setSelected(isSeries);
        ((GenreAdapter) vh.rowAdapter).selectedType = section.initialTab;
    }

    @Override
    void setUpAccessory(SectionViewHolder vh) {
        LayoutInflater inflater = LayoutInflater.from(vh.itemView.getContext());
        // Runs once per holder from createHolder. The tabs only report the choice, and their
        // selected state is set later in bindExtras.
        View tabsView = inflater.inflate(R.layout.section_header_tabs, vh.header, false);
        vh.header.setAccessory(tabsView);
        tabsView.findViewById(R.id.tabMovie).setOnClickListener(this::onMovieClick);
        tabsView.findViewById(R.id.tabSeries).setOnClickListener(this::onSeriesClick);
    }

    private void onMovieClick(View view) {
        deps.listener.onGenreSelected("movie");
    }

    private void onSeriesClick(View view) {
        deps.listener.onGenreSelected("series");
    }

    /** Inner adapter: each genre tile is its own {@link GenreHolder}. */
    private static final class GenreAdapter
        extends ListAdapter<GenreCard, GenreHolder> {

        private final AppDependencies deps;
        /**
         * Read by bindItem for every tile and replaced from bindExtras on each section bind.
         */
        String selectedType = "movie";

        GenreAdapter(AppDependencies deps) {
            super(diffCallback());
            this.deps = deps;
        }

        @Override public void onBindViewHolder(GenreHolder holder, int position) {
            bindItem(holder, position);
        }

        @NonNull
        @Override
        public GenreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home_genre, parent, false);
            GenreHolder holder = new GenreHolder(view);
            // The listener reads holder.card at click time, so a recycled view reports the card it
            // currently shows. A holder that has never been bound has no card, and its clicks are
            // ignored.
            view.setOnClickListener(v -> onGenreClick(holder, v));
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.item_home_genre;
        }

        private void onGenreClick(GenreHolder h, View v) {
            if (h.card != null) {
                deps.listener.onGenreClick(h.card, h.selectedType);
            }
        }

        public void bindItem(GenreHolder holder, int pos) {
            GenreCard card = getItem(pos);
            holder.card = card;
            holder.selectedType = selectedType;
            Resources res = holder.itemView.getResources();
            holder.title.setText(card.getName());
            // "series" picks the series template; any other value, including null, picks the
            // movies one.
            int countRes = "series".equals(selectedType)
                ? R.string.home_genre_count_series
                : R.string.home_genre_count_movies;
            holder.count.setText(res.getString(countRes,
                TextFormatter.formatCount(card.getCount())));
            holder.itemView.setContentDescription(card.getName());

            // Decoded at the fixed card size and center-cropped, with a muted surface color until
            // the image loads.
            deps.imageLoader
                .load(card.getImageUrl())
                .override(
                    res.getDimensionPixelSize(R.dimen.genre_card_width),
                    res.getDimensionPixelSize(R.dimen.genre_card_height)
                )
                .centerCrop()
                .placeholder(R.color.theme_dark_warm_surface_muted)
                .into(holder.image);
        }
    }
}
