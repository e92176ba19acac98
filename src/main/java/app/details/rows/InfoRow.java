package app.details.rows;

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
      super(host, 2131558547);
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
      // The holder is recycled, so old rows are removed before this item's rows are added.
      holder.infoContainer.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());

      View view;
      // Each row's view is added in the loop's update step, after its icon, label and value are
      // filled in.
      for (Iterator iterator = DetailsInfo.buildInfoRows(item.data).iterator(); iterator.hasNext(); holder.infoContainer.addView(view)) {
         DetailsInfo.InfoRow row = (DetailsInfo.InfoRow) iterator.next();
         view = inflater.inflate(2131558548, holder.infoContainer, false);
         ((ImageView) view.findViewById(2131362587)).setImageResource(InfoLabels.getInfoIcon(row.type));
         ((TextView) view.findViewById(2131362588)).setText(InfoLabels.getInfoLabel(row.type));
         ((TextView) view.findViewById(2131362589)).setText(row.value);
      }

   }

   /**
    * The header does not depend on the item, so it is set once per holder rather than on every
    * bind.
    */
   @Override
   InfoRow.InfoHolder newHolder(View view) {
      InfoRow.InfoHolder holder = new InfoRow.InfoHolder(view);
      holder.header.setHeader(2131231401, view.getContext().getString(2131886448), null);
      return holder;
   }

   static final class InfoHolder extends RecyclerView.ViewHolder {
      final SectionHeaderView header;
      final LinearLayout infoContainer;

      InfoHolder(View view) {
         super(view);
         this.header = (SectionHeaderView) view.findViewById(2131362184);
         this.infoContainer = (LinearLayout) view.findViewById(2131362185);
      }
   }
}
