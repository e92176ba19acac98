/*
 * Binds the home row layout, a FrameLayout holding three ListRowView rows and a thumbnail image.
 * inflate creates the layout and passes its root to bind, which looks up the four children by id
 * and gives them to the private constructor. A missing child makes bind throw a
 * NullPointerException naming the first absent id, so a returned binding has all four fields set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.ListRowView;

import androidx.viewbinding.ViewBindings;

public final class ShelfRowBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListRowView firstRow;

  @NonNull
  public final ListRowView secondRow;

  @NonNull
  public final ImageView thumbnailImage;

  @NonNull
  public final ListRowView thirdRow;

  /**
   * The three rows share one type, so the constructor's parameter order must match bind's
   * arguments exactly or rows would be silently swapped.
   */
  private ShelfRowBinding(@NonNull FrameLayout rootView, @NonNull ListRowView firstRow,
      @NonNull ListRowView secondRow, @NonNull ImageView thumbnailImage,
      @NonNull ListRowView thirdRow) {
    this.rootView = rootView;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.thumbnailImage = thumbnailImage;
    this.thirdRow = thirdRow;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShelfRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShelfRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShelfRowBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id still set to it; for example, if thumbnail_image is
    // missing, two rows are found first and the exception names thumbnail_image.
    missingId: {
      id = R.id.shelf_first_row;
      // findChildViewById searches only below rootView, never rootView itself.
      ListRowView firstRow = ViewBindings.findChildViewById(rootView, id);
      if (firstRow == null) {
        break missingId;
      }

      id = R.id.shelf_second_row;
      ListRowView secondRow = ViewBindings.findChildViewById(rootView, id);
      if (secondRow == null) {
        break missingId;
      }

      id = R.id.thumbnail_image;
      ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = R.id.shelf_third_row;
      ListRowView thirdRow = ViewBindings.findChildViewById(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }

      // Reached only when all four children were found; the cast requires the row's root to be a
      // FrameLayout.
      return new ShelfRowBinding((FrameLayout) rootView, firstRow, secondRow, thumbnailImage,
          thirdRow);
    }
    // getResourceName turns the failed id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
