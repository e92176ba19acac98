/*
 * Turns a DetailsResponse from the network into the ItemDetails model that the details screen
 * works with. toDetails copies each field, replacing null strings with "" and null lists with an
 * empty list, so later readers such as RowBuilder can call length(), trim() or isEmpty() without
 * null checks. Missing nested objects get defaults for scores, flags and votes, but trailer and ad
 * stay null. The private helpers join names into display text and build the cast list.
 */
package app.details2;

import com.zenledor.android.models.single_details.Country;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.network.model.details.DetailsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.player2.AdData;

public abstract class DetailsMapper {

    /**
     * Appends one CastMember per usable person, in source order, tagged with role. Entries that
     * are null, have an id of 0 or below, or have a null or blank name are skipped, and names are
     * stored trimmed. Nothing is de-duplicated, so someone listed in both directors and actors
     * appears once per role.
     */
    private static void addPeople(
            List<ItemDetails.CastMember> output,
            List<DetailsResponse.PersonDto> source,
            ItemDetails.CastMember.Role role
    ) {
        for (DetailsResponse.PersonDto person : source) {
            if (person == null || person.id <= 0L) continue;
            String name = person.name;
            if (name == null || name.trim().isEmpty()) continue;
            output.add(new ItemDetails.CastMember(person.id, person.name.trim(), role));
        }
    }

