/*
 * Renders a details section of gallery image URLs through a nested ListAdapter. getItems takes the
 * URL list from item.details, or an empty list when there is no page, and the base
 * DetailSectionAdapter is given the adapter, icon, title and section click listener defined here.
 * Each thumbnail is loaded through host.imageLoader at fixed dimension sizes. A section click
 * reports index 0, and a thumbnail click reports its bound position, both through
 * host.callbacks.onRatingSelected.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import app.details2.DetailsPage;

import java.util.Collections;
import java.util.List;

final class GalleryRow extends DetailSectionAdapter {
   /**
    * Both identity and content compare the URL strings with equals. Two equal URLs therefore count
    * as the same item, and a changed URL counts as a removal plus an insertion.
    */
   private static final DiffUtil.ItemCallback<String> diffCallback = new DiffUtil.ItemCallback<String>() {
      @Override
      public boolean areContentsTheSame(String oldItem, String newItem) {
         return this.sameContent(oldItem, newItem);
      }

      @Override
      public boolean areItemsTheSame(String oldItem, String newItem) {
         return this.sameItem(oldItem, newItem);
      }

      public boolean sameContent(String oldItem, String newItem) {
         return oldItem.equals(newItem);
      }

      public boolean sameItem(String oldItem, String newItem) {
         return oldItem.equals(newItem);
      }
   };

   GalleryRow(RowContext host) {
      super(host);
   }

   static DiffUtil.ItemCallback<String> getDiffCallback() {
      return diffCallback;
   }

   private void onGalleryClicked(View view) {
      this.host.callbacks.onRatingSelected(0);
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return SectionItem.SectionType.GALLERY;
   }

   @Override
   ListAdapter<String, RecyclerView.ViewHolder> createAdapter() {
      return new GalleryRow.GalleryAdapter(this.host);
   }

   @Override
   View.OnClickListener createClickListener(SectionItem item) {
      // The section-level click always reports position 0, the first gallery image.
      return view -> this.onGalleryClicked(view);
   }

   @Override
   int getIconRes() {
      return R.drawable.ic_gallery;
   }

   @Override
   List<String> getItems(SectionItem item) {
      DetailsPage page = item.details;
      List<String> items;
      // A null details page yields an empty list rather than null.
      if (page == null) {
         items = Collections.emptyList();
      } else {
         items = page.gallery;
      }

      return items;
   }

   @Override
   CharSequence getTitle(Context context, SectionItem item) {
      return context.getString(R.string.gallery_row_title);
   }

   private static final class GalleryAdapter extends ListAdapter<String, RecyclerView.ViewHolder> {
      private final RowContext host;

      GalleryAdapter(RowContext host) {
         super(GalleryRow.getDiffCallback());
         this.host = host;
      }

      /**
       * selectedPosition is -1 until the holder's first bind, so a click before that is ignored.
       * After that it holds the position recorded at the last bind.
       */
      private void onItemClicked(GalleryRow.GalleryHolder holder, View view) {
         int position = holder.selectedPosition;
         if (position >= 0) {
            this.host.callbacks.onRatingSelected(position);
         }

      }

      /**
       * Records the position for click handling. It then requests the URL at gallery_thumb_width
       * by gallery_thumb_height pixels, center-cropped, with a dark placeholder colour while it
       * loads.
       */
      public void onBindViewHolder(GalleryRow.GalleryHolder holder, int position) {
         holder.selectedPosition = position;
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) host.imageLoader.load(getItem(position))
                    .override(holder.image.getResources().getDimensionPixelSize(R.dimen.gallery_thumb_width), holder.image.getResources().getDimensionPixelSize(R.dimen.gallery_thumb_height))).centerCrop()).placeholder(R.color.image_placeholder_dark)).into(holder.image);
      }

      @Override
      public int getItemViewType(int position) {
         // Every item returns the same layout id, so the adapter uses a single view type.
         return R.layout.gallery_row;
      }

      @Override
      public GalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         ImageView image = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_row, parent, false);
         // Clipping to the outline makes the image follow the shape of its background's outline.
         image.setClipToOutline(true);
         GalleryHolder holder = new GalleryHolder(image);
         // The listener closes over this holder and reads its position at click time. One listener
         // therefore serves every item the holder is later rebound to.
         image.setOnClickListener(view -> this.onItemClicked(holder, view));
         return holder;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         this.onBindViewHolder((GalleryRow.GalleryHolder) holder, position);
      }
   }

   static final class GalleryHolder extends RecyclerView.ViewHolder {
      final ImageView image;
      int selectedPosition = -1;

      GalleryHolder(ImageView image) {
         super(image);
         this.image = image;
      }
   }
}
