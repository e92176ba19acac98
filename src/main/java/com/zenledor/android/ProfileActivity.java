/*
 * Shows and edits the signed-in user's profile. It fills the name, email and phone fields from a
 * fetched User, lets the user pick a new photo from the gallery, and sends all of it back through
 * AuthRepository, restarting at the splash screen on success. The avatar area layers initials from
 * showUserName under an image loaded by Glide, and loadProfile, loadAvatar and loadPickedPhoto
 * decide which image is shown. Two values survive recreation through the instance-state bundle:
 * fieldsFilled, so a refetch does not overwrite the user's edits, and pickedPhotoUri, so a chosen
 * but unsaved photo stays on screen and is still uploaded on save.
 */
package com.zenledor.android;

import app.account.ChangePasswordDialog;
import app.account.DeactivateAccountDialog;
import app.account.UploadUrlUtils;
import app.api.AuthRepository;
import app.deeplink.Navigator;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.binding.ProfileEditBinding;
import app.ui2.BaseActivity;
import app.ui2.Initials;
import app.ui2.TextDrawables;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.Glide;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import retrofit2.Call;

import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.network.model.ResponseStatus;
import com.zenledor.android.network.model.User;
import data.MediaFiles;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import java.io.File;

public class ProfileActivity extends BaseActivity {

    private ProfileEditBinding binding;
    private AuthRepository userRepository;
    /**
     * Holds the profile fetch started by loadProfile, so onDestroy can cancel it.
     */
    private Call pendingRequest;
    /**
     * Set once the fields have been filled from the server; while it is true, later fetches leave
     * the fields' text alone.
     */
    private boolean fieldsFilled;
    /**
     * Gallery photo chosen but not yet saved. While it is set, it takes precedence over the
     * server's image and is uploaded on save.
     */
    private Uri pickedPhotoUri;

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ProfileEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        userRepository = AppContainer.getInstance().getAuthRepository();
        setupToolbar(binding.toolbar, getString(R.string.profile_edit));
        binding.hintText.setVisibility(View.GONE);
        // Email is shown read-only together with its note, while phone stays editable.
        binding.emailNoteText.setVisibility(View.VISIBLE);
        binding.emailInputLayout.setEnabled(false);
        binding.phoneInputLayout.setEnabled(true);
        TextDrawables.setStartDrawable(binding.deactivateButton,
                R.drawable.ic_delete_account, 16f, R.color.color_danger);
        binding.saveButton.setOnClickListener(this::onSaveClick);
        binding.changePasswordButton.setOnClickListener(this::onChangePasswordClick);
        binding.devicesButton.setOnClickListener(this::onDevicesClick);
        binding.pickPhotoButton.setOnClickListener(this::onPickPhotoClick);
        binding.deactivateButton.setOnClickListener(this::onDeactivateClick);
        // Shows initials from the stored name at once, before the fetch returns, so the avatar
        // area is not empty while busyCover is up.
        showUserName(AppContainer.getInstance().getAuthStore().getName());

        if (savedInstanceState != null) {
            // Restoring fieldsFilled before loadProfile runs keeps the fetch below from replacing
            // text that the user had already edited.
            fieldsFilled = savedInstanceState.getBoolean("fields_filled");
            String savedPhoto = savedInstanceState.getString("picked_photo");
            if (savedPhoto != null) {
                pickedPhotoUri = Uri.parse(savedPhoto);
                // Redisplays the unsaved pick. Because pickedPhotoUri is now non-null, loadProfile
                // will not load the server avatar over it.
                loadPickedPhoto();
            }
        }

