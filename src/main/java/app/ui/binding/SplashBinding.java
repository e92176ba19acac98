/*
 * Binds a splash screen layout under a FrameLayout root: a poster wall view, banner, content and
 * footer frames, two columns, three labels, a linear progress indicator, and status and title
 * text. inflate builds R.layout.binding_splash and passes the result to bind. bind resolves twelve
 * children by id in a fixed order and returns a populated instance or throws naming the first
 * missing one. Callers drive the views through the public fields, and the class holds no state
 * beyond these references.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledor.android.feature.splash.PosterWallView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.viewbinding.ViewBindings;

public final class SplashBinding {
  private final FrameLayout rootView;

  /**
   * The layout must declare this class or a subclass under this id. Otherwise the assignment after
   * lookup throws ClassCastException.
   */
  public final PosterWallView posterWall;

  public final FrameLayout bannerFrame;

  public final TextView labelOne;

  public final LinearLayout leftColumn;

  public final LinearLayout rightColumn;

  public final FrameLayout contentFrame;

  public final TextView labelTwo;

  public final LinearProgressIndicator progressIndicator;

  public final FrameLayout footerFrame;

  public final TextView labelThree;

  public final TextView statusText;

  public final TextView titleText;

  private SplashBinding(FrameLayout rootView, PosterWallView posterWall, FrameLayout bannerFrame,
      TextView labelOne, LinearLayout leftColumn, LinearLayout rightColumn,
      FrameLayout contentFrame, TextView labelTwo, LinearProgressIndicator progressIndicator,
      FrameLayout footerFrame, TextView labelThree, TextView statusText, TextView titleText) {
    this.rootView = rootView;
    this.posterWall = posterWall;
    this.bannerFrame = bannerFrame;
    this.labelOne = labelOne;
    this.leftColumn = leftColumn;
    this.rightColumn = rightColumn;
    this.contentFrame = contentFrame;
    this.labelTwo = labelTwo;
    this.progressIndicator = progressIndicator;
    this.footerFrame = footerFrame;
    this.labelThree = labelThree;
    this.statusText = statusText;
    this.titleText = titleText;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent and no attaching. The inflater then has no parent from which to build
   * the root's layout parameters, so whoever later adds the view supplies them.
   */
  public static SplashBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. When it is true, parent is dereferenced
   * by addView.
   */
  public static SplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.binding_splash, parent, false);
    // Attaching here rather than through the inflater means bind always receives the inflated
    // root, not the parent that inflating with true would return.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to FrameLayout only in the final constructor call, after all twelve lookups
   * succeed. A root of another type therefore surfaces as ClassCastException only when every child
   * exists.
   */
  public static SplashBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = R.id.poster_wall;
      PosterWallView posterWall = ViewBindings.findChildViewById(rootView, id);
      if (posterWall == null) {
        break missingId;
      }

      id = R.id.banner_frame;
      FrameLayout bannerFrame = ViewBindings.findChildViewById(rootView, id);
      if (bannerFrame == null) {
        break missingId;
      }

      id = R.id.label_one;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.left_column;
      LinearLayout leftColumn = ViewBindings.findChildViewById(rootView, id);
      if (leftColumn == null) {
        break missingId;
      }

      id = R.id.right_column;
      LinearLayout rightColumn = ViewBindings.findChildViewById(rootView, id);
      if (rightColumn == null) {
        break missingId;
      }

      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.label_two;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      // This needs the Material indicator type. A plain ProgressBar under this id would fail the
      // assignment with ClassCastException.
      id = R.id.progress_indicator;
      LinearProgressIndicator progressIndicator =
          ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.footer_frame;
      FrameLayout footerFrame = ViewBindings.findChildViewById(rootView, id);
      if (footerFrame == null) {
        break missingId;
      }

      id = R.id.label_three;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.status_text_0587;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.title_text_0588;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new SplashBinding((FrameLayout) rootView, posterWall, bannerFrame, labelOne,
          leftColumn, rightColumn, contentFrame, labelTwo, progressIndicator, footerFrame,
          labelThree, statusText, titleText);
    }
    // Reached only by break. Example: with both the status text and the title text absent, id was
    // last set to the status id. The message then names the status view, and the title lookup
    // never runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
