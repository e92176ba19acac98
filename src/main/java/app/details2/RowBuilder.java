/*
 * Turns the current item, its comments page and its view state into the ordered rows of the
 * details screen. Each row is a SectionItem that carries the same three objects plus a hash of the
 * values that row displays. A change to those values gives the row a different hash, while
 * unrelated changes leave it alone. The hero, title, actions and feedback rows always appear. The
 * other rows appear only when they have content, and the rows drawn from the page appear only once
 * a page exists.
 */
package app.details2;

import com.zenledor.android.models.single_details.Country;
import com.zenledor.android.models.single_details.Genre;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.details.rows.SectionItem;

public abstract class RowBuilder {

    /**
     * Every row shares the same details, page and state; only the type and the hash differ.
     */
    private static void addRow(
            List<SectionItem> output,
            SectionItem.SectionType type,
            int hash,
            ItemDetails details,
            DetailsPage page,
            ItemState state
    ) {
        output.add(new SectionItem(type, hash, details, page, state));
    }

    public static List<SectionItem> buildRows(ItemDetails details, DetailsPage page, ItemState state) {
        // Sized for the fifteen possible rows.
        ArrayList<SectionItem> rows = new ArrayList<>(15);

        addRow(
                rows,
                SectionItem.SectionType.HERO,
                Objects.hash(
                        details.backdropUrl,
                        details.poster,
                        details.title,
                        details.trailer == null ? null : details.trailer.thumbnail
                ),
                details,
                page,
                state
        );
        addRow(
                rows,
                SectionItem.SectionType.TITLE,
                Objects.hash(
                        details.title,
                        details.originalTitleText,
                        details.releaseYear,
                        details.runtime,
                        details.rated,
                        countriesHash(details)
                ),
                details,
                page,
                state
        );

        // The scores row needs at least one score, a rank or a vote. DetailsMapper never leaves
        // imdbScore null, so length() is called directly. With an empty IMDb score, no other
        // scores, no rank, 0 likes and 0 dislikes, the row is left out.
        if (details.scores.imdbScore.length() > 0
                || details.scores.metacriticScore != null
                || details.scores.rottenScore != null
                || details.rating != null
                || (details.votes.likes + details.votes.dislikes) > 0) {
            addRow(
                    rows,
                    SectionItem.SectionType.SCORES,
                    Objects.hash(
                            details.scores.imdbScore,
                            details.scores.imdbVotes,
                            details.scores.metacriticScore,
                            details.scores.rottenScore,
                            details.rating,
                            details.votes.likes,
                            details.votes.dislikes
                    ),
                    details,
                    page,
                    state
            );
        }

        // The genre row is built from genres, which holds Genre items.
        if (!details.genres.isEmpty()) {
            addRow(rows, SectionItem.SectionType.GENRES, genresHash(details), details, page, state);
        }

        addRow(
                rows,
                SectionItem.SectionType.ACTIONS,
                Objects.hash(
                        state.playState.kind,
                        state.isFavorite,
                        details.countryCode,
                        details.isAdult,
                        details.downloadEnabled
                ),
                details,
                page,
                state
        );

        // Feature tags come from the availability flags and from whether the item is watched; an
        // empty tag list means no availability row.
        List<FeatureTags.Feature> tags = FeatureTags.buildFeatureTags(
                details.flags,
                state.isWatched
        );
        if (!tags.isEmpty()) {
            addRow(
                    rows,
                    SectionItem.SectionType.AVAILABILITY,
                    Objects.hash(tags, details.flags.note),
                    details,
                    page,
                    state
            );
        }

        // A description made only of whitespace counts as empty.
        if (!details.description.trim().isEmpty()) {
            addRow(
                    rows,
                    SectionItem.SectionType.SYNOPSIS,
                    details.description.hashCode(),
                    details,
                    page,
                    state
            );
        }

        addRow(
                rows,
                SectionItem.SectionType.FEEDBACK,
                Objects.hash(
                        details.votes.likes,
                        details.votes.dislikes,
                        details.votes.myVote
                ),
                details,
                page,
                state
        );

        // The hash includes the held season's content hash, or 0 while no season is held, so a
        // change in that season's content changes this row.
        if (details.isTvSeries() && !details.seasons.isEmpty()) {
            addRow(
                    rows,
                    SectionItem.SectionType.EPISODES,
                    Objects.hash(
                            details.seasons.size(),
                            state.playState.episodeId,
                            state.seasons == null ? 0 : state.seasons.contentHash()
                    ),
                    details,
                    page,
                    state
            );
        }

        if (!details.cast.isEmpty()) {
            addRow(rows, SectionItem.SectionType.CAST, castHash(details), details, page, state);
        }

        List<DetailsInfo.InfoRow> infoRows = DetailsInfo.buildInfoRows(details);
        if (!infoRows.isEmpty()) {
            addRow(rows, SectionItem.SectionType.INFO, infoHash(infoRows), details, page, state);
        }

        // Until comments load, page is null and none of the page rows appear, not even the
        // comments row. Once a page exists the comments row is always present, even with no
        // comments.
        if (page != null) {
            if (!page.gallery.isEmpty()) {
                addRow(rows, SectionItem.SectionType.GALLERY, page.gallery.hashCode(), details, page, state);
            }
            addRow(
                    rows,
                    SectionItem.SectionType.COMMENTS,
                    Objects.hash(page.commentsCount, commentsHash(page)),
                    details,
                    page,
                    state
            );
            if (!page.recommendations.isEmpty()) {
                addRow(
                        rows,
                        SectionItem.SectionType.RECOMMENDATIONS,
                        listHash(page.recommendations),
                        details,
                        page,
                        state
                );
            }
            if (!page.similars.isEmpty()) {
                addRow(
                        rows,
                        SectionItem.SectionType.SIMILARS,
                        listHash(page.similars),
                        details,
                        page,
                        state
                );
            }
        }
        return rows;
    }

