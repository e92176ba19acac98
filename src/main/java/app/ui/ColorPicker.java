/*
 * Binds a subtitle-style editor to its views. A seek bar and decrease/increase buttons set the
 * text size, and two swatch rows pick text and background colour indices from SubtitleStyleStore's
 * palettes. Every edit builds a new SubtitleStyle from the current one and goes through setValue,
 * which redraws the preview, label and controls and notifies the listener only when the style
 * really changed. updateValue pushes a style in from outside without any callback.
 */
package app.ui;

import app.player.SubtitleStyleStore;

import app.util.TextFormatter;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenledor.android.core.ui.SwatchRow;
import com.zenledor.android.R;

public final class ColorPicker {
    private final Listener listener;
    private final TextView preview;
    private final SeekBar seekBar;
    private final TextView valueLabel;
    private final SwatchRow firstRow;
    private final SwatchRow secondRow;
    /**
     * Rounded background behind the preview text, recoloured with the background colour on every
     * refresh.
     */
    private final GradientDrawable previewBackground = new GradientDrawable();
    private final boolean showLabel;
    /**
     * Holds the default style until an edit or updateValue replaces it.
     */
    private SubtitleStyleStore.SubtitleStyle value = SubtitleStyleStore.SubtitleStyle.defaultStyle();

    public interface Listener {
        void onValueChanged(SubtitleStyleStore.SubtitleStyle value);
    }

    public ColorPicker(View root, boolean showLabel, Listener listener) {
        this.listener = listener;
        this.showLabel = showLabel;
        preview = root.findViewById(R.id.color_picker_preview);
        seekBar = root.findViewById(R.id.color_picker_seek);
        valueLabel = root.findViewById(R.id.color_picker_value);
        firstRow = root.findViewById(R.id.color_picker_first_row);
        secondRow = root.findViewById(R.id.color_picker_second_row);
        valueLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);
        // A corner radius of 6 dp, converted to pixels with the screen density.
        previewBackground.setCornerRadius(root.getResources().getDisplayMetrics().density * 6f);
        preview.setBackground(previewBackground);

        ImageView previewIcon = root.findViewById(R.id.color_picker_preview_placeholder);
        ((RequestBuilder) Glide.with(previewIcon).load(R.drawable.ic_subtitle_placeholder).centerCrop()).into(previewIcon);

        // Seek bar progress 0..52 maps to text sizes 8..60
        seekBar.setMax(52);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled here. The setProgress calls made by refreshViews
                // arrive with fromUser false, so they never loop back into setValue; for example,
                // progress 12 gives size 20.
                if (fromUser) {
                    setValue(value.withTextSize(progress + 8));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        root.findViewById(R.id.color_picker_decrease).setOnClickListener(this::stepDown);
        root.findViewById(R.id.color_picker_increase).setOnClickListener(this::stepUp);

        firstRow.setColors(SubtitleStyleStore.TEXT_COLORS);
        secondRow.setColors(SubtitleStyleStore.BACKGROUND_COLORS);
        firstRow.setOnSwatch(this::selectFirstRow);
        secondRow.setOnSwatch(this::selectSecondRow);

        refreshViews();
    }

    private void setValue(SubtitleStyleStore.SubtitleStyle newValue) {
        // An equal style still refreshes the views but does not notify the listener.
        if (newValue.equals(value)) {
            refreshViews();
            return;
        }
        value = newValue;
        refreshViews();
        listener.onValueChanged(value);
    }

    /**
     * The buttons move the size by one from the current value, and the result goes through
     * setValue like a drag.
     */
    private void stepDown(View view) { setValue(value.withTextSize(value.textSize - 1)); }
    private void stepUp(View view) { setValue(value.withTextSize(value.textSize + 1)); }
    private void selectFirstRow(int index) { setValue(value.withTextColorIndex(index)); }
    private void selectSecondRow(int index) { setValue(value.withBackgroundIndex(index)); }

    private void refreshViews() {
        // Inverse of the offset of 8 used when dragging, so size 20 shows as progress 12.
        seekBar.setProgress(value.textSize - 8);
        seekBar.setContentDescription(seekBar.getContext().getString(R.string.subtitle_text_size_gesture, TextFormatter.format(value.textSize)));
        if (showLabel) valueLabel.setText(TextFormatter.format(value.textSize));
        // The preview text is capped so it fits the preview box
        preview.setTextSize(Math.min(value.textSize, 24));
        preview.setTextColor(value.getTextColor());
        previewBackground.setColor(value.getBackgroundColor());
        // The swatch rows highlight the indices stored in the style, so a colour changed through
        // updateValue shows as selected too.
        firstRow.setSelectedIndex(value.textColorIndex);
        secondRow.setSelectedIndex(value.backgroundColorIndex);
    }

    /**
     * Replaces the style and refreshes the views without calling the listener, so an external
     * value is shown without being echoed back.
     */
    public void updateValue(SubtitleStyleStore.SubtitleStyle newValue) { this.value = newValue; refreshViews(); }
    public SubtitleStyleStore.SubtitleStyle getValue() { return value; }
}
