package app.browse;

import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.e_2;

/**
 * Keeps the dialog and the value text view so the static handler can update that view.
 */
public final class YearSliderListener implements RangeSlider.b_2 {
    public final FilterDialogFragment owner;
    public final TextView valueView;

    public YearSliderListener(FilterDialogFragment owner, TextView valueView) {
        this.owner = owner;
        this.valueView = valueView;
    }

    @Override
    public void a(Object slider, float value, boolean fromUser) {
        e_2.a(this, slider, value, fromUser);
    }

    @Override
    public final void b(RangeSlider rangeSlider, float value, boolean fromUser) {
        // Every change goes to onYearRangeChanged, whether or not it came from the user. fromUser
        // is passed on unchanged.
        FilterDialogFragment.onYearRangeChanged(this.owner, this.valueView, rangeSlider, value, fromUser);
    }
}
