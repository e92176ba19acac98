/*
 * Gives typed access to the views of the downloads screen layout so callers need no id lookups of
 * their own. Either inflate builds the layout from its resource, optionally attaches it, and hands
 * the root to bind; bind finds nine required descendants by id and passes them to the private
 * constructor. A binding object exists only when every lookup succeeded, because the first missing
 * view makes bind throw a NullPointerException naming that id. The root must be a LinearLayout,
 * since bind casts it to one and getRoot returns it as that type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.DownloadsButton;

import androidx.viewbinding.ViewBindings;

public final class DownloadsScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DownloadsButton downloadsButton;

  @NonNull
  public final LinearLayout footerContainer;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout genreContainer;

  @NonNull
  public final RecyclerView itemsList;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final HorizontalScrollView chipScroll;

  private DownloadsScreenBinding(@NonNull LinearLayout rootView,
      @NonNull DownloadsButton downloadsButton, @NonNull TextView titleText,
      @NonNull LinearLayout genreContainer, @NonNull RecyclerView itemsList,
      @NonNull LinearLayout footerContainer, @NonNull TextView footerText,
      @NonNull HorizontalScrollView chipScroll, @NonNull TextView emptyText,
      @NonNull Toolbar toolbar) {
    // Parameters arrive in bind's argument order and land in fields declared in another order;
    // adding a view means a new field, parameter and argument in matching positions.
    this.rootView = rootView;
    this.downloadsButton = downloadsButton;
    this.footerContainer = footerContainer;
    this.footerText = footerText;
    this.emptyText = emptyText;
    this.genreContainer = genreContainer;
    this.itemsList = itemsList;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.chipScroll = chipScroll;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadsScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no parent-derived layout params and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater build layout params suited to
    // parent while the attach stays explicit below; attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.screen_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws even though the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static DownloadsScreenBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Any break leaves this labeled block early and falls through to the code after it with id
    // still holding the lookup that failed; for example, if downloads_toolbar is absent, the eight
    // earlier lookups succeed and id ends as R.id.downloads_toolbar.
    missingId: {
      id = R.id.downloads_button;
      // findChildViewById searches the views below rootView, not rootView itself, so the root's
      // own id never satisfies a lookup.
      DownloadsButton downloadsButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadsButton == null) {
        break missingId;
      }

      id = R.id.downloads_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.genre_container;
      LinearLayout genreContainer = ViewBindings.findChildViewById(rootView, id);
      if (genreContainer == null) {
        break missingId;
      }

      id = R.id.results_list;
      RecyclerView itemsList = ViewBindings.findChildViewById(rootView, id);
      if (itemsList == null) {
        break missingId;
      }

      id = R.id.footer_container;
      LinearLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.downloads_footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.downloads_chip_scroll;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = R.id.downloads_empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.downloads_toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views; the cast throws ClassCastException
      // unless the layout's root is a LinearLayout.
      return new DownloadsScreenBinding((LinearLayout) rootView, downloadsButton, titleText,
          genreContainer, itemsList, footerContainer, footerText, chipScroll, emptyText, toolbar);
    }
    // getResourceName yields the full name in package:id/entry form, so the message points at the
    // exact layout id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
