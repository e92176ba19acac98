/*
 * Shows a full-screen gate in one of two variants, carried in the intent as the enum's name.
 * createIntent writes that name and parseVariant reads it back. bindContent fills the texts and
 * wires the buttons to links from AppSettings. Each link first goes through LinkUtils, which
 * returns an empty string for an unusable link, and bindAction then hides that button. Both Back
 * and the close button call finishAffinity.
 */
package com.zenledor.android.feature.gate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.network.ExternalLinks;
import app.ui2.BaseActivity;

import com.zenledor.android.R;
import com.zenledor.android.core.config.AppSettings;

import container.AppContainer;

public class GateActivity extends BaseActivity {

    public enum GateVariant {
        UNOFFICIAL,
        BLOCKED
    }

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected boolean shouldAnimateBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gate);
        bindContent(parseVariant(getIntent()));
        // Back is replaced by finishAffinity rather than a normal pop. Passing true registers the
        // callback as enabled from the start.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });
    }

    private void bindContent(GateVariant variant) {
        TextView title = findViewById(R.id.gate_title);
        TextView description = findViewById(R.id.gate_description);
        TextView primaryButton = findViewById(R.id.gate_primary_button);
        TextView secondaryButton = findViewById(R.id.gate_secondary_button);
        ImageView icon = findViewById(R.id.gate_icon);
        AppSettings settings = AppContainer.getInstance().getAppSettings();

        // BLOCKED binds only the primary button, to the contact link or else the landing URL. The
        // secondary button keeps whatever visibility the layout gives it.
        if (variant == GateVariant.BLOCKED) {
            icon.setImageResource(R.drawable.ic_notifications);
            title.setText(R.string.gate_blocked_title);
            description.setText(R.string.gate_blocked_description);
            bindAction(primaryButton, R.string.contact_us,
                    LinkUtils.sanitizeOrFallback(settings.getContactUs(), settings.getLandingUrl()));
        } else {
            // UNOFFICIAL makes the primary button close the screens and sends the secondary button
            // to the landing URL, with no fallback.
            title.setText(R.string.gate_unofficial_title);
            description.setText(R.string.gate_unofficial_description);
            primaryButton.setText(R.string.close_button);
            primaryButton.setOnClickListener(this::closeAllScreens);
            bindAction(secondaryButton, R.string.visit_homepage,
                    LinkUtils.sanitize(settings.getLandingUrl()));
        }
    }

    private void bindAction(TextView button, int label, String url) {
        // LinkUtils returns "" rather than null for unusable input, so this check covers both
        // cases. GONE also removes the button's space from the layout.
        if (url.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> openLink(url, v));
    }

    public static Intent createIntent(Context context, GateVariant variant) {
        // Together, CLEAR_TASK and NEW_TASK clear the existing task before the gate starts, so no
        // earlier screens remain beneath it.
        return new Intent(context, GateActivity.class)
                .putExtra("gate_variant", variant.name())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void closeAllScreens(View view) {
        finishAffinity();
    }

    private void openLink(String url, View source) {
        openUrl(url);
    }

    private void openUrl(String url) {
        // An in-app handler is tried first. If it declines, a generic VIEW intent is used, and any
        // failure to start it is swallowed, so the tap simply does nothing.
        if (!ExternalLinks.tryOpenInApp(this, url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                // No activity can handle the link.
            }
        }
    }

    static GateVariant parseVariant(Intent intent) {
        // Calling equals on the constant's name tolerates null. For example, "BLOCKED" maps to
        // BLOCKED, while a null intent, a missing extra or "blocked" in lowercase all map to
        // UNOFFICIAL.
        String variant = intent == null ? null : intent.getStringExtra("gate_variant");
        return GateVariant.BLOCKED.name().equals(variant) ? GateVariant.BLOCKED : GateVariant.UNOFFICIAL;
    }
}
