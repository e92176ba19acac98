/*
 * Renders a detail-page section as an icon-and-title header above a nested horizontal
 * RecyclerView; subclasses supply the icon, title, item list and inner ListAdapter. newHolder runs
 * once per row view: it creates the subclass adapter, passes the recycler, host.viewPool and the
 * separator size to RowLayouts.setupRow, attaches the adapter and then calls setupHeader. Each
 * bind then sets the header, submits the item list and finally calls bindExtra. The three hooks
 * default to no click listener and no extra work.
 */
package app.details.rows;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.home.RowLayouts;

import com.zenledor.android.R;
import com.zenledor.android.feature.home.SectionHeaderView;

import java.util.Collections;
import java.util.List;

abstract class DetailSectionAdapter extends LayoutRow {
    DetailSectionAdapter(RowContext host) {
        super(host, R.layout.detail_section_adapter);
    }

    abstract int getIconRes();

    abstract CharSequence getTitle(Context context, SectionItem state);

    abstract List getItems(SectionItem state);

    abstract ListAdapter createAdapter();

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem state) {
        // The cast holds only for holders made by newHolder, which always returns a SectionHolder.
        bind((SectionHolder) holder, state);
    }

    public void bind(
            SectionHolder holder, SectionItem state) {
        holder.header.setHeader(
                getIconRes(), getTitle(holder.itemView.getContext(), state), createClickListener(state));
        // ListAdapter diffs the new list against the current one; submitting the same list
        // instance again is ignored.
        holder.adapter.submitList(getItems(state));
        bindExtra(holder, state);
    }

    @Override
    final SectionHolder newHolder(View itemView) {
        // createAdapter is called once per holder, so each row view owns its own inner adapter.
        SectionHolder holder = new SectionHolder(itemView, createAdapter());
        Resources resources = itemView.getResources();

        RowLayouts.setupRow(holder.recycler, host.viewPool, resources.getDimensionPixelSize(R.dimen.episode_separator));
        holder.recycler.setHasFixedSize(false);
        holder.recycler.setAdapter(holder.adapter);
        // Runs after the adapter is attached and before any bind, so subclasses can add views that
        // bind later reads.
        setupHeader(holder);
        return holder;
    }

    View.OnClickListener createClickListener(SectionItem sectionState) {
        return null;
    }

    void bindExtra(SectionHolder holder, SectionItem state) {
    }

    void setupHeader(SectionHolder holder) {
    }

    static final class SectionHolder extends RecyclerView.ViewHolder {
        final SectionHeaderView header;
        final RecyclerView recycler;
        final ListAdapter adapter;
        /**
         * Starts empty so subclass lookups on an unbound holder see no entries rather than null.
         */
        List items = Collections.emptyList();

        SectionHolder(View itemView,
                        ListAdapter adapter) {
            super(itemView);
            header = itemView.findViewById(R.id.episodes_header);
            recycler = itemView.findViewById(R.id.episodes_recycler);
            this.adapter = adapter;
        }
    }
}
