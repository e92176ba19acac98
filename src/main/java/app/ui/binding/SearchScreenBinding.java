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

import util.ViewFinder;

/**
 * Holds typed references to the views of the screen_search layout. Instances come only from bind
 * or inflate, and bind builds one only after every lookup returned a view, so no field is ever
 * null.
 */
public final class SearchScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final Chip chipFifth;

  @NonNull
  public final Chip chipFirst;

  @NonNull
  public final Chip chipFourth;

  @NonNull
  public final Chip chipSecond;

  @NonNull
  public final Chip chipThird;

  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout filterContainer;

  @NonNull
  public final MaterialCardView infoCard;

  @NonNull
  public final ImageView infoIcon;

  @NonNull
  public final TextView infoText;

  /**
   * The three label rows are held as nested bindings rather than raw views, so their children are
   * reached through firstRow, secondRow and thirdRow.
   */
  @NonNull
  public final LabelRowBinding firstRow;

  @NonNull
  public final LabelRowBinding secondRow;

  @NonNull
  public final LabelRowBinding thirdRow;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final ImageButton secondaryButton;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final RecyclerView resultsList;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView subtitleText;

  /**
   * Fields are assigned by name, so only the argument order in bind has to match this signature.
   */
  private SearchScreenBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull Chip chipFifth, @NonNull Chip chipFirst, @NonNull Chip chipFourth,
      @NonNull Chip chipSecond, @NonNull Chip chipThird, @NonNull HorizontalScrollView chipScroll,
      @NonNull FrameLayout contentContainer, @NonNull TextView emptyText,
      @NonNull LinearLayout filterContainer, @NonNull MaterialCardView infoCard,
      @NonNull ImageView infoIcon, @NonNull TextView infoText, @NonNull LabelRowBinding firstRow,
      @NonNull LabelRowBinding secondRow, @NonNull LabelRowBinding thirdRow,
      @NonNull TextView footerText, @NonNull ProgressBar loadingIndicator,
      @NonNull TextView titleText, @NonNull NestedScrollView scrollView,
      @NonNull ImageButton secondaryButton, @NonNull ImageView searchIcon,
      @NonNull EditText searchInput, @NonNull FrameLayout overlayContainer,
      @NonNull RecyclerView resultsList, @NonNull Toolbar toolbar, @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.chipFifth = chipFifth;
    this.chipFirst = chipFirst;
    this.chipFourth = chipFourth;
    this.chipSecond = chipSecond;
    this.chipThird = chipThird;
    this.chipScroll = chipScroll;
    this.contentContainer = contentContainer;
    this.emptyText = emptyText;
    this.filterContainer = filterContainer;
    this.infoCard = infoCard;
    this.infoIcon = infoIcon;
    this.infoText = infoText;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.thirdRow = thirdRow;
    this.footerText = footerText;
    this.loadingIndicator = loadingIndicator;
    this.titleText = titleText;
    this.scrollView = scrollView;
    this.secondaryButton = secondaryButton;
    this.searchIcon = searchIcon;
    this.searchInput = searchInput;
    this.overlayContainer = overlayContainer;
    this.resultsList = resultsList;
    this.toolbar = toolbar;
    this.subtitleText = subtitleText;
  }

  /**
   * Returns the same view that was passed to bind, typed as the layout's root LinearLayout.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params until it is added to a container.
   */
  @NonNull
  public static SearchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root layout params generated for that
    // parent, while attaching stays under this method's control.
    View root = inflater.inflate(R.layout.screen_search, parent, false);
    // attachToParent may only be true with a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already inflated hierarchy. rootView must be a LinearLayout, or the cast throws
   * ClassCastException, and only after every lookup has succeeded. When several views are absent,
   * the first one missing in this lookup order is the one named.
   */
  @NonNull
  public static SearchScreenBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Every break leaves this block with id still holding the lookup that returned null, which is
    // turned into a resource name below.
    missingId: {
      id = R.id.back_button;
      ImageButton backButton = ViewFinder.findChildView(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      ImageButton secondaryButton = ViewFinder.findChildView(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewFinder.findChildView(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.first_row;
      View firstRow = ViewFinder.findChildView(rootView, id);
      if (firstRow == null) {
        break missingId;
      }
      // The nested row is bound right after it is found, before the remaining lookups run.
      LabelRowBinding binding_firstRow = LabelRowBinding.bind(firstRow);

      id = R.id.second_row;
      View secondRow = ViewFinder.findChildView(rootView, id);
      if (secondRow == null) {
        break missingId;
      }
      LabelRowBinding binding_secondRow = LabelRowBinding.bind(secondRow);

      id = R.id.third_row;
      View thirdRow = ViewFinder.findChildView(rootView, id);
      if (thirdRow == null) {
        break missingId;
      }
      LabelRowBinding binding_thirdRow = LabelRowBinding.bind(thirdRow);

      id = R.id.chip_first;
      Chip chipFirst = ViewFinder.findChildView(rootView, id);
      if (chipFirst == null) {
        break missingId;
      }

      id = R.id.chip_second;
      Chip chipSecond = ViewFinder.findChildView(rootView, id);
      if (chipSecond == null) {
        break missingId;
      }

      id = R.id.chip_third;
      Chip chipThird = ViewFinder.findChildView(rootView, id);
      if (chipThird == null) {
        break missingId;
      }

      id = R.id.chip_fourth;
      Chip chipFourth = ViewFinder.findChildView(rootView, id);
      if (chipFourth == null) {
        break missingId;
      }

      id = R.id.chip_fifth;
      Chip chipFifth = ViewFinder.findChildView(rootView, id);
      if (chipFifth == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewFinder.findChildView(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.content_container;
      FrameLayout contentContainer = ViewFinder.findChildView(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewFinder.findChildView(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewFinder.findChildView(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewFinder.findChildView(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.filter_container;
      LinearLayout filterContainer = ViewFinder.findChildView(rootView, id);
      if (filterContainer == null) {
        break missingId;
      }

      id = R.id.chip_scroll;
      HorizontalScrollView chipScroll = ViewFinder.findChildView(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = R.id.results_list;
      RecyclerView resultsList = ViewFinder.findChildView(rootView, id);
      if (resultsList == null) {
        break missingId;
      }

      id = R.id.overlay_container;
      FrameLayout overlayContainer = ViewFinder.findChildView(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = R.id.search_icon;
      ImageView searchIcon = ViewFinder.findChildView(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewFinder.findChildView(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewFinder.findChildView(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.info_card;
      MaterialCardView infoCard = ViewFinder.findChildView(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewFinder.findChildView(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.info_icon;
      ImageView infoIcon = ViewFinder.findChildView(rootView, id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = ViewFinder.findChildView(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, not the lookup order. The five chips
      // and the three rows each share a type, so swapping two of them would still compile and bind
      // the wrong view.
      return new SearchScreenBinding((LinearLayout) rootView, backButton, chipFifth, chipFirst,
          chipFourth, chipSecond, chipThird, chipScroll, contentContainer, emptyText,
          filterContainer, infoCard, infoIcon, infoText, binding_firstRow, binding_secondRow,
          binding_thirdRow, footerText, loadingIndicator, titleText, scrollView, secondaryButton,
          searchIcon, searchInput, overlayContainer, resultsList, toolbar, subtitleText);
    }
    // getResourceName returns the full "package:type/entry" form, so the message names the exact
    // view absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
