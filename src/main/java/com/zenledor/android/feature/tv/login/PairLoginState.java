/*
 * Holds one snapshot of the pairing screen: a Status plus the fields that status uses. Instances
 * come only from the static factories, which fix which fields each status fills, and
 * withSecondsLeft copies one with a new countdown value; the view model publishes these and the
 * activity renders them.
 */
package com.zenledor.android.feature.tv.login;

import com.zenledor.android.network.model.security.LoginResponse;

/** Immutable UI model for the TV pairing screen. */
public final class PairLoginState {

    /**
     * Only SHOWING and ERROR can carry a code and QR URL, only PAIRED carries response and
     * sessionToken, and only CLOSED can set closing.
     */
    public enum Status { LOADING, SHOWING, ERROR, EXPIRED, SIGNING_IN, PAIRED, CLOSED }

    public final Status status;
    public final String userCode;
    public final String qrUrl;
    public final int secondsLeft;
    public final String errorCode;
    /** True while the closed-state check is in flight (continue UI disabled). */
    public final boolean closing;
    public final LoginResponse response;
    public final String sessionToken;

    private PairLoginState(Status status, String userCode, String qrUrl,
                           int secondsLeft, String errorCode, boolean closing,
                           LoginResponse response, String sessionToken) {
        this.status = status;
        this.userCode = userCode;
        this.qrUrl = qrUrl;
        // Negative values are clamped, e.g. -3 becomes 0, so the countdown never shows a negative
        // time.
        this.secondsLeft = Math.max(0, secondsLeft);
        this.errorCode = errorCode;
        this.closing = closing;
        this.response = response;
        this.sessionToken = sessionToken;
    }

    static PairLoginState loading() {
        return new PairLoginState(Status.LOADING, null, null, 0, null, false, null, null);
    }

    static PairLoginState showing(String userCode, String qrUrl, int secondsLeft) {
        return new PairLoginState(Status.SHOWING, userCode, qrUrl, secondsLeft, null, false, null, null);
    }

    /**
     * Null code and URL mean the code request itself failed; with a code it means a status poll
     * failed while the code is still valid.
     */
    static PairLoginState error(String userCode, String qrUrl, int secondsLeft, String errorCode) {
        return new PairLoginState(Status.ERROR, userCode, qrUrl, secondsLeft, errorCode, false, null, null);
    }

    static PairLoginState expired() {
        return new PairLoginState(Status.EXPIRED, null, null, 0, null, false, null, null);
    }

    static PairLoginState signingIn() {
        return new PairLoginState(Status.SIGNING_IN, null, null, 0, null, false, null, null);
    }

    static PairLoginState paired(LoginResponse response, String sessionToken) {
        return new PairLoginState(Status.PAIRED, null, null, 0, null, false, response, sessionToken);
    }

    /**
     * closing true marks a server check in progress; an errorCode with closing false reports that
     * the check failed.
     */
    static PairLoginState closed(boolean closing, String errorCode) {
        return new PairLoginState(Status.CLOSED, null, null, 0, errorCode, closing, null, null);
    }

    /**
     * Used by the countdown tick; every other field, status included, is carried over.
     */
    PairLoginState withSecondsLeft(int secondsLeft) {
        return new PairLoginState(status, userCode, qrUrl, secondsLeft, errorCode, closing, response, sessionToken);
    }

    /**
     * Both are required because the activity formats userCode and encodes qrUrl into the QR
     * bitmap.
     */
    public boolean hasCode() {
        return userCode != null && qrUrl != null;
    }
}
