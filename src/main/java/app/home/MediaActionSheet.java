/*
 * Builds labels and a bottom sheet of actions for one EpisodeProgress. describe and formatSubtitle
 * produce the text lines, and getTypeTitleRes picks the play row's caption. show inflates the
 * sheet with three rows and wires each one to dismiss the sheet before calling its
 * MediaActionListener method. showFromFragment adapts that listener to a details navigation and
 * two caller-supplied Runnables.
 */
package app.home;

import app.deeplink.Navigator;
import app.ui2.TextDrawables;
import app.util.TextFormatter;
import app.watch.EpisodeProgress;
import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenledor.android.R;

public abstract class MediaActionSheet {
    public static String describe(Context context, EpisodeProgress episode) {
        // A season/episode label needs type "series" and both numbers positive. A series at season
        // 2, episode 0 falls back to the movie string.
        if (hasSeasonEpisode(episode)) {
            return context.getString(
                    R.string.media_action_season_episode,
                    TextFormatter.formatNumber(episode.season),
                    TextFormatter.formatNumber(episode.episode));
        }
        return context.getString(R.string.media_action_movie);
    }

    public static String formatSubtitle(TimeFormatter formatter, EpisodeProgress episode) {
        String remaining = formatter.formatRemaining(episode.position, episode.duration);
        if (!hasSeasonEpisode(episode)) {
            return remaining;
        }
        String label = formatter.formatRange(episode.season, episode.episode);
        // Example: label "S2 · E5" with an empty remaining part returns the label alone; otherwise
        // the two parts are joined by a middle dot.
        return remaining.isEmpty() ? label : label + " \u00b7 " + remaining;
    }

    private static boolean hasSeasonEpisode(EpisodeProgress episode) {
        return "series".equals(episode.type)
                && episode.season > 0 && episode.episode > 0;
    }

    public static int getTypeTitleRes(EpisodeProgress episode) {
        return "series".equals(episode.type)
                ? R.string.media_action_series_added
                : R.string.media_action_movie_added;
    }

    public static void show(Activity activity, EpisodeProgress episode, MediaActionListener listener) {
        BottomSheetDialogBuilder sheet = BottomSheetDialogBuilder
                .create(activity, episode.title != null ? episode.title : "")
                .setMessage(formatSubtitle(
                        new TimeFormatter(activity::getString), episode));
        View content = sheet.inflateCustom(R.layout.sheet_media_actions);
        content.setClipToOutline(true);

        TextView info = content.findViewById(R.id.action_info);
        info.setText(describe(activity, episode));

        TextView play = content.findViewById(R.id.action_play);
        play.setText(getTypeTitleRes(episode));

        TextView remove = content.findViewById(R.id.action_remove);

        TextDrawables.setStartDrawable(info, R.drawable.act_info, 20.0F, R.color.snow_white);
        TextDrawables.setStartDrawable(play, R.drawable.act_play_now, 20.0F, R.color.snow_white);
        TextDrawables.setStartDrawable(remove, R.drawable.close, 20.0F, R.color.brand_red);

        // The info row triggers onAddToWatchlist.
        info.setOnClickListener(v -> onWatchlistClick(sheet, listener, v));
        play.setOnClickListener(v -> onPlayClick(sheet, listener, v));
        remove.setOnClickListener(v -> onRemoveClick(sheet, listener, v));
        sheet.show();
    }

    private static void onPlayClick(BottomSheetDialogBuilder sheet, MediaActionListener listener, View v) {
        dismissThen(sheet, listener::onPlay);
    }

    private static void onRemoveClick(BottomSheetDialogBuilder sheet, MediaActionListener listener, View v) {
        dismissThen(sheet, listener::onRemove);
    }

    private static void onWatchlistClick(BottomSheetDialogBuilder sheet, MediaActionListener listener, View v) {
        dismissThen(sheet, listener::onAddToWatchlist);
    }

    static void showFromFragment(
            Fragment fragment, EpisodeProgress episode, Runnable onRemove, Runnable onOpenDetails) {
        // requireActivity throws if the fragment is not attached, so this must be called while it
        // is.
        Activity activity = fragment.requireActivity();
        show(activity, episode, new MediaActionListener() {
            @Override
            public void onAddToWatchlist() {
                // The final true is passed on to openDetailsResume unchanged.
                Navigator.openDetailsResume(activity, episode.type, episode.id, true);
            }

            @Override
            public void onPlay() {
                onOpenDetails.run();
            }

            @Override
            public void onRemove() {
                onRemove.run();
            }
        });
    }

    private static void dismissThen(BottomSheetDialogBuilder sheet, Runnable action) {
        // The sheet is dismissed before the action runs, so any navigation or removal happens with
        // the sheet already closed.
        sheet.dismiss();
        action.run();
    }

    public interface MediaActionListener {
        void onAddToWatchlist();

        void onPlay();

        void onRemove();
    }
}
