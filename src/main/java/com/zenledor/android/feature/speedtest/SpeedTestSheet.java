/*
 * Drives a speed-test panel in two modes: as a bottom sheet when its layout params carry a
 * BottomSheetBehavior, or otherwise as a fixed compact panel. bind renders a SpeedTestSummary,
 * covering visibility, progress, the status and detail texts chosen by SpeedTestViewState, the
 * primary button's phase, and a legend of coloured tier labels that is rebuilt only when the
 * palette object changes. Clicks on the buttons and checkbox are turned into SpeedTestActions
 * calls, and the primary button's action depends on the phase bind last set. In sheet mode the
 * header and arrow toggle the sheet, and state changes and slides notify the SheetListener and run
 * the dismiss callback.
 */
package com.zenledor.android.feature.speedtest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zenledor.android.R;
import app.focus.FocusScaler;
import app.util.TextFormatter;
import com.zenledor.android.core.ui.FitRowLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class SpeedTestSheet {
    public interface SpeedTestActions {
        void toggleSheet();

        void startTest(boolean forceTest);

        void onAutoSelectChanged(boolean autoSelect);
    }

    public interface SheetListener {
        void onExpandChanged(boolean expanded);
    }

    private final View root;
    private final MaterialButton primaryButton;
    private final MaterialButton secondaryButton;
    private final MaterialButton tertiaryButton;
    private final CheckBox checkBox;
    private final LinearProgressIndicator progressBar;
    private final TextView statusText;
    private final TextView detailText;
    private final View resultsPanel;
    private final FitRowLayout chipRow;
    private final View toggleView;
    /**
     * Null in compact mode; the header, arrow and sheet callbacks that reach toggleSheet are
     * registered only when it is non-null.
     */
    private final BottomSheetBehavior sheetBehavior;
    private SheetListener sheetListener;
    private Runnable dismissCallback;
    /**
     * Palette last rendered into the legend, compared by reference in bind.
     */
    private SpeedTierPalette lastResult;
    // Set while the checkbox is updated from code so the change is not reported back.
    private boolean ignoreCheckChanges;

    /**
     * Selects the primary button's text, look and click action; recomputed on every visible bind.
     */
    private SpeedTestPhase phase = SpeedTestPhase.START;

    private enum SpeedTestPhase {
        START,
        RETEST,
        STOP
    }

    public SpeedTestSheet(View root, SpeedTestActions actions) {
        this.root = root;
        primaryButton = root.findViewById(R.id.speed_test_start);
        secondaryButton = root.findViewById(R.id.speed_test_run);
        tertiaryButton = root.findViewById(R.id.speed_test_force);
        checkBox = root.findViewById(R.id.speed_test_autoselect);
        progressBar = root.findViewById(R.id.speed_test_progress);
        statusText = root.findViewById(R.id.speed_test_text);
        detailText = root.findViewById(R.id.speed_test_detail);
        resultsPanel = root.findViewById(R.id.speed_test_quota);
        chipRow = root.findViewById(R.id.speed_test_quota_text);
        toggleView = root.findViewById(R.id.speed_test_arrow);
        View header = root.findViewById(R.id.speed_test_header);
        // Sheet mode needs a CoordinatorLayout child whose behavior is a BottomSheetBehavior,
        // because BottomSheetBehavior.from throws for any other view.
        CoordinatorLayout.LayoutParams params = root.getLayoutParams() instanceof CoordinatorLayout.LayoutParams ? (CoordinatorLayout.LayoutParams) root.getLayoutParams() : null;
        sheetBehavior = params != null && params.getBehavior() instanceof BottomSheetBehavior ? BottomSheetBehavior.from(root) : null;

        primaryButton.setOnClickListener(v -> onPrimaryClicked(actions, v));
        secondaryButton.setOnClickListener(v -> onSecondaryClicked(actions, v));
        tertiaryButton.setOnClickListener(v -> onTertiaryClicked(actions, v));
        checkBox.setOnCheckedChangeListener((cb, checked) -> onCheckChanged(actions, cb, checked));

        // Compact mode applies focus scaling to the controls and registers no header, arrow or
        // sheet callbacks.
        if (sheetBehavior == null) {
            View[] fixed = {primaryButton, secondaryButton, tertiaryButton, checkBox};
            for (View view : fixed) {
                FocusScaler.applyFocusScale(view);
            }
            return;
        }

        header.setOnClickListener(this::onToggleClicked);
        toggleView.setOnClickListener(this::onArrowClicked);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                notifySheetListener();
                runDismissCallback();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The arrow turns from 0° when collapsed to 180° when expanded, and an offset of
                // 0.5 gives 90°; negative offsets toward hidden are clamped to 0°.
                toggleView.setRotation(Math.max(0.0f, slideOffset) * 180.0f);
                // The dismiss callback runs on every slide frame as well as on every state change.
                runDismissCallback();
            }
        });
    }

    public void setDismissCallback(Runnable callback) {
        dismissCallback = callback;
    }

    public void setSheetListener(SheetListener listener) {
        sheetListener = listener;
        // Posted rather than called directly, so the first report reaches the new listener on a
        // later pass of the view's message queue.
        root.post(this::notifySheetListener);
    }

    public void collapse() {
        if (sheetBehavior != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public int getPeekHeight() {
        // A hidden panel takes no space.
        if (root.getVisibility() != View.VISIBLE) {
            return 0;
        }
        View parent = root.getParent() instanceof View ? (View) root.getParent() : null;
        int parentHeight = parent == null ? 0 : parent.getHeight();
        // Once the parent is measured, the result is the visible part from the sheet's top to the
        // parent's bottom; a parent 1000 high with the top at 820 gives 180.
        if (parentHeight > 0) {
            return Math.max(0, parentHeight - root.getTop());
        }
        return sheetBehavior == null ? root.getHeight() : sheetBehavior.getPeekHeight();
    }

    public boolean isExpanded() {
        return sheetBehavior != null
                && root.getVisibility() == View.VISIBLE
                && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void bind(SpeedTestSummary summary) {
        Context context = root.getContext();
        boolean wasVisible = root.getVisibility() == View.VISIBLE;
        root.setVisibility(summary.visible ? View.VISIBLE : View.GONE);
        // Showing or hiding the panel also runs the dismiss callback.
        if (wasVisible != summary.visible) {
            runDismissCallback();
        }
        if (!summary.visible) {
            return;
        }

        boolean running = summary.progress.active;
        boolean hasResult = summary.hasResults();
        // Read before any visibility changes, so focus can be moved to a shown button if the
        // focused control in compact mode is hidden.
        boolean oldCompactFocus = isWithoutSheet() && root.hasFocus();

        progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
        if (running) {
            // A max of at least 1 avoids a zero range, and progress counts finished servers;
            // server 3 of 5 shows 2 of 5.
            progressBar.setMax(Math.max(summary.progress.serverTotal, 1));
            progressBar.setProgressCompat(Math.max(summary.progress.serverIndex - 1, 0), true);
        }

        SpeedTestViewState viewState = SpeedTestViewState.forState(
                running,
                summary.progress.linkAttempt,
                hasResult,
                summary.testedCount,
                summary.validLink,
                summary.quotaTotal
        );
        updateStatus(context, summary, viewState);
        // A running test gives STOP; results plus a link give RETEST; anything else gives START.
        phase = running ? SpeedTestPhase.STOP : hasResult && summary.isLinked() ? SpeedTestPhase.RETEST : SpeedTestPhase.START;
        updatePrimaryButton(context);

        boolean showResults = !running && hasResult;
        // Compact mode hides the primary button while results are shown.
        primaryButton.setVisibility(isWithoutSheet() && showResults ? View.GONE : View.VISIBLE);
        resultsPanel.setVisibility(showResults ? View.VISIBLE : View.GONE);
        secondaryButton.setVisibility(summary.isLinked() ? View.GONE : View.VISIBLE);
        // Compact mode shows the checkbox only with results while idle; sheet mode shows it
        // whenever results exist, even during a run.
        checkBox.setVisibility(isWithoutSheet() ? (showResults ? View.VISIBLE : View.GONE) : (hasResult ? View.VISIBLE : View.GONE));
        if (isWithoutSheet()) {
            chipRow.setVisibility(showResults ? View.VISIBLE : View.GONE);
        }
        if (oldCompactFocus) {
            focusFirstButton();
        }

        // Compared by reference, so binding the same palette object skips rebuilding the legend.
        if (lastResult != summary.palette) {
            lastResult = summary.palette;
            populateRatings(context, summary.palette);
        }

        // The flag around setChecked stops onCheckChanged from passing a programmatic change back
        // to the actions.
        ignoreCheckChanges = true;
        checkBox.setChecked(summary.autoSelect);
        ignoreCheckChanges = false;
    }

    private boolean isWithoutSheet() {
        return sheetBehavior == null;
    }

    private void updateStatus(Context context, SpeedTestSummary summary, SpeedTestViewState state) {
        switch (state.state) {
            case PROGRESS:
                // Clamped to at least 1, so a run still at index 0 reads as the first server.
                int currentPosition = Math.max(summary.progress.serverIndex, 1);
                statusText.setText(context.getString(R.string.speed_test_in_progress,
                        TextFormatter.formatNumber(currentPosition),
                        TextFormatter.formatNumber(summary.progress.serverTotal)));
                break;
            case TESTED:
                statusText.setText(context.getString(R.string.speed_test_num_tested,
                        TextFormatter.formatNumber(summary.testedCount),
                        TextFormatter.formatNumber(summary.testedTotal)));
                break;
            default:
                statusText.setText(R.string.speed_test_begin);
                break;
        }

        String quotaUsed = TextFormatter.formatNumber(summary.quotaUsed);
        String quotaTotal = TextFormatter.formatNumber(summary.quotaTotal);
        String detail;
        switch (state.linkQuota) {
            // Reports the link attempt against a fixed total of 10.
            case LINK:
                detail = context.getString(R.string.speed_test_link_num,
                        TextFormatter.formatNumber(summary.progress.linkAttempt),
                        TextFormatter.formatNumber(10L));
                break;
            case VALID_QUOTA:
                detail = context.getString(R.string.speed_test_valid_quota, quotaUsed, quotaTotal);
                break;
            case VALID:
                detail = context.getString(R.string.speed_test_valid);
                break;
            case QUOTA_LEFT:
                detail = context.getString(R.string.speed_test_num_left, quotaUsed, quotaTotal);
                break;
            default:
                detail = null;
                break;
        }

        // A null detail hides the detail line entirely.
        detailText.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        detailText.setText(detail);
    }

    private void updatePrimaryButton(Context context) {
        boolean stopping = phase == SpeedTestPhase.STOP;
        primaryButton.setText(stopping ? R.string.generic_stop : phase == SpeedTestPhase.RETEST ? R.string.speed_test_rerun : R.string.speedtest_start);
        // Compact and sheet modes use separate backgrounds, each with its own stop variant.
        primaryButton.setBackgroundResource(isWithoutSheet()
                ? stopping ? R.drawable.bkg_speed_res_stop : R.drawable.bkg_speed_res
                : stopping ? R.drawable.bg_speed_test_pill_stop : R.drawable.bg_speed_test_pill);

        int textColor = androidx.core.content.ContextCompat.getColor(context, stopping ? R.color.red800 : R.color.primaryColor);
        primaryButton.setTextColor(textColor);
        int icon = stopping
                ? R.drawable.ic_speed_exit
                : phase == SpeedTestPhase.RETEST ? R.drawable.ic_speed_start : R.drawable.ic_play;
        primaryButton.setIconResource(icon);
        primaryButton.setIconTint(ColorStateList.valueOf(textColor));
    }

    private void focusFirstButton() {
        MaterialButton[] buttons = {primaryButton, secondaryButton, tertiaryButton};
        for (MaterialButton button : buttons) {
            // isShown requires the button and all its ancestors to be visible; the first button
            // that accepts focus wins.
            if (button.isShown() && button.requestFocus()) {
                return;
            }
        }
    }

    private void populateRatings(Context context, SpeedTierPalette palette) {
        ViewGroup row = chipRow;
        // Compact mode uses larger legend text.
        float textSize = isWithoutSheet() ? 13.0f : 11.0f;
        // The first child of the row is kept; only the generated labels are replaced.
        while (row.getChildCount() > 1) {
            row.removeViewAt(1);
        }

        // Indexed by SpeedTier ordinal, so this order must match the enum's declaration order, and
        // the enum must have no more than four tiers.
        int[] speedLabels = {R.string.speedtest_slow, R.string.speedtest_mid, R.string.speedtest_fast, R.string.speedtest_super_fast};
        int textColor = androidx.core.content.ContextCompat.getColor(context, R.color.white) ;
        for (SpeedTierPalette.SpeedTier tier : SpeedTierPalette.SpeedTier.values()) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Color.parseColor throws IllegalArgumentException when the palette returns a string
            // it cannot parse.
            dot.setColor(Color.parseColor(palette.colorFor(tier)));
            row.addView(createRatingLabel(context, textSize, context.getString(speedLabels[tier.ordinal()]), dot, 7, textColor));
        }

        int linkedColor = androidx.core.content.ContextCompat.getColor(context, R.color.red800);
        // After the tier dots come two fixed legend entries whose 12dp icons are tinted in the
        // same colour as their text.
        row.addView(createRatingLabel(context, textSize, context.getString(R.string.speed_test_cached), tintedDrawable(context, R.drawable.ic_done, linkedColor), 12, linkedColor));

        int ignoredColor = androidx.core.content.ContextCompat.getColor(context, R.color.gray50);
        row.addView(createRatingLabel(context, textSize, context.getString(R.string.speed_test_ignored), tintedDrawable(context, R.drawable.ic_store_bkg, ignoredColor), 12, ignoredColor));
    }

    private static TextView createRatingLabel(Context context,
                                              float textSp,
                                              CharSequence text,
                                              Drawable icon,
                                              int iconSize,
                                              int color) {
        TextView label = new TextView(context);
        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setText(text);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        label.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.suisse_intl_medium));

        // Converts dp to pixels; at density 2.0, 4dp padding becomes 8px and a 7dp icon becomes
        // 14px.
        float density = context.getResources().getDisplayMetrics().density;
        label.setCompoundDrawablePadding(Math.round(4.0f * density));
        if (icon != null) {
            // Bounds must be set here because setCompoundDrawablesRelative uses the drawable's
            // existing bounds.
            int size = Math.round(iconSize * density);
            icon.setBounds(0, 0, size, size);
        }
        label.setCompoundDrawablesRelative(icon, null, null, null);
        return label;
    }

    private static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        Drawable base = AppCompatResources.getDrawable(context, drawableRes);
        if (base == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same cached resource.
        Drawable tinted = androidx.core.graphics.drawable.DrawableCompat.wrap(base.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    private void onPrimaryClicked(SpeedTestActions actions, View view) {
        // During a run the primary button calls toggleSheet; RETEST starts a forced test and START
        // starts a normal one.
        if (phase == SpeedTestPhase.STOP) {
            actions.toggleSheet();
        } else if (phase == SpeedTestPhase.RETEST) {
            actions.startTest(true);
        } else {
            actions.startTest(false);
        }
    }

    private static void onSecondaryClicked(SpeedTestActions actions, View view) {
        actions.startTest(false);
    }

    private static void onTertiaryClicked(SpeedTestActions actions, View view) {
        actions.startTest(true);
    }

    private void onCheckChanged(SpeedTestActions actions, CompoundButton buttonView, boolean isChecked) {
        // Only user changes reach the actions; changes made in bind are suppressed by the flag.
        if (!ignoreCheckChanges) {
            actions.onAutoSelectChanged(isChecked);
        }
    }

    private void onToggleClicked(View view) {
        toggleSheet();
    }

    private void onArrowClicked(View view) {
        toggleSheet();
    }

    private void toggleSheet() {
        // Any state other than EXPANDED, including dragging or settling, moves to EXPANDED.
        sheetBehavior.setState(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_COLLAPSED
                : BottomSheetBehavior.STATE_EXPANDED);
    }

    private void runDismissCallback() {
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    private void notifySheetListener() {
        if (sheetListener != null) {
            // Reports expanded only when the panel is visible and the sheet is in STATE_EXPANDED.
            sheetListener.onExpandChanged(isExpanded());
        }
    }
}
