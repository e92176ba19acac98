package com.zenledor.android.feature.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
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
 * installing the new version (its download page opens in the browser) or leaving the app; once
 * the minimum is met again the app restarts at the splash screen.
 */
public class ForcedUpdateActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ForcedUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        Button update = new Button(this);
        update.setText(R.string.update_now);
        update.setOnClickListener(v -> openDownload());
        root.addView(title);
        root.addView(text);
        root.addView(update);
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForcedUpdateState state = AppContainer.getInstance().getForcedUpdateState();
        state.clearIfSatisfied();
        if (!state.isForcedUpdate()) {
            startActivity(new Intent(this, SplashScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    private void openDownload() {
        UpdateInfo info = AppContainer.getInstance().getUpdateStore().getLatest();
        UpdateVersion latest = info == null ? null : info.latest;
        String url = latest == null ? null : (latest.externalUrl != null && !latest.externalUrl.isEmpty() ? latest.externalUrl : latest.url);
        if (url == null || url.isEmpty()) {
            // Nothing stored yet: ask the server, then try again.
            AppContainer.getInstance().getUpdateChecker().checkForUpdate(() -> { });
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException ignored) {
            // No browser: the screen stays.
        }
    }
}
