/*
 * Wraps the profile-edit layout in typed view references. inflate builds the tree and passes its
 * root to bind, which looks up twenty-three required children by ID in a fixed order. It either
 * returns a binding holding all of them or throws naming the first ID it did not find. Many fields
 * are filled from IDs whose names differ from the field's own, so bind is where to check which
 * view a field refers to.
 */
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

public final class ProfileEditBinding {
    /**
     * Cast from the view passed to bind only after every lookup succeeds, so a root that is not a
     * FrameLayout throws ClassCastException rather than the missing-ID error.
     */
    private final FrameLayout rootView;

    /**
     * Filled from the view with ID name_row; actionsSection below comes from email_row.
     */
    public final LinearLayout detailsSection;

    public final LinearLayout actionsSection;

    /**
     * Filled from name_label, while deactivateButton comes from email_label and is a plain
     * TextView.
     */
    public final TextView nameLabel;

    public final TextView deactivateButton;

    /**
     * Filled from name_input, and nameInput from email_input. Each input and its layout come from
     * IDs with the same stem, so emailInput pairs with emailInputLayout (name_input_layout) and
     * nameInput with nameInputLayout (email_input_layout).
     */
    public final TextInputEditText emailInput;

    public final TextInputLayout emailInputLayout;

    public final TextInputEditText nameInput;

    public final TextInputLayout nameInputLayout;

    /**
     * Filled from password_input; phoneInputLayout comes from password_input_layout.
     */
    public final TextInputEditText phoneInput;

    public final TextInputLayout phoneInputLayout;

    /**
     * An ImageView found at avatar_image; avatarFrame is the separate avatar_frame view and
     * profileImage a third one at profile_image.
     */
    public final ImageView pickPhotoButton;

    public final FrameLayout avatarFrame;

    /**
     * Filled from the FrameLayout at save_frame.
     */
    public final FrameLayout busyCover;

    /**
     * Looked up by profile_title_text rather than title_text. changePasswordButton and footerText likewise
     * use profile_ IDs, so renaming either the field or the ID means updating bind.
     */
    public final TextView saveButton;

    public final TextView changePasswordButton;

    public final TextView hintText;

    /**
     * Filled from error_text; detailsTitleText comes from status_text and hintText from hint_text.
     */
    public final TextView emailNoteText;

    public final TextView detailsTitleText;

    public final TextView footerText;

    /**
     * Found by ID below the root like the other views; bind does not attach it as an action bar.
     */
    public final Toolbar toolbar;

    /**
     * Filled from action_label.
     */
    public final TextView initialsText;

    public final ShapeableImageView profileImage;

    /**
     * Filled from bio_text, a TextView.
     */
    public final TextView devicesButton;

