/*
 * Inflates a fixed content layout into a vertical card and fills it from a PosterItem. Empty text
 * fields collapse their rows, and the badge row shows when either badge flag is set. The poster
 * image is requested through Glide at a 2:3 size derived from the image view's width. When the
 * view has no width yet, the load is posted and runs only if the same URL is still bound, so a
 * rebound card never receives a stale image.
 */
package com.zenledor.android.core.ui;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.browse.PosterItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

import com.zenledor.android.R;

/**
 * Layout-backed poster card that binds a {@link PosterItem}.
 */
public final class PosterCardView extends LinearLayout {

    private final ImageView posterImage;
    private final View badgeRow;
    private final View firstBadge;
    private final View secondBadge;
    private final TextView ratingText;
    private final TextView subtitleText;
    private final TextView titleText;
    private final TextView metaText;
    /**
     * Holds the most recently bound item; a deferred load checks against it to drop stale
     * requests.
     */
    private PosterItem item;

    public PosterCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.item_poster_card_content, this, true);

        posterImage = findViewById(R.id.posterImage);
        badgeRow = findViewById(R.id.badgeRow);
        firstBadge = findViewById(R.id.firstBadge);
        secondBadge = findViewById(R.id.secondBadge);
        ratingText = findViewById(R.id.ratingText);
        subtitleText = findViewById(R.id.subtitleText);
        titleText = findViewById(R.id.titleText);
        metaText = findViewById(R.id.metaText);
    }

    /** Binds [item]; loads its poster once the image width is known. */
    public void bind(PosterItem item, RequestManager requests) {
        this.item = item;
        titleText.setText(item.title);
        metaText.setText(item.meta);
        // Empty meta and subtitle strings hide their rows; a null value would throw here rather
        // than hide the row.
        metaText.setVisibility(item.meta.isEmpty() ? GONE : VISIBLE);
        subtitleText.setText(item.subtitle);
        subtitleText.setVisibility(item.subtitle.isEmpty() ? GONE : VISIBLE);
        firstBadge.setVisibility(item.hasFirstBadge ? VISIBLE : GONE);
        secondBadge.setVisibility(item.hasSecondBadge ? VISIBLE : GONE);
        // Hiding the row when neither badge applies keeps an empty container from taking up space.
        badgeRow.setVisibility(item.hasFirstBadge || item.hasSecondBadge ? VISIBLE : GONE);
        ratingText.setText(item.imdbRating);
        ratingText.setVisibility(item.imdbRating.isEmpty() ? GONE : VISIBLE);
        setContentDescription(item.title);
        // This must run last so that item is already updated before any deferred load compares
        // against it.
        loadWhenSized(requests, item.imageUrl);
    }

    private void loadWhenSized(RequestManager requests, String url) {
        int width = posterImage.getWidth();
        // A width of zero means the image has not been laid out yet, so the load waits one
        // message-queue turn.
        if (width == 0) {
            posterImage.post(() -> loadIfCurrent(url, requests));
            return;
        }
        loadPoster(requests, url, width);
    }

    private void loadIfCurrent(String url, RequestManager requests) {
        // The card may have been rebound before this runnable ran; a different URL means the
        // request is dropped.
        if (item != null && url.equals(item.imageUrl)) {
            // Math.max keeps the override size positive if the width is still zero.
            loadPoster(requests, url, Math.max(posterImage.getWidth(), 1));
        }
    }

    private void loadPoster(RequestManager requests, String url, int width) {
        // Gives a 2:3 portrait size with integer division: width 300 gives 450, and 301 gives 451.
        int height = width * 3 / 2;
        requests.load(url)
                .override(width, height)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.color.poster_placeholder)
                .into(posterImage);
    }

    public PosterItem getItem() {
        return item;
    }
}
