/*
 * Builds a subtitle-language list inside a FocusOverlay, one row per language with a checkmark on
 * the chosen one. Clicking a row only moves the checkmark and updates a local selection. The
 * listener receives the selected id when the close button is pressed, after the overlay is
 * dismissed.
 */
package app.settings;

import com.zenledor.android.R;
import app.support.SubtitleUtils;
import app.ui.common.FocusOverlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenledor.android.network.model.config.SubtitleLanguageDto;

import java.util.ArrayList;
import java.util.List;

abstract class SubtitleLanguagePicker
{
    interface OnSubtitleSelectedListener
    {
        void onSelected(long languageId);
    }

    static void show(androidx.fragment.app.Fragment fragment, List<SubtitleLanguageDto> languages, long currentSubtitleLanguageId, OnSubtitleSelectedListener listener)
    {
        View dialogView = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.subtitle_language_picker_013c, null, false);
        dialogView.findViewById(R.id.view_06ce).setFocusable(false);

        ViewGroup listContainer = dialogView.findViewById(R.id.list_container_06cc);
        // A one-element array lets the click lambdas update the selection, since captured locals
        // must be effectively final.
        long[] selectedId = new long[]{ currentSubtitleLanguageId };
        List<View> checkmarks = new ArrayList<>(languages.size());
        // checkmarks and languageIds are filled in parallel, index i for the i-th language, so a
        // click can recompute every checkmark.
        List<Long> languageIds = new ArrayList<>(languages.size());

        for (SubtitleLanguageDto language : languages)
        {
            View row = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.subtitle_language_picker, listContainer, false);
            TextView textView = row.findViewById(R.id.text_view);
            String name = language.name;
            if (name == null) name = "";
            textView.setText(name);
            View checkmark = row.findViewById(R.id.checkmark);
            // Languages sharing an id would show checkmarks on several rows at once.
            checkmark.setVisibility(language.id == currentSubtitleLanguageId ? View.VISIBLE : View.INVISIBLE);
            checkmarks.add(checkmark);
            languageIds.add(language.id);
            row.setOnClickListener(v ->
            {
                selectedId[0] = language.id;
                for (int i = 0; i < checkmarks.size(); i++)
                {
                    View mark = checkmarks.get(i);
                    long languageId = languageIds.get(i);
                    mark.setVisibility(languageId == selectedId[0] ? View.VISIBLE : View.INVISIBLE);
                }
            });
            listContainer.addView(row);
        }

        TextView closeBtn = dialogView.findViewById(R.id.close_btn);
        FocusOverlay overlay = FocusOverlay.create(fragment, R.drawable.ic_subtitles_024b, R.string.subtitle_language_title, dialogView);
        
        int selectedIndex = SubtitleUtils.indexOfId(languages, currentSubtitleLanguageId);
        // If the index is outside the children, getChildAt returns null and no row is focused.
        View selectedView = listContainer.getChildAt(selectedIndex);
        if (selectedView != null)
        {
            selectedView.requestFocus();
        }
        
        closeBtn.setOnClickListener(v ->
        {
            overlay.dismiss();
            // Closing always reports a selection, even an unchanged one: opening with id 5 and
            // closing without a click reports 5.
            listener.onSelected(selectedId[0]);
        });
    }
}
