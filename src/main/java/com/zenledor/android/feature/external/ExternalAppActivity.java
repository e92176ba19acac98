/*
 * Shows a card that offers to open an external player app. The screen is launched either directly
 * through createIntent or through ExternalAppContract, which turns the finishing result code into
 * an ExternalAppResult. The app travels as its enum name in the "external_app" extra and is
 * restored in onCreate. Each time the screen resumes, it checks whether that app is installed and,
 * if so, finishes with RESULT_OK. Two buttons try a URL and then a fallback, one finishes with
 * RESULT_OTHER, and the close view finishes with no result, which the contract reads as CANCELLED.
 */
package com.zenledor.android.feature.external;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import app.ui.binding.PosterCardBinding;
import app.ui2.BaseActivity;
import app.ui2.TextDrawables;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import app.links.PlayerApp;

import externalapps.ExternalPlayers;

/**
 * Offers to open an external app. Finishes with {@code RESULT_OK} once the app is installed,
 * with {@code RESULT_OTHER} when the user picks the other option, and otherwise without a result.
 */
public final class ExternalAppActivity extends BaseActivity {

    /**
     * Outcome reported by the contract; CANCELLED covers every result code other than RESULT_OK
     * and RESULT_OTHER, including a plain back press.
     */
    public enum ExternalAppResult {
        INSTALLED,
        OTHER,
        CANCELLED,
    }

    private static final float BUTTON_ICON_SIZE_DP = 18f;
    /**
     * The value 1 equals Activity.RESULT_FIRST_USER, so parseResult cannot confuse it with
     * RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    private static final int RESULT_OTHER = 1;

    /**
     * Null until onCreate reads the extra, and it stays null when the extra is missing, which is
     * why onResume checks it before use.
     */
    private PlayerApp externalApp;

    /**
     * Stores the enum constant's name rather than the value itself; onCreate reverses this with
     * PlayerApp.valueOf.
     */
    public static Intent createIntent(Context context, PlayerApp externalApp) {
        return new Intent(context, ExternalAppActivity.class)
                .putExtra("external_app", externalApp.name());
    }

    /**
     * Gradient background used behind the external app icon.
     */
    private GradientDrawable buildBackground(PlayerApp externalApp) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(this, externalApp.startColorRes),
                        ContextCompat.getColor(this, externalApp.endColorRes)
                }
        );
        // Radius and stroke are given in dp and scaled by density. For example, at density 2.75
        // the radius is 88px and the stroke rounds to 3px; Math.max keeps the stroke at least 1px
        // if the density would round to 0.
        float density = getResources().getDisplayMetrics().density;
        bg.setCornerRadius(32 * density);
        bg.setStroke(Math.max(1, Math.round(density)), ContextCompat.getColor(this, R.color.card_border));
        return bg;
    }

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appName = getIntent().getStringExtra("external_app");
        // Without the extra there is nothing to show, so the activity finishes before inflating
        // any layout; finishing without setResult reaches the contract as CANCELLED.
        if (appName == null) {
            finish();
            return;
        }
        // valueOf throws IllegalArgumentException for a name that is not a PlayerApp constant.
        externalApp = PlayerApp.valueOf(appName);

        PosterCardBinding binding = PosterCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.badgeImage.setImageResource(externalApp.iconRes);
        binding.badgeImage.setBackground(buildBackground(externalApp));
        // Tinted outline shadows exist only from API 28; older devices keep the default shadow
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int shadowColor = ContextCompat.getColor(this, externalApp.startColorRes);
            binding.badgeImage.setOutlineSpotShadowColor(shadowColor);
            binding.badgeImage.setOutlineAmbientShadowColor(shadowColor);
        }

        binding.genreText.setText(getString(R.string.open_in_app_provider, externalApp.displayName));
        binding.titleText.setText(getString(externalApp.labelRes, externalApp.displayName));
        TextDrawables.setStartDrawable(binding.yearText, R.drawable.ic_download, BUTTON_ICON_SIZE_DP, R.color.card_inner_text);
        TextDrawables.setStartDrawable(binding.ratingText, R.drawable.ic_download, BUTTON_ICON_SIZE_DP, R.color.on_primary);
        // The binding's view names do not match their roles here: yearText and ratingText open the
        // primary and secondary URLs, durationText returns OTHER, and posterImage closes the
        // screen.
        binding.yearText.setOnClickListener(this::onPrimaryClicked);
        binding.ratingText.setOnClickListener(this::onSecondaryClicked);
        binding.durationText.setOnClickListener(this::onOtherClicked);
        binding.posterImage.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Maps the activity result to an {@link ExternalAppResult}.
     */
    public static final class ExternalAppContract extends ActivityResultContract<PlayerApp, ExternalAppResult> {

        @Override
        public Intent createIntent(Context context, PlayerApp input) {
            return ExternalAppActivity.createIntent(context, input);
        }

        @Override
        public ExternalAppResult parseResult(int resultCode, Intent intent) {
            // RESULT_OK is set only by onResume after the install check passes, so INSTALLED
            // always means the app was detected as installed.
            if (resultCode == RESULT_OK) return ExternalAppResult.INSTALLED;
            if (resultCode == RESULT_OTHER) return ExternalAppResult.OTHER;
            return ExternalAppResult.CANCELLED;
        }
    }

    /**
     * Finishes successfully once the external app is reported as installed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume, so an already installed app closes the screen at
        // once. It runs again whenever the user returns, for example after following one of the
        // URLs. The feature store's isPackageInstalled is passed in as the check.
        if (externalApp != null
                && ExternalPlayers.isInstalled(externalApp, AppContainer.getInstance().getFeatureStore()::isPackageInstalled)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onPrimaryClicked(View view) {
        openFirstAvailable(
                ExternalPlayers.primaryUrl(externalApp),
                ExternalPlayers.primaryFallbackUrl(externalApp)
        );
    }

    private void onSecondaryClicked(View view) {
        openFirstAvailable(
                ExternalPlayers.secondaryUrl(externalApp),
                ExternalPlayers.secondaryFallbackUrl(externalApp)
        );
    }

    private void onOtherClicked(View view) {
        // setResult must come before finish so the code reaches the caller.
        setResult(RESULT_OTHER);
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Opens the primary URL, falling back to the second one; shows an error when neither can be handled.
     */
    private void openFirstAvailable(String primaryUrl, String fallbackUrl) {
        // Only ActivityNotFoundException is caught, so each fallback step is taken just when no
        // activity handles a VIEW intent for that URI.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)));
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException ignored2) {
                // The error toast reuses the install title string as its text.
                new ToastHelper(this).showError(getString(R.string.open_in_app_install_title));
            }
        }
    }
}
