package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

import java.util.List;

/** Base for sections made of a header and a row list with its own adapter.
 *
 * <p>Each holder remembers the key ("id|subtitle") and the id of the section it shows:
 *   - The same key only refreshes the items and keeps the scroll position.
 *   - The same id with another key clears the row, rebinds it and scrolls it back to the start.
 *   - Another section saves the old row's layout state under the old id and restores the
 *     state saved for the new id.
 */
abstract class BaseSectionDelegate implements HomeRow {

    protected final AppDependencies deps;
    private final int spacingRes;

    /**
     * spacingRes is a dimension resource id. It is read once per holder in createHolder and passed
     * to RowLayouts.setupRow as pixels.
     */
    BaseSectionDelegate(AppDependencies deps, int spacingRes) {
        this.deps = deps;
        this.spacingRes = spacingRes;
    }

    /** @return true when the section header should be clickable. */
    boolean showsAccessory(HomeSection section) {
        return section.preset != null;
    }

    /** @return a sub-key (e.g. the selected tab) that is part of the holder's binding key;
     *          "" when the section has none. */
    String subtitleOf(HomeSection section) {
        return "";
    }

    abstract ListAdapter createAdapter();
    abstract List itemsOf(HomeSection section);

    /** Optional subclass hook for extra header-accessory styling (e.g. tab selection). */
    void bindExtras(SectionViewHolder vh, HomeSection section) {}

    /** Optional subclass hook for one-time accessory wiring — called once per holder creation. */
    void setUpAccessory(SectionViewHolder vh) {}

    @Override
    public void recycle(RecyclerView.ViewHolder holder) {
        unbind((SectionViewHolder) holder);
    }

    /** Forwards a header click to the listener. */
    private void onItemClick(HomeSection section, View v) {
        deps.listener.onSectionItemClick(section);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, HomeSection section) {
        bindSection((SectionViewHolder) holder, section);
    }

    public void bindSection(SectionViewHolder vh, HomeSection section) {
        // The header is clickable only when showsAccessory is true. Otherwise a null listener is
        // passed.
        vh.header.setHeader(GenreIcons.iconFor(section.icon), section.title,
                showsAccessory(section) ? v -> onItemClick(section, v) : null);

        // Example: id "top" with subtitle "series" gives "top|series". With the default subtitle
        // it gives "top|".
        final String sectionKey = section.id + '|' + subtitleOf(section);
        // A new holder has a null key and a null id, so its first bind always takes the last
        // branch.
        if (sectionKey.equals(vh.sectionKey)) {
            vh.rowAdapter.submitList(itemsOf(section));
            // Same section and subtitle → refresh data but keep scroll
        } else if (section.id.equals(vh.sectionTitle)) {
            // Reset adapter to force full rebind and reset RecyclerView scroll state
            vh.rowAdapter.submitList(null);
            vh.rowAdapter.submitList(itemsOf(section));
            vh.rowList.scrollToPosition(0);
        } else {
            // New section: save the previous section's scroll state before we rebind the list
            saveScrollState(vh);

            // Force full list clear-and-rebuild before rebinding new data
            vh.rowAdapter.submitList(null);
            vh.rowAdapter.submitList(itemsOf(section));

            // Restore the scroll state saved for the new section
            deps.scrollStates.restore(section.id, vh.rowList);
        }

        // The key and id are stored only after the branch is chosen, because the branches compare
        // against the previous bind's values.
        vh.sectionKey = sectionKey;
        // sectionTitle holds the section id, not its title. saveScrollState uses it as the cache
        // key.
        vh.sectionTitle = section.id;
        bindExtras(vh, section);
    }

    @Override
    public SectionViewHolder createHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every holder gets its own row adapter from createAdapter.
        SectionViewHolder holder = new SectionViewHolder(
                inflater.inflate(R.layout.item_home_section, parent, false), createAdapter());

        RowLayouts.setupRow(holder.rowList, deps.viewPool,
                parent.getResources().getDimensionPixelSize(spacingRes));
        holder.rowList.setAdapter(holder.rowAdapter);

        // Runs once per holder, after the adapter is attached, not on every bind.
        setUpAccessory(holder);
        return holder;
    }

    /**
     * Saving here lets a later bind of the same id, in any holder, restore the row position.
     */
    public void unbind(SectionViewHolder holder) {
        saveScrollState(holder);
    }

    /** Save the row's layout state under the id of the section the holder shows. */
    private void saveScrollState(SectionViewHolder vh) {
        // Null until the first bind, so a holder that was never bound saves nothing.
        if (vh.sectionTitle != null) {
            deps.scrollStates.save(vh.sectionTitle, vh.rowList);
        }
    }
}
