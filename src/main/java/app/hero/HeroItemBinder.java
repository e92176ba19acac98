/*
 * Fills the hero details area for the centered slide and turns its buttons into HomeListener
 * calls. bind stores the slide and picks one of two layouts. Playable slides show the info row, a
 * play label and a favorite state fetched asynchronously. Other slides show a call-to-action whose
 * button appears only when ActionRouter accepts the action type. Favorite results are applied only
 * if their slide id still matches the bound slide, so answers arriving after paging are dropped.
 * applyDescriptionVisibility tells HeroDelegate how much row height to remove when no slide has a
 * description.
 */
package app.hero;

import app.browse.VideoMapper;
import app.deeplink.ActionRouter;
import app.home.HomeListener;
import app.home.Slide;
import app.util.TextFormatter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.R;

import java.util.List;

final class HeroItemBinder {
    private final HomeListener actions;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView descriptionView;
    private final View detailsContainer;
    private final View infoRow;
    // The first slot of the info row holds the IMDb rating, the second the year.
    private final TextView ratingView;
    private final TextView yearView;
    private final TextView badgeView;
    private final TextView genresView;
    private final TextView playButton;
    private final View divider;
    private final ImageView favoriteButton;

    private Slide item;
    private boolean isFavorite;

    HeroItemBinder(View root, HomeListener actions) {
        this.actions = actions;
        titleView = root.findViewById(R.id.hero_title);
        subtitleView = root.findViewById(R.id.hero_subtitle);
        descriptionView = root.findViewById(R.id.hero_description);
        detailsContainer = root.findViewById(R.id.hero_details_container);
        infoRow = root.findViewById(R.id.hero_info);
        ratingView = root.findViewById(R.id.hero_year);
        yearView = root.findViewById(R.id.hero_duration);
        badgeView = root.findViewById(R.id.hero_badge);
        genresView = root.findViewById(R.id.hero_genres);
        playButton = root.findViewById(R.id.hero_play);
        divider = root.findViewById(R.id.hero_divider);
        favoriteButton = root.findViewById(R.id.hero_favorite);

        playButton.setOnClickListener(this::onPlayClick);
        root.findViewById(R.id.hero_info_button).setOnClickListener(this::onInfoClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
    }

    /**
     * Whitespace-only descriptions count as empty, and a null list or null entries are skipped.
     */
    static boolean anyHasText(@Nullable List<Slide> items) {
        if (items == null) return false;
        for (Slide item : items) {
            if (item != null && item.description != null && !item.description.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each field is hidden when its parsed text is empty, so missing values leave no gaps in the
     * info row.
     */
    private void bindDetails(@NonNull Slide item) {
        String rating = VideoMapper.parseRating(item.imdb);
        ratingView.setText(rating);
        ratingView.setVisibility(rating.isEmpty() ? View.GONE : View.VISIBLE);
        String year = VideoMapper.parseYear(item.year);
        yearView.setText(year);
        yearView.setVisibility(year.isEmpty() ? View.GONE : View.VISIBLE);
        badgeView.setVisibility(item.dubbed ? View.VISIBLE : View.GONE);
        String genres = TextUtils.join(" · ", item.getGenres());
        genresView.setText(TextFormatter.format(genres));
        genresView.setVisibility(genres.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Clicks before the first bind, while item is null, are ignored. A playable slide goes to
     * onSectionMore and any other slide to onSectionRetry.
     */
    private void onPlayClick(View view) {
        if (item == null) return;
        if (item.isPlayable()) {
            actions.onSectionMore(item);
        } else {
            actions.onSectionRetry(item);
        }
    }

    private void onInfoClick(View view) {
        if (item == null) return;
        actions.onSectionHeaderClick(item);
    }

    private void onFavoriteClick(View view) {
        if (item == null) return;
        // The clicked slide is captured so the result is checked against it, not against whatever
        // slide is bound when the callback returns.
        final Slide target = item;
        actions.onSectionToggle(target, added -> onFavoriteChanged(target, added));
    }

    private void onFavoriteChanged(@NonNull Slide item, boolean added) {
        updateFavoriteIcon(item, added);
    }

    private void onFavoriteUpdated(@NonNull Slide item, boolean added) {
        updateFavoriteIcon(item, added);
    }

    private void updateFavoriteIcon(@NonNull Slide item, boolean added) {
        // A result for a slide other than the bound one is dropped, which keeps the icon from
        // showing another slide's state.
        if (this.item == null || !this.item.id.equals(item.id)) return;
        this.isFavorite = added;
        favoriteButton.setImageResource(added
            ? R.drawable.ic_pagebar_favorite_filled : R.drawable.ic_pagebar_favorite);
        favoriteButton.setContentDescription(
            favoriteButton.getContext().getString(added
                ? R.string.item_favorite_remove : R.string.item_favorite_add));
    }

    void refreshFavorite() {
        // Runs on each bind of a playable slide and through the holder's refresh task while
        // attached; non-playable slides have no favorite state to fetch.
        if (this.item == null || !this.item.isPlayable()) return;
        final Slide target = this.item;
        actions.onSectionFilter(target, isFav -> onFavoriteUpdated(target, isFav));
    }

    /**
     * Example: a line height of 40 px and a top margin of 16 px give 2 * 40 + 16 = 96 px to
     * subtract. It returns 0 when text is present or when either view is absent from the layout.
     */
    int applyDescriptionVisibility(boolean hasDescription) {
        if (detailsContainer == null || descriptionView == null) return 0;
        detailsContainer.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        if (hasDescription) return 0;
        int descHeight = descriptionView.getLineHeight() * 2;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
            detailsContainer.getLayoutParams();
        int topMargin = params.topMargin;
        return descHeight + topMargin;
    }

    void bind(@Nullable Slide item) {
        this.item = item;
        if (item == null) return;

        titleView.setText(item.title);
        // A null description becomes empty. Unlike anyHasText, only the exact empty string hides
        // it here.
        String description = item.description != null ? item.description : "";
        boolean hasDesc = !description.isEmpty();
        int visibility = hasDesc ? View.VISIBLE : View.GONE;

        // Layouts that have a description view show the text there and hide the subtitle;
        // otherwise the subtitle carries it.
        if (descriptionView != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(visibility);
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(description);
            subtitleView.setVisibility(visibility);
        }

        boolean playable = item.isPlayable();
        infoRow.setVisibility(playable ? View.VISIBLE : View.GONE);
        divider.setVisibility(playable ? View.VISIBLE : View.GONE);

        if (playable) {
            bindDetails(item);
            playButton.setText(R.string.player_play);
            playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_pagebar_play, 0, 0, 0);
            playButton.setVisibility(View.VISIBLE);
            // The icon is first reset to not-favorite so the previous slide's state never shows,
            // then refreshFavorite replaces it when the answer arrives.
            updateFavoriteIcon(item, false);
            refreshFavorite();
        } else {
            // An empty button text falls back to the generic more label.
            String cta = item.actionButtonText.isEmpty()
                ? playButton.getContext().getString(R.string.hero_more)
                : item.actionButtonText;
            playButton.setText(cta);
            playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            playButton.setVisibility(ActionRouter.isActionable(item.actionType)
                ? View.VISIBLE : View.GONE);
        }
    }
}
