package app.home;

import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for home sections; each section type is drawn by its renderer from the registry.
 */
public final class SectionAdapter extends ListAdapter<HomeSection, RecyclerView.ViewHolder> {

    interface OnSectionClickListener { void onSectionClick(HomeSection section); }

    private static final DiffUtil.ItemCallback<HomeSection> DIFF_CALLBACK = new DiffUtil.ItemCallback<HomeSection>() {
        @Override public boolean areContentsTheSame(HomeSection a, HomeSection b) {
            // Content equality rests only on hash. A changed section with the same hash is not
            // rebound.
            return a.hash == b.hash;
        }
        @Override public boolean areItemsTheSame(HomeSection a, HomeSection b) {
            // Identity needs both id and type, so the same id with a new type is treated as a
            // different item.
            return a.id.equals(b.id) && a.type == b.type;
        }
    };

    private final RendererRegistry deps;
    private OnSectionClickListener clickListener;

    public SectionAdapter(RendererRegistry deps) {
        super(DIFF_CALLBACK);
        this.deps = deps;
    }

    void setClickListener(OnSectionClickListener l) { this.clickListener = l; }

    /** Safely return the section at [pos], or null if out of range. */
    @Nullable
    HomeSection sectionAt(int pos) {
        // Returns null rather than throwing, for example for position -1.
        return pos >= 0 && pos < getItemCount() ? getItem(pos) : null;
    }

    /**
     * Feed a fresh home section list, filtered by the renderer registry.
     */
    public void submit(List<HomeSection> sections, @Nullable Runnable commitCallback) {
        // Filtering happens before submitList, so the diff and the view types see only the
        // filtered list.
        submitList(deps.filterSupported(sections), commitCallback);
    }

    /**
     * The view type is the registry's index for the section's type.
     */
    @Override
    public int getItemViewType(int position) {
        // The registry index is the view type. onCreateViewHolder and the holder's type map it
        // back to a renderer.
        return deps.indexOf(getItem(position).type);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return deps.getRenderer(viewType).createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeSection section = getItem(position);
        // Uses the holder's own view type, so the renderer is the one that created the holder.
        deps.getRenderer(holder.getItemViewType()).bind(holder, section);
        if (clickListener != null) {
            // Called on every bind, not on a user click.
            clickListener.onSectionClick(section);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // BaseSectionDelegate renderers save the row's scroll state here, before the holder is
        // reused.
        deps.getRenderer(holder.getItemViewType()).recycle(holder);
    }
}
