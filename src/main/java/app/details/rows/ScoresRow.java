/*
 * Renders the scores section as one rating badge per entry. The entries come from
 * host.castStore.buildBadges, given the item's scores, votes and rating, and RatingBadge fills
 * each badge view.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.BadgeFactory;
import app.details2.ItemDetails;

import java.util.Iterator;

final class ScoresRow extends LayoutRow {
   ScoresRow(RowContext host) {
      super(host, R.layout.scores_row_0098);
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return SectionItem.SectionType.SCORES;
   }

   @Override
   public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
      this.bindScores((ScoresRow.ScoresHolder) holder, item);
   }

   public void bindScores(ScoresRow.ScoresHolder holder, SectionItem item) {
      ItemDetails details = item.data;
      // Removing the old badges first keeps a rebound holder from showing the previous item's
      // scores next to the new ones.
      holder.scoresContainer.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
      Iterator iterator = this.host.castStore.buildBadges(details.scores, details.votes, details.rating).iterator();

      while (iterator.hasNext()) {
         BadgeFactory.Badge badge = (BadgeFactory.Badge) iterator.next();
         // Each badge view is inflated without being attached, then added, so badges appear in the
         // order buildBadges returns them.
         View view = inflater.inflate(R.layout.scores_row, holder.scoresContainer, false);
         RatingBadge.bindRating(view, badge);
         holder.scoresContainer.addView(view);
      }

   }

   @Override
   ScoresRow.ScoresHolder newHolder(View view) {
      return new ScoresRow.ScoresHolder(view);
   }

   static final class ScoresHolder extends RecyclerView.ViewHolder {
      final LinearLayout scoresContainer;

      ScoresHolder(View view) {
         super(view);
         this.scoresContainer = view.findViewById(R.id.scores_container);
      }
   }
}
