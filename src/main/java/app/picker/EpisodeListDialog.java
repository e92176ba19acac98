/*
 * Builds an episode picker inside a FocusOverlay as a scrollable vertical list of rows. Season
 * rows come first, and only when more than one season is available; episode rows from the view
 * state follow. Clicking any row dismisses the overlay and passes a SeekTarget to the callback: a
 * season row carries that season with episode id 0, and an episode row carries the media item's
 * season with that episode's id. The current season row and the selected episode row are
 * highlighted, and the selected episode row is given focus shortly after creation if the overlay
 * is still showing.
 */
package app.picker;

import app.details.SeasonTitles;
import app.playback.SeekTarget;
import app.focus.FocusScaler;
import app.links.MediaItem;
import app.ui.common.FocusOverlay;
import app.util.TextFormatter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksViewState;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

public abstract class EpisodeListDialog {

    public interface EpisodeSelectionCallback {
        void onSelected(@NonNull SeekTarget selection);
    }

    public static FocusOverlay create(
            @NonNull FragmentActivity context,
            @NonNull MediaItem mediaItem,
            @NonNull LinksViewState viewState,
            @NonNull List<SeasonRef> availableSeasons,
            @NonNull EpisodeSelectionCallback callback) {

        ScrollView content = new ScrollView(context);
        content.setVerticalScrollBarEnabled(false);
        // The scroll view itself is not focusable, so D-pad focus lands on the rows.
        content.setFocusable(false);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Turning off clipping lets rows enlarged by FocusScaler draw past the list bounds, and
        // the padding leaves room for them.
        list.setClipChildren(false);
        list.setClipToPadding(false);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.episode_list_padding);
        list.setPadding(padding, padding, padding, padding);
        content.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        FocusOverlay overlay = FocusOverlay.createWithMessage(
                context,
                R.drawable.ic_episode_dialog,
                context.getString(R.string.select_episode_option),
                content
        ).setMessageRes(R.string.please_select_episode_title);

        // Season rows are only offered when there is more than one season
        if (availableSeasons.size() > 1) {
            for (SeasonRef season : availableSeasons) {
                SeekTarget selection =
                        new SeekTarget(season.id, season.number, season.title, 0L);

                String label = SeasonTitles.getSeasonTitle(context, season);

                // The current season is highlighted by comparing its id with mediaItem.seasonId.
                addRow(
                        context,
                        list,
                        label,
                        season.id == mediaItem.seasonId,
                        overlay,
                        () -> notifySeason(callback, selection)
                );
            }
        }

        EpisodeDto selectedItem = viewState.getSelectedEpisode();
        View selectedRow = null;
        for (EpisodeDto episode : viewState.episodes) {
            // A null or blank title leaves only the numbered label; otherwise the trimmed title is
            // appended after " · ", so episode 3 titled " Pilot " ends with "· Pilot".
            String safeEpisodeTitle = episode.title == null
                    ? ""
                    : episode.title.trim();
            String label = context.getString(R.string.season_episode_title,
                    TextFormatter.formatNumber(episode.number))
                            + (safeEpisodeTitle.isEmpty() ? "" : " · " + safeEpisodeTitle);
            // Episode rows always target the media item's own season fields, whatever season rows
            // are shown above them.
            SeekTarget selection =
                    new SeekTarget(mediaItem.seasonId, mediaItem.seasonNumber, mediaItem.seasonTitle, episode.id);

            // Episodes are matched by id; if several share the selected id, the last one becomes
            // selectedRow.
            boolean active = selectedItem != null && selectedItem.id == episode.id;
            View row = addRow(
                    context,
                    list,
                    label,
                    active,
                    overlay,
                    () -> notifyEpisode(callback, selection)
            );

            if (active) {
                selectedRow = row;
            }
        }

        if (selectedRow != null) {
            // selectedRow is reassigned in the loop, so it is copied to a final local before the
            // lambda captures it.
            View focusTarget = selectedRow;
            FocusOverlay dialog = overlay;
            // Focus is requested 32 ms later through the scroll view's queue instead of during
            // construction, and focusIfShowing skips it if the overlay has been dismissed by then.
            content.postDelayed(() -> focusIfShowing(dialog, focusTarget), 32L);
        }

        return overlay;
    }

    private static void focusIfShowing(
            @NonNull FocusOverlay dialog,
            @NonNull View focusTarget) {
        if (dialog.isShowing()) {
            focusTarget.requestFocus();
        }
    }

    /**
     * Inflates one TextView row, highlights it when active, and wires its click to dismiss the
     * overlay and then run the action. The row is returned so the caller can focus it later.
     */
    @NonNull
    private static View addRow(
            @NonNull FragmentActivity context,
            @NonNull ViewGroup parent,
            @NonNull String label,
            boolean active,
            @NonNull FocusOverlay overlay,
            @NonNull Runnable action) {

        TextView row = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.item_episode_row, parent, false);
        row.setText(label);

        // Inactive rows keep the layout's default color and have no end icon; each row is freshly
        // inflated, so nothing has to be reset.
        if (active) {
            row.setTextColor(ContextCompat.getColor(context, R.color.selected_row_text));
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_row_selected, 0);
        }

        row.setOnClickListener(v -> runAndDismiss(overlay, action, v));

        FocusScaler.applyFocusScale(row);

        parent.addView(row);
        return row;
    }

    private static void notifySeason(
            @NonNull EpisodeSelectionCallback callback,
            @NonNull SeekTarget selection) {
        callback.onSelected(selection);
    }

    private static void notifyEpisode(
            @NonNull EpisodeSelectionCallback callback,
            @NonNull SeekTarget selection) {
        callback.onSelected(selection);
    }

    private static void runAndDismiss(
            @NonNull FocusOverlay overlay,
            @NonNull Runnable action,
            @NonNull View v) {
        // Dismissing first means the callback runs with the dialog already closed.
        overlay.dismiss();
        action.run();
    }
}
