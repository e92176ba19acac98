/*
 * Shows an item's trimmed description, either collapsed to three lines with a label after an
 * ellipsis or in full with another label. Each holder carries its own state: text, expanded and
 * ellipsized. applyExpansion sets the text, and in the collapsed case it posts updateEllipsis to
 * run after layout, because truncation needs measured lines. Clicks toggle the state only after
 * updateEllipsis has found an overflow.
 */
package app.details.rows;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

/**
 * Synopsis row. The text is collapsed to three lines with an expand label;
 * clicking the text toggles between the collapsed and the expanded form.
 */
final class SynopsisRow extends LayoutRow {

    SynopsisRow(RowContext ctx) {
        super(ctx, R.layout.fragment_detailsvc_synopsis);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.SYNOPSIS;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        bindSynopsis((SynopsisHolder) holder, item);
    }

    @Override
    SynopsisHolder newHolder(View itemView) {
        SynopsisHolder holder = new SynopsisHolder(itemView);
        holder.textView.setOnClickListener(v -> onToggleClick(holder, v));
        return holder;
    }

    public void bindSynopsis(SynopsisHolder holder, SectionItem item) {
        String text = item.data.description.trim();
        // State resets only when the text changes, so rebinding the same description keeps the
        // reader's expanded choice.
        if (!text.equals(holder.text)) {
            holder.text = text;
            holder.expanded = false;
            holder.ellipsized = false;
        }
        applyExpansion(holder);
    }

    // ---- ViewHolder ----

    static final class SynopsisHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        String text = "";
        boolean expanded;
        boolean ellipsized;

        SynopsisHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.details_expand_description);
        }
    }


    // ---- Expansion logic ----

    private static void onToggleClick(SynopsisHolder holder, View v) {
        // ellipsized stays false for text that fits in three lines, so clicks on short
        // descriptions are ignored.
        if (holder.ellipsized) {
            holder.expanded = !holder.expanded;
            applyExpansion(holder);
        }
    }

    /** After collapsed text is laid out post-measurement, fix ellipsis position. */
    private static void ellipsizeDeferred(SynopsisHolder holder) {
        updateEllipsis(holder);
    }

    private static void applyExpansion(SynopsisHolder holder) {
        if (holder.expanded) {
            holder.textView.setMaxLines(Integer.MAX_VALUE);
            holder.textView.setText(buildEllipsizedText(holder.textView.getContext(),
                    holder.text, " ", R.string.details_synopsis_expanded));
        } else {
            holder.textView.setMaxLines(3);
            // Setting the plain text first lets the TextView lay it out with the three-line limit
            // before the deferred check measures it.
            holder.textView.setText(holder.text);
            // Layout hasn't been measured yet — schedule ellipsis check.
            holder.textView.post(() -> ellipsizeDeferred(holder));
        }
    }

    /** Truncates the collapsed text after layout and appends the expand label. */
    private static void updateEllipsis(SynopsisHolder holder) {
        Layout layout = holder.textView.getLayout();
        // The check does nothing if the holder was expanded in the meantime, if layout has not
        // happened yet, or if fewer than three lines are laid out.
        if (holder.expanded || layout == null || layout.getLineCount() < 3)
            return;

        // The text overflows if the third line (index 2) is ellipsized or more than three lines
        // were laid out.
        holder.ellipsized = layout.getEllipsisCount(2) > 0 || layout.getLineCount() > 3;
        if (!holder.ellipsized)
            return;

        Context ctx = holder.textView.getContext();
        String suffix = "\u2026 " + ctx.getString(R.string.details_synopsis_collapsed);
        Paint paint = holder.textView.getPaint();

        // The cut is made within the third line, from its start to the next newline or to the end
        // of the text.
        int lineStart = layout.getLineStart(2);
        int lineEnd = holder.text.indexOf('\n', lineStart);
        if (lineEnd < 0) lineEnd = holder.text.length();

        // Room is left for the suffix and two spaces. For example, width 600, suffix 120 and
        // spaces 10 leave 470 px. breakText then counts how many characters from lineStart fit in
        // that width.
        float maxWidth = layout.getWidth() - paint.measureText(suffix) - paint.measureText("  ");
        int charsFit = maxWidth <= 0 ? 0 : paint.breakText(holder.text, lineStart, lineEnd, true, maxWidth, null);

        // Everything before the third line is kept, plus the characters that fit. The result is
        // trimmed so no space sits before the ellipsis.
        String visible = holder.text.substring(0, lineStart + charsFit).trim();
        holder.textView.setText(buildEllipsizedText(ctx, visible, "\u2026 ", R.string.details_synopsis_collapsed));
    }

    // ---- Text building ----

    private static CharSequence buildEllipsizedText(Context ctx, String text,
                                                    String separator, int actionResId) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text).append(separator);
        // The color and bold spans cover only the appended label, starting right after the
        // separator.
        int start = ssb.length();
        ssb.append(ctx.getString(actionResId));

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(ctx, R.color.foundation_12_primary));
        ssb.setSpan(colorSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ssb.setSpan(boldSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }
}
