package com.zenledor.android.feature.update;

import app.network.ApiCallback;
import app.network.LoadError;
import app.settings2.PreferenceStore;
import app.update.UpdateService;
import app.update.UpdateStore;
import app.util.Clock;

import com.zenledor.android.R;
import com.zenledor.android.feature.update.UpdatePolicy.PromptType;
import com.zenledor.android.network.model.update.UpdateGiftResponse;
import com.zenledor.android.network.model.update.UpdateInfo;
import com.zenledor.android.network.model.update.UpdateVersion;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs update checks and routes their results (a prompt, the forced-update screen,
 * a gift, a toast) to the {@link UpdateView}.
 */
public final class UpdateChecker {

    /** Enables the gift check. */
    public interface EnabledProvider { boolean get(); }

    /** Where UI flows go. Implemented by UpdateActivityTracker. */
    public interface UpdateView {
        /** A string resource. */
        void showMessage(int resId);
        /** Shows the gift message for the given number of days. */
        void showFormattedMessage(int days);
        void showToast(String text);
        /** Called after a gift was claimed. */
        void onComplete();
        /** Show the optional-update prompt; true if a resumed screen took it. */
        boolean showPrompt(UpdateVersion version);
        /** Opens the forced-update screen. */
        void hidePrompt();
    }

    /** Whether an update check succeeded. */
    public interface ResultCallback { void onResult(boolean succeeded); }

    /** Result of {@link #resolveDownload}. */
    public interface UpdateDecisionListener {
        void onUpdate(UpdateVersion version);
        void onNoUpdate();
    }

    /** Receives a claimed gift. */
    public interface GiftClaimListener {
        void onClaimed(int days, String planExpireAt);
    }

    private final UpdateService api;
    private final UpdateStore store;
    private final Clock clock;
    private final EnabledProvider gate;
    private final PreferenceStore preferences;
    private final ForcedUpdateState forcedState;
    private final ForcedUpdateState.VersionCodeProvider versionSource;

    /** Version codes already looked up by resolveDownload. */
    private final Set<Integer> seenCodes = new HashSet<>();
    /**
     * Keeps resumeUpdateCheck from starting a second request while one is outstanding. It is
     * cleared on both success and error.
     */
    private boolean checkInProgress;
    /**
     * Written only for non-null info, so a null response keeps the previous answer.
     */
    private boolean optionalPrompt;
    /** A prompt that has no screen yet to show on; shown once one resumes. */
    private UpdateVersion pendingVersion;
    /**
     * Starts as a no-op, so applyForcedMinCode can run it even when setOnForcedDone was never
     * called.
     */
    private Runnable forcedCallback =
            new Runnable() { @Override public void run() { } };
    private UpdateView view;

    public UpdateChecker(UpdateService api, UpdateStore store,
            ForcedUpdateState forced, PreferenceStore preferences,
            ForcedUpdateState.VersionCodeProvider versionSource,
            Clock clock, EnabledProvider gate) {
        this.api = api;
        this.store = store;
        this.forcedState = forced;
        this.preferences = preferences;
        this.versionSource = versionSource;
        this.clock = clock;
        this.gate = gate;
    }

    public void setView(UpdateView view) {
        this.view = view;
    }

    /** Runs when forced mode is first engaged. */
    public void setOnForcedDone(Runnable callback) {
        this.forcedCallback = callback;
    }

    /** True on the first run after an update until cleared. */
    public boolean shouldShowWhatsNew() {
        return preferences.getBoolean("update_show_whats_new");
    }

    public void clearWhatsNew() {
        preferences.putBoolean("update_show_whats_new", false);
    }

