/*
 * Renders a details item's genres as one inflated TextView per genre inside a FitRowLayout. Each
 * genre view forwards its click to host.callbacks.onGenreClick with its own Genre.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.core.ui.FitRowLayout;
import com.zenledor.android.models.single_details.Genre;

import java.util.Iterator;

final class GenreRow extends LayoutRow {
   GenreRow(RowContext host) {
      super(host, R.layout.genre_row_0091);
   }

   private void onGenreClicked(Genre genre, View view) {
      this.host.callbacks.onGenreClick(genre);
   }

   @Override
   public SectionItem.SectionType getSectionType() {
      return SectionItem.SectionType.GENRES;
   }

   @Override
   public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
      this.bindGenres((GenreRow.GenreHolder) holder, item);
   }

   public void bindGenres(GenreRow.GenreHolder holder, SectionItem item) {
      // The first child of genreLayout is kept, and every later child, the genre views from an
      // earlier bind, is removed. With 4 children, removeViews(1, 3) leaves only child 0. Without
      // this, a recycled holder would stack the new genres after the old ones.
      if (holder.genreLayout.getChildCount() > 1) {
         FitRowLayout layout = holder.genreLayout;
         layout.removeViews(1, layout.getChildCount() - 1);
      }

      LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
      // Elements of item.data.genres are cast to Genre; an element of any other type throws
      // ClassCastException.
      Iterator iterator = item.data.genres.iterator();

      while (iterator.hasNext()) {
         Genre genre = (Genre) iterator.next();
         TextView view = (TextView) inflater.inflate(R.layout.genre_row, holder.genreLayout, false);
         view.setText(genre.getName());
         // The lambda captures this iteration's genre, so each view reports its own genre rather
         // than the last one.
         view.setOnClickListener(clicked -> this.onGenreClicked(genre, clicked));
         holder.genreLayout.addView(view);
      }

   }

   @Override
   GenreRow.GenreHolder newHolder(View view) {
      return new GenreRow.GenreHolder(view);
   }

   static final class GenreHolder extends RecyclerView.ViewHolder {
      final FitRowLayout genreLayout;

      GenreHolder(View view) {
         super(view);
         this.genreLayout = view.findViewById(R.id.genre_layout);
      }
   }
}
