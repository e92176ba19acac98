/*
 * Binds the search screen layout to an object whose fields expose its twenty-seven required parts:
 * buttons, an input field, five chips, status texts, lists, containers, and three label rows held
 * as nested LabelRowBinding objects. inflate builds the layout and passes its root to bind, which
 * looks up each part by id, wraps the three row views with LabelRowBinding.bind, and hands
 * everything to the private constructor. The field names differ from the layout ids, so the
 * mapping between them lives only in bind. The first missing id stops bind with a
 * NullPointerException naming it, and the root must be a LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import androidx.viewbinding.ViewBindings;

public final class SearchScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton clearSearchButton;

  @NonNull
  public final Chip chipStopped;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipDone;

  @NonNull
  public final Chip chipActive;

  @NonNull
  public final Chip chipScheduled;

  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final FrameLayout emptyView;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final MaterialCardView storageStatus;

  @NonNull
  public final ImageView storageButton;

  @NonNull
  public final TextView storageStatusText;

  /**
   * The three label rows are held as nested bindings rather than raw views, so their children are
   * reached through pendingBanner, folderBanner and scheduleBanner.
   */
  @NonNull
  public final LabelRowBinding pendingBanner;

  @NonNull
  public final LabelRowBinding folderBanner;

  @NonNull
  public final LabelRowBinding scheduleBanner;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final ProgressBar storageProgress;

  @NonNull
  public final TextView archiveButton;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final ImageButton searchButton;

  @NonNull
  public final ImageView openFolderButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final RecyclerView downloadsList;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView storageUsageText;

  private SearchScreenBinding(@NonNull LinearLayout rootView, @NonNull ImageButton clearSearchButton,
      @NonNull Chip chipStopped, @NonNull Chip chipAll, @NonNull Chip chipDone,
      @NonNull Chip chipActive, @NonNull Chip chipScheduled, @NonNull HorizontalScrollView chipScroll,
      @NonNull FrameLayout emptyView, @NonNull TextView emptyTitle,
      @NonNull LinearLayout searchBar, @NonNull MaterialCardView storageStatus,
      @NonNull ImageView storageButton, @NonNull TextView storageStatusText, @NonNull LabelRowBinding pendingBanner,
      @NonNull LabelRowBinding folderBanner, @NonNull LabelRowBinding scheduleBanner,
      @NonNull TextView emptyMessage, @NonNull ProgressBar storageProgress,
      @NonNull TextView archiveButton, @NonNull NestedScrollView scrollView,
      @NonNull ImageButton searchButton, @NonNull ImageView openFolderButton,
      @NonNull EditText searchInput, @NonNull FrameLayout overlayContainer,
      @NonNull RecyclerView downloadsList, @NonNull Toolbar toolbar, @NonNull TextView storageUsageText) {
    // Only bind calls this private constructor; its parameter list must line up with bind's
    // argument list position by position, and because the five chips are all Chip and many fields
    // are TextView or ImageView, a swapped argument compiles silently.
    this.rootView = rootView;
    this.clearSearchButton = clearSearchButton;
    this.chipStopped = chipStopped;
    this.chipAll = chipAll;
    this.chipDone = chipDone;
    this.chipActive = chipActive;
    this.chipScheduled = chipScheduled;
    this.chipScroll = chipScroll;
    this.emptyView = emptyView;
    this.emptyTitle = emptyTitle;
    this.searchBar = searchBar;
    this.storageStatus = storageStatus;
    this.storageButton = storageButton;
    this.storageStatusText = storageStatusText;
    this.pendingBanner = pendingBanner;
    this.folderBanner = folderBanner;
    this.scheduleBanner = scheduleBanner;
    this.emptyMessage = emptyMessage;
    this.storageProgress = storageProgress;
    this.archiveButton = archiveButton;
    this.scrollView = scrollView;
    this.searchButton = searchButton;
    this.openFolderButton = openFolderButton;
    this.searchInput = searchInput;
    this.overlayContainer = overlayContainer;
    this.downloadsList = downloadsList;
    this.toolbar = toolbar;
    this.storageUsageText = storageUsageText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false means the root is neither given parent layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only supplies layout params; attaching is done by hand below
    // and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.screen_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws after the root is already in parent.
    return bind(root);
  }

  @NonNull
  public static SearchScreenBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Each break leaves this labeled block with id still set to the lookup that failed, and the
    // code after the block turns that id into the exception message; for example, a missing
    // chip_third lets the first eight lookups succeed and reports chip_third.
    missingId: {
      id = R.id.back_button;
      // findChildViewById searches below rootView only; the view with id back_button is stored as
      // clearSearchButton.
      ImageButton clearSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSearchButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.first_row;
      // Each label row is first found as a plain View so it can be null-checked like the other
      // lookups before being wrapped.
      View pendingBanner = ViewBindings.findChildViewById(rootView, id);
      if (pendingBanner == null) {
        break missingId;
      }
      // Each row's binding is built right after its own view is found, so its child views are
      // resolved before any later lookup in this method runs.
      LabelRowBinding binding_firstRow = LabelRowBinding.bind(pendingBanner);

      id = R.id.second_row;
      View folderBanner = ViewBindings.findChildViewById(rootView, id);
      if (folderBanner == null) {
        break missingId;
      }
      LabelRowBinding binding_secondRow = LabelRowBinding.bind(folderBanner);

      id = R.id.third_row;
      View scheduleBanner = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBanner == null) {
        break missingId;
      }
      LabelRowBinding binding_thirdRow = LabelRowBinding.bind(scheduleBanner);

      id = R.id.chip_first;
      // The five chips are assigned by position: chip_first becomes chipAll, chip_second
      // chipActive, chip_third chipScheduled, chip_fourth chipDone and chip_fifth chipStopped.
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chip_second;
      Chip chipActive = ViewBindings.findChildViewById(rootView, id);
      if (chipActive == null) {
        break missingId;
      }

      id = R.id.chip_third;
      Chip chipScheduled = ViewBindings.findChildViewById(rootView, id);
      if (chipScheduled == null) {
        break missingId;
      }

      id = R.id.chip_fourth;
      Chip chipDone = ViewBindings.findChildViewById(rootView, id);
      if (chipDone == null) {
        break missingId;
      }

      id = R.id.chip_fifth;
      Chip chipStopped = ViewBindings.findChildViewById(rootView, id);
      if (chipStopped == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.content_container;
      FrameLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // Several ids feed fields with different names: title_text fills archiveButton,
      // subtitle_text fills storageUsageText, content_container fills emptyView and
      // filter_container fills searchBar.
      id = R.id.title_text;
      TextView archiveButton = ViewBindings.findChildViewById(rootView, id);
      if (archiveButton == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView storageUsageText = ViewBindings.findChildViewById(rootView, id);
      if (storageUsageText == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.filter_container;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.chip_scroll;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      // results_list fills downloadsList, and search_icon below fills openFolderButton; changing
      // either id in the layout means changing it here.
      id = R.id.results_list;
      RecyclerView downloadsList = ViewBindings.findChildViewById(rootView, id);
      if (downloadsList == null) {
        break missingId;
      }

      id = R.id.overlay_container;
      FrameLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = R.id.search_icon;
      ImageView openFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (openFolderButton == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar storageProgress = ViewBindings.findChildViewById(rootView, id);
      if (storageProgress == null) {
        break missingId;
      }

      // The info_card, info_text and info_icon ids fill storageStatus, storageStatusText and
      // storageButton, and loading_indicator above fills storageProgress.
      id = R.id.info_card;
      MaterialCardView storageStatus = ViewBindings.findChildViewById(rootView, id);
      if (storageStatus == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView storageStatusText = ViewBindings.findChildViewById(rootView, id);
      if (storageStatusText == null) {
        break missingId;
      }

      id = R.id.info_icon;
      ImageView storageButton = ViewBindings.findChildViewById(rootView, id);
      if (storageButton == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      // Reached only when all twenty-seven lookups succeeded; the three rows are passed as their
      // bindings, not their raw views, and the cast requires a LinearLayout root.
      return new SearchScreenBinding((LinearLayout) rootView, clearSearchButton, chipStopped, chipAll,
          chipDone, chipActive, chipScheduled, chipScroll, emptyView, emptyTitle,
          searchBar, storageStatus, storageButton, storageStatusText, binding_firstRow, binding_secondRow,
          binding_thirdRow, emptyMessage, storageProgress, archiveButton, scrollView, searchButton,
          openFolderButton, searchInput, overlayContainer, downloadsList, toolbar, storageUsageText);
    }
    // getResourceName expands the failed id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
