/*
 * Contract for one details section type: create a holder under a parent, bind a SectionItem into
 * it, and unbind it.
 */
package app.details.rows;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface RowRenderer {
   void bind(RecyclerView.ViewHolder holder, SectionItem item);

   RecyclerView.ViewHolder createHolder(ViewGroup parent);

   SectionItem.SectionType getSectionType();

   void unbind(RecyclerView.ViewHolder holder);
}
