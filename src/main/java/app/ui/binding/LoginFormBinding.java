package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import views.ViewFinder;

/**
 * Typed references to the login form. There is no getRoot. The root is reachable through the
 * public rootView2 field, which holds the same object as the private rootView.
 */
public final class LoginFormBinding {
  private final LinearLayout rootView;

  public final LinearLayout bottomPanel;

  public final ProgressBar loadingSpinner;

  public final FrameLayout actionFrame;

  public final TextView actionText;

  public final TextView errorTitle;

  public final FrameLayout retryFrame;

  public final TextView retryText;

  public final ProgressBar retryProgress;

  public final TextView errorMessage;

  public final TextView titleText;

  public final TextView hintText;

  public final LinearLayout buttonRow;

  public final LinearLayout formContainer;

  /**
   * Same instance as rootView. This is the only public handle on the layout root.
   */
  public final LinearLayout rootView2;

  public final TextInputEditText inputOne;

  public final TextInputLayout inputOneLayout;

  public final TextInputEditText inputTwo;

  public final TextInputLayout inputTwoLayout;

  public final TextInputEditText inputThree;

  public final TextInputLayout inputThreeLayout;

  public final TextInputEditText inputFour;

  public final TextInputLayout inputFourLayout;

  public final TextInputEditText inputFive;

  public final TextInputLayout inputFiveLayout;

  public final TextView noticeTitle;

  public final FrameLayout noticeFrame;

  public final TextView noticeText;

  public final ProgressBar noticeSpinner;

  public final TextView footerTitle;

  public final TextView footerSubtitle;

