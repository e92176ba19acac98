/*
 * Binds the title row. It shows the title and loads the poster with Glide, making the poster
 * clickable only when its URL is not a placeholder. It also shows the original title and up to
 * three metadata lines built by host.availabilityStore. Each empty line is hidden, and the whole
 * info container is hidden when all three lines are empty.
 */
package app.details.rows;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.details2.DetailsFormatter;
import app.details2.ItemDetails;

import com.zenledor.android.R;
import com.zenledor.android.feature.details.gallery.PosterSources;

/** Title row with poster, original title and metadata lines. */
final class TitleRow extends LayoutRow {

    TitleRow(RowContext ctx) {
        super(ctx, R.layout.fragment_detailsvc_top_desc);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.TITLE;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem item) {
        bindTitle((TitleHolder) holder, item);
    }

    @Override
    TitleHolder newHolder(View itemView) {
        return new TitleHolder(itemView);
    }

    public void bindTitle(TitleHolder h, SectionItem item) {
        ItemDetails d = item.data;
        h.title.setText(d.title);

        // A color placeholder shows until the poster loads.
        host.imageLoader
                .load(d.poster)
                .centerCrop()
                .placeholder(R.color.pos_fallback)
                .into(h.poster);

        // The poster is set up as clickable or not depending on whether the poster URL is a
        // placeholder.
        ImageBinder.bindClickableImage(h.poster, "details_poster",
                !PosterSources.isPlaceholder(d.poster),
                this::onPosterClick);

        // The original title is shown only when it is non-empty and differs from the main title.
        boolean hasOriginal = !d.originalTitleText.isEmpty() && !d.originalTitleText.equals(d.title);
        h.subtitle.setText(d.originalTitleText);
        h.subtitle.setVisibility(hasOriginal ? View.VISIBLE : View.GONE);

        DetailsFormatter.Metadata meta = host.availabilityStore.buildMetadata(d);

        // Year and runtime are joined into one line. For example, "2019" with "" gives "2019", and
        // "2019" with "2h" gives "2019 · 2h".
        String summary = joinNonEmpty(meta.year, meta.runtime);
        h.summary.setText(summary);
        h.summary.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);

        h.detailsLine.setText(meta.certificate);
        h.detailsLine.setVisibility(meta.certificate.isEmpty() ? View.GONE : View.VISIBLE);

        h.footerLine.setText(meta.country);
        h.footerLine.setVisibility(meta.country.isEmpty() ? View.GONE : View.VISIBLE);

        // The container hides only when the summary, certificate and country are all empty.
        boolean hasAnyInfo = !summary.isEmpty() || !meta.certificate.isEmpty() || !meta.country.isEmpty();
        h.infoContainer.setVisibility(hasAnyInfo ? View.VISIBLE : View.GONE);
    }

    private void onPosterClick(View v) {
        // The POSTER kind is passed along with the clicked view as the anchor.
        host.callbacks.onPosterClick(ImageKind.POSTER, v);
    }

    /** Join two strings with " · " separator, skipping empty ones. */
    private static String joinNonEmpty(String a, String b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " \u00B7 " + b;
    }

    // ---- ViewHolder ----

    static final class TitleHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final TextView subtitle;
        final View infoContainer;
        final TextView summary;
        final TextView detailsLine;
        final TextView footerLine;

        TitleHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.detailsvc_poster);
            title = itemView.findViewById(R.id.details_title);
            subtitle = itemView.findViewById(R.id.details_subtitle);
            infoContainer = itemView.findViewById(R.id.details_info_container);
            summary = itemView.findViewById(R.id.details_info_summary);
            detailsLine = itemView.findViewById(R.id.details_info_links);
            footerLine = itemView.findViewById(R.id.details_info_gener);
        }
    }
}