    /** Explicit check; reports the result and then runs {@code done}. */
    public void checkForUpdate(final Runnable done) {
        api.checkForUpdate(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo info) {
                // Unlike resumeUpdateCheck, OPTIONAL_BADGE also prompts here, so the 24-hour badge
                // rule does not suppress an explicit check.
                UpdatePolicy.PromptType type = classifyUpdate(info);
                // classifyUpdate has already stored the minimum and may have run the forced
                // callback. This call only opens the forced-update screen.
                if (type == UpdatePolicy.PromptType.FORCED) {
                    dismissPrompt();
                } else if ((type == PromptType.OPTIONAL_PROMPT
                        || type == PromptType.OPTIONAL_BADGE) && info.latest != null) {
                    tryShowPrompt(info.latest);
                } else if (view != null) {
                    view.showMessage(R.string.update_is_latest);
                }
                // done runs after the outcome on every path, including when no view is set and
                // nothing is shown.
                done.run();
            }

            @Override
            public void onError(LoadError error) {
                if (view != null) {
                    view.showMessage(R.string.update_check_failed);
                }
                done.run();
            }
        });
    }

    /**
     * On sign-out: drops the prompt waiting for a screen and the codes already looked up. Forced
     * mode and later background checks are not affected.
     */
    public void stopPolling() {
        pendingVersion = null;
        seenCodes.clear();
    }

    /** True when the last check found an optional update. */
    public boolean isOptionalPromptShown() {
        return optionalPrompt;
    }

    /** Stores fetched update info and classifies it. */
    public UpdatePolicy.PromptType applyUpdateInfo(UpdateInfo info) {
        // A null info is not stored but is still classified. That gives NONE and leaves forced
        // state and optionalPrompt untouched.
        if (info != null) {
            store.saveUpdateInfo(info);
        }
        return classifyUpdate(info);
    }

    /** Shows a waiting prompt, or runs a background check when one is due. */
    public void resumeUpdateCheck() {
        // A prompt waiting for a screen shows the moment one resumes.
        UpdateVersion waiting = pendingVersion;
        // While forced mode is on, the waiting version stays pending. When the prompt goes
        // through, no background check runs on this resume.
        if (waiting != null && !forcedState.isForcedUpdate()
                && tryShowPrompt(waiting)) {
            return;
        }
        if (!checkInProgress
                && UpdatePolicy.isCheckDue(store.getLastCheckTime(), clock.now())) {
            checkInProgress = true;
            api.checkForUpdate(new ApiCallback<UpdateInfo>() {
                @Override
                public void onSuccess(UpdateInfo info) {
                    checkInProgress = false;
                    UpdatePolicy.PromptType type = classifyUpdate(info);
                    if (type == UpdatePolicy.PromptType.FORCED) {
                        dismissPrompt();
                    } else if (type == PromptType.OPTIONAL_PROMPT) {
                        if (info.latest != null) {
                            tryShowPrompt(info.latest);
                        }
                    }
                }

                @Override
                public void onError(LoadError error) {
                    checkInProgress = false;
                }
            });
        }
    }

    /** Claims the gift of the installed version when it is claimable. */
    public void checkGiftOnLaunch() {
        // With the gate off, no request is made at all.
        if (!gate.get()) {
            return;
        }
        api.checkForUpdate(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo info) {
                // Called for its side effects on forced state and optionalPrompt. The gift is
                // taken from the installed version (info.current), not from latest.
                classifyUpdate(info);
                if (info.current != null && isGiftClaimable(info.current)) {
                    requestGift((days, planExpireAt) -> showGiftMessage(days, planExpireAt));
                }
            }

            private void showGiftMessage(int days, String planExpireAt) {
                if (view != null) {
                    view.showFormattedMessage(days);
                }
            }
        });
    }

    /** Forces an update to {@code version}, or to the next version code when it is not positive. */
    public void forceUpdateTo(int version) {
        // Example: version 0 with installed code 41 targets 42, so the installed build is always
        // below the target.
        int target = version > 0 ? version : (versionSource.code() + 1);
        // setForcedMin only raises the stored minimum, so a lower target leaves a higher existing
        // one in place.
        applyForcedMinCode(target);
        dismissPrompt();
    }

    /** Claims the gift of {@code version} when it is claimable. */
    public void claimGiftIfAny(UpdateVersion version, GiftClaimListener listener) {
        if (isGiftClaimable(version)) {
            requestGift(listener);
        }
    }

    /** Records that a prompt was shown for this code. */
    public void recordPrompt(int code) {
        preferences.putInt("update_last_prompt_code", code);
        preferences.putLong("update_last_prompt_at", clock.now());
        // A waiting version newer than the recorded code stays pending. An older or equal one is
        // dropped.
        if (pendingVersion != null && pendingVersion.code <= code) {
            pendingVersion = null;
        }
    }

    /**
     * Looks up a downloadable version at least as new as {@code requested}; each
     * code is looked up once.
     */
    public void resolveDownload(final UpdateVersion requested,
            final UpdateDecisionListener listener) {
        // add returns false for a code already tried, including codes whose lookup failed. A
        // repeat then gets onNoUpdate with no request, for the life of this object.
        if (!seenCodes.add(requested.code)) {
            listener.onNoUpdate();
            return;
        }
        api.checkForUpdate(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo info) {
                classifyUpdate(info);
                UpdateVersion latest = info.latest;
                // An equal code counts: requested 50 with latest 50 returns that version, but only
                // with a non-empty url.
                if (latest != null && latest.code >= requested.code
                        && latest.url != null && !latest.url.isEmpty()) {
                    listener.onUpdate(latest);
                } else {
                    listener.onNoUpdate();
                }
            }

            @Override
            public void onError(LoadError error) {
                listener.onNoUpdate();
            }
        });
    }

    /** Sets the what's-new flag when the app was updated since the last run. */
    public void trackVersionChange() {
        int current = versionSource.code();
        // A fresh install (previous code <= 0) or a downgrade does not set what's-new.
        int previous = preferences.getInt("update_last_run_code");
        VersionChangeDetector.VersionChangeType change =
                VersionChangeDetector.classifyChange(previous, current);
        if (change == VersionChangeDetector.VersionChangeType.UPDATED) {
            preferences.putBoolean("update_show_whats_new", true);
        }
        // Written on every call, after classifying, so the next launch compares against this one.
        preferences.putInt("update_last_run_code", current);
    }

    /** Runs a check and reports whether it succeeded. */
    public void checkRequiresUpdate(final ResultCallback callback) {
        api.checkForUpdate(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo info) {
                classifyUpdate(info);
                // true means the request succeeded, not that an update exists.
                callback.onResult(true);
            }

            @Override
            public void onError(LoadError error) {
                callback.onResult(false);
            }
        });
    }

    private UpdatePolicy.PromptType classifyUpdate(UpdateInfo info) {
        UpdatePolicy.PromptType type = UpdatePolicy.classify(versionSource.code(), info,
                clock.now(), preferences.getInt("update_last_prompt_code"),
                preferences.getLong("update_last_prompt_at"));
        // classify returns FORCED only for non-null info, so minCode is read safely here. Any
        // other non-null result clears the stored minimum, so a later response can lift forced
        // mode. A null info changes nothing.
        if (type == PromptType.FORCED) {
            applyForcedMinCode(info.minCode);
        } else if (info != null) {
            forcedState.clearForcedMin();
        }
        if (info != null) {
            optionalPrompt = type == PromptType.OPTIONAL_PROMPT
                    || type == PromptType.OPTIONAL_BADGE;
        }
        return type;
    }

    /** @return True if a resumed screen showed it */
    private boolean tryShowPrompt(UpdateVersion version) {
        // A version the view did not take is kept for the next resumeUpdateCheck. A shown one
        // clears it.
        boolean shown = view != null && view.showPrompt(version);
        pendingVersion = shown ? null : version;
        return shown;
    }

    private void dismissPrompt() {
        if (view != null) {
            view.hidePrompt();
        }
    }

    private void applyForcedMinCode(int code) {
        // Read before setting, so the callback fires only on the call that switches forced mode
        // on, not on later calls with the same or a higher code.
        boolean wasForced = forcedState.isForcedUpdate();
        forcedState.setForcedMin(code);
        // Only run the callback on the transition into forced mode.
        if (!wasForced && forcedState.isForcedUpdate()) {
            forcedCallback.run();
        }
    }

    private static boolean isGiftClaimable(UpdateVersion info) {
        // Needs a positive day count and the exact state "claimable". A null gift is never
        // claimable.
        return info.gift != null && info.gift.days > 0
                && "claimable".equals(info.gift.state);
    }

    private void requestGift(final GiftClaimListener listener) {
        api.claimGift(new ApiCallback<UpdateGiftResponse>() {
            @Override
            public void onSuccess(UpdateGiftResponse response) {
                // The listener runs before the view is told the claim completed.
                listener.onClaimed(response.days, response.planExpireAt);
                if (view != null) {
                    view.onComplete();
                }
            }

            @Override
            public void onError(LoadError error) {
                // Only this one reason gets a user-facing toast.
                if (error.hasReason("gift_unavailable") && error.getMessage() != null
                        && view != null) {
                    view.showToast(error.getMessage());
                }
            }
        });
    }
}
