/*
 * Binds the views of a card row layout to typed fields, so callers reach each child without
 * repeated lookups. inflate builds R.layout.binding_card_row, adds it to a parent if asked, and
 * hands the root to bind. bind looks up every child by id in a fixed order and either returns a
 * fully populated instance or throws. The instance holds only these view references and keeps no
 * other state.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenledor.android.core.ui.FitRowLayout;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

public final class CardRowBinding {
  /**
   * Private, and exposed only through getRoot. bind sets it to the same FrameLayout that it passes
   * as content, so both fields refer to one object.
   */
  private final FrameLayout rootView;

  /**
   * This is the same object as the root, because bind passes the cast root view for both this
   * field and rootView.
   */
  public final FrameLayout content;

  public final MaterialButton actionButton;

  public final TextView titleText;

  public final MaterialButton secondaryButton;

  public final TextView subtitleText;

  public final TextView priceText;

  public final TextView ratingText;

  public final TextView yearText;

  public final TextView genreText;

  public final TextView runtimeText;

  public final FitRowLayout rowLayout;

  public final View dividerView;

  private CardRowBinding(FrameLayout rootView, FrameLayout content, MaterialButton actionButton,
      TextView titleText, MaterialButton secondaryButton, TextView subtitleText,
      TextView priceText, TextView ratingText, TextView yearText, TextView genreText,
      TextView runtimeText, FitRowLayout rowLayout, View dividerView) {
    this.rootView = rootView;
    this.content = content;
    this.actionButton = actionButton;
    this.titleText = titleText;
    this.secondaryButton = secondaryButton;
    this.subtitleText = subtitleText;
    this.priceText = priceText;
    this.ratingText = ratingText;
    this.yearText = yearText;
    this.genreText = genreText;
    this.runtimeText = runtimeText;
    this.rowLayout = rowLayout;
    this.dividerView = dividerView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The view is inflated without attaching and added afterwards only on request. parent must
   * therefore be non-null when attachToParent is true. When it is false, parent may be null.
   */
  public static CardRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters from it without
    // attaching the view. Attaching by hand below keeps root as the inflated view itself, because
    // inflating with true would return the parent instead.
    View root = inflater.inflate(R.layout.binding_card_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to FrameLayout first, so a root of any other type throws ClassCastException
   * before any child is looked up. Each lookup stores its id in id before searching. A null result
   * breaks out of the labelled block with that id still set.
   */
  public static CardRowBinding bind(View rootView) {
    FrameLayout content = (FrameLayout) rootView;
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = R.id.icon_view;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.title_text_032d;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.secondary_button_0449;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.subtitle_text_044b;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.price_text;
      TextView priceText = ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      id = R.id.rating_text_04dc;
      TextView ratingText = ViewBindings.findChildViewById(rootView, id);
      if (ratingText == null) {
        break missingId;
      }

      id = R.id.year_text_054b;
      TextView yearText = ViewBindings.findChildViewById(rootView, id);
      if (yearText == null) {
        break missingId;
      }

      id = R.id.genre_text_0578;
      TextView genreText = ViewBindings.findChildViewById(rootView, id);
      if (genreText == null) {
        break missingId;
      }

      id = R.id.runtime_text;
      TextView runtimeText = ViewBindings.findChildViewById(rootView, id);
      if (runtimeText == null) {
        break missingId;
      }

      id = R.id.row_layout;
      FitRowLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // All eleven children were found. The root is passed twice, once as rootView and once as
      // content.
      return new CardRowBinding(content, content, actionButton, titleText, secondaryButton,
          subtitleText, priceText, ratingText, yearText, genreText, runtimeText, rowLayout,
          dividerView);
    }
    // This line is reached only through break, and id names the first view, in lookup order, that
    // was absent. Example: if both the title and price views are missing, the break fires at the
    // title check, so the message names the title id and the price view is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
