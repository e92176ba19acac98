/*
 * Plays a video ad over the player and then hands control back to it. show() hides the bottom bar,
 * fills the overlay from currentAd, and starts the video along with a 10-second stall check.
 * Completion, error, stall or an info-panel click each report one analytics outcome and then call
 * hideAd, which restores and resumes the main player. A result that arrives between pause() and
 * resume() is parked in pendingResult and applied on resume. The visibility of castContainer is
 * the shared test for whether an ad is on screen.
 */
package com.zenledor.android.feature.player;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;
import analytics.events.ParseUtils;

import app.api.SubscriptionRepository;
import app.deeplink.Navigator;
import app.player.PlaybackController;
import app.player2.AdData;
import app.player2.MediaTrack;
import app.ui.binding.PlayerLayoutBinding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

class AdOverlayController {
    private final Activity activity;
    private final PlayerLayoutBinding views;
    private final PlaybackController playback;
    private final PlayerViewHolder closeView;
    private final SubscriptionRepository tracker;
    private final Handler handler;

    private AdData currentAd;
    private boolean adActive;
    private boolean paused;
    private boolean completionReported;
    private Boolean pendingResult;
    /**
     * Held as one instance so removeCallbacks cancels exactly the posted stall check.
     */
    private final Runnable timeoutTask = this::onPlaybackStalled;

    AdOverlayController(Activity activity, PlayerLayoutBinding views, PlayerViewHolder closeView,
                        PlaybackController playback, SubscriptionRepository tracker, Handler handler) {
        this.activity = activity;
        this.views = views;
        this.closeView = closeView;
        this.playback = playback;
        this.tracker = tracker;
        this.handler = handler;
    }

    private void hideAd(boolean watched) {
        // The stall check is cancelled before the early return, so it cannot fire after the ad has
        // ended.
        handler.removeCallbacks(timeoutTask);
        if (!isAdVisible()) return;
        // While paused, the result is applied later in resume().
        if (paused) {
            pendingResult = watched;
            return;
        }
        // The player views are restored before the 500 ms slide-and-fade starts. Only the
        // animation's end listener sets the views to GONE. The animation leaves the video faded
        // and shifted down by its own height.
        views.videoView.stopPlayback();
        closeView.bottomBar.setVisibility(View.VISIBLE);
        playback.attachPlayerView();
        views.playerView.showController();
        views.videoView.animate()
                .translationY(views.videoView.getHeight())
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        views.videoView.setVisibility(View.GONE);
                        views.castContainer.setVisibility(View.GONE);
                    }
                });
        // Main playback restarts only if the activity is not finishing, and a watch is recorded
        // only for a completed ad.
        if (!activity.isFinishing()) playback.play();
        if (watched && currentAd != null) {
            tracker.recordAdWatch(currentAd.id);
        }
    }

    private void reportOutcome(String outcome) {
        AdData ad = currentAd;
        // Each show() emits at most one outcome, so a click followed by an error reports only
        // "click".
        if (completionReported || ad == null) return;
        completionReported = true;
        long position = 0L;
        // A RuntimeException while reading the position leaves it at 0, and a negative position is
        // also reported as 0.
        try { position = Math.max(0, views.videoView.getCurrentPosition()); }
        catch (RuntimeException ignored) {}
        AnalyticsTracker.track(AnalyticsEventBuilder.create("ad")
                .setValue(position)
                .putParam("ad_id", ParseUtils.parseLong(ad.id))
                .putParam("outcome", outcome));
    }

    private void onAdClicked(AdData ad, View v) {
        reportOutcome("click");
        // The outcome is reported before hideAd stops the video, so the logged position is the
        // moment of the click.
        Navigator.openUrl(activity, ad.clickUrl);
        hideAd(false);
    }

    private void onAdComplete(MediaPlayer mp) {
        reportOutcome("complete");
        hideAd(true);
    }

    private boolean onAdError(MediaPlayer mp, int what, int extra) {
        reportOutcome("error");
        hideAd(false);
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called as well.
        return true;
    }

    private void onPlaybackStalled() {
        // This runs 10 s after a start or resume. A video that is playing by then is left alone,
        // and no further check is posted.
        if (!views.videoView.isPlaying()) {
            reportOutcome("error");
            hideAd(false);
        }
    }

    void dismiss() {
        handler.removeCallbacks(timeoutTask);
        // Dropping pendingResult keeps a later resume() from replaying a stale result. Unlike
        // hideAd, this hides the views at once and does not restart main playback.
        pendingResult = null;
        if (isAdVisible()) reportOutcome("close");
        views.videoView.stopPlayback();
        views.videoView.setVisibility(View.GONE);
        views.castContainer.setVisibility(View.GONE);
    }

    boolean isAdVisible() {
        return views.castContainer.getVisibility() == View.VISIBLE;
    }

    void pause() {
        paused = true;
        handler.removeCallbacks(timeoutTask);
        if (isAdVisible()) views.videoView.pause();
    }

    void resume() {
        paused = false;
        Boolean result = pendingResult;
        // A parked result takes priority over restarting the ad. For example, a completion during
        // the pause still records the watch here.
        if (result != null) {
            pendingResult = null;
            hideAd(result);
            return;
        }
        if (isAdVisible()) {
            views.videoView.start();
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 10_000);
        }
    }

    void setAd(AdData ad) {
        currentAd = ad;
    }

    boolean canShowAd(MediaTrack track) {
        // Requires that show() has not set adActive, that the track is not local, and that the ad
        // has a non-empty video URL.
        return !adActive && !track.fromLocal && currentAd != null
                && currentAd.videoUrl != null && !currentAd.videoUrl.isEmpty();
    }

    void show() {
        // Read into a local variable so the click listener keeps this ad even if setAd later
        // replaces currentAd.
        AdData ad = currentAd;
        if (ad == null) return;
        adActive = true;
        completionReported = false;
        closeView.bottomBar.setVisibility(View.GONE);
        views.castContainer.setVisibility(View.VISIBLE);
        views.castContainer.setAlpha(1f);
        views.videoView.setVisibility(View.VISIBLE);
        // Alpha and translation are reset here because a previous hideAd animation leaves them
        // changed.
        views.videoView.setAlpha(1f);
        views.videoView.setTranslationY(0f);
        views.titleView.setText(ad.title == null ? "" : ad.title);
        views.infoText.setText(ad.description == null ? "" : ad.description);
        // The panel shows only when the ad has a click URL and is clickable, but the listener is
        // set in either case.
        boolean hasInfoPanel = ad.hasClickUrl() && ad.isClickable();
        views.infoPanel.setVisibility(hasInfoPanel ? View.VISIBLE : View.GONE);
        views.infoPanel.setOnClickListener(v -> onAdClicked(ad, v));
        views.videoView.setVideoURI(Uri.parse(ad.videoUrl));
        views.videoView.setOnCompletionListener(mp -> onAdComplete(mp));
        views.videoView.setOnErrorListener((mp, what, extra) -> onAdError(mp, what, extra));
        views.videoView.start();
        // While paused, resume() posts the stall check instead.
        if (!paused) {
            handler.postDelayed(timeoutTask, 10_000);
        }
    }

}
