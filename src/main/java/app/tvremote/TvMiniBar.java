/*
 * Pins a compact now-playing bar to the bottom of an activity's content FrameLayout and fills it
 * from the shared controller state. Tapping the bar opens TvControlPanel, and its button sends a
 * play/pause toggle. attach finds the container, builds the bar and observes state with the
 * activity lifecycle; onStateChanged shows or hides the bar. updateLayout runs on state changes,
 * inset changes, the first post, every global layout of the container and refresh. It lifts the
 * bar above the system bars and host spacing, sets an anchor view's bottom margin through
 * ViewMarginCalc, and pads scrollable children so content can scroll clear of the bar.
 */
package app.tvremote;

import app.network.ApiCallback;
import app.network.LoadError;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvReport;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public final class TvMiniBar {

    /**
     * Every hook has a default, so a host overrides only what it needs. A null container means
     * android.R.id.content, and a null anchor means the container's first child.
     */
    public interface TvMiniBarHost {
        default FrameLayout getContainer() { return null; }
        default View getAnchorView() { return null; }
        default int getStartInset() { return 0; }
        default int getBottomSpacing() { return 0; }
        default boolean isPanelVisible() { return true; }
    }

    private final AppCompatActivity context;
    private final TvMiniBarHost host;
    private final View root;
    private final TextView titleText;
    private final TextView statusText;
    private final ImageButton toggleButton;
    private TvReport report;
    /**
     * Bottom system-bar inset in pixels, cached from the inset listener and refreshed from the
     * root window insets in updateLayout.
     */
    private int bottomInset;

    private TvMiniBar(AppCompatActivity context, TvMiniBarHost host, FrameLayout container) {
        this.context = context;
        this.host = host;
        // Inflated without attaching so addView below can apply bottom gravity and the fixed
        // height.
        root = LayoutInflater.from(context).inflate(R.layout.view_tv_mini_bar, container, false);
        titleText = root.findViewById(R.id.tv_mini_title);
        statusText = root.findViewById(R.id.tv_mini_status);
        toggleButton = root.findViewById(R.id.tv_mini_toggle);

        int edgeSpacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_lg);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.media_mini_bar_height),
                Gravity.BOTTOM);
        params.setMarginStart(edgeSpacing);
        params.setMarginEnd(edgeSpacing);
        container.addView(root, params);

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    .bottom;
            updateLayout(root.getVisibility() == View.VISIBLE);
            return insets;
        });
        // Posting runs once the bar is attached, when root window insets can be read.
        root.post(() -> updateLayout(root.getVisibility() == View.VISIBLE));
        // Reruns on every layout of the container. Each write in updateLayout is guarded by a
        // comparison, so once the values settle a layout pass writes nothing and requests no
        // further layout.
        container.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                updateLayout(root.getVisibility() == View.VISIBLE));

        root.setOnClickListener(v -> TvControlPanel.show(context));
        toggleButton.setOnClickListener(v -> sendToggle());
    }

    /**
     * Returns null when the chosen container is not a FrameLayout, so callers must handle a
     * missing bar.
     */
    public static TvMiniBar attach(AppCompatActivity context, TvMiniBarHost host) {
        View contentView = host.getContainer();
        if (contentView == null) {
            contentView = context.findViewById(android.R.id.content);
        }
        if (!(contentView instanceof FrameLayout)) {
            return null;
        }

        TvMiniBar bar = new TvMiniBar(context, host, (FrameLayout) contentView);
        // Lifecycle-bound observe, so unlike the panel's observeForever no manual removal is
        // needed.
        AppContainer.getInstance().getTvRemoteController().getStateLiveData()
                .observe(context, bar::onStateChanged);
        return bar;
    }

    private void onStateChanged(TvRemoteState state) {
        // The bar shows only for a ready state. Otherwise the report is cleared, which makes
        // sendToggle do nothing.
        boolean shouldShow = state != null && state.isReady();
        report = shouldShow ? state.report : null;

        if (report != null) {
            titleText.setText(TvReportFormatter.formatDevice(
                    context.getString(R.string.tv_remote_device_prefix), report));
            statusText.setText(TvReportFormatter.titleOf(report));
            toggleButton.setImageResource(TvReportFormatter.isPaused(report)
                    ? R.drawable.ic_play : R.drawable.ic_pause);
        }

        // Visibility is written only when it changes.
        if (shouldShow != (root.getVisibility() == View.VISIBLE)) {
            root.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
        updateLayout(shouldShow);
    }

    private void updateLayout(boolean visible) {
        // Current root insets win over the cached value; when they are null, the value cached by
        // the listener is kept.
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(context.getWindow().getDecorView());
        if (windowInsets != null) {
            bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                    .bottom;
        }

        int gap = context.getResources().getDimensionPixelSize(R.dimen.spacing_xs);
        int barHeight = context.getResources().getDimensionPixelSize(R.dimen.media_mini_bar_height);
        int footPx = host.getBottomSpacing();

        ViewGroup.MarginLayoutParams barParams =
                (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // For example, an inset of 48, a gap of 4 and no host spacing give a bottom margin of 52
        // pixels.
        int wantBottom = bottomInset + gap + footPx;
        // The start margin adds the host's start inset to the edge spacing; the end margin stays
        // as set in the constructor.
        int wantStart = context.getResources().getDimensionPixelSize(R.dimen.spacing_lg)
                + host.getStartInset();
        if (barParams.bottomMargin != wantBottom || barParams.getMarginStart() != wantStart) {
            barParams.bottomMargin = wantBottom;
            barParams.setMarginStart(wantStart);
            root.setLayoutParams(barParams);
        }

        // Without a host anchor, the container's first child is used unless that child is the bar
        // itself.
        View anchor = host.getAnchorView();
        if (anchor == null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent.getChildCount() > 0 && parent.getChildAt(0) != root) {
                anchor = parent.getChildAt(0);
            }
        }
        if (anchor != null && anchor.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams anchorParams =
                    (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
            // overlayMargin is nonzero only when the bar is visible and the panel is not: bar
            // height plus twice the gap, plus the inset when host spacing is 0. For example, 56 +
            // 8 + 48 = 112.
            int wantAnchorBottom = ViewMarginCalc.overlayMargin(visible, host.isPanelVisible(),
                    barHeight, gap, footPx, bottomInset);
            if (anchorParams.bottomMargin != wantAnchorBottom) {
                anchorParams.bottomMargin = wantAnchorBottom;
                anchor.setLayoutParams(anchorParams);
            }
        }

        // Scroll padding is applied only while the panel is visible; otherwise the anchor margin
        // above makes room.
        if (host.isPanelVisible()) {
            applyPaddingBelow((ViewGroup) root.getParent());
        }
    }

    /**
     * Only vertical RecyclerViews, ScrollViews and NestedScrollViews with clipToPadding off
     * qualify, because only then does content scroll through the added bottom padding instead of
     * being cut short.
     */
    private static boolean isScrollable(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            return !rv.getClipToPadding()
                    && rv.getLayoutManager() != null
                    && rv.getLayoutManager().canScrollVertically();
        }
        return (view instanceof NestedScrollView
                || view instanceof ScrollView)
                && !((ViewGroup) view).getClipToPadding();
    }

    private void applyPaddingBelow(ViewGroup container) {
        // The panelVisible argument is fixed to true here. A hidden bar gives 0, restoring the
        // original padding; a visible one gives bar height plus gap plus the inset when host
        // spacing is 0, e.g. 56 + 4 + 48 = 108.
        int extra = ViewMarginCalc.bottomBarMargin(root.getVisibility() == View.VISIBLE, true,
                context.getResources().getDimensionPixelSize(R.dimen.media_mini_bar_height),
                context.getResources().getDimensionPixelSize(R.dimen.spacing_xs),
                host.getBottomSpacing(),
                bottomInset);
        padChildren(container, extra);
    }

    private void padChildren(ViewGroup parent, int extra) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == root) continue;

            if (isScrollable(child)) {
                // tag holds {original padding, last applied padding}
                Object tag = child.getTag(R.id.tv_mini_bar_pad_base);
                int[] pair = tag instanceof int[] ? (int[]) tag : null;
                // Padding that differs from the last value written here was changed elsewhere, so
                // it becomes the new base. For example, a base of 16 with extra 108 writes 124; a
                // later pass with extra 0 writes 16 again.
                if (pair == null || child.getPaddingBottom() != pair[1]) {
                    pair = new int[] { child.getPaddingBottom(), child.getPaddingBottom() };
                    child.setTag(R.id.tv_mini_bar_pad_base, pair);
                }
                int want = pair[0] + extra;
                if (child.getPaddingBottom() != want) {
                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                            child.getPaddingRight(), want);
                    pair[1] = want;
                }
            } else if (child instanceof ViewGroup) {
                padChildren((ViewGroup) child, extra);
            }
        }
    }

    /**
     * Lets the host reapply layout after its spacing, anchor or panel visibility changes.
     */
    public void refresh() {
        updateLayout(root.getVisibility() == View.VISIBLE);
    }

    /**
     * Uses the same pattern as the panel: push the predicted report, then send the command, with a
     * toast on failure.
     */
    private void sendToggle() {
        if (report == null) {
            return;
        }
        TvReport updated = TvPlaybackHelper.applyControl(report, "toggle", null);
        AppContainer.getInstance().getTvRemoteController().updateReport(updated);
        AppContainer.getInstance().getTvRemoteController().sendRemoteControl(
                "toggle", null, new ApiCallback<TvControlResponse>() {
                    @Override
                    public void onSuccess(TvControlResponse body) {
                    }

                    @Override
                    public void onError(LoadError error) {
                        if (context.isFinishing()) {
                            return;
                        }
                        String message = error.getMessage();
                        new ToastHelper(context).showError(
                                message == null || message.isEmpty()
                                        ? context.getString(R.string.tv_remote_command_error)
                                        : message);
                    }
                });
    }
}
