/*
 * Turns a suggestion response into a flat list of rows for a RecyclerView: an optional titles
 * header followed by one row per title, then a people header followed by a single row holding
 * every person card, or one message row when nothing is shown. Each populate call rebuilds the
 * whole list from the stored response and hands it to ListAdapter, whose DiffUtil callback matches
 * rows by their string key, so stable keys keep recycling and animations consistent. The section
 * mode chooses which sections are built, but only while both sections have results. Taps,
 * long-presses and the see-all action are forwarded to the Listener.
 */
package com.zenledor.android.feature.search;

import app.search.MetaFormatter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.Initials;
import app.ui2.TextStyler;
import app.util.TextFormatter;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.feature.home.SectionHeaderView;
import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Suggestion rows: a titles section and a people section.
final class SearchResultsAdapter extends ListAdapter<SearchResultsAdapter.Row, RecyclerView.ViewHolder> {
    // ── Section mode ────────────────────────────────────────────────────────
    // NORMAL shows everything, KEYWORDS only the titles, PEOPLE only the people.
    static final int MODE_NORMAL = 0;
    /**
     * Section modes are a separate range from the T_ view types below, so equal numbers, such as
     * MODE_PEOPLE and T_TITLES both being 2, never mix.
     */
    static final int MODE_KEYWORDS = 1;
    static final int MODE_PEOPLE = 2;
    /**
     * View types; with T_HEADER as 0 and T_PEOPLE as 1 declared further down, the five values 0 to
     * 4 are distinct, and onCreateViewHolder treats any value outside 0 to 3 as a message row.
     */
    private static final int T_TITLES = 2;
    private static final int T_TITLE = 3;
    private static final int T_EMPTY = 4;
    /**
     * Rows are the same item when their keys match, such as "h:titles", "people" or "t:" plus a
     * video id; contents are equal only when messageRes, the people list reference and the video
     * title all match. The titles header stores the total count in messageRes, so a changed total
     * rebinds it.
     */
    private static final DiffUtil.ItemCallback<Row> DIFF = new DiffUtil.ItemCallback<Row>() {
        @Override
        public boolean areItemsTheSame(Row a, Row b) {
            return a.key.equals(b.key);
        }

        @Override
        public boolean areContentsTheSame(Row a, Row b) {
            return a.messageRes == b.messageRes
                    && a.people == b.people
                    && Objects.equals(a.video == null ? null : a.video.getTitle(),
                    b.video == null ? null : b.video.getTitle());
        }
    };
    private final Listener listener;
    private final RequestManager glide;
    /**
     * Last response handed to populate, kept so setMode can rebuild the rows; null after clear or
     * showError.
     */
    private SuggestResponse suggestions;
    private int sectionMode = MODE_NORMAL;

    /**
     * Static accessor for the Glide request manager, used by TitleViewHolder to load posters.
     */
    static RequestManager glideOf(SearchResultsAdapter adapter) {
        return adapter.glide;
    }

    SearchResultsAdapter(Listener listener, RequestManager glide) {
        super(DIFF);
        this.listener = listener;
        this.glide = glide;
    }

    /**
     * Drops the stored response, so a later setMode rebuilds nothing, and submits a null list,
     * which empties the adapter.
     */
    void clear() {
        suggestions = null;
        submitList(null);
    }

    /**
     * True only when a response is stored and both its titles and its people lists are non-empty;
     * populate uses this to decide whether the section mode applies.
     */
    boolean hasResults() {
        return suggestions != null
                && !suggestions.titles().isEmpty()
                && !suggestions.people().isEmpty();
    }

    /**
     * Stores the mode and, when a response is held, rebuilds the rows at once; otherwise the mode
     * waits for the next populate.
     */
    void setMode(int mode) {
        sectionMode = mode;
        if (suggestions != null) {
            populate(suggestions);
        }
    }

    /**
     * Replaces every row with one message row keyed "error"; clearing the stored response keeps
     * setMode from rebuilding suggestions over it.
     */
    void showError() {
        suggestions = null;
        List<Row> rows = new ArrayList<>(1);
        rows.add(new Row(T_EMPTY, "error", null, null, R.string.search_error));
        submitList(rows);
    }

