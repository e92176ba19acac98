/*
 * Sets an image view's transition name and switches it between two states. Clickable means it has
 * the listener and the image_description text; non-clickable means no listener and no content
 * description.
 */
package app.details.rows;

import com.zenledor.android.R;
import android.view.View;

import androidx.core.view.ViewCompat;

abstract class ImageBinder {
   static void bindClickableImage(View view, String transitionName, boolean clickable, View.OnClickListener listener) {
      ViewCompat.setTransitionName(view, transitionName);
      view.setOnClickListener(!clickable ? null : listener);
      view.setClickable(clickable);
      String description;
      if (clickable) {
         description = view.getContext().getString(R.string.image_description);
      } else {
         description = null;
      }

      view.setContentDescription(description);
   }
}
