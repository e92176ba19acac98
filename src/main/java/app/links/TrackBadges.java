/*
 * Renders ReleaseTags tags as pill-shaped TextView badges in a FitRowLayout row. bind walks the
 * tags and reuses the badge children after the row's first child, or creates new ones when too few
 * exist. applyTag then sets each badge's text and colors from its tag kind. Leftover badges are
 * hidden rather than removed, so later binds can reuse them. dp converts the dp sizes used for the
 * badge layout to pixels.
 */
package app.links;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.FitRowLayout;

import java.util.List;

/**
 * Draws the {@link ReleaseTags} of a release as badges and reuses the badge
 * views
 *
 */
abstract class TrackBadges {

    /**
     * Shows exactly {@code tags} as badges inside {@code container}, reusing
     * existing badge views and hiding the extra ones
     * <p>Badge views are the children of {@code container} from index {@code
     * 1} onwards
     *
     * @param container a row where the badges are drawn
     * @param tags      the tags to render
     */
    static void bind(final FitRowLayout container, final List<ReleaseTags.Tag> tags) {
        final Context context = container.getContext();
        // children from index 1 are the reusable badge views
        final int badgeCapacity = container.getChildCount() - 1;
        for (int index = 0; index < tags.size(); index++) {
            final TextView badge;
            if (index < badgeCapacity) {
                // Badge i lives at child i + 1; a reused badge may have been hidden by an earlier,
                // longer bind, so it is made visible again.
                badge = (TextView) container.getChildAt(index + 1);
                badge.setVisibility(View.VISIBLE);
            } else {
                // New badges are appended, so they land after the existing ones and keep the child
                // i + 1 mapping.
                badge = createBadgeView(context);
                container.addView(badge);
            }
            applyTag(context, badge, tags.get(index));
        }
        // hide the badge views left over from a longer list
        for (int index = tags.size(); index < badgeCapacity; index++) {
            // Views are hidden, not removed: 5 badge views and 2 tags leave children 3 to 5 GONE
            // for reuse.
            container.getChildAt(index + 1).setVisibility(View.GONE);
        }
    }

    private static TextView createBadgeView(final Context context) {
        final TextView badge = new TextView(context);
        final ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badge.setLayoutParams(layout);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        final Typeface typeface = ResourcesCompat.getFont(context, R.font.rajdhani_semibold);
        badge.setTypeface(typeface);
        // a single line, cut off with an ellipsis when too long
        badge.setMaxLines(1);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setMaxWidth(dp(context, MAX_WIDTH_DP));
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setIncludeFontPadding(false);
        badge.setMinHeight(dp(context, 20));
        final int horizontalPadding = dp(context, 9);
        final int verticalPadding = dp(context, 2);
        badge.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Each badge gets its own GradientDrawable, which applyTag casts back and recolors on
        // every bind.
        final GradientDrawable background = new GradientDrawable();
        // A 999 dp radius exceeds any badge height, so both ends are fully round.
        background.setCornerRadius(dp(context, 999));
        badge.setBackground(background);
        return badge;
    }

    private static int dp(final Context context, final int dp) {
        // Scales by screen density and rounds, so 9 dp at density 2.75 is 24.75, giving 25 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Maximum badge width in dp
    private static final int MAX_WIDTH_DP = 140;

    private static int textColorRes(final ReleaseTags.TagKind kind) {
        switch (kind) {
            case HARDSUB:
                return R.color.chipHardsubText;
            case SOFTSUB:
                return R.color.chipSoftsubText;
            case DUB:
            case DUB_AUDIO:
                return R.color.chipDubText;
            case TECH:
                return R.color.chipTechText;
            case NEUTRAL:
                return R.color.chipNeutralText;
            default:
                // ORIGINAL and any kind not listed here use the original colors.
                return R.color.chipOriginalText;
        }
    }

    private static int backgroundColorRes(final ReleaseTags.TagKind kind) {
        switch (kind) {
            case HARDSUB:
                return R.color.chipHardsubBg;
            case SOFTSUB:
                return R.color.chipSoftsubBg;
            case DUB:
            case DUB_AUDIO:
                return R.color.chipDubBg;
            case TECH:
                return R.color.chipTechBg;
            case NEUTRAL:
                return R.color.chipNeutralBg;
            default:
                return R.color.chipOriginalBg;
        }
    }

    private static int labelRes(final ReleaseTags.TagKind kind) {
        switch (kind) {
            case HARDSUB:
                return R.string.tagHardSub;
            case SOFTSUB:
                return R.string.tagSoftSub;
            case DUB_AUDIO:
                return R.string.tagDubAudio;
            case DUB:
                return R.string.tagDub;
            default:
                // TECH and NEUTRAL also land here, but ReleaseTags.buildTags always gives those
                // tags a non-empty label, so this default text is used for them only when a label
                // is empty.
                return R.string.tagOriginal;
        }
    }

    private static void applyTag(final Context context, final TextView badge, final ReleaseTags.Tag tag) {
        // The text color is resolved first because the stroke below is derived from it.
        final int textColor = ContextCompat.getColor(context, textColorRes(tag.kind));
        final String text = tag.label.isEmpty() ? context.getString(labelRes(tag.kind)) : tag.label;
        badge.setText(text);
        badge.setTextColor(textColor);
        final GradientDrawable background = (GradientDrawable) badge.getBackground();
        background.setColor(ContextCompat.getColor(context, backgroundColorRes(tag.kind)));
        // The stroke keeps the text color's RGB and sets its alpha to 0x59, about 35% opacity, so
        // 0xFF3366CC becomes 0x593366CC.
        background.setStroke(dp(context, 1), (textColor & 0x00FFFFFF) | 0x59000000);
    }
}
