/*
 * Draws a grouped bar chart with one slot per day, a clicks bar and a purchases bar in each.
 * setDays replaces the day list and asks for a redraw, and onDraw lays out the slots from it. Each
 * series is scaled against its own maximum, so the two bar heights in a slot are not comparable
 * with each other. The baseline is drawn first and always. Slots run right to left when the layout
 * direction is RTL.
 */
package com.zenledor.android.feature.affiliate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;
import com.zenledor.android.network.model.affiliate.AffiliateSummaryDto;

import java.util.ArrayList;
import java.util.List;

public class AffiliateChartView extends View {

    private final Paint clicksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint purchasesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    /**
     * Two density-independent pixels; drawBar also uses it as the minimum drawn bar height.
     */
    private final float cornerRadius;
    private final List<AffiliateSummaryDto.Day> days = new ArrayList<>();

    public AffiliateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clicksPaint.setColor(ContextCompat.getColor(context, R.color.primary));
        purchasesPaint.setColor(ContextCompat.getColor(context, R.color.gold));
        axisPaint.setColor(ContextCompat.getColor(context, R.color.lineFaint));
        axisPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        cornerRadius = 2f * getResources().getDisplayMetrics().density;
    }

    /**
     * A null list clears the chart rather than failing; either way the view redraws.
     */
    public void setDays(List<AffiliateSummaryDto.Day> values) {
        days.clear();
        if (values != null) {
            days.addAll(values);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float chartWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float chartHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float baseline = getPaddingTop() + chartHeight;
        canvas.drawLine(getPaddingLeft(), baseline, getPaddingLeft() + chartWidth, baseline, axisPaint);
        // The baseline is already drawn, so an empty or zero-sized chart still shows the axis
        // line.
        if (days.isEmpty() || chartWidth <= 0 || chartHeight <= 0) {
            return;
        }

        // Starting at 1 keeps the height divisions below from dividing by zero; a day with zero
        // clicks then gets height 0, and drawBar skips it.
        int maxClicks = 1;
        int maxPurchases = 1;
        for (AffiliateSummaryDto.Day day : days) {
            maxClicks = Math.max(maxClicks, day.clicks);
            maxPurchases = Math.max(maxPurchases, day.purchases);
        }

        // Example: 300 px of width and 10 days give 30 px slots and 10.8 px bars, so the two bars
        // fill 21.6 px around the slot centre.
        float groupWidth = chartWidth / days.size();
        float barWidth = Math.max(1f, groupWidth * 0.36f);
        boolean RTL = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        for (int i = 0; i < days.size(); i++) {
            AffiliateSummaryDto.Day day = days.get(i);
            // In RTL, day 0 takes the rightmost slot: its left edge is paddingLeft + chartWidth -
            // groupWidth.
            float slot = RTL
                    ? getPaddingLeft() + chartWidth - (i + 1) * groupWidth
                    : getPaddingLeft() + i * groupWidth;
            // Clicks bar sits left of the slot centre, purchases bar right of it
            float center = slot + groupWidth / 2f;
            float singleBarLeft = center - barWidth;
            // The product is a float, so there is no integer truncation: chartHeight 200, 5 clicks
            // and a max of 10 give a 100 px bar.
            drawBar(canvas, singleBarLeft, barWidth, baseline, chartHeight * day.clicks / maxClicks, clicksPaint);
            drawBar(canvas, center, barWidth, baseline, chartHeight * day.purchases / maxPurchases, purchasesPaint);
        }
    }

    private void drawBar(
            Canvas canvas,
            float left,
            float width,
            float baseline,
            float height,
            Paint paint
    ) {
        if (height <= 0) {
            return;
        }
        // A short but non-zero bar is raised to cornerRadius so its rounded corners still fit; the
        // bottom always stays on the baseline.
        float top = baseline - Math.max(height, cornerRadius);
        barRect.set(left, top, left + width, baseline);
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint);
    }

}
