/*
 * Shows a download-arrow icon with a red count badge in its top-end corner and opens the downloads
 * screen on click. The constructor builds both child views in code, reads the icon tint and
 * padding from styled attributes, and hides the whole button when the downloads entitlement is
 * off. On attach it subscribes once to the download manager's new-count LiveData, tied to the
 * hosting Activity's lifecycle rather than to this view. Each emitted value passes through
 * updateCount into setCount, which shows or hides the badge. The Activity is found by unwrapping
 * the context, both for the click intent and as the lifecycle owner.
 */
package com.zenledor.android.core.ui;

import entitlements.Entitlements;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.LifecycleOwner;

import app.inbox.StyleableIds;

import container.AppContainer;

import com.zenledor.android.R;
import com.zenledor.android.feature.downloads.DownloadsActivity;

// Button that opens the downloads screen and shows a count badge. It hides itself when
// the downloads feature is not enabled.
public final class DownloadsButton extends FrameLayout {
  private final TextView countView;
  /**
   * Guards against adding a second observer when the view is detached and attached again; the
   * observer lives as long as the Activity's lifecycle.
   */
  private boolean subscribed;

  public DownloadsButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray styled = context.obtainStyledAttributes(attrs, StyleableIds.DownloadsButton);
    // Attribute index 0 is the icon tint, defaulting to text_primary; index 1 is the icon padding,
    // defaulting to 8dp.
    final int iconTint = styled.getColor(0, ResourcesCompat.getColor(getResources(), R.color.text_primary, null));
    final int padding = styled.getDimensionPixelSize(1, dp(8));
    styled.recycle();

    final ImageView icon = new ImageView(context);
    icon.setImageResource(R.drawable.ic_arrow_down);
    icon.setPadding(padding, padding, padding, padding);
    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(iconTint));
    addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    final int badgeOnColor = ResourcesCompat.getColor(getResources(), R.color.on_color, null);
    countView = new TextView(context);
    countView.setTextColor(badgeOnColor);
    countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    countView.setTypeface(ResourcesCompat.getFont(context, R.font.inter_semi_bold));
    countView.setGravity(Gravity.CENTER);
    countView.setIncludeFontPadding(false);
    countView.setMaxLines(1);
    // A minimum width equal to the 15dp height keeps one-digit counts from producing a pill
    // narrower than it is tall.
    countView.setMinWidth(dp(15));
    countView.setPadding(dp(3), 0, dp(3), 0);
    final GradientDrawable pill = new GradientDrawable();
    pill.setCornerRadius(dp(8));
    pill.setColor(ResourcesCompat.getColor(getResources(), R.color.red_cherry, null));
    countView.setBackground(pill);
    countView.setVisibility(GONE);
    addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(15), Gravity.TOP | Gravity.END));

    setClickable(true);
    setFocusable(true);
    setContentDescription(context.getString(R.string.accessibility_downloads));
    final TypedValue touchFeedback = new TypedValue();
    // Resolves the theme's borderless selectable background into a drawable, used as the
    // foreground for touch feedback.
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, touchFeedback, true);
    setForeground(ResourcesCompat.getDrawable(getResources(), touchFeedback.resourceId, context.getTheme()));
    setOnClickListener(view -> {
      // The intent is started from the unwrapped Activity when one exists, otherwise from the
      // view's own context.
      final Context activity = findActivity(getContext());
      activity.startActivity(DownloadsActivity.createIntent(activity));
    });

    // Skipped in edit mode so layout previews do not reach AppContainer.
    if (!isInEditMode() && !isDownloadsEnabled()) setVisibility(GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    final Context activity = findActivity(getContext());
    // Observation needs the Activity to be a LifecycleOwner; otherwise the badge keeps its initial
    // GONE state.
    if (!subscribed && !isInEditMode() && isDownloadsEnabled() && activity instanceof LifecycleOwner) {
      subscribed = true;
      AppContainer.getInstance().getDownloadManager().getNewCountLiveData()
          .observe((LifecycleOwner) activity, value -> updateCount(value));
    }
  }

  public void setCount(int count) {
    countView.setVisibility(count > 0 ? VISIBLE : GONE);
    // Example: 150 shows "99+", 7 shows "7", and 0 or a negative count hides the badge.
    countView.setText(count > 99 ? "99+" : String.valueOf(count));
  }

  private void updateCount(Integer count) {
    // A null emission counts as 0 and hides the badge.
    setCount(count == null ? 0 : count);
  }

  private static boolean isDownloadsEnabled() {
    return AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS);
  }

  // Unwraps the context to its Activity, falling back to the given context.
  private static Context findActivity(Context context) {
    Context current = context;
    // Stops at the first Activity or at the first context that is not a wrapper.
    while (current instanceof ContextWrapper && !(current instanceof Activity)) {
      current = ((ContextWrapper) current).getBaseContext();
    }
    return current instanceof Activity ? current : context;
  }

  private int dp(int dp) {
    // Converts dp to whole pixels; 8dp at density 2.75 gives 22 px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }
}
