/*
 * Holds one home section's views: its header and the nested horizontal list, together with the
 * adapter fixed to that list at creation.
 */
package app.home;

import android.view.View;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.feature.home.SectionHeaderView;

final class SectionViewHolder extends RecyclerView.ViewHolder {
    final SectionHeaderView header;
    final RecyclerView rowList;
    final ListAdapter rowAdapter;
    /**
     * Plain fields holding the bound section's key and title, left for whoever binds the holder to
     * set.
     */
    String sectionKey;
    String sectionTitle;

    SectionViewHolder(View itemView, ListAdapter rowAdapter) {
        super(itemView);
        header = itemView.findViewById(R.id.section_header);
        rowList = itemView.findViewById(R.id.row_list);
        this.rowAdapter = rowAdapter;
    }
}