    /**
     * Combines entries the way List.hashCode does, 31 times the running value plus each entry's
     * hash, so order matters. For two comments with hashes a and b the result is 31 * (31 + a) +
     * b.
     */
    private static int commentsHash(DetailsPage page) {
        int hash = 1;
        for (DetailsPage.Comment comment : page.comments) {
            hash = 31 * hash + Objects.hash(
                    comment.userName,
                    comment.text,
                    comment.date,
                    comment.spoiler,
                    comment.rating
            );
        }
        return hash;
    }

    /**
     * A null country hashes like a null name instead of throwing.
     */
    private static int countriesHash(ItemDetails details) {
        int hash = 1;
        for (Country country : details.countries) {
            hash = 31 * hash + Objects.hashCode(country == null ? null : country.getName());
        }
        return hash;
    }

    /**
     * Uses the genre id and the name, in list order.
     */
    private static int genresHash(ItemDetails details) {
        int hash = 1;
        for (Genre genre : details.genres) {
            hash = 31 * hash + Objects.hash(genre.getGenreId(), genre.getName());
        }
        return hash;
    }

    /**
     * The role is included, so a person listed as both director and actor contributes twice.
     */
    private static int castHash(ItemDetails details) {
        int hash = 1;
        for (ItemDetails.CastMember member : details.cast) {
            hash = 31 * hash + Objects.hash(
                    member.personId,
                    member.name,
                    member.role
            );
        }
        return hash;
    }

    /**
     * Delegates to List.hashCode, so the result depends on the elements' own hashCode and on their
     * order.
     */
    private static int listHash(List<?> values) {
        return values.hashCode();
    }

    /**
     * Each info row contributes its type and value, in order.
     */
    private static int infoHash(List<DetailsInfo.InfoRow> rows) {
        int hash = 1;
        for (DetailsInfo.InfoRow row : rows) {
            hash = 31 * hash + Objects.hash(row.type, row.value);
        }
        return hash;
    }
}
