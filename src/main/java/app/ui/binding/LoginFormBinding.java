/*
 * Maps a login form layout into typed fields: labels, input fields with their TextInputLayout
 * wrappers, loading and retry spinners, error and notice frames, and footer text. bind is the only
 * way to build an instance. It takes an already inflated LinearLayout root, looks up twenty-nine
 * children by id in a fixed order, and either returns a populated object or throws naming the
 * first missing id. The object stores only view references and holds no other state.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

public final class LoginFormBinding {
  /**
   * Private, and this class has no getter for it. rootView2 holds the same object and is the
   * public way to reach the root.
   */
  private final LinearLayout rootView;

  public final LinearLayout secondaryRow;

  public final ProgressBar loadingSpinner;

  public final FrameLayout errorFrame;

  public final TextView emailLabel;

  public final TextView errorTitle;

  public final FrameLayout retryFrame;

  public final TextView retryText;

  public final ProgressBar retryProgress;

  public final TextView errorMessage;

  public final TextView passwordLabel;

  public final TextView hintText;

  public final LinearLayout buttonRow;

  public final LinearLayout formContainer;

  /**
   * Refers to the same LinearLayout as rootView, since bind fills both from one cast.
   */
  public final LinearLayout rootView2;

  /**
   * The editable email field. emailLayout below is its TextInputLayout. bind looks up each input
   * and each layout separately by id, so nothing here checks that an input actually sits inside
   * its layout.
   */
  public final TextInputEditText emailInput;

  public final TextInputLayout emailLayout;

  public final TextInputEditText passwordInput;

  public final TextInputLayout passwordLayout;

  public final TextInputEditText confirmInput;

  public final TextInputLayout confirmLayout;

  public final TextInputEditText nameInput;

  public final TextInputLayout nameLayout;

  public final TextInputEditText phoneInput;

  public final TextInputLayout phoneLayout;

  public final TextView noticeTitle;

  public final FrameLayout noticeFrame;

  public final TextView noticeText;

  public final ProgressBar noticeSpinner;

  public final TextView footerTitle;

  public final TextView footerSubtitle;

  /**
   * Arguments are positional and many share a type. Swapping two TextView or FrameLayout arguments
   * would still compile but would silently attach views to the wrong fields.
   */
  private LoginFormBinding(LinearLayout rootView, LinearLayout secondaryRow,
      ProgressBar loadingSpinner, FrameLayout errorFrame, TextView emailLabel,
      TextView errorTitle, FrameLayout retryFrame, TextView retryText, ProgressBar retryProgress,
      TextView errorMessage, TextView passwordLabel, TextView hintText, LinearLayout buttonRow,
      LinearLayout formContainer, LinearLayout rootView2, TextInputEditText emailInput,
      TextInputLayout emailLayout, TextInputEditText passwordInput, TextInputLayout passwordLayout,
      TextInputEditText confirmInput, TextInputLayout confirmLayout, TextInputEditText nameInput,
      TextInputLayout nameLayout, TextInputEditText phoneInput,
      TextInputLayout phoneLayout, TextView noticeTitle, FrameLayout noticeFrame,
      TextView noticeText, ProgressBar noticeSpinner, TextView footerTitle,
      TextView footerSubtitle) {
    this.rootView = rootView;
    this.secondaryRow = secondaryRow;
    this.loadingSpinner = loadingSpinner;
    this.errorFrame = errorFrame;
    this.emailLabel = emailLabel;
    this.errorTitle = errorTitle;
    this.retryFrame = retryFrame;
    this.retryText = retryText;
    this.retryProgress = retryProgress;
    this.errorMessage = errorMessage;
    this.passwordLabel = passwordLabel;
    this.hintText = hintText;
    this.buttonRow = buttonRow;
    this.formContainer = formContainer;
    this.rootView2 = rootView2;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.confirmInput = confirmInput;
    this.confirmLayout = confirmLayout;
    this.nameInput = nameInput;
    this.nameLayout = nameLayout;
    this.phoneInput = phoneInput;
    this.phoneLayout = phoneLayout;
    this.noticeTitle = noticeTitle;
    this.noticeFrame = noticeFrame;
    this.noticeText = noticeText;
    this.noticeSpinner = noticeSpinner;
    this.footerTitle = footerTitle;
    this.footerSubtitle = footerSubtitle;
  }

  /**
   * Lookups run in field order, and the first null breaks out with id naming that view. The root
   * cast comes after thirteen lookups. So if the root is not a LinearLayout, a missing earlier
   * child is reported as NullPointerException, while a complete set of those thirteen ends in
   * ClassCastException.
   */
  public static LoginFormBinding bind(View rootView) {
    int id;
    // Leaves the block with the id of the first missing view.
    missingId: {
      id = R.id.secondary_row;
      LinearLayout secondaryRow = ViewBindings.findChildViewById(rootView, id);
      if (secondaryRow == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.error_frame;
      FrameLayout errorFrame = ViewBindings.findChildViewById(rootView, id);
      if (errorFrame == null) {
        break missingId;
      }

      id = R.id.email_label_00a0;
      TextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.error_title;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.retry_frame;
      FrameLayout retryFrame = ViewBindings.findChildViewById(rootView, id);
      if (retryFrame == null) {
        break missingId;
      }

      id = R.id.retry_text;
      TextView retryText = ViewBindings.findChildViewById(rootView, id);
      if (retryText == null) {
        break missingId;
      }

      id = R.id.retry_progress;
      ProgressBar retryProgress = ViewBindings.findChildViewById(rootView, id);
      if (retryProgress == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.password_label;
      TextView passwordLabel = ViewBindings.findChildViewById(rootView, id);
      if (passwordLabel == null) {
        break missingId;
      }

      id = R.id.hint_text_02a1;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.form_container;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      // This cast sits between lookups and does not change id. A failure here therefore throws
      // ClassCastException, not the missing-view error.
      LinearLayout rootView2 = (LinearLayout) rootView;

      // From here the lookups alternate between each input field and its TextInputLayout, in the
      // order email, password, confirm, name, phone.
      id = R.id.email_input_0341;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.password_input_0406;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.confirm_input;
      TextInputEditText confirmInput =
          ViewBindings.findChildViewById(rootView, id);
      if (confirmInput == null) {
        break missingId;
      }

      id = R.id.confirm_layout;
      TextInputLayout confirmLayout =
          ViewBindings.findChildViewById(rootView, id);
      if (confirmLayout == null) {
        break missingId;
      }

      id = R.id.name_input_04af;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout =
          ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.phone_input;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phone_layout;
      TextInputLayout phoneLayout =
          ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      // The notice group and the footer are checked last. They are reported missing only when
      // every form view above was found.
      id = R.id.notice_title;
      TextView noticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      id = R.id.notice_frame;
      FrameLayout noticeFrame = ViewBindings.findChildViewById(rootView, id);
      if (noticeFrame == null) {
        break missingId;
      }

      id = R.id.notice_text;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.notice_spinner;
      ProgressBar noticeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (noticeSpinner == null) {
        break missingId;
      }

      id = R.id.footer_title;
      TextView footerTitle = ViewBindings.findChildViewById(rootView, id);
      if (footerTitle == null) {
        break missingId;
      }

      id = R.id.footer_subtitle;
      TextView footerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (footerSubtitle == null) {
        break missingId;
      }

      // All twenty-nine children were found. rootView2 is passed twice, filling both the private
      // root field and the public rootView2 field.
      return new LoginFormBinding(rootView2, secondaryRow, loadingSpinner, errorFrame,
          emailLabel, errorTitle, retryFrame, retryText, retryProgress, errorMessage, passwordLabel,
          hintText, buttonRow, formContainer, rootView2, emailInput, emailLayout, passwordInput,
          passwordLayout, confirmInput, confirmLayout, nameInput, nameLayout, phoneInput,
          phoneLayout, noticeTitle, noticeFrame, noticeText, noticeSpinner, footerTitle,
          footerSubtitle);
    }
    // Reached only through break. Example: if the layout lacks both the confirm input and the
    // phone layout, the break fires at the confirm check. Only the confirm id then appears in the
    // message, and the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
