/*
 * Renders the info section: a fixed header and one line per entry that DetailsInfo.buildInfoRows
 * returns for the item. Each line shows the icon and label chosen by InfoLabels for its type, plus
 * the entry's value text.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.DetailsInfo;

import com.zenledor.android.feature.home.SectionHeaderView;

import java.util.Iterator;

final class InfoRow extends LayoutRow {
   InfoRow(RowContext host) {
      super(host, R.layout.info_row);
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return SectionItem.SectionType.INFO;
   }

   @Override
   public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
      this.bindInfo((InfoRow.InfoHolder) holder, item);
   }

   public void bindInfo(InfoRow.InfoHolder holder, SectionItem item) {
      // Clears the lines of any previous bind, so a recycled holder starts empty before lines are
      // appended in list order.
      holder.infoContainer.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());

      View view;
      // The loop's update clause adds each inflated line to the container only after the body has
      // filled its three child views.
      for (Iterator iterator = DetailsInfo.buildInfoRows(item.data).iterator(); iterator.hasNext(); holder.infoContainer.addView(view)) {
         DetailsInfo.InfoRow row = (DetailsInfo.InfoRow) iterator.next();
         view = inflater.inflate(R.layout.info_row_0094, holder.infoContainer, false);
         ((ImageView) view.findViewById(R.id.view_031b)).setImageResource(InfoLabels.getInfoIcon(row.type));
         ((TextView) view.findViewById(R.id.view_031c)).setText(InfoLabels.getInfoLabel(row.type));
         ((TextView) view.findViewById(R.id.view_031d)).setText(row.value);
      }

   }

   @Override
   InfoRow.InfoHolder newHolder(View view) {
      InfoRow.InfoHolder holder = new InfoRow.InfoHolder(view);
      // The header is set once per holder because its icon and text do not depend on the item. Its
      // third argument is passed as null.
      holder.header.setHeader(R.drawable.ic_status_info, view.getContext().getString(R.string.info_header), null);
      return holder;
   }

   static final class InfoHolder extends RecyclerView.ViewHolder {
      final SectionHeaderView header;
      final LinearLayout infoContainer;

      InfoHolder(View view) {
         super(view);
         this.header = view.findViewById(R.id.header_0188);
         this.infoContainer = view.findViewById(R.id.info_container);
      }
   }
}
