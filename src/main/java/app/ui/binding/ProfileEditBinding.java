package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenledor.android.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

/**
 * Typed references for the profile edit layout. Only bind creates instances, so every public field
 * is non-null.
 */
public final class ProfileEditBinding {
    private final FrameLayout rootView;

    public final LinearLayout nameRow;

    public final LinearLayout emailRow;

    public final TextView nameLabel;

    public final TextView emailLabel;

    public final TextInputEditText nameInput;

    public final TextInputLayout nameInputLayout;

    public final TextInputEditText emailInput;

    public final TextInputLayout emailInputLayout;

    public final TextInputEditText passwordInput;

    public final TextInputLayout passwordInputLayout;

    public final ImageView avatarImage;

    public final FrameLayout avatarFrame;

    public final FrameLayout saveFrame;

    /**
     * Looked up by profile_title_text rather than title_text. subtitleText and footerText likewise
     * use profile_ IDs, so renaming either the field or the ID means updating bind.
     */
    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView hintText;

    public final TextView errorText;

    public final TextView statusText;

    public final TextView footerText;

    public final Toolbar toolbar;

    public final TextView actionLabel;

    /**
     * Must be a ShapeableImageView; a plain ImageView with ID profile_image fails the cast in
     * bind.
     */
    public final ShapeableImageView profileImage;

    public final TextView bioText;

    private ProfileEditBinding(FrameLayout rootView, LinearLayout nameRow, LinearLayout emailRow,
            TextView nameLabel, TextView emailLabel, TextInputEditText nameInput,
            TextInputLayout nameInputLayout, TextInputEditText emailInput,
            TextInputLayout emailInputLayout, TextInputEditText passwordInput,
            TextInputLayout passwordInputLayout, ImageView avatarImage, FrameLayout avatarFrame,
            FrameLayout saveFrame, TextView titleText, TextView subtitleText, TextView hintText,
            TextView errorText, TextView statusText, TextView footerText, Toolbar toolbar,
            TextView actionLabel, ShapeableImageView profileImage, TextView bioText) {
        this.rootView = rootView;
        this.nameRow = nameRow;
        this.emailRow = emailRow;
        this.nameLabel = nameLabel;
        this.emailLabel = emailLabel;
        this.nameInput = nameInput;
        this.nameInputLayout = nameInputLayout;
        this.emailInput = emailInput;
        this.emailInputLayout = emailInputLayout;
        this.passwordInput = passwordInput;
        this.passwordInputLayout = passwordInputLayout;
        this.avatarImage = avatarImage;
        this.avatarFrame = avatarFrame;
        this.saveFrame = saveFrame;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.hintText = hintText;
        this.errorText = errorText;
        this.statusText = statusText;
        this.footerText = footerText;
        this.toolbar = toolbar;
        this.actionLabel = actionLabel;
        this.profileImage = profileImage;
        this.bioText = bioText;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no parent layout params and stays detached.
     */
    public static ProfileEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: parent must be non-null when attachToParent is true, or addView throws
     * NullPointerException.
     */
    public static ProfileEditBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passes false so the layout root is returned; parent, if given, only supplies layout
        // params before the manual attach below.
        View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Runs after attaching, so on a missing view the root stays attached to parent while the
        // exception propagates.
        return bind(root);
    }

    /**
     * Checks each required view in declaration order, stopping and throwing at the first one
     * missing. A view of the wrong type fails with ClassCastException instead.
     */
    public static ProfileEditBinding bind(View rootView) {
        // Set before every lookup so the failure path can name whichever view was being looked up
        // when the break happened.
        int id;
        // Any break jumps past the return to the throw below; the constructor is reached only with
        // every view present.
        missingId: {
            id = R.id.name_row;
            LinearLayout nameRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (nameRow == null) {
                break missingId;
            }
            id = R.id.email_row;
            LinearLayout emailRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (emailRow == null) {
                break missingId;
            }
            id = R.id.name_label;
            TextView nameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameLabel == null) {
                break missingId;
            }
            id = R.id.email_label;
            TextView emailLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (emailLabel == null) {
                break missingId;
            }
            id = R.id.name_input;
            TextInputEditText nameInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }
            id = R.id.name_input_layout;
            TextInputLayout nameInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
            if (nameInputLayout == null) {
                break missingId;
            }
            id = R.id.email_input;
            TextInputEditText emailInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) {
                break missingId;
            }
            id = R.id.email_input_layout;
            TextInputLayout emailInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
            if (emailInputLayout == null) {
                break missingId;
            }
            id = R.id.password_input;
            TextInputEditText passwordInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }
            id = R.id.password_input_layout;
            TextInputLayout passwordInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
            if (passwordInputLayout == null) {
                break missingId;
            }
            id = R.id.avatar_image;
            ImageView avatarImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (avatarImage == null) {
                break missingId;
            }
            id = R.id.avatar_frame;
            FrameLayout avatarFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (avatarFrame == null) {
                break missingId;
            }
            id = R.id.save_frame;
            FrameLayout saveFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (saveFrame == null) {
                break missingId;
            }
            id = R.id.profile_title_text;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.profile_subtitle_text;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            id = R.id.hint_text;
            TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }
            id = R.id.error_text;
            TextView errorText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }
            id = R.id.status_text;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.profile_footer_text;
            TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.action_label;
            TextView actionLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (actionLabel == null) {
                break missingId;
            }
            id = R.id.profile_image;
            ShapeableImageView profileImage = (ShapeableImageView) ViewBindings.findChildViewById(rootView, id);
            if (profileImage == null) {
                break missingId;
            }
            id = R.id.bio_text;
            TextView bioText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bioText == null) {
                break missingId;
            }

            // The root is cast only after all lookups succeed, so a non-FrameLayout root surfaces
            // as ClassCastException, not as a missing view.
            return new ProfileEditBinding((FrameLayout) rootView, nameRow, emailRow, nameLabel,
                    emailLabel, nameInput, nameInputLayout, emailInput, emailInputLayout, passwordInput,
                    passwordInputLayout, avatarImage, avatarFrame, saveFrame, titleText, subtitleText,
                    hintText, errorText, statusText, footerText, toolbar, actionLabel, profileImage,
                    bioText);
        }
        // Reports the resource name of the first missing view, so the error points at the layout
        // ID rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
