/*
 * Builds the main app header from the view_main_header layout: a replaceable identity view,
 * notification and search buttons, and a count badge. setIdentity swaps the identity view in place
 * and tracks the current one. setTitle builds a text title and swaps it in the same way. setMode
 * and setOverlayProgress set the background: either none, or brown_walnut at an alpha taken from a
 * 0–1 progress. observeBadge feeds LiveData counts into the badge, which hides for null or
 * non-positive values.
 */
package com.zenledor.android.core.ui;

import app.util.TextFormatter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.zenledor.android.R;

public final class MainHeader extends LinearLayout {
  public enum HeaderMode {
    SOLID, OVERLAY
  }

  private final TextView badgeView;
  /**
   * Not final because setIdentity replaces it; holding the current view lets the next replacement
   * find its position.
   */
  private View identityView;

  public MainHeader(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    final int padding = getResources().getDimensionPixelSize(R.dimen.main_header_padding_h);
    setPadding(padding, 0, padding, 0);
    setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.main_header_min_height));

    LayoutInflater.from(context).inflate(R.layout.view_main_header, this);

    identityView = findViewById(R.id.mainHeaderIdentity);
    // INVISIBLE, unlike GONE, keeps the identity view's space in the row.
    if (getResources().getBoolean(R.bool.header_identity_hidden)) identityView.setVisibility(INVISIBLE);
    badgeView = findViewById(R.id.mainHeaderBadge);
    // SOLID clears the background; OVERLAY starts transparent and is faded in
    // by callers via setOverlayProgress().
    setMode(HeaderMode.SOLID);
  }

  // Replaces the identity view, inserting the new one at the old one's position.
  public void setIdentity(View identity) {
    final int index = indexOfChild(identityView);
    removeView(identityView);
    // indexOfChild returns -1 when the old view is not a child, and the max turns that into an
    // insert at the front.
    addView(identity, Math.max(0, index));
    identityView = identity;
  }

  public void setMode(HeaderMode mode) {
    if (mode == HeaderMode.SOLID) {
      setBackground(null);
    } else {
      // Overlay starts at progress 0, that is, alpha 0 and fully transparent.
      setOverlayProgress(0f);
    }
  }

  // Sets the background alpha from the progress, clamped to [0, 1].
  public void setOverlayProgress(float progress) {
    final float clamped = Math.max(0f, Math.min(1f, progress));
    // Example: progress 0.5 gives 127.5, which rounds to alpha 128; progress 1.4 clamps to 1 and
    // gives 255.
    final int alpha = Math.round(clamped * 255f);
    final int color = ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.brown_walnut), alpha);
    setBackgroundColor(color);
  }

  public void setOnNotifications(Runnable listener) {
    final View button = findViewById(R.id.mainHeaderNotifications);
    // Each call replaces the button's previous click listener.
    button.setOnClickListener(view -> listener.run());
  }

  public void setOnSearch(Runnable listener) {
    final View button = findViewById(R.id.mainHeaderSearch);
    button.setOnClickListener(view -> listener.run());
  }

  // Replaces the identity view with an inflated title.
  public void setTitle(int titleRes) {
    // Inflated with this as the parent for its layout params but not attached; setIdentity adds
    // it.
    final TextView title = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_main_header_title, this, false);
    title.setText(titleRes);
    setIdentity(title);
  }

  // Shows the count from liveData in the badge.
  public void observeBadge(LiveData liveData, LifecycleOwner lifecycleOwner) {
    // Each emitted value must be an Integer or null, since it is cast before reaching updateBadge.
    liveData.observe(lifecycleOwner, state -> updateBadge((Integer) state));
  }

  private void updateBadge(Integer count) {
    // Null, zero and negative counts hide the badge.
    if (count == null || count <= 0) {
      badgeView.setVisibility(GONE);
    } else {
      // Counts above 9 are shown as "9+".
      badgeView.setText(count > 9 ? TextFormatter.formatNumber(9) + "+" : TextFormatter.formatNumber(count));
      badgeView.setVisibility(VISIBLE);
    }
  }

}