    /**
     * Shortens a view count for display by rounding down to the leading digit. A null or
     * non-numeric string, or one too large for an int, yields "0". Values up to 10 are returned as
     * they are, so "7" gives "7" and negatives are kept. Larger values: "57" gives "+50", "999"
     * gives "+900", "1234" gives "+1k" and "2500000" gives "+2m".
     */
    public static String formatCount(String raw) {
        int value;
        try {
            value = Integer.parseInt(raw.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return "0";
        }
        if (value <= 10) {
            return String.valueOf(value);
        }
        if (value < 100) {
            return "+" + value / 10 + "0";
        }
        if (value < 1_000) {
            return "+" + value / 100 + "00";
        }
        if (value < 1_000_000) {
            return "+" + value / 1_000 + "k";
        }
        return "+" + value / 1_000_000 + "m";
    }

    /**
     * Joins with " , " (space, comma, space), so ["A", "B"] gives "A , B" and an empty list gives
     * "".
     */
    private static String joinNames(List<String> names) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) text.append(" , ");
            text.append(names.get(i));
        }
        return text.toString();
    }

    private static String countryNames(List<Country> countries) {
        List<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.getName());
        }
        return joinNames(names);
    }

    /**
     * Unlike countryNames and genreNames, this drops null entries and blank names, and it trims
     * the names.
     */
    private static String personNames(List<DetailsResponse.PersonDto> people) {
        List<String> names = new ArrayList<>();
        for (DetailsResponse.PersonDto person : people) {
            if (person != null && person.name != null && !person.name.trim().isEmpty()) {
                names.add(person.name.trim());
            }
        }
        return joinNames(names);
    }

    private static String genreNames(List<Genre> genres) {
        List<String> names = new ArrayList<>();
        for (Genre genre : genres) {
            names.add(genre.getName());
        }
        return joinNames(names);
    }

    /**
     * Builds an ItemDetails from response, which must not be null. The type argument is stored
     * unchanged. Seasons are kept only when isTvSeries, called on the partly filled item, says it
     * is a series.
     */
    public static ItemDetails toDetails(String type, DetailsResponse response) {
        ItemDetails item = new ItemDetails();
        item.id = nonNull(response.videosId);
        item.type = type;
        item.title = nonNull(response.title);
        item.originalTitleText = nonNull(response.titleFa).trim();
        item.originalTitle = nonNull(response.titleOriginal).trim();
        item.backdropUrl = nonNull(response.backdropUrl);
        item.description = nonNull(response.description);
        item.poster = response.posterUrl;
        item.thumbnailUrl = response.thumbnailUrl;
        item.releaseYear = nonNull(response.release);
        item.ratingInfo = nonNull(response.imdbRating);
        item.runtimeText = nonNull(response.runtime);
        item.totalViews = nonNull(response.totalView);
        // This reads the already null-safe totalViews, so a missing count is shown as "0".
        item.formattedViews = formatCount(item.totalViews);
        item.countryCode = response.isPaid;
        item.isAdult = "true".equals(response.userBought);
        item.price = nonNull(response.price);
        item.downloadEnabled = "1".equals(response.enableDownload);
        item.showWatermark = "on".equals(response.watermark);
        item.watermarkLink = response.watermarkLink;
        item.genres = nonNullList(response.genres);
        item.countries = nonNullList(response.countries);
        item.genreNames = genreNames(item.genres);
        item.countriesText = countryNames(item.countries);
        // The share text and the title line's year read these three.
        item.shareReleaseDate = nonNull(response.releaseDate);
        item.shareOriginalTitle = item.originalTitle;
        item.shareDirectorNames = personNames(nonNullList(response.directors));
        // No ad is attached when the video URL is null or empty; the other ad fields may still be
        // null.
        item.ad = response.adVideo == null || response.adVideo.isEmpty()
                ? null
                : new AdData(nonNull(response.adId), response.adVideo, response.adLink, response.adButton, response.adText);
        item.seasons = item.isTvSeries() ? nonNullList(response.seasons) : Collections.emptyList();
        // A negative duration is stored as 0.
        item.runtime = Math.max(0, response.durationMin);
        item.releaseDateText = nonNull(response.releaseDate);
        item.rated = nonNull(response.rated);
        item.languages = nonNullList(response.languages);
        item.companies = nonNullList(response.companies);
        item.writers = nonNullList(response.writers);
        // A blank awards text becomes null rather than "", unlike most strings here.
        item.awards = response.awards == null || response.awards.trim().isEmpty()
                ? null
                : response.awards.trim();
        item.rating = response.top250Rank;
        // Directors come first in the cast, then actors.
        item.cast = peopleList(nonNullList(response.directors), nonNullList(response.actors));
        DetailsResponse.ScoresDto scores = response.scores;
        // Without scores, the scores get an empty IMDb score, 0 votes and null for the other two
        // values.
        item.scores = scores == null
                ? new ItemDetails.WatchProgress("", 0L, null, null)
                : new ItemDetails.WatchProgress(
                nonNull(scores.imdb),
                scores.imdbVotes,
                scores.metacritic,
                scores.rotten
        );
        // A trailer is created only when its URL is non-empty; a missing key becomes "".
        ItemDetails.Trailer trailer = null;
        DetailsResponse.TrailerDto remoteTrailer = response.trailer;
        if (remoteTrailer != null && remoteTrailer.url != null && !remoteTrailer.url.isEmpty()) {
            trailer = new ItemDetails.Trailer(nonNull(remoteTrailer.key), remoteTrailer.url);
        }
        item.trailer = trailer;
        DetailsResponse.AvailabilityDto availability = response.availability;
        // Without availability data all three language flags are false, but bestQuality is still
        // passed through.
        item.flags = availability == null
                ? new ItemDetails.ViewFlags(false, false, false, response.bestQuality)
                : new ItemDetails.ViewFlags(
                availability.dubbed,
                availability.softsub,
                availability.hardsub,
                response.bestQuality
        );
        DetailsResponse.LikesDto remoteLikes = response.likes;
        // Missing likes mean 0 likes, 0 dislikes and a null vote of the user's own.
        item.votes = remoteLikes == null
                ? new ItemDetails.SeasonCounts(0, 0, null)
                : new ItemDetails.SeasonCounts(remoteLikes.up, remoteLikes.down, remoteLikes.mine);
        item.playStatus = nonNull(response.playStatus);
        // A missing or malformed comment count becomes 0.
        item.commentsCount = parseIntOrZero(response.commentsNum);
        return item;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static List nonNullList(List value) {
        return value == null ? Collections.emptyList() : value;
    }

    /**
     * Null input, non-numeric input and values outside the int range all give 0; surrounding
     * whitespace is ignored.
     */
    private static int parseIntOrZero(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Presizes the list for every entry; people that are skipped just leave spare capacity.
     */
    private static List<ItemDetails.CastMember> peopleList(
            List<DetailsResponse.PersonDto> directors,
            List<DetailsResponse.PersonDto> actors
    ) {
        ArrayList<ItemDetails.CastMember> output =
                new ArrayList<>(directors.size() + actors.size());
        addPeople(output, directors, ItemDetails.CastMember.Role.DIRECTOR);
        addPeople(output, actors, ItemDetails.CastMember.Role.ACTOR);
        return output;
    }
}