    private ProfileEditBinding(FrameLayout rootView, LinearLayout detailsSection, LinearLayout actionsSection,
            TextView nameLabel, TextView deactivateButton, TextInputEditText emailInput,
            TextInputLayout emailInputLayout, TextInputEditText nameInput,
            TextInputLayout nameInputLayout, TextInputEditText phoneInput,
            TextInputLayout phoneInputLayout, ImageView pickPhotoButton, FrameLayout avatarFrame,
            FrameLayout busyCover, TextView saveButton, TextView changePasswordButton, TextView hintText,
            TextView emailNoteText, TextView detailsTitleText, TextView footerText, Toolbar toolbar,
            TextView initialsText, ShapeableImageView profileImage, TextView devicesButton) {
        this.rootView = rootView;
        this.detailsSection = detailsSection;
        this.actionsSection = actionsSection;
        this.nameLabel = nameLabel;
        this.deactivateButton = deactivateButton;
        this.emailInput = emailInput;
        this.emailInputLayout = emailInputLayout;
        this.nameInput = nameInput;
        this.nameInputLayout = nameInputLayout;
        this.phoneInput = phoneInput;
        this.phoneInputLayout = phoneInputLayout;
        this.pickPhotoButton = pickPhotoButton;
        this.avatarFrame = avatarFrame;
        this.busyCover = busyCover;
        this.saveButton = saveButton;
        this.changePasswordButton = changePasswordButton;
        this.hintText = hintText;
        this.emailNoteText = emailNoteText;
        this.detailsTitleText = detailsTitleText;
        this.footerText = footerText;
        this.toolbar = toolbar;
        this.initialsText = initialsText;
        this.profileImage = profileImage;
        this.devicesButton = devicesButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so nothing is attached and no parent supplies layout params.
     */
    public static ProfileEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProfileEditBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent, when given, only supplies layout params here; the view is added below, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ProfileEditBinding bind(View rootView) {
        // Declared outside the labeled block so its value survives a break and names the lookup
        // that failed.
        int id;
        // Each lookup assigns id first; a new lookup added without that assignment would have its
        // failure reported under the previous view's ID.
        missingId: {
            id = R.id.name_row;
            LinearLayout detailsSection = ViewBindings.findChildViewById(rootView, id);
            if (detailsSection == null) {
                break missingId;
            }
            id = R.id.email_row;
            LinearLayout actionsSection = ViewBindings.findChildViewById(rootView, id);
            if (actionsSection == null) {
                break missingId;
            }
            id = R.id.name_label;
            TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
            if (nameLabel == null) {
                break missingId;
            }
            id = R.id.email_label;
            TextView deactivateButton = ViewBindings.findChildViewById(rootView, id);
            if (deactivateButton == null) {
                break missingId;
            }
            id = R.id.name_input;
            TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) {
                break missingId;
            }
            id = R.id.name_input_layout;
            TextInputLayout emailInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (emailInputLayout == null) {
                break missingId;
            }
            id = R.id.email_input;
            TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }
            id = R.id.email_input_layout;
            TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (nameInputLayout == null) {
                break missingId;
            }
            // The phone fields are bound to the password_input pair, so layout changes must keep
            // both password_input IDs.
            id = R.id.password_input;
            TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {
                break missingId;
            }
            id = R.id.password_input_layout;
            TextInputLayout phoneInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (phoneInputLayout == null) {
                break missingId;
            }
            id = R.id.avatar_image;
            ImageView pickPhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (pickPhotoButton == null) {
                break missingId;
            }
            id = R.id.avatar_frame;
            FrameLayout avatarFrame = ViewBindings.findChildViewById(rootView, id);
            if (avatarFrame == null) {
                break missingId;
            }
            id = R.id.save_frame;
            FrameLayout busyCover = ViewBindings.findChildViewById(rootView, id);
            if (busyCover == null) {
                break missingId;
            }
            id = R.id.profile_title_text;
            TextView saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }
            // Missing this ID ends bind with a message naming profile_subtitle_text, not
            // changePasswordButton, because only the ID is reported.
            id = R.id.profile_subtitle_text;
            TextView changePasswordButton = ViewBindings.findChildViewById(rootView, id);
            if (changePasswordButton == null) {
                break missingId;
            }
            id = R.id.hint_text;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }
            id = R.id.error_text;
            TextView emailNoteText = ViewBindings.findChildViewById(rootView, id);
            if (emailNoteText == null) {
                break missingId;
            }
            id = R.id.status_text;
            TextView detailsTitleText = ViewBindings.findChildViewById(rootView, id);
            if (detailsTitleText == null) {
                break missingId;
            }
            id = R.id.profile_footer_text;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }
            // The lookup searches only this layout's tree, so a toolbar with the same ID elsewhere
            // in the activity is never picked up.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.action_label;
            TextView initialsText = ViewBindings.findChildViewById(rootView, id);
            if (initialsText == null) {
                break missingId;
            }
            id = R.id.profile_image;
            ShapeableImageView profileImage = ViewBindings.findChildViewById(rootView, id);
            if (profileImage == null) {
                break missingId;
            }
            // Last required lookup; a failure here means every earlier ID was found.
            id = R.id.bio_text;
            TextView devicesButton = ViewBindings.findChildViewById(rootView, id);
            if (devicesButton == null) {
                break missingId;
            }

            // Reached only when all twenty-three lookups found a view, so every field of a
            // returned binding is non-null.
            return new ProfileEditBinding((FrameLayout) rootView, detailsSection, actionsSection, nameLabel,
                    deactivateButton, emailInput, emailInputLayout, nameInput, nameInputLayout, phoneInput,
                    phoneInputLayout, pickPhotoButton, avatarFrame, busyCover, saveButton, changePasswordButton,
                    hintText, emailNoteText, detailsTitleText, footerText, toolbar, initialsText, profileImage,
                    devicesButton);
        }
        // Converts the numeric ID to its full resource name (package:type/entry) for the message.
        // The labeled block and this local share the name missingId without clashing, since labels
        // and variables are separate namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
