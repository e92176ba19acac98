package app.links;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.FitRowLayout;
import com.zenledor.android.feature.speedtest.SpeedTestStatus;

import java.util.List;

/**
 * Binds a {@link StreamItem} into a link row view.
 *
 * <p>Holds the row's view references; {@link #bind(StreamItem)} rewrites every
 * widget from the item, so the same holder can be re-bound.
 */
public final class LinkViewHolder {

    private final View rowView;
    private final TextView titleView;
    private final FitRowLayout tagLayout;
    private final TextView summaryView;
    private final TextView startPositionView;
    private final TextView serverView;
    private final View badgeView;
    private final View divider;
    private final TextView actionView;

    private final SpeedStatusBinder statusBinder;

    private final float density;
    private final GradientDrawable rowBackground = new GradientDrawable();
    private final GradientDrawable badgeBackground = new GradientDrawable();
    private final GradientDrawable buttonBackground = new GradientDrawable();
    private final int activeStroke;
    private final int inactiveStroke;
    private final int brokenStroke;

    /**
     * Binds one row: title, visible tags, summary line (hidden when blank), server
     * line, the start-position line (shown only when {@code item.hasSubs}), the
     * divider, the status chip, the action label, and finally the row state.
     *
     * @param item the item to bind
     */
    public void bind(@NonNull StreamItem item) {
        LinkItem link = item.link;
        Context context = rowView.getContext();

        // An empty resolution label shows the not-set text instead of a blank title.
        titleView.setText(link.resolution.isEmpty()
                ? context.getString(R.string.not_set) : link.resolution);

        // Tags are built once: badges show everything but tech and neutral tags, and the summary
        // shows only those two kinds.
        List<ReleaseTags.Tag> tags = ReleaseTags.buildTags(link);
        TrackBadges.bind(tagLayout, LinkFormatter.filterVisibleTags(tags));

        String summary = LinkFormatter.buildSummary(link, tags);
        summaryView.setText(summary);
        // Hidden when every summary part was empty, so no blank line takes space.
        summaryView.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);

        // An empty country name falls back to the server-id-only string.
        serverView.setText(link.countryName.isEmpty()
                ? context.getString(R.string.server_id, String.valueOf(link.serverId))
                : context.getString(R.string.server_id_country,
                String.valueOf(link.serverId), link.countryName));

        // The start-position line appears only with hasSubs; a position of 0 or below reads as
        // starting from the beginning.
        startPositionView.setVisibility(item.hasSubs ? View.VISIBLE : View.GONE);
        if (item.hasSubs) {
            startPositionView.setText(item.position > 0
                    ? context.getString(R.string.start_at, LinkFormatter.formatDuration(item.position))
                    : context.getString(R.string.start_from_beginning));
        }

        divider.setVisibility(item.isDubbed ? View.VISIBLE : View.GONE);

        statusBinder.bind(item.result);

        // Visibility and text are both set each bind because the holder is re-bound with other
        // items.
        actionView.setVisibility(item.relativeTime == null ? View.GONE : View.VISIBLE);
        if (item.relativeTime != null) {
            actionView.setText(item.relativeTime.toDisplayString(context));
        }

        // Runs last so the row stroke, alpha and badge match the status just bound.
        updateState(item);
    }

    /**
     * Applies the row state. A <b>broken</b> row gets a thick dashed stroke and is
     * dimmed; any other row gets a solid stroke (active when {@code item.hasSubs},
     * neutral otherwise) at full opacity. Also shows and colours the badge square
     * with the measured colour, hiding it when there is none.
     */
    private void updateState(@NonNull StreamItem item) {
        boolean broken = item.result != null && item.result.type == SpeedTestStatus.StatusType.BROKEN;

        if (broken) {
            // Broken rows get 1.5dp dashed strokes with 5dp dashes and 3dp gaps, e.g. 3px, 10px
            // and 6px at density 2.
            rowBackground.setStroke(Math.round(1.5f * density), brokenStroke,
                    5f * density, 3f * density);
        } else {
            // Never thinner than 1px, even when density rounds to 0.
            rowBackground.setStroke(Math.max(1, Math.round(density)),
                    item.hasSubs ? activeStroke : inactiveStroke);
        }
        // Reset to full opacity for non-broken rows, since a reused holder may have been dimmed.
        rowView.setAlpha(broken ? 0.72f : 1f);

        int badgeColor = SpeedStatusBinder.colorOf(item.result);
        // The badge mirrors only measured colours; colorOf returns 0 for everything else.
        badgeView.setVisibility(badgeColor == 0 ? View.GONE : View.VISIBLE);
        if (badgeColor != 0) {
            badgeBackground.setColor(badgeColor);
        }
    }

    /**
     * Resolves widget references from {@code itemView} and sets up the row, badge
     * and action-button backgrounds.
     */
    public LinkViewHolder(@NonNull View itemView) {
        Context context = itemView.getContext();
        rowView = itemView.findViewById(R.id.item);
        badgeView = itemView.findViewById(R.id.badge);
        titleView = itemView.findViewById(R.id.title);
        tagLayout = itemView.findViewById(R.id.tag_layout);
        summaryView = itemView.findViewById(R.id.codec);
        serverView = itemView.findViewById(R.id.size);
        startPositionView = itemView.findViewById(R.id.server_id);
        divider = itemView.findViewById(R.id.line_divider);

        density = context.getResources().getDisplayMetrics().density;

        int primary = ContextCompat.getColor(context, R.color.accent_primary);
        // Alpha 140 of 255 is about 55% of the accent colour.
        activeStroke = SpeedStatusBinder.withAlpha(primary, 140);
        brokenStroke = SpeedStatusBinder.withAlpha(
                ContextCompat.getColor(context, R.color.text_broken), 140);
        inactiveStroke = ContextCompat.getColor(context, R.color.border_subtle);

        rowBackground.setColor(ContextCompat.getColor(context, R.color.surface_elevated));
        rowBackground.setCornerRadius(20 * density);
        rowView.setBackground(rowBackground);

        badgeBackground.setCornerRadius(3 * density);
        badgeView.setBackground(badgeBackground);

        // The binder installs its own chip background on this view.
        statusBinder = new SpeedStatusBinder(itemView.findViewById(R.id.quality));

        actionView = itemView.findViewById(R.id.sub_link);
        buttonBackground.setCornerRadius(999 * density);
        // Alphas 31 and 102 match the status chip's fill and border, so the action button reads as
        // the same kind of chip.
        buttonBackground.setColor(SpeedStatusBinder.withAlpha(primary, 31));
        buttonBackground.setStroke(Math.max(1, Math.round(density)),
                SpeedStatusBinder.withAlpha(primary, 102));
        actionView.setBackground(buttonBackground);
        actionView.setTextColor(primary);
    }
}
