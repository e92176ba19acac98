/*
 * Presents three gift actions: Instagram, Telegram and sharing the app. Each tap shows a
 * confirmation dialog, and the confirm action opens the target and then asks
 * GiftsViewModel.loadReward for a reward under a trigger name. Results come back through LiveData
 * wrapped in a ConsumableValue. A success message is stored in pendingReward and only granted
 * while the activity is resumed. Granting shows a toast and restarts the app at the splash screen.
 * pendingReward is saved in instance state, so a reward that arrives during a pause or across
 * recreation is still shown later.
 */
package com.zenledor.android.feature.gifts;

import app.deeplink.Navigator;

import app.ui.binding.ShelfRowBinding;

import app.ui2.BaseActivity;
import app.ui2.ConsumableValue;
import app.ui2.MessageDialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.R;
import com.zenledor.android.utils.ShareUtils;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public class FreeGiftsActivity extends BaseActivity {

    /** Handles user intent, rendering, and navigation for the gift landing screen. */

    private GiftsViewModel viewModel;
    /**
     * thumbnailImage acts as the back control, and the three rows are the gift actions.
     */
    private ShelfRowBinding binding;
    /** Shows reward and error toasts. */
    private ToastHelper notifier;
    /**
     * Holds a success message that has not been shown yet; null means nothing is pending.
     */
    private String pendingReward;
    /**
     * True only between onResume and onPause. It gates grantPendingReward, so the toast and
     * restart happen only in the foreground.
     */
    private boolean resumed;

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ShelfRowBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        notifier = new ToastHelper(this);
        // The saved reward is restored before the observer is attached, so onResume can grant it.
        if (savedInstanceState != null) {
            pendingReward = savedInstanceState.getString("free_gifts_reward");
        }
        viewModel = new ViewModelProvider(this).get(GiftsViewModel.class);
        // LiveData also delivers while the activity is started but paused. In that window
        // onRewardResult stores the message, and onResume grants it.
        viewModel.getResult().observe(this, this::onRewardResult);
        binding.thumbnailImage.setOnClickListener(this::onBackClick);
        binding.firstRow.setOnClickListener(this::onInstagramClick);
        binding.secondRow.setOnClickListener(this::onTelegramClick);
        binding.thirdRow.setOnClickListener(this::onShareClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Grants any reward that arrived while the activity was paused or being recreated.
        grantPendingReward();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so results delivered after this point are held
        // rather than granted.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("free_gifts_reward", pendingReward);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onInstagramClick(View view) {
        showConfirm(R.string.free_gift_instagram_desc, this::openInstagram);
    }

    private void onTelegramClick(View view) {
        showConfirm(R.string.free_gift_telegram_desc, this::openTelegram);
    }

    private void onShareClick(View view) {
        showConfirm(R.string.free_gift_share_desc, this::shareApp);
    }

    private void onRewardResult(ConsumableValue value) {
        // A null value or a null taken result is ignored.
        GiftsViewModel.RewardResult result = value == null ? null
                : (GiftsViewModel.RewardResult) value.take();
        if (result == null) {
            return;
        }
        // On failure, the server's message is shown if present; otherwise the generic try_again
        // text is used.
        if (result.ok) {
            pendingReward = result.text;
            grantPendingReward();
        } else {
            notifier.showError(result.text == null ? getString(R.string.try_again) : result.text);
        }
    }

    private void openInstagram() {
        // If Instagram is not installed, the method returns before trackEvent, so no reward is
        // requested.
        if (!AppContainer.getInstance().getFeatureStore()
                .isPackageInstalled("com.instagram.android")) {
            notifier.showError(getString(R.string.link_unavailable));
            return;
        }
        // Falls back to the web page when the app cannot handle the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/"))
                .setPackage("com.instagram.android");
        // The intent is pinned to the Instagram package. If that app cannot resolve it, the web
        // page opens instead, and the reward is requested either way.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Navigator.openUrl(this, "http://instagram.com/");
        }
        trackEvent("insta");
    }

    private void openTelegram() {
        Navigator.openUrl(this, "https://t.me/+exampleinvite");
        trackEvent("telegram");
    }

    private void shareApp() {
        ShareUtils.share(this, "");
        trackEvent("shareapp");
    }

    private void trackEvent(String trigger) {
        // Each trigger name ("insta", "telegram", "shareapp") is sent right after its link or
        // share sheet is launched, not after the user comes back.
        viewModel.loadReward(trigger);
    }

    private void showConfirm(int descRes, Runnable onConfirm) {
        MessageDialog.showDialogWithButtons(this, R.drawable.ic_gifts,
                getText(R.string.dialog_title_gift), getText(descRes),
                R.string.dialog_btn_get_reward, 0, onConfirm, null);
    }

    private void grantPendingReward() {
        // The field is cleared before showing the toast. onResume and onRewardResult can both call
        // this method, so clearing first stops the reward being granted twice.
        if (pendingReward == null || !resumed) {
            return;
        }
        String text = pendingReward;
        pendingReward = null;
        notifier.showSuccess(text);
        Navigator.restartToSplash(this);
    }
}
