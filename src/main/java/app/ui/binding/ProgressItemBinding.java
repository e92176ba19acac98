package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import views.ViewFinder;

/**
 * Typed references to one progress item. Its root must be a LinearLayout, and all seven child
 * views are required.
 */
public final class ProgressItemBinding {
  private final LinearLayout rootView;

  public final TextView titleText;

  public final ImageView iconView;

  public final TextView subtitleText;

  public final FrameLayout badgeFrame;

  public final TextView captionText;

  public final ProgressBar progressBar;

  public final TextView footerText;

  private ProgressItemBinding(LinearLayout rootView, TextView titleText, ImageView iconView,
      TextView subtitleText, FrameLayout badgeFrame, TextView captionText,
      ProgressBar progressBar, TextView footerText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.iconView = iconView;
    this.subtitleText = subtitleText;
    this.badgeFrame = badgeFrame;
    this.captionText = captionText;
    this.progressBar = progressBar;
    this.footerText = footerText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up seven views in order. The first one missing stops the lookups, and its id is
   * reported.
   */
  public static ProgressItemBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      // Only the first absent view is named, even when several are missing.
      id = 2131362721;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362722;
      ImageView iconView = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = 2131362723;
      TextView subtitleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = 2131362724;
      FrameLayout badgeFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (badgeFrame == null) {
        break missingId;
      }

      id = 2131362725;
      TextView captionText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = 2131362726;
      ProgressBar progressBar = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = 2131362727;
      TextView footerText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a LinearLayout. This happens only after
      // every lookup has succeeded.
      return new ProgressItemBinding((LinearLayout) rootView, titleText, iconView, subtitleText,
          badgeFrame, captionText, progressBar, footerText);
    }
    // The failing lookup's id is turned into its resource name for the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
