/*
 * Turns a suggest response into the flat list of rows the suggestion list shows, in a fixed order:
 * one ALL row when there is any title or person, then a TITLE row for each video, then a PERSON
 * row for each person, each kept in response order. All row text comes from a SearchLabels
 * supplied by the caller. SearchResultsAdapter later reads each row's type, text and subtitle, and
 * the model attached to it.
 */
package com.zenledor.android.feature.tv.search;

import app.search.MetaFormatter;

import androidx.annotation.Nullable;

import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchItems {

    /**
     * Presentation model for suggestion list items.
     */
    public static final class SearchItem {
        /**
         * Decides how the row is colored and which listener method a click calls. An ALL row
         * carries neither video nor person, a TITLE row carries only video, and a PERSON row
         * carries only person.
         */
        public final SearchItemType type;
        public final String text;
        /**
         * Never null from buildItems. It is empty for the ALL row, which makes the adapter hide
         * the subtitle view.
         */
        public final String subtitle;
        @Nullable
        public final Video video;
        @Nullable
        public final SuggestResponse.Person person;

        SearchItem(
                SearchItemType type,
                String text,
                String subtitle,
                @Nullable Video video,
                @Nullable SuggestResponse.Person person) {
            this.type = type;
            this.text = text;
            this.subtitle = subtitle;
            this.video = video;
            this.person = person;
        }
    }

    public enum SearchItemType {
        ALL,
        TITLE,
        PERSON
    }

    /**
     * Supplies the display labels used when building the items.
     */
    public interface SearchLabels {
        String getActorLabel();

        String getSeriesLabel();

        String getMovieLabel();

        String getPersonLabel();

        /**
         * Receives the response's total count. The fragment's implementation falls back to a plain
         * label when the count is zero or below.
         */
        String getTotalLabel(int count);
    }

    /**
     * Builds a presentation-model list of {@link SearchItem}s
     * from a suggest response.
     */
    public static List<SearchItem> buildItems(
            SuggestResponse state,
            SearchLabels labels) {

        List<SearchItem> searchItems = new ArrayList<>();

        // When both lists are empty, the result is an empty list rather than a lone ALL row, so
        // the caller can read an empty list as no matches.
        if (!state.titles().isEmpty() || !state.people().isEmpty()) {
            // TOTAL item
            searchItems.add(
                    new SearchItem(
                            SearchItemType.ALL,
                            labels.getTotalLabel(state.total()),
                            "",
                            null,
                            null));
        }

        // TITLE items
        for (Video video : state.titles()) {
            String text = video.getTitle() != null ? video.getTitle() : "";
            // The series flag is compared with the string "1", so a null or any other value passes
            // false, along with both type labels.
            String subtitle = MetaFormatter.format(
                    "1".equals(video.getIsTvseries()),
                    video.getRelease(),
                    video.getimdbrating(),
                    labels.getSeriesLabel(),
                    labels.getMovieLabel()
            );

            searchItems.add(
                    new SearchItem(
                            SearchItemType.TITLE,
                            text,
                            subtitle,
                            video,
                            null));
        }

        // PERSON items
        for (SuggestResponse.Person person : state.people()) {
            String text = person.name != null ? person.name : "";
            String subtitle = person.isActor()
                    ? labels.getActorLabel()
                    : labels.getPersonLabel();

            searchItems.add(
                    new SearchItem(
                            SearchItemType.PERSON,
                            text,
                            subtitle,
                            null,
                            person));
        }
        return searchItems;
    }
}
