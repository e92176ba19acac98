package com.zenledor.android.network.model.plans;

import app.deeplink.Destination;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase the user started but hasn't resolved yet.
 * <p>
 * {@code targetJson} is the {@link Destination} kept as a plain string;
 * {@link #target()} decodes it and falls back to {@link Destination#home()} when it can't be parsed.
 */
public final class PendingPurchase {
    @SerializedName("key") public final String returnKey;
    @SerializedName("plan") public final long planId;
    /**
     * Held as text, so a bad value surfaces only when target() is called.
     */
    @SerializedName("target") public final String targetJson;
    @SerializedName("at") public final long startedAt;

    public PendingPurchase(String returnKey, long planId, String targetJson, long startedAt) {
        this.returnKey = returnKey;
        this.planId = planId;
        this.targetJson = targetJson;
        this.startedAt = startedAt;
    }

    /** The destination decoded from {@link #targetJson}, or home when it can't be parsed. */
    public Destination target() {
        // When parse returns null, home is used, so target() never returns null.
        Destination parsed = Destination.parse(targetJson);
        return parsed != null ? parsed : Destination.home();
    }
}
