/*
 * Renders a horizontal row of PosterCardViews from section.items, one PosterItem per card. Items
 * are the same when both id and type match, and unchanged when PosterItem.equals holds. A tap
 * reads the item the card currently holds and passes it to onTop10Click.
 */
package app.home;

import app.browse.PosterItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.PosterCardView;

import java.util.List;

final class PosterRowRenderer extends BaseSectionDelegate {
    /**
     * This is package-visible rather than private, so other classes in the package can reuse it.
     */
    static final DiffUtil.ItemCallback<PosterItem> diffCallback = new DiffUtil.ItemCallback<PosterItem>() {
        @Override
        public boolean areContentsTheSame(PosterItem oldItem, PosterItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(PosterItem oldItem, PosterItem newItem) {
            // id and type must be non-null on the old item because equals is called on them.
            return oldItem.id.equals(newItem.id)
                    && oldItem.type.equals(newItem.type);
        }
    };

    PosterRowRenderer(HeroDependencies deps) {
        super(deps, R.dimen.spacing_sm);
    }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.POSTER_ROW;
    }

    @Override
    ListAdapter createAdapter() {
        return new PosterRowAdapter(deps);
    }

    @Override
    List itemsOf(HomeSection section) {
        return section.items;
    }

    static final class PosterViewHolder extends RecyclerView.ViewHolder {
        final PosterCardView poster;

        PosterViewHolder(PosterCardView poster) {
            super(poster);
            this.poster = poster;
        }
    }

    private static final class PosterRowAdapter extends ListAdapter {
        private final AppDependencies host;

        PosterRowAdapter(AppDependencies host) {
            super(diffCallback);
            this.host = host;
        }

        @Override
        public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PosterCardView card = (PosterCardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poster_card, parent, false);
            // The listener is attached once per card; the item is read at click time, so it
            // follows whatever the card was last bound to.
            card.setOnClickListener(v -> onPosterClick(card, v));
            return new PosterViewHolder(card);
        }

        private void onPosterClick(PosterCardView card, View v) {
            PosterItem item = card.getItem();
            if (item != null) {
                host.listener.onTop10Click(item);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((PosterViewHolder) holder, position);
        }

        public void bind(PosterViewHolder holder, int position) {
            // The card does its own binding from the item and the shared image loader.
            holder.poster.bind((PosterItem) getItem(position), host.imageLoader);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id is the view type, which separates these holders from others in a
            // shared pool.
            return R.layout.item_poster_card;
        }
    }
}
