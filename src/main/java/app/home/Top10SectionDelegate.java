/*
 * Renders the Top 10 section: a header with movie/series tabs above a row of ranked posters.
 * BaseSectionDelegate binds section.items into a Top10Adapter and uses selectedTab as the sub-key,
 * so switching tabs clears the row and scrolls it to the start. bindExtras marks the selected tab
 * and hides the tab strip when section.tabs offers fewer than two types; tab clicks report the
 * type through onTypeSelected. Each tile shows its 1-based rank, poster and meta line, and a click
 * reports the bound item.
 */
package app.home;

import app.browse.PosterItem;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.OutlineNumberView;

import java.util.List;

final class Top10SectionDelegate extends BaseSectionDelegate {

    static final class Top10Holder extends RecyclerView.ViewHolder {
        final OutlineNumberView rankView;
        final ImageView posterView;
        final TextView titleView;
        /**
         * Set on bind and read at click time. It is null before the first bind, and clicks are
         * ignored then.
         */
        PosterItem item;

        Top10Holder(View itemView) {
            super(itemView);
            this.rankView = itemView.findViewById(R.id.rankOutline);
            this.posterView = itemView.findViewById(R.id.top10Poster);
            this.titleView = itemView.findViewById(R.id.top10Title);
        }
    }

    Top10SectionDelegate(AppDependencies deps) {
        super(deps, R.dimen.home_section_spacing_top10);
    }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.TOP10;
    }

    @Override
    ListAdapter createAdapter() { return new Top10Adapter(deps); }

    @Override
    List itemsOf(HomeSection section) { return section.items; }

    @Override
    String subtitleOf(HomeSection section) { return section.selectedTab; }

    @Override
    void bindExtras(SectionViewHolder vh, HomeSection section) {
        // Any selectedTab other than "series", including null, marks the movie tab.
        boolean isSeries = "series".equals(section.selectedTab);
        vh.header.findViewById(R.id.tabMovie).setSelected(!isSeries);
        vh.header.findViewById(R.id.tabSeries).setSelected(isSeries);

        // Hide tabs if fewer than two types are available
        View tabsView = vh.header.findViewById(R.id.top10Tabs);
        // TabSet.getTypes lists only non-empty types. A set with movies but no series gives size 1
        // and hides the strip.
        tabsView.setVisibility(section.tabs.getTypes().size() < 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    void setUpAccessory(SectionViewHolder vh) {
        LayoutInflater inflater = LayoutInflater.from(vh.itemView.getContext());
        View tabsView = inflater.inflate(R.layout.section_header_tabs, vh.header, false);
        vh.header.setAccessory(tabsView);
        tabsView.findViewById(R.id.tabMovie).setOnClickListener(this::onMovieClick);
        tabsView.findViewById(R.id.tabSeries).setOnClickListener(this::onSeriesClick);
    }

    private void onMovieClick(View view) {
        deps.listener.onTypeSelected("movie");
    }

    private void onSeriesClick(View view) {
        deps.listener.onTypeSelected("series");
    }

    private static final class Top10Adapter extends ListAdapter<PosterItem, Top10Holder> {

        private final AppDependencies deps;

        Top10Adapter(AppDependencies deps) {
            // Reuses PosterRowRenderer's diff callback instead of defining its own.
            super(PosterRowRenderer.diffCallback);
            this.deps = deps;
        }

        @Override public void onBindViewHolder(Top10Holder holder, int position) {
            bindItem(holder, position);
        }

        @NonNull
        @Override
        public Top10Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home_top10, parent, false);
            Top10Holder holder = new Top10Holder(view);
            // Clips the poster image to the view's outline.
            holder.posterView.setClipToOutline(true);
            view.setOnClickListener(v -> onTop10Click(holder, v));
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.item_home_top10;
        }

        private void onTop10Click(Top10Holder h, View v) {
            if (h.item != null) {
                deps.listener.onTop10Click(h.item);
            }
        }

        public void bindItem(Top10Holder holder, int pos) {
            PosterItem item = getItem(pos);
            holder.item = item;
            Resources res = holder.itemView.getResources();
            // The rank comes from the adapter position, so position 0 shows 1 and position 9 shows
            // 10.
            holder.rankView.setNumber(pos + 1);
            // The content description uses the title, while the visible text is the meta line.
            holder.itemView.setContentDescription(item.title);
            holder.titleView.setText(item.meta);
            // meta must be non-null. An empty meta line hides the text view.
            holder.titleView.setVisibility(item.meta.isEmpty() ? View.GONE : View.VISIBLE);

            // Decoded at the fixed Top 10 poster size and center-cropped, with a muted placeholder
            // color until the image loads.
            deps.imageLoader
                .load(item.imageUrl)
                .override(
                    res.getDimensionPixelSize(R.dimen.top10_poster_width),
                    res.getDimensionPixelSize(R.dimen.top10_poster_height)
                )
                .centerCrop()
                .placeholder(R.color.theme_dark_warm_surface_muted)
                .into(holder.posterView);
        }
    }
}
