package com.zenledor.android.feature.tv.search;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that reports its whole drawing area as its focused rect, so focus
 * searches start from the bounds of the entire field.
 */
public class TvSearchField extends EditText {

    public TvSearchField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * TextView reports only the cursor area as its focused rect. Using the drawing rect makes
     * D-pad searches start from the whole field instead.
     */
    @Override
    public void getFocusedRect(Rect r) {
        getDrawingRect(r);
    }
}
