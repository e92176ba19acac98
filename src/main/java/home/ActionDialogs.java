/*
 * Assembles a FocusOverlay for one EpisodeProgress entry. createDialog inflates the content, fills
 * the subtitle and the labels and icons of three buttons, and wraps the content with a fixed icon
 * and title. Each button is then wired to one MediaActionListener callback. A click dismisses the
 * overlay first and only then runs the callback.
 */
package home;

import app.ui.common.FocusOverlay;

import app.ui2.TextDrawables;

import app.watch.EpisodeProgress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.home.MediaActionSheet;
import app.home.TimeFormatter;

import com.zenledor.android.R;

/**
 * Builds the action dialog for a single "continue watching" entry.
 */
abstract class ActionDialogs {

    private static void bindClickListener(View view, FocusOverlay dialog, Runnable action) {
        view.setOnClickListener(clicked -> runAndDismiss(dialog, action, clicked));
    }

    /**
     * Dismissal comes first, so the overlay is already closed by the time the listener callback
     * runs.
     */
    private static void runAndDismiss(FocusOverlay dialog, Runnable action, View clicked) {
        dialog.dismiss();
        action.run();
    }

    static FocusOverlay createDialog(Fragment fragment, EpisodeProgress item,
                                     MediaActionSheet.MediaActionListener listener) {
        Context context = fragment.requireContext();
        // Inflated with no parent, so the view is unattached until FocusOverlay.create receives it
        // as content.
        View content = LayoutInflater.from(context)
                .inflate(R.layout.dialog_media_actions, null, false);

        TextView subtitle = content.findViewById(R.id.txt_subtitle);
        String subtitleText = MediaActionSheet.formatSubtitle(
                new TimeFormatter(context::getString), item);
        subtitle.setText(subtitleText);
        // An empty subtitle hides the view, so it leaves no blank line in the dialog.
        subtitle.setVisibility(subtitleText.isEmpty() ? View.GONE : View.VISIBLE);

        TextView btnAdd = content.findViewById(R.id.btn_add_to_watchlist);
        TextView btnPlay = content.findViewById(R.id.btn_play);
        TextView btnRemove = content.findViewById(R.id.btn_remove);
        btnAdd.setText(MediaActionSheet.describe(context, item));
        btnPlay.setText(MediaActionSheet.getTypeTitleRes(item));
        TextDrawables.setStartDrawable(btnAdd, R.drawable.ic_action_add, 20f, R.color.cardItemTitleColor);
        TextDrawables.setStartDrawable(btnPlay, R.drawable.ic_play, 20f, R.color.cardItemTitleColor);
        TextDrawables.setStartDrawable(btnRemove, R.drawable.ic_action_remove, 20f, R.color.red);

        FocusOverlay dialog = FocusOverlay.create(
                fragment, R.drawable.ic_action_play, R.string.dlg_action_title, content);

        // A null or empty title leaves the overlay without a message.
        if (item.title != null && !item.title.isEmpty()) {
            dialog.setMessage(item.title);
        }

        // Each listener method is bound as a Runnable, so it runs with no arguments after the
        // dismissal.
        bindClickListener(btnAdd, dialog, listener::onAddToWatchlist);
        bindClickListener(btnPlay, dialog, listener::onPlay);
        bindClickListener(btnRemove, dialog, listener::onRemove);
        return dialog;
    }
}
