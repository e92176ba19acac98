/*
 * Shows a bottom sheet with type and sort radio groups, checked beforehand from the current
 * FavoritesPageRequest. On Apply, it hands the chosen type and sort strings to a FilterListener
 * and closes. Strings map to radio ids and back with fallbacks: any unknown type shows as all, and
 * any unknown sort shows as new.
 */
package com.zenledor.android.feature.favorites;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenledor.android.R;

import folders.FavoritesPageRequest;

import ui.dialog.BottomSheetDialogBuilder;

/**
 * Favorites filter dialog.
 */
abstract class FilterDialogs {

    /**
     * Receives the selected filter.
     */
    interface FilterListener {
        void onApply(String type, String sort);
    }

    static void showFilterDialog(Activity activity, FavoritesPageRequest request, FilterListener listener) {
        BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder.create(activity,
                activity.getString(R.string.favorites_filter_title));
        View content = dialog.inflateCustom(R.layout.dialog_filter_favorites);

        RadioGroup typeGroup = content.findViewById(R.id.filter_type_group);
        RadioGroup sortGroup = content.findViewById(R.id.filter_sort_group);

        // For example, a request with type "series" and sort "imdb" checks type_series and
        // sort_rating.
        typeGroup.check("movie".equals(request.getType())
                ? R.id.type_movies
                : "series".equals(request.getType())
                ? R.id.type_series
                : R.id.type_all);
        sortGroup.check("old".equals(request.getSort())
                ? R.id.sort_old
                : "imdb".equals(request.getSort())
                ? R.id.sort_rating
                : R.id.sort_new);

        TextView applyButton = (TextView) dialog.inflateBottom(R.layout.bottom_done_button);
        applyButton.setText(R.string.action_apply);
        applyButton.setOnClickListener(view ->
                onApplyClicked(typeGroup, sortGroup, listener, dialog, view));

        dialog.show();
    }

    private static void onApplyClicked(RadioGroup typeGroup, RadioGroup sortGroup,
                                       FilterListener listener, BottomSheetDialogBuilder dialog, View __) {
        int typeId = typeGroup.getCheckedRadioButtonId();
        int sortId = sortGroup.getCheckedRadioButtonId();
        // A group with nothing checked returns -1, which falls through to "all" and "new".
        String type = typeId == R.id.type_movies
                ? "movie"
                : typeId == R.id.type_series ? "series"
                : "all";
        String sort = sortId == R.id.sort_old
                ? "old"
                : sortId == R.id.sort_rating ? "imdb"
                : "new";

        // The listener runs before the sheet is dismissed.
        listener.onApply(type, sort);
        dialog.dismiss();
    }
}
