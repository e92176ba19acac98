package app.links;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenledor.android.R;
import com.zenledor.android.feature.speedtest.SpeedTestStatus;

/**
 * Renders a {@link SpeedTestStatus} (or its absence) into a {@link TextView} as a
 * tinted pill chip with a leading dot or icon. Owns the small shared drawables it
 * recolours per bind.
 */
final class SpeedStatusBinder {

    /**
     * Alphas are on the 0–255 scale that withAlpha writes into the top byte, so 31/255 is about
     * 0.12 and 153/255 is 0.60.
     */
    private static final int SPEED_CHIP_FILL_ALPHA = 31;           // ~12% fill
    private static final int SPEED_CHIP_BORDER_ALPHA = 102;        // ~40% border
    private static final int SPEED_CHIP_DASHED_BORDER_ALPHA = 153; // ~60% dashed border
    private static final int SPEED_CHIP_BORDER_DP = 1;
    private static final int SPEED_CHIP_DASH_DP = 3;
    private static final int SPEED_CHIP_GAP_DP = 2;
    /**
     * A radius larger than half the chip height gives fully rounded ends at any text size.
     */
    private static final int SPEED_CHIP_RADIUS_DP = 999;          // pill
    private static final int SPEED_ICON_SIZE_DP = 12;
    private static final int SPEED_DOT_SIZE_DP = 7;

    private final TextView textView;
    private final float density;
    /**
     * Both drawables are shared across binds and recoloured in place, so every bind path must
     * reset fill, stroke and colour.
     */
    private final GradientDrawable textBackground = new GradientDrawable();
    private final GradientDrawable dotDrawable = new GradientDrawable();
    private final int normalColor;        // down state
    private final int brokenColor;        // broken state
    private final int primaryColor;       // testing / renewing chip colour
    private final int borderColor;        // chip border in the down state
    private final Typeface normalTypeface;
    private final Typeface boldTypeface;

