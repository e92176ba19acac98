/*
 * Renders the shortcuts section as a bare horizontal RecyclerView of icon-and-label tiles. It does
 * not extend BaseSectionDelegate: bind only submits section.shortcuts to the row adapter, and
 * recycle keeps no scroll state. Each tile shows a slug icon resolved through GenreIcons and
 * tinted, and a click reports the bound item through onShortcutClick.
 */
package app.home;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

/** Shortcuts section: a row of icon-labelled shortcut tiles. */
final class ShortcutsSectionDelegate implements HomeRow {

    /**
     * The item view is the row RecyclerView itself. The adapter is kept so that bind can submit
     * items without looking it up.
     */
    static final class ShortcutsHolder extends RecyclerView.ViewHolder {
        final ShortcutAdapter adapter;
        ShortcutsHolder(RecyclerView rv, ShortcutAdapter a) { super(rv); this.adapter = a; }
    }

    static final class ShortcutItemHolder extends RecyclerView.ViewHolder {
        final TextView label;
        /**
         * Set on bind. While it is null, clicks are ignored.
         */
        HomeSection.ShortcutItem item;
        ShortcutItemHolder(TextView v) { super(v); this.label = v; }
    }

    /**
     * Items match by key, and contents match by title and icon. A changed title or icon slug
     * therefore redraws the existing tile instead of replacing it.
     */
    private static final DiffUtil.ItemCallback<HomeSection.ShortcutItem> DIFF_CALLBACK =
        new DiffUtil.ItemCallback<HomeSection.ShortcutItem>() {
            @Override public boolean areContentsTheSame(HomeSection.ShortcutItem a, HomeSection.ShortcutItem b) {
                return a.title.equals(b.title) && a.icon.equals(b.icon);
            }
            @Override public boolean areItemsTheSame(HomeSection.ShortcutItem a, HomeSection.ShortcutItem b) {
                return a.key.equals(b.key);
            }
        };

    private final AppDependencies deps;

    ShortcutsSectionDelegate(AppDependencies deps) {
        this.deps = deps;
    }

    static DiffUtil.ItemCallback<HomeSection.ShortcutItem> diffCallback() { return DIFF_CALLBACK; }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.SHORTCUTS;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, HomeSection section) {
        bindSection((ShortcutsHolder) holder, section);
    }

    public void bindSection(ShortcutsHolder holder, HomeSection section) {
        // ListAdapter diffs against the previous list off the main thread; a null list clears the
        // row.
        holder.adapter.submitList(section.shortcuts);
    }

    /** Nothing to keep: this row saves no scroll state. */
    @Override
    public void recycle(RecyclerView.ViewHolder holder) {
    }

    @Override
    public ShortcutsHolder createHolder(ViewGroup parent) {
        // The cast requires the layout's root to be a RecyclerView. The row is given the shared
        // deps.viewPool.
        RecyclerView rv = (RecyclerView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_section_shortcuts, parent, false);
        RowLayouts.setupRow(rv, deps.viewPool, parent.getResources()
                .getDimensionPixelSize(R.dimen.home_section_spacing));
        ShortcutAdapter adapter = new ShortcutAdapter(deps);
        rv.setAdapter(adapter);
        return new ShortcutsHolder(rv, adapter);
    }

    /** Adapter for the shortcut tiles; each tile shows its title and a tinted icon. */
    private static final class ShortcutAdapter
        extends ListAdapter<HomeSection.ShortcutItem, ShortcutItemHolder> {

        private final AppDependencies deps;

        ShortcutAdapter(AppDependencies deps) {
            super(ShortcutsSectionDelegate.diffCallback());
            this.deps = deps;
        }

        @Override
        public void onBindViewHolder(ShortcutItemHolder holder, int position) {
            bindItem(holder, position);
        }

        @NonNull
        @Override
        public ShortcutItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home_shortcut, parent, false);
            ShortcutItemHolder holder = new ShortcutItemHolder(tv);
            // Reads holder.item at click time, so a recycled view reports the item it currently
            // shows.
            tv.setOnClickListener(v -> onShortcutClick(holder, v));
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.item_home_shortcut;
        }

        private void onShortcutClick(ShortcutItemHolder h, View v) {
            if (h.item != null) {
                deps.listener.onShortcutClick(h.item);
            }
        }

        public void bindItem(ShortcutItemHolder holder, int pos) {
            HomeSection.ShortcutItem item = getItem(pos);
            holder.item = item;
            holder.label.setText(item.title);
            // The relative start slot puts the icon before the label in both left-to-right and
            // right-to-left layouts. The bounds set in loadIcon are needed, because this call uses
            // the drawable's bounds as they are.
            holder.label.setCompoundDrawablesRelative(loadIcon(holder.label, item.icon),
                    null, null, null);
        }

        /**
         * Unknown slugs fall back to the movie icon. mutate() gives this drawable its own state,
         * so the tint does not spread to other users of the same resource.
         */
        private static Drawable loadIcon(View tv, String slug) {
            Drawable d = DrawableCompat.wrap(
                    ContextCompat.getDrawable(tv.getContext(),
                            GenreIcons.iconFor(slug)).mutate());
            DrawableCompat.setTint(d, ContextCompat.getColor(tv.getContext(),
                    R.color.theme_dark_warm_text_muted));
            int size = tv.getResources().getDimensionPixelSize(R.dimen.home_shortcut_icon_size);
            d.setBounds(0, 0, size, size);
            return d;
        }
    }
}
