/*
 * Renders the recommendations or similars section as a nested list of poster cards. The section
 * type fixed at construction selects the list taken from item.details, the title and the icon. An
 * empty list is used when there is no details page. Each card binds its PosterItem through
 * host.imageLoader and reports a click through host.callbacks.onMediaSelected.
 */
package app.details.rows;

import com.zenledor.android.R;
import app.browse.PosterItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.core.ui.PosterCardView;

import app.details2.DetailsPage;

import java.util.Collections;
import java.util.List;

final class PosterRow extends DetailSectionAdapter {
   private static final DiffUtil.ItemCallback<PosterItem> diffCallback = new DiffUtil.ItemCallback<PosterItem>() {
      @Override
      public boolean areContentsTheSame(PosterItem oldItem, PosterItem newItem) {
         return this.sameContent(oldItem, newItem);
      }

      @Override
      public boolean areItemsTheSame(PosterItem oldItem, PosterItem newItem) {
         return this.sameItem(oldItem, newItem);
      }

      public boolean sameContent(PosterItem oldItem, PosterItem newItem) {
         return oldItem.equals(newItem);
      }

      // Two posters are the same item when both id and type are equal. A change elsewhere on that
      // entry is then diffed through equals as a content change, not as a replacement.
      public boolean sameItem(PosterItem oldItem, PosterItem newItem) {
         boolean same;
         if (oldItem.id.equals(newItem.id) && oldItem.type.equals(newItem.type)) {
            same = true;
         } else {
            same = false;
         }

         return same;
      }
   };
   private final SectionItem.SectionType sectionType;

   PosterRow(RowContext host, SectionItem.SectionType sectionType) {
      super(host);
      // Only the two poster sections are accepted. Any other type, including null, throws
      // IllegalArgumentException with the type's string form as its message.
      if (sectionType != SectionItem.SectionType.RECOMMENDATIONS && sectionType != SectionItem.SectionType.SIMILARS) {
         throw new IllegalArgumentException(String.valueOf(sectionType));
      } else {
         this.sectionType = sectionType;
      }
   }

   static DiffUtil.ItemCallback<PosterItem> getDiffCallback() {
      return diffCallback;
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return this.sectionType;
   }

   @Override
   ListAdapter<PosterItem, RecyclerView.ViewHolder> createAdapter() {
      return new PosterRow.PosterAdapter(this.host);
   }

   @Override
   int getIconRes() {
      int iconRes;
      // RECOMMENDATIONS has its own icon. SIMILARS, the only other accepted type, takes the else
      // branch.
      if (this.sectionType == SectionItem.SectionType.RECOMMENDATIONS) {
         iconRes = R.drawable.ic_recommendations;
      } else {
         iconRes = R.drawable.ic_info_label_4;
      }

      return iconRes;
   }

   @Override
   List<PosterItem> getItems(SectionItem item) {
      DetailsPage page = item.details;
      List<PosterItem> items;
      if (page == null) {
         items = Collections.emptyList();
      } else if (this.sectionType == SectionItem.SectionType.RECOMMENDATIONS) {
         items = page.recommendations;
      } else {
         items = page.similars;
      }

      return items;
   }

   @Override
   CharSequence getTitle(Context context, SectionItem item) {
      int titleRes;
      if (this.sectionType == SectionItem.SectionType.RECOMMENDATIONS) {
         titleRes = R.string.row_recommendations;
      } else {
         titleRes = R.string.row_similar;
      }

      return context.getString(titleRes);
   }

   private static final class PosterAdapter extends ListAdapter<PosterItem, RecyclerView.ViewHolder> {
      private final RowContext host;

      PosterAdapter(RowContext host) {
         super(PosterRow.getDiffCallback());
         this.host = host;
      }

      /**
       * Reads the item from the card instead of an adapter position, so the click reports what the
       * card was last bound to. It does nothing when the card holds no item.
       */
      private void onPosterClicked(PosterCardView card, View view) {
         PosterItem posterItem = card.getItem();
         if (posterItem != null) {
            this.host.callbacks.onMediaSelected(posterItem);
         }

      }

      public void bindPoster(PosterRow.PosterHolder holder, int position) {
         holder.poster.bind(this.getItem(position), this.host.imageLoader);
      }

      @Override
      public int getItemViewType(int position) {
         // All items share one view type, with the layout id used as the type value.
         return R.layout.poster_row;
      }

      @Override
      public PosterRow.PosterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         // The inflated root must be a PosterCardView. Its listener is attached once per card, not
         // on each bind.
         PosterCardView card = (PosterCardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.poster_row, parent, false);
         card.setOnClickListener(view -> this.onPosterClicked(card, view));
         return new PosterRow.PosterHolder(card);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         this.bindPoster((PosterRow.PosterHolder) holder, position);
      }
   }

   static final class PosterHolder extends RecyclerView.ViewHolder {
      final PosterCardView poster;

      PosterHolder(PosterCardView poster) {
         super(poster);
         this.poster = poster;
      }
   }
}
