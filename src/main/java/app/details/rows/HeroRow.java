/*
 * Binds the top hero row: a backdrop image and a trailer button. bindHero hides the button when
 * the item has no trailer, uses the poster when the backdrop URL is a placeholder, and loads the
 * image sized from the row's width. The holder keeps the parent from creation, so a width exists
 * before the row is laid out. The backdrop is clickable only for a non-placeholder URL and opens
 * the poster view; the trailer button calls onTrailerClick.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.ItemDetails;

import com.bumptech.glide.RequestBuilder;
import com.zenledor.android.feature.details.gallery.PosterSources;

final class HeroRow extends LayoutRow {
   HeroRow(RowContext host) {
      super(host, R.layout.hero_row);
   }

   /**
    * Picks the width to scale against. It uses the row's own width when positive, else the
    * parent's width minus its horizontal padding when positive, else the screen width, floored at
    * 1 so the caller can divide by it. Example: width 0 and a parent of 1080 with padding 32 gives
    * 1048; all zeros gives 1.
    */
   static int computeBackdropWidth(int width, int parentWidth, int parentPadding, int screenWidth) {
      if (width > 0) {
         screenWidth = width;
      } else {
         int available = parentWidth - parentPadding;
         if (available > 0) {
            screenWidth = available;
         }

         screenWidth = Math.max(screenWidth, 1);
      }

      return screenWidth;
   }

   private void onBackdropClicked(View view) {
      this.host.callbacks.onPosterClick(ImageKind.BACKDROP, view);
   }

   private void onHeroClicked(View view) {
      this.host.callbacks.onTrailerClick();
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return SectionItem.SectionType.HERO;
   }

   @Override
   public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
      this.bindHero((HeroRow.HeroHolder) holder, item);
   }

   public void bindHero(HeroRow.HeroHolder holder, SectionItem item) {
      ItemDetails details = item.data;
      int visibility;
      // 8 and 0 are View.GONE and View.VISIBLE.
      if (details.trailer == null) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      holder.trailerButton.setVisibility(visibility);
      int height = holder.itemView.getResources().getDimensionPixelSize(R.dimen.details_hero_height);
      View parent = holder.parent;
      int parentWidth;
      if (parent == null) {
         parentWidth = 0;
      } else {
         parentWidth = parent.getWidth();
      }

      int parentPadding;
      if (parent != null) {
         parentPadding = parent.getPaddingLeft() + parent.getPaddingRight();
      } else {
         parentPadding = 0;
      }

      int screenWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels;
      // The requested height keeps the hero's height-to-width ratio at a request width of 780
      // pixels. For example, a 600 pixel hero on a 1080 pixel row gives 600 * 780 / 1080 = 433 by
      // integer division.
      int requestWidth = 780;
      int width = computeBackdropWidth(holder.itemView.getWidth(), parentWidth, parentPadding, screenWidth);
      String url;
      // When details.backdropUrl is a placeholder, details.poster is used instead.
      if (PosterSources.isPlaceholder(details.backdropUrl)) {
         url = details.poster;
      } else {
         url = details.backdropUrl;
      }

      ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) this.host.imageLoader.load(url).override(requestWidth, height * requestWidth / width)).centerCrop()).placeholder(R.color.image_placeholder_dark)).into(holder.backdrop);
      // XOR with true negates, so the image is clickable only when the chosen URL is not a
      // placeholder.
      ImageBinder.bindClickableImage(holder.backdrop, "details_backdrop", PosterSources.isPlaceholder(url) ^ true, view -> this.onBackdropClicked(view));
   }

   @Override
   HeroRow.HeroHolder newHolder(View view) {
      HeroRow.HeroHolder holder = new HeroRow.HeroHolder(view);
      holder.trailerButton.setOnClickListener(clicked -> this.onHeroClicked(clicked));
      return holder;
   }

   @Override
   HeroRow.HeroHolder holderFor(View view, ViewGroup parent) {
      HeroRow.HeroHolder holder = this.newHolder(view);
      // Stores the parent passed to createHolder so bindHero can fall back to its width. A holder
      // built by newHolder alone has a null parent, which bindHero treats as width 0 with no
      // padding.
      holder.parent = parent;
      return holder;
   }

   static final class HeroHolder extends RecyclerView.ViewHolder {
      final ImageView backdrop;
      View parent;
      final View trailerButton;

      HeroHolder(View view) {
         super(view);
         this.backdrop = view.findViewById(R.id.backdrop);
         this.trailerButton = view.findViewById(R.id.trailer_button);
      }
   }
}
