/*
 * Renders BANNER sections as a horizontal carousel that snaps to one card at a time. createHolder
 * inflates a nested RecyclerView, attaches a PagerSnapHelper and stores a new BannerAdapter in the
 * row holder. bind hands the section's slides to that adapter, and ListAdapter diffs them against
 * the previous list through diffCallback: slides match by id, and their contents by the five
 * fields the card uses. A tap on the card or on its action button passes the currently bound slide
 * to the dependencies' listener.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.deeplink.ActionRouter;

import com.zenledor.android.R;

/** Banner carousel row. */
final class BannerRow implements HomeRow {

    /**
     * Shared with every BannerAdapter this row creates; it supplies the view pool, the image
     * loader and the click listener.
     */
    private final HeroDependencies d;

    BannerRow(HeroDependencies d) {
        this.d = d;
    }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.BANNER;
    }

    @Override
    public void recycle(RecyclerView.ViewHolder holder) {
        // RowBindings.bindRow has an empty body, so recycling does no cleanup and the nested
        // adapter keeps its list until the next bind.
        RowBindings.bindRow(this, holder);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, HomeSection section) {
        // The cast assumes holders for BANNER sections come from createHolder below.
        bindBannerRow((BannerRowHolder) holder, section);
    }

    public void bindBannerRow(BannerRowHolder holder, HomeSection section) {
        // section.slides is never null, because HomeSection replaces a null list with an empty
        // one; submitList then diffs the new list against the current one.
        holder.adapter.submitList(section.slides);
    }

    @Override
    public BannerRowHolder createHolder(ViewGroup parent) {
        RecyclerView list = (RecyclerView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_banner_row, parent, false);
        RowLayouts.setupRow(list, d.viewPool, 0);
        // A fling stops on a single card instead of scrolling freely.
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(list);
        BannerAdapter adapter = new BannerAdapter(d);
        list.setAdapter(adapter);
        return new BannerRowHolder(list, adapter);
    }

    private static final class BannerAdapter
            extends ListAdapter<Slide, BannerItemHolder> {

        private final HeroDependencies d;

        BannerAdapter(HeroDependencies d) {
            // One static callback serves every banner adapter.
            super(BannerRow.diffCallback);
            this.d = d;
        }

        @Override
        public int getItemViewType(int position) {
            // The card layout id is used as the single view type, so the type differs from other
            // adapters that also use their layout ids in a shared pool.
            return R.layout.item_banner_card;
        }

        @NonNull
        @Override
        public BannerItemHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                   int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_banner_card, parent, false);
            BannerItemHolder holder = new BannerItemHolder(view);
            // The listener reads holder.item at click time, so a reused holder reports the slide
            // bound to it now, not the slide it had when it was created.
            View.OnClickListener click = v -> onItemClick(holder, v);
            view.setOnClickListener(click);
            holder.actionButton.setOnClickListener(click);
            return holder;
        }

        /** Opens the slide's action. */
        private void onItemClick(BannerItemHolder holder, View v) {
            // item stays null until the first bind, so a click before that does nothing.
            Slide slide = holder.item;
            if (slide != null) d.listener.onSectionHeaderClick(slide);
        }

        @Override
        public void onBindViewHolder(@NonNull BannerItemHolder holder,
                                     int position) {
            Slide slide = getItem(position);
            // Stored here so the click listener can reach the slide without looking up the adapter
            // position.
            holder.item = slide;
            boolean actionable = ActionRouter.isActionable(slide.actionType);
            holder.titleView.setText(slide.title);
            holder.descriptionView.setText(slide.description);
            holder.descriptionView.setVisibility(
                    slide.description.isEmpty() ? View.GONE : View.VISIBLE);
            // An empty button text falls back to the watch_now string resource.
            holder.actionButton.setText(slide.actionButtonText.isEmpty()
                    ? holder.itemView.getContext().getString(R.string.watch_now)
                    : slide.actionButtonText);
            holder.actionButton.setVisibility(
                    actionable ? View.VISIBLE : View.GONE);
            // setOnClickListener made the card clickable on creation; this call resets it on each
            // bind, so cards that cannot act ignore taps.
            holder.itemView.setClickable(actionable);
            holder.itemView.setContentDescription(slide.title);
            int width = 780;
            int height = holder.itemView.getResources()
                    .getDimensionPixelSize(R.dimen.banner_height);
            // Clamped to at least 1 so the height division below can never divide by zero.
            int screenWidth = Math.max(
                    holder.itemView.getResources().getDisplayMetrics().widthPixels, 1);
            // Target width 780, with the height scaled by banner height over screen width. With a
            // 360 px banner on a 1080 px screen, 780 * 360 / 1080 = 260. Multiplying first keeps
            // precision, and integer division truncates.
            d.imageLoader.load(slide.imageLink)
                    .override(width, width * height / screenWidth)
                    .centerCrop()
                    .placeholder(R.color.placeholder_poster)
                    .into(holder.poster);
        }
    }

    static final class BannerItemHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView titleView, descriptionView, actionButton;
        /**
         * Reassigned on every bind; null only before the first bind.
         */
        Slide item;

        BannerItemHolder(View view) {
            super(view);
            poster = view.findViewById(R.id.poster);
            titleView = view.findViewById(R.id.bannerTitle);
            descriptionView = view.findViewById(R.id.bannerDescription);
            actionButton = view.findViewById(R.id.bannerAction);
        }
    }

    static final class BannerRowHolder extends RecyclerView.ViewHolder {
        /**
         * Kept on the holder so bind can submit slides without reaching into the RecyclerView.
         */
        final BannerAdapter adapter;

        BannerRowHolder(RecyclerView list, BannerAdapter adapter) {
            super(list);
            this.adapter = adapter;
        }
    }

    /**
     * Raw-typed callback: both methods cast their Object arguments to Slide.
     */
    static final DiffUtil.ItemCallback diffCallback = new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameContent((Slide) oldItem, (Slide) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return sameId((Slide) oldItem, (Slide) newItem);
        }

        // Only these five fields count as content, so a change in any other field, such as
        // actionUrl, does not rebind the card.
        public boolean sameContent(Slide a, Slide b) {
            return a.title.equals(b.title)
                    && a.description.equals(b.description)
                    && a.imageLink.equals(b.imageLink)
                    && a.actionButtonText.equals(b.actionButtonText)
                    && a.actionType.equals(b.actionType);
        }

        public boolean sameId(Slide a, Slide b) {
            // Equal ids mark the same slide; DiffUtil then calls sameContent to decide whether to
            // rebind it.
            return a.id.equals(b.id);
        }
    };
}
