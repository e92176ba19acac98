/*
 * Wraps the list screen layout in an object whose public fields hold its twelve required views,
 * including a swipe-refresh container, two progress bars and a retry button. Calls go inflate,
 * then bind, then the private constructor: inflate creates the layout from its resource, bind
 * looks each view up by id in a fixed order, and the constructor only stores what bind found. bind
 * either returns a binding with every field set or throws a NullPointerException naming the first
 * id it could not find. getRoot hands back the LinearLayout root that the caller places on screen.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenledor.android.R;

import androidx.viewbinding.ViewBindings;

public final class ListScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final ProgressBar footerProgress;

  @NonNull
  public final ImageButton retryButton;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final RecyclerView itemsList;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView subtitleText;

  /**
   * Only bind calls this private constructor, and it must pass the twelve views in this exact
   * parameter order; closeButton and retryButton share a type, as do footerProgress and
   * loadingIndicator, so swapping either pair would still compile.
   */
  private ListScreenBinding(@NonNull LinearLayout rootView, @NonNull ImageButton closeButton,
      @NonNull HorizontalScrollView chipScroll, @NonNull LinearLayout headerContainer,
      @NonNull LinearLayout listContainer, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull ProgressBar footerProgress, @NonNull ImageButton retryButton,
      @NonNull ProgressBar loadingIndicator, @NonNull RecyclerView itemsList,
      @NonNull TextView titleText, @NonNull Toolbar toolbar, @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.chipScroll = chipScroll;
    this.headerContainer = headerContainer;
    this.listContainer = listContainer;
    this.refreshLayout = refreshLayout;
    this.footerProgress = footerProgress;
    this.retryButton = retryButton;
    this.loadingIndicator = loadingIndicator;
    this.itemsList = itemsList;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.subtitleText = subtitleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the caller adds getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive layout params from parent
    // without adding the view, keeping attachment under the flag below; a true flag needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.screen_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind also serves callers that already hold an inflated root, so the lookups live there
    // rather than here.
    return bind(root);
  }

  @NonNull
  public static ListScreenBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with id still
    // naming the failed view; for example, if list_title_text is missing, the four lookups before
    // it succeed and the exception names that id.
    missingId: {
      id = R.id.toolbar;
      // findChildViewById looks only below rootView, so the root's own id is never matched.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.header_container;
      LinearLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.list_chip_scroll;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = R.id.list_container;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.list_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.list_subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.items_list;
      RecyclerView itemsList = ViewBindings.findChildViewById(rootView, id);
      if (itemsList == null) {
        break missingId;
      }

      id = R.id.list_loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.retry_button;
      ImageButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.footer_progress;
      ProgressBar footerProgress = ViewBindings.findChildViewById(rootView, id);
      if (footerProgress == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      // The refresh layout is checked last, so a layout lacking both it and the close button
      // reports the close button, since that lookup fails first.
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // Reached only once all twelve lookups returned views; the cast requires the layout's root
      // to be a LinearLayout.
      return new ListScreenBinding((LinearLayout) rootView, closeButton, chipScroll,
          headerContainer, listContainer, refreshLayout, footerProgress, retryButton,
          loadingIndicator, itemsList, titleText, toolbar, subtitleText);
    }
    // getResourceName expands the stored int into a package:id/entry name so the message
    // identifies the layout id, not just a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
