/*
 * Builds the renderer list handed to RowAdapter, one renderer per section type. List order sets
 * each renderer's index, which RowAdapter uses as its view type. The two PosterRows are told apart
 * by the section type passed in.
 */
package app.details.rows;

import java.util.Arrays;
import java.util.List;

public abstract class RowFactory {
    public static List createRows(RowContext ctx) {
        return Arrays.asList(
                new HeroRow(ctx),
                new TitleRow(ctx),
                new ScoresRow(ctx),
                new GenreRow(ctx),
                new ActionsRow(ctx),
                new AvailabilityRow(ctx),
                new SynopsisRow(ctx),
                new FeedbackRow(ctx),
                new EpisodeSectionAdapter(ctx),
                new CastRow(ctx),
                new InfoRow(ctx),
                new GalleryRow(ctx),
                new CommentsRow(ctx),
                new PosterRow(ctx, SectionItem.SectionType.RECOMMENDATIONS),
                new PosterRow(ctx, SectionItem.SectionType.SIMILARS)
        );
    }
}
