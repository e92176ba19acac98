/*
 * Offers an optional update for one version, which arrives as JSON in the intent extra. onCreate
 * decodes it, records the prompt once per fresh start, and shows the title, the notes and the
 * update card. It then hands the card to UpdateCardPresenter. finish reports whether the presenter
 * saw the update accepted.
 */
package com.zenledor.android.feature.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.json.JsonMapper;
import app.ui2.RtlLocale;

import com.zenledor.android.R;
import com.zenledor.android.network.model.update.UpdateVersion;

import container.AppContainer;

/**
 * Offers an optional update through the update card (download, check, install). Closing it
 * returns RESULT_OK once the update was accepted, else RESULT_CANCELED. Either way the caller
 * continues.
 */
public class UpdatePromptActivity extends AppCompatActivity {

    private static final String EXTRA_VERSION = "update_version";

    private UpdateCardPresenter presenter;

    public static Intent createIntent(Context context, UpdateVersion version) {
        // JsonMapper turns the version into a string for the extra, and onCreate reads it back the
        // same way.
        return new Intent(context, UpdatePromptActivity.class)
                .putExtra(EXTRA_VERSION, new JsonMapper().toJson(version));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateVersion version = new JsonMapper().fromJson(getIntent().getStringExtra(EXTRA_VERSION), UpdateVersion.class);
        if (version == null) {
            // Without a version there is nothing to offer; finish then finds no presenter and
            // returns RESULT_CANCELED.
            finish();
            return;
        }
        // savedInstanceState is non-null after a recreation such as rotation, so each prompt is
        // recorded only once.
        if (savedInstanceState == null) {
            // The prompt counts as shown, so the same code is not offered again too soon.
            AppContainer.getInstance().getUpdateChecker().recordPrompt(version.code);
        }
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        // Falls back to the version code, such as "57", when the name is missing.
        title.setText(getString(R.string.update_prompt_title, version.name == null ? String.valueOf(version.code) : version.name));
        title.setTextSize(20f);
        root.addView(title);
        for (String note : version.getNotes()) {
            TextView line = new TextView(this);
            // One bullet per note; all notes are shown here, with no cap.
            line.setText("• " + note);
            root.addView(line);
        }
        UpdateCardView card = new UpdateCardView(this);
        Button later = new Button(this);
        later.setText(R.string.update_later);
        // Declining just finishes the screen, which still goes through the result logic in finish.
        later.setOnClickListener(v -> finish());
        root.addView(card);
        root.addView(later);
        setContentView(root);
        presenter = new UpdateCardPresenter(this, card, version);
    }

    @Override
    public void finish() {
        // Later, Back and any other finish call all pass through here, so the result is set just
        // before closing. presenter is null only after the early return in onCreate.
        setResult(presenter != null && presenter.isPromptAccepted() ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }
}
