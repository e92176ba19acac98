/*
 * Fills the availability row's FitRowLayout with one inflated tag view per feature. The features
 * come from FeatureTags.buildFeatureTags, which uses the item's flags and its watched state. Each
 * bind rebuilds every tag view from scratch while keeping the container's first child from the
 * layout.
 */
package app.details.rows;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.details2.FeatureTags;
import app.details2.ItemDetails;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.FitRowLayout;

import java.util.List;

/** Availability row: keeps the first child and adds one tag view per feature. */
final class AvailabilityRow extends LayoutRow {

    AvailabilityRow(RowContext ctx) {
        super(ctx, R.layout.fragment_detailsvc_layout_buttons);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.AVAILABILITY;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        bindAvailability((AvailabilityHolder) holder, item);
    }

    @Override
    AvailabilityHolder newHolder(View itemView) {
        return new AvailabilityHolder(itemView);
    }

    public void bindAvailability(AvailabilityHolder h, SectionItem item) {
        ItemDetails d = item.data;

        // This keeps child 0 and drops the tags from the previous bind. For example, 4 children
        // (one fixed plus 3 tags) means 3 views are removed starting at index 1. The container
        // must hold at least its fixed child.
        h.container.removeViews(1, h.container.getChildCount() - 1);

        LayoutInflater inflater = LayoutInflater.from(h.itemView.getContext());

        List<FeatureTags.Feature> features = FeatureTags.buildFeatureTags(d.flags, item.extras.isWatched);

        for (FeatureTags.Feature tag : features) {
            // The view is inflated with the container as parent but not attached, so it gets the
            // container's layout params. It is added only after it is fully set up.
            TextView tagView = (TextView) inflater.inflate(
                    R.layout.fragment_detailsvc_layout_button_textview, h.container, false);

            int colorRes = R.color.foundation_12_primary;
            int iconRes;

            // QUALITY, DUBBED and SUBTITLE each get their own icon with the primary tint. Any
            // other feature falls to the info icon with the secondary tint.
            switch (tag) {
                case QUALITY:
                    iconRes = R.drawable.ic_available;
                    break;
                case DUBBED:
                    iconRes = R.drawable.ic_dubbed;
                    break;
                case SUBTITLE:
                    iconRes = R.drawable.ic_subtitles;
                    break;
                default:
                    iconRes = R.drawable.ic_info;
                    colorRes = R.color.foundation_12_secondary;
                    break;
            }

            // The label depends on both the tag and the item's flags. The context's getString is
            // passed in as the resolver.
            tagView.setText(FeatureTags.labelFor(tagView.getContext()::getString, tag, d.flags));
            tagView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
            // The chosen color is applied as a tint list on the start drawable set just above.
            TextViewCompat.setCompoundDrawableTintList(tagView, ColorStateList.valueOf(ContextCompat.getColor(tagView.getContext(), colorRes)));
            h.container.addView(tagView);
        }
    }

    // ---- ViewHolder ----

    static final class AvailabilityHolder extends RecyclerView.ViewHolder {
        final FitRowLayout container;

        AvailabilityHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.details_tags_container);
        }
    }
}
