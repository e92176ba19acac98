/*
 * Lays out its children in one row and shows only the leading ones that fit. onMeasure measures
 * each non-GONE child other than the counter at its natural width. It hands those widths, the gap
 * and the available width to SpanSplitter.split. The result's first field is how many leading
 * children to keep and its second the hidden count. The kept children, plus the "+N" counter when
 * something is hidden and showMore is set, go into visibleChildren. onLayout places that list from
 * the start edge, mirrored for RTL, and gives every other child an empty rect, while drawChild
 * draws only the listed views. Both therefore rely on state left by the last onMeasure.
 */
package com.zenledor.android.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import app.inbox.StyleableIds;

import com.zenledor.android.R;

// Single-line row that draws only the leading children whose measured widths fit its width,
// optionally collapsing the rest into a trailing "+N" counter.
public final class FitRowLayout extends ViewGroup {
  /**
   * Added as an ordinary child so it can be laid out and drawn, but kept out of the list of
   * measured children.
   */
  private final TextView moreView;
  /**
   * Attribute index 1, default true.
   */
  private final boolean showMore;
  /**
   * Rebuilt from scratch on every onMeasure and read by onLayout and drawChild.
   */
  private final List<View> visibleChildren = new ArrayList<>();

  /**
   * Pixels between neighbours; attribute index 0, default 4dp.
   */
  private int gap;

  public FitRowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray styled = context.obtainStyledAttributes(attrs, StyleableIds.FitRowLayout);
    gap = styled.getDimensionPixelSize(0, dp(4));
    showMore = styled.getBoolean(1, true);
    styled.recycle();

    moreView = new TextView(context);
    moreView.setBackgroundResource(R.drawable.bg_zenledor_tag);
    moreView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
    moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    moreView.setTypeface(ResourcesCompat.getFont(context, R.font.inter_semi_bold));
    moreView.setMaxLines(1);
    moreView.setGravity(Gravity.CENTER);
    moreView.setPadding(dp(7), dp(2), dp(7), dp(2));
    addView(moreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public void setGap(int gap) {
    this.gap = gap;
    // Triggers a new measure pass, since how many children fit depends on the gap.
    requestLayout();
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    return visibleChildren.contains(child) && super.drawChild(canvas, child, drawingTime);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int contentHeight = (bottom - top) - getPaddingTop() - getPaddingBottom();
    // Offset of the next child from the start edge, padding included.
    int next = rtl ? getPaddingRight() : paddingLeft;
    final int leftLimit = getPaddingLeft();
    final int rightLimit = (right - left) - getPaddingRight();
    final int contentWidth = rightLimit - leftLimit;

    // Collapse the children that are not shown.
    for (int index = 0; index < getChildCount(); index++) {
      final View child = getChildAt(index);
      // Gives hidden children empty bounds so no stale position from an earlier layout remains.
      if (!visibleChildren.contains(child)) child.layout(0, 0, 0, 0);
    }

    for (final View child : visibleChildren) {
      // Clamp each child to the width left in the row.
      final int available = Math.max(0, contentWidth - (next - (rtl ? getPaddingRight() : paddingLeft)));
      final int width = Math.min(child.getMeasuredWidth(), available);
      final int height = child.getMeasuredHeight();
      // Centres vertically; with content height 24 and a child 17 tall, integer division gives y =
      // paddingTop + 3.
      final int y = paddingTop + ((contentHeight - height) / 2);
      if (rtl) {
        // In RTL, next is measured from the right edge, so each child's right edge sits next
        // pixels in from it.
        final int end = (right - left) - next;
        child.layout(end - width, y, end, y + height);
      } else {
        child.layout(next, y, next + width, y + height);
      }
      next += width + gap;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    // With an UNSPECIFIED width there is no limit and maxWidth becomes Integer.MAX_VALUE.
    final boolean measuredWidthBounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
    final int maxWidth = measuredWidthBounded
      ? MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding
      : Integer.MAX_VALUE;
    // Children are measured without a width limit, so the widths handed to the splitter are their
    // natural widths.
    final int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    final List<View> measured = getVisibleChildren();
    final int[] widths = new int[measured.size()];

    for (int index = 0; index < measured.size(); index++) {
      final View child = measured.get(index);
      final LayoutParams params = child.getLayoutParams();
      child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
      widths[index] = child.getMeasuredWidth();
    }

    final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, LayoutParams.WRAP_CONTENT);
    final int fitGap = gap;
    // The callback gives the width taken by the "+N" counter for a hidden count.
    final SpanSplitter.SplitResult result = SpanSplitter.split(
      widths, fitGap, maxWidth, showMore
        ? (available) -> {
        setMoreText(available);
        moreView.measure(childWidthSpec, childHeightSpec);
        return moreView.getMeasuredWidth();
      }
        : this::getNegatedGap
    );

    visibleChildren.clear();
    int usedWidth = 0;
    int maxHeight = 0;
    for (int index = 0; index < result.first; index++) {
      final View child = measured.get(index);
      visibleChildren.add(child);
      // Sums widths with a gap between neighbours; widths 30 and 40 with gap 4 give 74.
      usedWidth += (index > 0 ? gap : 0) + child.getMeasuredWidth();
      maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
    }
    // The counter is added only when at least one child is hidden and showMore is set.
    if (result.second > 0 && showMore) {
      setMoreText(result.second);
      moreView.measure(childWidthSpec, childHeightSpec);
      visibleChildren.add(moreView);
      usedWidth += (result.first > 0 ? gap : 0) + moreView.getMeasuredWidth();
      maxHeight = Math.max(maxHeight, moreView.getMeasuredHeight());
    }

    // Clamps to the bounded width before adding the padding back and resolving against the spec.
    final int contentWidth = Math.min(usedWidth, maxWidth);
    setMeasuredDimension(
      resolveSize(contentWidth + horizontalPadding, widthMeasureSpec),
      resolveSize(maxHeight + verticalPadding, heightMeasureSpec)
    );
  }

  private int getNegatedGap(int available) {
    return -gap;
  }

  private void setMoreText(int hiddenCount) {
    final String moreText = "+" + hiddenCount;
    // Skips setText when the text is unchanged, so measuring the counter several times does not
    // keep resetting it.
    if (!moreText.contentEquals(moreView.getText())) moreView.setText(moreText);
  }

  private List<View> getVisibleChildren() {
    final List<View> children = new ArrayList<>(getChildCount());
    for (int index = 0; index < getChildCount(); index++) {
      final View child = getChildAt(index);
      // The counter and GONE children never count toward the fit.
      if (child == moreView || child.getVisibility() == GONE) continue;
      children.add(child);
    }
    return children;
  }

  private int dp(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }
}
