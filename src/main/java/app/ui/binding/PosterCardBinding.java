/*
 * Binds the poster card layout, a FrameLayout root with seven required children: a title, poster
 * and badge images, and rating, year, genre and duration texts. inflate creates the card from its
 * layout resource and passes the root to bind, which looks up each child by id and hands them to
 * the private constructor. If any child is missing, bind throws a NullPointerException naming the
 * first absent id, so a returned binding always has all seven fields set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.R;

import androidx.viewbinding.ViewBindings;

public final class PosterCardBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView badgeImage;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView genreText;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView ratingText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView yearText;

  /**
   * The parameter order here, not the field order, must match bind's call; five of the seven
   * children are TextViews, so swapped arguments would compile and put text in the wrong view.
   */
  private PosterCardBinding(@NonNull FrameLayout rootView, @NonNull TextView titleText,
      @NonNull ImageView posterImage, @NonNull ImageView badgeImage, @NonNull TextView ratingText,
      @NonNull TextView yearText, @NonNull TextView genreText, @NonNull TextView durationText) {
    this.rootView = rootView;
    this.badgeImage = badgeImage;
    this.durationText = durationText;
    this.genreText = genreText;
    this.posterImage = posterImage;
    this.ratingText = ratingText;
    this.titleText = titleText;
    this.yearText = yearText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false applies parent's layout params without adding
    // the card; the flag below decides attachment and needs a non-null parent when true.
    View root = inflater.inflate(R.layout.item_poster_card_metadata_area, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PosterCardBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // A break from this labeled block skips to the throw below with id set to the lookup that just
    // failed; for example, a layout lacking year_text gets through four lookups and reports
    // R.id.year_text.
    missingId: {
      id = R.id.poster_title_text;
      // findChildViewById searches only the descendants of rootView, never rootView itself.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.poster_image;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.badge_image;
      ImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      id = R.id.rating_text;
      TextView ratingText = ViewBindings.findChildViewById(rootView, id);
      if (ratingText == null) {
        break missingId;
      }

      id = R.id.year_text;
      TextView yearText = ViewBindings.findChildViewById(rootView, id);
      if (yearText == null) {
        break missingId;
      }

      id = R.id.genre_text;
      TextView genreText = ViewBindings.findChildViewById(rootView, id);
      if (genreText == null) {
        break missingId;
      }

      id = R.id.duration_text;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast requires the card's root to be a
      // FrameLayout, otherwise a ClassCastException is thrown instead.
      return new PosterCardBinding((FrameLayout) rootView, titleText, posterImage, badgeImage,
          ratingText, yearText, genreText, durationText);
    }
    // getResourceName turns the numeric id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