    // The whole result body: titles first, people below.
    void populate(SuggestResponse suggestions) {
        this.suggestions = suggestions;
        // The section mode only applies when both sections have results.
        int mode = hasResults() ? sectionMode : MODE_NORMAL;
        List<Row> rows = new ArrayList<>();
        if (!suggestions.titles().isEmpty() && mode != MODE_PEOPLE) {
            // The titles header carries suggestions.total() in the messageRes slot, which
            // HeaderViewHolder formats as the count.
            rows.add(new Row(T_TITLES, "h:titles", null, null, suggestions.total()));
            for (Video m : suggestions.titles()) {
                rows.add(new Row(T_TITLE, "t:" + m.getVideosId(), null, m, 0));
            }
        }
        if (!suggestions.people().isEmpty() && mode != MODE_KEYWORDS) {
            rows.add(new Row(T_HEADER, "h:people", null, null, 0));
            // All people go into one row, bound as a single strip of cards rather than one row per
            // person.
            rows.add(new Row(T_PEOPLE, "people", suggestions.people(), null, 0));
        }
        // Reached when both sections are empty or both are filtered out, so the list always has at
        // least one row.
        if (rows.isEmpty()) {
            rows.add(new Row(T_EMPTY, "note", null, null, R.string.search_no_results_marquee));
        }
        submitList(rows);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both header types share one layout whose root must be a SectionHeaderView, since
        // HeaderViewHolder casts the inflated view to it.
        if (viewType == T_HEADER || viewType == T_TITLES) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_search_header, parent, false));
        }
        if (viewType == T_PEOPLE) {
            return new PeopleViewHolder(inflater.inflate(R.layout.item_search_people, parent, false));
        }
        if (viewType == T_TITLE) {
            return new TitleViewHolder(inflater.inflate(R.layout.item_movie_search, parent, false));
        }
        // Any other type, that is the message rows, gets a plain holder; onBindViewHolder casts
        // its root view to TextView.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_empty, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = getItem(position);
        // Dispatch is by holder class rather than view type; the fallback treats messageRes as a
        // string resource id.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(row);
        } else if (holder instanceof PeopleViewHolder) {
            ((PeopleViewHolder) holder).bind(row.people);
        } else if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder) holder).bind(row.video);
        } else {
            ((TextView) holder.itemView).setText(row.messageRes);
        }
    }

    private static final int T_HEADER = 0;
    private static final int T_PEOPLE = 1;

    interface Listener {
        // A title row was long-pressed; receives the title.
        void onQueryClicked(String query);

        // A title row was tapped.
        void onVideoClicked(Video video);

        /** A person card was tapped. */
        void onPersonClicked(SuggestResponse.Person person);

        // The titles header's "see all" action was tapped.
        void onSeeAll();
    }

    /**
     * Only the fields its view type reads are set: people for the strip, video for a title row,
     * messageRes for message rows and for the titles header count; key identifies the row for
     * diffing.
     */
    static final class Row {
        final int viewType;
        final String key;
        @SuppressWarnings("rawtypes")
        final List people;
        final Video video;
        final int messageRes;

        @SuppressWarnings({"rawtypes", "SameParameterValue"})
        Row(int viewType, String key, List people, Video video, int messageRes) {
            this.viewType = viewType;
            this.key = key;
            this.people = people;
            this.video = video;
            this.messageRes = messageRes;
        }
    }

    // "People" header, or the titles header (carries the title total and a
    // "see all" action).
    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final SectionHeaderView header;

        HeaderViewHolder(View view) {
            super(view);
            header = (SectionHeaderView) view;
        }

        /**
         * T_HEADER gets the people icon and label with no action; every other row bound here is
         * the titles header, which gets the see-all action and its count text.
         */
        void bind(Row row) {
            if (row.viewType == T_HEADER) {
                header.setHeader(R.drawable.ic_uap_people_24, header.getContext().getString(R.string.search_section_people), null);
                return;
            }
            // Only the titles header carries the action.
            header.setHeader(
                    R.drawable.outline_expand_circle_up_24,
                    header.getContext().getString(R.string.search_see_all),
                    this::onSeeAllClick);
            ((TextView) header.findViewById(R.id.search_section_count))
                    .setText(header.getContext()
                            .getString(R.string.search_section_titles, TextFormatter.formatCount(row.messageRes)));
        }

        private void onSeeAllClick(View v) {
            listener.onSeeAll();
        }
    }

    // One strip of person cards.
    private final class PeopleViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;

        PeopleViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.search_people_container);
        }

        void bind(@SuppressWarnings("rawtypes") List people) {
            // Holders are recycled, so earlier cards are removed before the new ones are added; a
            // null list leaves the strip empty.
            container.removeAllViews();
            if (people == null) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            for (Object item : people) {
                SuggestResponse.Person person = (SuggestResponse.Person) item;
                // Inflated with attachToRoot false so the container's layout params apply, then
                // added explicitly below.
                View card = inflater.inflate(R.layout.item_search_person, container, false);
                TextStyler.applyStyle(
                        (TextView) card.findViewById(R.id.search_person_mark),
                        Initials.fromName(person.name));
                ((TextView) card.findViewById(R.id.search_person_name)).setText(person.name);
                card.setContentDescription(person.name);
                // The lambda captures this person, so each card reports its own entry.
                card.setOnClickListener(v -> onPersonClick(person, v));
                container.addView(card);
            }
        }

        private void onPersonClick(SuggestResponse.Person person, View v) {
            listener.onPersonClicked(person);
        }
    }

    // One movie/series row: a tap opens the title, a long-press hands its name
    // to the listener.
    private final class TitleViewHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView title;
        private final TextView subtitle;
        private Video video;

        TitleViewHolder(View view) {
            super(view);
            poster = view.findViewById(R.id.movie_search_poster);
            title = view.findViewById(R.id.movie_search_title);
            subtitle = view.findViewById(R.id.movie_search_subtitle);
            // Listeners are set once per holder and read the video field at click time, so they
            // follow whatever bind stored last.
            view.setOnClickListener(this::onItemClick);
            view.setOnLongClickListener(this::onItemLongClick);
        }

        void bind(Video video) {
            this.video = video;
            // A null video is still stored, which turns later taps and long-presses into no-ops.
            if (video == null) {
                return;
            }
            title.setText(video.getTitle());
            // MetaFormatter receives whether getIsTvseries equals "1", which selects between the
            // series and movies labels passed after release and rating.
            subtitle.setText(MetaFormatter.format(
                    "1".equals(video.getIsTvseries()),
                    video.getRelease(),
                    video.getimdbrating(),
                    subtitle.getContext().getString(R.string.tab_series),
                    subtitle.getContext().getString(R.string.tab_movies)));
            glideOf(SearchResultsAdapter.this).load(video.getPosterUrl()).centerCrop().into(poster);
        }

        private void onItemClick(View v) {
            if (video != null) {
                listener.onVideoClicked(video);
            }
        }

        // Hands the title's name to the listener when there is one.
        private boolean onItemLongClick(View v) {
            // Returning false leaves the long-press unconsumed when there is no title to hand
            // over.
            if (video == null || video.getTitle() == null) {
                return false;
            }
            listener.onQueryClicked(video.getTitle());
            return true;
        }
    }
}
