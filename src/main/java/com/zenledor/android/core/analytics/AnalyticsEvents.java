/*
 * Static entry points that turn UI actions into named analytics events and hand them to the
 * tracker. Item ids and type strings are parsed into a numeric content type and id. Most events
 * are dropped unless both values are positive. Click and open methods leave a one-shot pending
 * referrer in ReferrerTracker, which the next content view consumes and caches for that item. The
 * last accepted content view is also kept in two static fields, which the external player,
 * favorite and TV send events reuse.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsTracker;
import analytics.events.AnalyticsEventBuilder;
import analytics.events.ParseUtils;

import android.os.SystemClock;

import java.util.List;

public abstract class AnalyticsEvents {

    /**
     * Written only by trackContentViewFrom. A type of zero means no content view has been accepted
     * yet, so the methods that read these fields send nothing.
     */
    private static volatile int currentContentType;
    private static volatile long currentContentId;

    public static void trackContentView(String type, String id) {
        String screen = null;
        // If the tracker lookup throws, screen stays null. Then, when there is no fresh pending
        // referrer, the source becomes "other".
        try {
            screen = AnalyticsTracker.getTracker().getScreenName();
        } catch (RuntimeException ignored) {
        }
        trackContentViewFrom(type, id, screen);
    }

    static void trackContentViewFrom(String type, String id, String fallback) {
        int ct = ParseUtils.contentTypeOf(type);
        long cid = ParseUtils.parseLong(id);
        // Only nonzero type and id pass here, whereas the playback and click methods below require
        // both to be positive.
        if (ct != 0 && cid != 0L) {
            currentContentType = ct;
            currentContentId = cid;
            ReferrerTracker tracker = ReferrerTracker.getInstance();
            // The caller's screen name serves as the fallback source. For example, with no pending
            // referrer set in the last 5000 ms, a screen of "genres" gives source "genre", a null
            // ref and index -1.
            ReferrerTracker.Referrer referrer = tracker.consumeReferrer(fallback, null, SystemClock.elapsedRealtime());
            tracker.cacheReferrer(ct, cid, referrer);
            AnalyticsEventBuilder event = AnalyticsEventBuilder.create("content_view")
                    .setPlayback(ct, cid)
                    .putParam("source", referrer.source)
                    .putParam("ref", referrer.ref);
            // A negative index means the referrer carried no position, so the event gets no value.
            if (referrer.index >= 0) {
                event.setValue(referrer.index);
            }
            AnalyticsTracker.track(event);
        }
    }

    public static void trackPlaybackEvent(String name, String type, String id, long episodeId, String quality, String reason) {
        int ct = ParseUtils.contentTypeOf(type);
        long cid = ParseUtils.parseLong(id);
        if (ct <= 0 || cid <= 0L) {
            return;
        }
        // Episode id is sent only when positive; zero or a negative id becomes a null param.
        AnalyticsTracker.track(AnalyticsEventBuilder.create(name).setPlayback(ct, cid)
                .putParam("episode_id", episodeId > 0L ? Long.valueOf(episodeId) : null)
                .putParam("quality", quality)
                .putParam("reason", reason));
    }

    /**
     * Uses the last accepted content view rather than the recorder's playing content. Nothing is
     * sent before any content view has been accepted.
     */
    public static void trackExternalPlayer(String name) {
        int type = currentContentType;
        if (type > 0) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create("external_player")
                    .setPlayback(type, currentContentId)
                    .putParam("player", name));
        }
    }

    public static void trackFavorite(String id, boolean added) {
        long cid = ParseUtils.parseLong(id);
        // Type 1 is the default unless the id matches the last viewed item. For example, after a
        // view of type 2 and id 42, favoriting "42" sends type 2, while "43" sends type 1.
        int type = (cid == currentContentId && currentContentType > 0) ? currentContentType : 1;
        if (cid > 0L) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create(added ? "favorite_add" : "favorite_remove")
                    .setPlayback(type, cid));
        }
    }

    public static void trackFilterApply(String screen, String filters) {
        AnalyticsTracker.track(AnalyticsEventBuilder.create("filter_apply")
                .putParam("screen", screen)
                .putParam("filters", filters));
    }

    public static void trackGenreOpen(String ref) {
        if (ref == null || ref.isEmpty()) {
            return;
        }
        AnalyticsTracker.track(AnalyticsEventBuilder.create("genre_open").putParam("ref", ref));
    }

    public static void trackHomeSectionClick(String ref, int index, String type, String id) {
        int ct = ParseUtils.contentTypeOf(type);
        long cid = ParseUtils.parseLong(id);
        // The pending referrer is set before validation, so a click on an unparseable item still
        // tags the next content view as coming from home.
        ReferrerTracker.getInstance().setPendingReferrer("home", ref, index, SystemClock.elapsedRealtime());
        if (ct <= 0 || cid <= 0L || ref == null) {
            return;
        }
        AnalyticsEventBuilder event = AnalyticsEventBuilder.create("home_section_click")
                .setPlayback(ct, cid)
                .putParam("ref", ref);
        if (index >= 0) {
            event.setValue(index);
        }
        AnalyticsTracker.track(event);
    }

    public static void trackHomeImpressions(List sections) {
        if (!sections.isEmpty()) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create("home_impressions").putParam("sections", sections));
        }
    }

    public static void trackSectionOpen(String ref, int index) {
        // Records only a pending referrer, with no event. A null ref gives the source "other"
        // instead of "genre".
        ReferrerTracker.getInstance().setPendingReferrer(ref != null ? "genre" : "other", ref, index, SystemClock.elapsedRealtime());
    }

    public static void trackPushOpen(boolean linked) {
        // A linked open only sets the "link" referrer; a plain push open also sends push_open.
        ReferrerTracker.getInstance().setPendingReferrer(linked ? "link" : "push", null, -1, SystemClock.elapsedRealtime());
        if (!linked) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create("push_open"));
        }
    }

    public static void trackSearch(String query, int position, String filters) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        // Negative positions are clamped to 0, so -3 is sent as 0. The query is sent trimmed.
        AnalyticsTracker.track(AnalyticsEventBuilder.create("search")
                .setValue(Math.max(0, position))
                .putParam("q", query.trim())
                .putParam("filters", filters));
    }

    public static void trackSearchClick(String query, int index, String type, String id) {
        // As with home clicks, the "search" referrer and result index are set before the item is
        // validated.
        ReferrerTracker.getInstance().setPendingReferrer("search", null, index, SystemClock.elapsedRealtime());
        int ct = ParseUtils.contentTypeOf(type);
        long cid = ParseUtils.parseLong(id);
        if (ct <= 0 || cid <= 0L || query == null || query.trim().isEmpty()) {
            return;
        }
        AnalyticsTracker.track(AnalyticsEventBuilder.create("search_click")
                .setPlayback(ct, cid)
                .setValue(Math.max(0, index))
                .putParam("q", query.trim()));
    }

    public static void trackShare(boolean linked, String id) {
        long cid = ParseUtils.parseLong(id);
        if (cid > 0L) {
            // The playback type is 2 for a linked share and 1 otherwise, not the item's parsed
            // content type.
            AnalyticsTracker.track(AnalyticsEventBuilder.create("share").setPlayback(linked ? 2 : 1, cid));
        }
    }

    public static void trackSubtitleSelect(String lang, boolean off) {
        try {
            EventRecorder recorder = AnalyticsTracker.getTracker();
            // Reads the recorder's playing content, not the last content view. Any runtime failure
            // is swallowed and the event is dropped.
            if (recorder.getContentType() > 0) {
                AnalyticsTracker.track(AnalyticsEventBuilder.create("subtitle_select")
                        .setPlayback(recorder.getContentType(), recorder.getContentId())
                        .putParam("lang", lang)
                        .putParam("off", off));
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void trackTvSend() {
        int type = currentContentType;
        if (type > 0) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create("tv_send").setPlayback(type, currentContentId));
        }
    }
}