    SpeedStatusBinder(@NonNull TextView textView) {
        this.textView = textView;
        Context context = textView.getContext();
        this.density = context.getResources().getDisplayMetrics().density;
        this.primaryColor = ContextCompat.getColor(context, R.color.accent_primary);
        this.brokenColor = ContextCompat.getColor(context, R.color.text_broken);
        this.normalColor = ContextCompat.getColor(context, R.color.text_secondary);
        this.borderColor = ContextCompat.getColor(context, R.color.border_subtle);
        // Captured once so a non-bold bind can restore the original face after a bold one.
        this.normalTypeface = textView.getTypeface();
        this.boldTypeface = Typeface.create(normalTypeface, Typeface.BOLD);

        textBackground.setCornerRadius(toPx(SPEED_CHIP_RADIUS_DP));
        textView.setBackground(textBackground);

        dotDrawable.setShape(GradientDrawable.OVAL);
        int dotSize = Math.round(toPx(SPEED_DOT_SIZE_DP));
        dotDrawable.setSize(dotSize, dotSize);
        // setCompoundDrawablesRelative draws with the drawable's existing bounds, so without these
        // bounds the dot would have no size.
        dotDrawable.setBounds(0, 0, dotSize, dotSize);
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits, e.g. withAlpha(0xFF112233, 31) gives
     * 0x1F112233; alpha must be 0–255 or it spills past the top byte.
     */
    static int withAlpha(int argb, int alpha) {
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    private float toPx(float dp) {
        return dp * density;
    }

    private void setIcon(@DrawableRes int drawableRes, int tint) {
        Drawable drawable = AppCompatResources.getDrawable(textView.getContext(), drawableRes);
        if (drawable != null) {
            // mutate() keeps this tint from reaching other users of the same drawable resource;
            // wrap() lets DrawableCompat tint it.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, tint);
            int iconSize = Math.round(toPx(SPEED_ICON_SIZE_DP));
            drawable.setBounds(0, 0, iconSize, iconSize);
        }
        // A null drawable, when the resource fails to load, clears any previous start drawable.
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    private static int parseColorOrDefault(@Nullable String color) {
        // Null and unparseable colour strings both fall back to the same opaque colour.
        if (color == null) return 0xFFFF9800;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException ignored) {
            return 0xFFFF9800;
        }
    }

    /**
     * The measured chip colour for {@code status} (from {@code status.color}) —
     * exposed so {@link LinkViewHolder} can mirror it onto the badge square.
     * Returns {@code 0} when the status is not a measured value.
     */
    @ColorInt
    static int colorOf(@Nullable SpeedTestStatus status) {
        // 0 doubles as "no colour", so a measured colour that parses to fully transparent black
        // also reads as none to callers.
        return (status != null && status.type == SpeedTestStatus.StatusType.MEASURED)
                ? parseColorOrDefault(status.color) : 0;
    }

    /**
     * Styles {@code textView} as a chip: a translucent fill and outline of
     * {@code color} with the {@code content} text, an optional leading
     * {@code iconRes} drawable (tinted {@code color}), or a solid {@code color}
     * dot when {@code iconRes == 0}. {@code bold} picks the bold typeface and
     * {@code outlined} draws a dashed border instead of a solid one.
     */
    private void applyStyle(@ColorInt int color, @NonNull CharSequence content,
                                   boolean bold, boolean outlined, @DrawableRes int iconRes) {
        textView.setText(content);
        textView.setTextColor(color);
        textView.setTypeface(bold ? boldTypeface : normalTypeface);

        // Fill is set on every call because the background drawable is shared with earlier binds.
        textBackground.setColor(withAlpha(color, SPEED_CHIP_FILL_ALPHA));
        if (outlined) {
            // Width is rounded to whole pixels; dash and gap stay fractional, e.g. at density 2
            // the stroke is 2px with 6px dashes and 4px gaps.
            textBackground.setStroke(Math.round(toPx(SPEED_CHIP_BORDER_DP)),
                    withAlpha(color, SPEED_CHIP_DASHED_BORDER_ALPHA),
                    toPx(SPEED_CHIP_DASH_DP), toPx(SPEED_CHIP_GAP_DP));
        } else {
            // The two-argument setStroke also clears any dash left by an earlier outlined bind.
            textBackground.setStroke(Math.round(toPx(SPEED_CHIP_BORDER_DP)),
                    withAlpha(color, SPEED_CHIP_BORDER_ALPHA));
        }

        // An icon replaces the dot; the shared dot takes the chip colour otherwise.
        if (iconRes != 0) {
            setIcon(iconRes, color);
        } else {
            dotDrawable.setColor(color);
            textView.setCompoundDrawablesRelative(dotDrawable, null, null, null);
        }
    }

    /**
     * Binds {@code status} (or its absence) to the status view. A measured value
     * renders its label bold on a colour-coded chip; a broken link shows a dashed
     * chip with a warning icon and the optional detail; a down link shows a plain
     * bordered chip with an icon; testing and renewing show a bold primary chip.
     */
    void bind(@Nullable SpeedTestStatus status) {
        // Only hidden; the previous text and styling stay on the view until the next non-null
        // bind.
        if (status == null) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        Context context = textView.getContext();

        switch (status.type) {
            case MEASURED:
                applyStyle(parseColorOrDefault(status.color), status.label,
                        true, false, 0);
                break;
            case BROKEN:
                String detail = status.reason;
                String text = detail == null
                        ? context.getString(R.string.link_speed_unknown)
                        : context.getString(R.string.link_speed_unknown_bw, detail);
                applyStyle(brokenColor, text,
                        false, true, R.drawable.ic_warning);
                break;
            // Styled by hand but sets the same text, colour, typeface, fill, stroke and drawable
            // that applyStyle does, so nothing leaks from an earlier bind.
            case DOWN:
                textView.setText(R.string.broken);
                textView.setTextColor(normalColor);
                textView.setTypeface(normalTypeface);
                textBackground.setColor(Color.TRANSPARENT);
                textBackground.setStroke(Math.round(toPx(SPEED_CHIP_BORDER_DP)), borderColor);
                setIcon(R.drawable.ic_play_arrow, normalColor);
                break;
            // Any type not handled above that is not TESTING is labelled as renewing.
            default:
                int labelRes = status.type == SpeedTestStatus.StatusType.TESTING
                        ? R.string.speed_testing
                        : R.string.speed_renewing;
                applyStyle(primaryColor, context.getString(labelRes),
                        true, false, 0);
                break;
        }
    }
}