  private LoginFormBinding(LinearLayout rootView, LinearLayout bottomPanel,
      ProgressBar loadingSpinner, FrameLayout actionFrame, TextView actionText,
      TextView errorTitle, FrameLayout retryFrame, TextView retryText, ProgressBar retryProgress,
      TextView errorMessage, TextView titleText, TextView hintText, LinearLayout buttonRow,
      LinearLayout formContainer, LinearLayout rootView2, TextInputEditText inputOne,
      TextInputLayout inputOneLayout, TextInputEditText inputTwo, TextInputLayout inputTwoLayout,
      TextInputEditText inputThree, TextInputLayout inputThreeLayout, TextInputEditText inputFour,
      TextInputLayout inputFourLayout, TextInputEditText inputFive,
      TextInputLayout inputFiveLayout, TextView noticeTitle, FrameLayout noticeFrame,
      TextView noticeText, ProgressBar noticeSpinner, TextView footerTitle,
      TextView footerSubtitle) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.loadingSpinner = loadingSpinner;
    this.actionFrame = actionFrame;
    this.actionText = actionText;
    this.errorTitle = errorTitle;
    this.retryFrame = retryFrame;
    this.retryText = retryText;
    this.retryProgress = retryProgress;
    this.errorMessage = errorMessage;
    this.titleText = titleText;
    this.hintText = hintText;
    this.buttonRow = buttonRow;
    this.formContainer = formContainer;
    this.rootView2 = rootView2;
    this.inputOne = inputOne;
    this.inputOneLayout = inputOneLayout;
    this.inputTwo = inputTwo;
    this.inputTwoLayout = inputTwoLayout;
    this.inputThree = inputThree;
    this.inputThreeLayout = inputThreeLayout;
    this.inputFour = inputFour;
    this.inputFourLayout = inputFourLayout;
    this.inputFive = inputFive;
    this.inputFiveLayout = inputFiveLayout;
    this.noticeTitle = noticeTitle;
    this.noticeFrame = noticeFrame;
    this.noticeText = noticeText;
    this.noticeSpinner = noticeSpinner;
    this.footerTitle = footerTitle;
    this.footerSubtitle = footerSubtitle;
  }

  /**
   * Twenty-nine child views are looked up and every one is required. The first null result ends
   * the block and becomes the reported id.
   */
  public static LoginFormBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      // Lookup order decides which id is reported when several views are absent.
      id = 2131361949;
      LinearLayout bottomPanel = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = 2131361950;
      ProgressBar loadingSpinner = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = 2131361951;
      FrameLayout actionFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (actionFrame == null) {
        break missingId;
      }

      id = 2131361952;
      TextView actionText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      // From here the ids are lower than the four above. The sequence does not follow numeric
      // order, and reordering it changes only which missing id is reported.
      id = 2131361944;
      TextView errorTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = 2131361945;
      FrameLayout retryFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (retryFrame == null) {
        break missingId;
      }

      id = 2131361946;
      TextView retryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (retryText == null) {
        break missingId;
      }

      id = 2131361947;
      ProgressBar retryProgress = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (retryProgress == null) {
        break missingId;
      }

      id = 2131361948;
      TextView errorMessage = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = 2131361958;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362465;
      TextView hintText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = 2131362607;
      LinearLayout buttonRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = 2131362608;
      LinearLayout formContainer = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      // The root is cast in the middle of the sequence. A root that is not a LinearLayout throws
      // ClassCastException only after the thirteen lookups above have all succeeded.
      LinearLayout rootView2 = (LinearLayout) rootView;

      // Each input is looked up before its layout, so a missing edit text is reported ahead of its
      // TextInputLayout.
      id = 2131362625;
      TextInputEditText inputOne = (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputOne == null) {
        break missingId;
      }

      id = 2131362626;
      TextInputLayout inputOneLayout = (TextInputLayout) ViewFinder.findChildViewById(rootView, id);
      if (inputOneLayout == null) {
        break missingId;
      }

      id = 2131362822;
      TextInputEditText inputTwo = (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputTwo == null) {
        break missingId;
      }

      id = 2131362823;
      TextInputLayout inputTwoLayout = (TextInputLayout) ViewFinder.findChildViewById(rootView, id);
      if (inputTwoLayout == null) {
        break missingId;
      }

      id = 2131362989;
      TextInputEditText inputThree =
          (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputThree == null) {
        break missingId;
      }

      id = 2131362990;
      TextInputLayout inputThreeLayout =
          (TextInputLayout) ViewFinder.findChildViewById(rootView, id);
      if (inputThreeLayout == null) {
        break missingId;
      }

      id = 2131362991;
      TextInputEditText inputFour = (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputFour == null) {
        break missingId;
      }

      id = 2131362992;
      TextInputLayout inputFourLayout =
          (TextInputLayout) ViewFinder.findChildViewById(rootView, id);
      if (inputFourLayout == null) {
        break missingId;
      }

      id = 2131363030;
      TextInputEditText inputFive = (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputFive == null) {
        break missingId;
      }

      id = 2131363031;
      TextInputLayout inputFiveLayout =
          (TextInputLayout) ViewFinder.findChildViewById(rootView, id);
      if (inputFiveLayout == null) {
        break missingId;
      }

      id = 2131363032;
      TextView noticeTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      id = 2131363033;
      FrameLayout noticeFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (noticeFrame == null) {
        break missingId;
      }

      id = 2131363034;
      TextView noticeText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = 2131363035;
      ProgressBar noticeSpinner = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (noticeSpinner == null) {
        break missingId;
      }

      id = 2131363290;
      TextView footerTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerTitle == null) {
        break missingId;
      }

      id = 2131363292;
      TextView footerSubtitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerSubtitle == null) {
        break missingId;
      }

      // The root is passed twice, once for the private field and once for rootView2.
      return new LoginFormBinding(rootView2, bottomPanel, loadingSpinner, actionFrame,
          actionText, errorTitle, retryFrame, retryText, retryProgress, errorMessage, titleText,
          hintText, buttonRow, formContainer, rootView2, inputOne, inputOneLayout, inputTwo,
          inputTwoLayout, inputThree, inputThreeLayout, inputFour, inputFourLayout, inputFive,
          inputFiveLayout, noticeTitle, noticeFrame, noticeText, noticeSpinner, footerTitle,
          footerSubtitle);
    }
    // The id still holds the lookup that returned null, and its resource name goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
