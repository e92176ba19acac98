/*
 * Acts as the single ListAdapter for the whole details list. It maps each SectionItem's type to a
 * registered RowRenderer and uses that renderer's index in the constructor list as the
 * RecyclerView view type. getItemViewType, onCreateViewHolder, onBindViewHolder and onViewRecycled
 * all resolve through that index, so one holder is created, bound and unbound by the same
 * renderer. submitFiltered drops items that have no renderer before handing the list to
 * ListAdapter's diffing.
 */
package app.details.rows;

import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Single ListAdapter that dispatches view type, binding, and creation to
 * registered {@link RowRenderer} instances.
 */
public final class RowAdapter extends ListAdapter {
    /**
     * Identity is the section type alone, so two items of the same type count as the same row. A
     * change is detected only through contentHash: equal hashes mean no rebind even if other
     * fields differ.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameContent((SectionItem) oldItem, (SectionItem) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return sameSection((SectionItem) oldItem, (SectionItem) newItem);
        }

        // The two checks look at one field each, contentHash and section type; no other SectionItem
        // field is compared.
        public boolean sameContent(SectionItem oldItem, SectionItem newItem) {
            return oldItem.contentHash == newItem.contentHash;
        }

        public boolean sameSection(SectionItem oldItem, SectionItem newItem) {
            return oldItem.type == newItem.type;
        }
    };
    private final List renderers = new ArrayList();
    /**
     * Maps each section type to its renderer's index in renderers, and that index is the view
     * type.
     */
    private final Map positionByType = new EnumMap(SectionItem.SectionType.class);

    public RowAdapter(List renderers) {
        super(DIFF_CALLBACK);
        for (RowRenderer renderer : (List<RowRenderer>) renderers) {
            // put returns the previous mapping, and a non-null result means a second renderer for
            // the same type, which throws. RowFactory's two PosterRows pass because they use
            // RECOMMENDATIONS and SIMILARS.
            if (positionByType.put(renderer.getSectionType(), this.renderers.size()) != null)
                throw new IllegalArgumentException("renderer already registered for " + renderer.getSectionType());
            this.renderers.add(renderer);
        }
    }

    private RowRenderer getRenderer(int viewType) {
        return (RowRenderer) renderers.get(viewType);
    }

    public void submitFiltered(List items, Runnable commitCallback) {
        List filtered = new ArrayList(items.size());
        // Every item passed through here has a registered type, so getItemViewType finds an index
        // for it. commitCallback goes to submitList unchanged.
        for (SectionItem item : (List<SectionItem>) items) {
            if (hasRenderer(item.type))
                filtered.add(item);
        }
        submitList(filtered, commitCallback);
    }

    public boolean hasRenderer(SectionItem.SectionType type) {
        return positionByType.containsKey(type);
    }

    @Override
    public int getItemViewType(int position) {
        Integer viewType = (Integer) positionByType.get(((SectionItem) getItem(position)).type);
        return viewType == null ? -1 : viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The renderer is chosen from the holder's view type, the same index that created the
        // holder.
        getRenderer(holder.getItemViewType()).bind(holder, (SectionItem) getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getRenderer(viewType).createHolder(parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        getRenderer(holder.getItemViewType()).unbind(holder);
    }
}
