/*
 * Holds typed references to three TextViews under a LinearLayout root. The only factory is bind,
 * so callers must inflate the layout themselves and pass its root in.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class InfoTextBinding {
  private final LinearLayout rootView;

  public final TextView pickButton;

  public final TextView nextButton;

  public final TextView prevButton;

  private InfoTextBinding(LinearLayout rootView, TextView pickButton, TextView nextButton,
      TextView prevButton) {
    this.rootView = rootView;
    this.pickButton = pickButton;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up the pick, next and previous views in that order and throws NullPointerException
   * naming the first missing id. The cast to LinearLayout happens only after all three lookups
   * succeed. A wrong root type therefore shows up as ClassCastException only when every child
   * exists.
   */
  public static InfoTextBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = R.id.pick_button;
      TextView pickButton = ViewBindings.findChildViewById(rootView, id);
      if (pickButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      TextView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.prev_button;
      TextView prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      return new InfoTextBinding((LinearLayout) rootView, pickButton, nextButton, prevButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
