/*
 * Adapts a RangeSlider change to FilterDialogFragment.onYearRangeChanged, passing the owner dialog
 * and the TextView to update along with the slider, the value and the fromUser flag unchanged.
 */
package app.browse;

import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;

public final class YearSliderListener implements RangeSlider.OnChangeListener {
    public final FilterDialogFragment owner;
    public final TextView valueView;

    public YearSliderListener(FilterDialogFragment owner, TextView valueView) {
        this.owner = owner;
        this.valueView = valueView;
    }

    @Override
    public final void onValueChange(RangeSlider rangeSlider, float value, boolean fromUser) {
        FilterDialogFragment.onYearRangeChanged(this.owner, this.valueView, rangeSlider, value, fromUser);
    }
}
