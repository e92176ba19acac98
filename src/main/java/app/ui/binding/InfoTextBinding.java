package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import views.ViewFinder;

/**
 * Typed references to a three-text layout whose root must be a LinearLayout.
 */
public final class InfoTextBinding {
  private final LinearLayout rootView;

  public final TextView bodyText;

  public final TextView footerText;

  public final TextView titleText;

  private InfoTextBinding(LinearLayout rootView, TextView bodyText, TextView footerText,
      TextView titleText) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.footerText = footerText;
    this.titleText = titleText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * All three views are required. The first absent one, in lookup order, is named in the thrown
   * exception.
   */
  public static InfoTextBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = 2131362337;
      TextView bodyText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = 2131362338;
      TextView footerText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = 2131362339;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast happens only after all three lookups succeed.
      return new InfoTextBinding((LinearLayout) rootView, bodyText, footerText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
