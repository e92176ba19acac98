/*
 * Keeps the user on one screen until the installed version meets the stored minimum. createIntent
 * opens it in a cleared task, and ForegroundTracker sends every other screen that comes to the
 * foreground here. The update card, driven by UpdateCardPresenter, downloads and installs the
 * latest stored version. Each onResume re-reads the shared ForcedUpdateState from AppContainer, so
 * when the user comes back from the system installer after a good install, control passes back to
 * the splash screen.
 */
package com.zenledor.android.feature.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.ui2.RtlLocale;

import com.zenledor.android.R;
import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.network.model.update.UpdateInfo;
import com.zenledor.android.network.model.update.UpdateVersion;

import container.AppContainer;

/**
 * Shown while the installed version is below the server's minimum. The only ways on are
 * installing the new version (downloaded, checked and installed through the update card) or
 * leaving the app; once the minimum is met again the app restarts at the splash screen.
 */
public class ForcedUpdateActivity extends AppCompatActivity {

    /**
     * NEW_TASK with CLEAR_TASK empties the current task first, so no earlier screen is left
     * underneath to come back to.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ForcedUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This screen takes its resources, strings and layout direction from the context that
        // RtlLocale.wrapWithFarsi returns, just as UpdatePromptActivity does.
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24 dp converted to pixels; at a density of 2.0 this gives 48 px of padding on every
        // side.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.update_forced_title);
        title.setTextSize(20f);
        TextView text = new TextView(this);
        text.setText(R.string.update_forced_text);
        UpdateCardView card = new UpdateCardView(this);
        root.addView(title);
        root.addView(text);
        root.addView(card);
        setContentView(root);
        // Without a stored version the card offers a fresh check, which recreates this screen.
        new UpdateCardPresenter(this, card, latestVersion());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // finishAffinity closes every activity with this task's affinity, so Back leaves
                // the app instead of showing a screen the update blocks.
                finishAffinity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is checked on every resume, including the return from the installer or from
        // settings, not only when the screen is created.
        ForcedUpdateState state = AppContainer.getInstance().getForcedUpdateState();
        state.clearIfSatisfied();
        if (!state.isForcedUpdate()) {
            startActivity(new Intent(this, SplashScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    private static UpdateVersion latestVersion() {
        UpdateInfo info = AppContainer.getInstance().getUpdateStore().getLatest();
        return info == null ? null : info.latest;
    }
}