        // Runs on every creation, including recreation, so the name label, password button and
        // avatar are refreshed even when the fields are kept.
        loadProfile();
    }
    private void onSaveClick(View view) {
        saveProfile();
    }

    private void onChangePasswordClick(View view) {
        ChangePasswordDialog.show(this, userRepository);
    }

    private void onDevicesClick(View view) {
        startActivity(new Intent(this, DevicesActivity.class),
                Navigator.animationBundle(this));
    }

    private void onPickPhotoClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivityForResult(intent, 1);
    }

    private void onDeactivateClick(View view) {
        DeactivateAccountDialog.show(this, userRepository);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fields_filled", fieldsFilled);
        if (pickedPhotoUri != null) {
            outState.putString("picked_photo", pickedPhotoUri.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches onPickPhotoClick. A cancelled pick, or a result without data,
        // leaves any earlier pick in place.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            pickedPhotoUri = data.getData();
            loadPickedPhoto();
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        super.onDestroy();
    }

    private void loadProfile() {
        binding.busyCover.setVisibility(View.VISIBLE);
        pendingRequest = userRepository.fetchUserData(
                new ApiCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        // Callbacks can arrive after the user has left the screen; this guard
                        // keeps them from touching the views of a finishing or destroyed activity.
                        if (isActivityFinishedOrDestroyed()) return;
                        binding.busyCover.setVisibility(View.GONE);
                        if (!fieldsFilled) {
                            binding.nameInput.setText(user.getName());
                            binding.emailInput.setText(user.getEmail());
                            binding.phoneInput.setText(user.getPhone());
                            fieldsFilled = true;
                        }
                        binding.changePasswordButton.setVisibility(View.VISIBLE);
                        showUserName(user.getName());
                        // The server image is loaded only when the user hasn't picked a photo, and
                        // then only if it is an upload URL or no initials are showing. For
                        // example, with a non-blank name and a non-upload URL, initials are
                        // visible and nothing is loaded. With a blank name and the same URL,
                        // loadAvatar(null) runs, fails, and the listener lets ic_person show.
                        if (pickedPhotoUri == null && (UploadUrlUtils.isUploadUrl(user.getImageUrl()) || binding.initialsText.getVisibility() != View.VISIBLE)) {
                            String imageUrl = UploadUrlUtils.isUploadUrl(user.getImageUrl()) ?
                                    user.getImageUrl() : null;
                            loadAvatar(imageUrl);
                        }
                    }

                    @Override
                    public void onError(LoadError error) {
                        if (isActivityFinishedOrDestroyed()) return;
                        binding.busyCover.setVisibility(View.GONE);
                    }
                });
    }

    private void saveProfile() {
        String name = getTrimmedText(binding.nameInput);
        // A blank or whitespace-only name stops the save before any request is made; email and
        // phone may be empty.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.change_password_missing, Toast.LENGTH_LONG).show();
            return;
        }
        File photoFile = null;
        if (pickedPhotoUri != null) {
            // If preparing the file throws, photoFile stays null and the profile is sent without a
            // photo.
            try {
                photoFile = MediaFiles.prepare(this, pickedPhotoUri);
            } catch (Exception ignored) {
            }
        }
        binding.busyCover.setVisibility(View.VISIBLE);
        // The disabled email field is still sent, carrying the text the fetch put in it.
        userRepository.updateProfile(name, getTrimmedText(binding.emailInput),
                getTrimmedText(binding.phoneInput), photoFile, new ApiCallback<ResponseStatus>() {
                    @Override
                    public void onSuccess(ResponseStatus status) {
                        if (isActivityFinishedOrDestroyed()) return;
                        binding.busyCover.setVisibility(View.GONE);
                        new ToastHelper(ProfileActivity.this).showSuccess(status.getData());
                        Navigator.restartToSplash(ProfileActivity.this);
                    }

                    @Override
                    public void onError(LoadError error) {
                        if (isActivityFinishedOrDestroyed()) return;
                        binding.busyCover.setVisibility(View.GONE);
                        // Only a SERVER_MESSAGE error with non-empty text is shown as is. Any
                        // other type, or empty text, falls back to error_server.
                        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                                ? error.getMessage() : null;
                        if (message == null || message.isEmpty()) {
                            message = getString(R.string.error_server);
                        }
                        new ToastHelper(ProfileActivity.this).showError(message);
                    }
                });
    }

    private void loadAvatar(String url) {
        // A null url makes the load fail straight away, which routes through onLoadFailed below.
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e,
                            Object model, Target<Drawable> target,
                            boolean isFirstResource) {
                        // When initials are showing, a failed load clears the image and returns
                        // true, which stops Glide from setting the ic_person error drawable, so
                        // the initials stay visible. Otherwise it returns false and ic_person is
                        // shown.
                        if (binding.initialsText.getVisibility() == View.VISIBLE) {
                            binding.profileImage.setImageDrawable(null);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource,
                            Object model, Target<Drawable> target,
                            DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded image as usual.
                        return false;
                    }
                })
                .error(R.drawable.ic_person)
                .into(binding.profileImage);
    }

    private void loadPickedPhoto() {
        Glide.with(this)
                .load(pickedPhotoUri)
                .override(512)
                .centerCrop()
                .into(binding.profileImage);
    }

    private void showUserName(String name) {
        // A name made only of spaces counts as no name, so it hides both the initials and the
        // label.
        boolean hasName = name != null && !name.trim().isEmpty();
        binding.initialsText.setText(hasName ? Initials.fromName(name).getInitials() : "");
        binding.initialsText.setVisibility(hasName ? View.VISIBLE : View.GONE);
        // The name label also needs the show_bio_name boolean resource to be true.
        boolean showName = hasName && getResources().getBoolean(R.bool.show_bio_name);
        binding.nameLabel.setText(showName ? name.trim() : "");
        binding.nameLabel.setVisibility(showName ? View.VISIBLE : View.GONE);
        // The ic_person placeholder is set only when there are no initials and no image is already
        // in place, so it never replaces a loaded avatar or picked photo.
        if (!hasName && binding.profileImage.getDrawable() == null) {
            binding.profileImage.setImageResource(R.drawable.ic_person);
        }
    }

    private boolean isActivityFinishedOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    private static String getTrimmedText(EditText field) {
        // A null Editable is treated as empty text.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
