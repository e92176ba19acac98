/*
 * Gives typed access to seven child views of a progress row under a LinearLayout root: a label, an
 * icon, subtitle and countdown text, a badge frame, a progress bar and a cancel control. bind is
 * the only factory. It resolves each child by id in a fixed order and either returns a full
 * instance or throws naming the first missing id.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class ProgressItemBinding {
  private final LinearLayout rootView;

  public final TextView nextEpisodeLabel;

  public final ImageView iconView;

  public final TextView subtitleText;

  public final FrameLayout badgeFrame;

  public final TextView countdownText;

  public final ProgressBar progressBar;

  /**
   * Declared as a TextView, so the view found under this id must be a TextView or a subclass, or
   * the assignment after lookup throws ClassCastException. Any click handling is left to the
   * caller.
   */
  public final TextView cancelButton;

  private ProgressItemBinding(LinearLayout rootView, TextView nextEpisodeLabel, ImageView iconView,
      TextView subtitleText, FrameLayout badgeFrame, TextView countdownText,
      ProgressBar progressBar, TextView cancelButton) {
    this.rootView = rootView;
    this.nextEpisodeLabel = nextEpisodeLabel;
    this.iconView = iconView;
    this.subtitleText = subtitleText;
    this.badgeFrame = badgeFrame;
    this.countdownText = countdownText;
    this.progressBar = progressBar;
    this.cancelButton = cancelButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * id is reassigned before each lookup, so after a break it names the view that was missing. The
   * cast of the root to LinearLayout waits until all seven lookups pass.
   */
  public static ProgressItemBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = R.id.next_episode_label;
      TextView nextEpisodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeLabel == null) {
        break missingId;
      }

      id = R.id.icon_view_03a2;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.subtitle_text_03a3;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.badge_frame;
      FrameLayout badgeFrame = ViewBindings.findChildViewById(rootView, id);
      if (badgeFrame == null) {
        break missingId;
      }

      id = R.id.countdown_text;
      TextView countdownText = ViewBindings.findChildViewById(rootView, id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.progress_bar_03a6;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.cancel_button_03a7;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new ProgressItemBinding((LinearLayout) rootView, nextEpisodeLabel, iconView, subtitleText,
          badgeFrame, countdownText, progressBar, cancelButton);
    }
    // Reachable only through break. getResourceName turns the numeric id into its
    // package:type/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
