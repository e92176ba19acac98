/*
 * Runs the TV pairing flow: request a code, poll its status every three seconds, tick its expiry
 * countdown each second, then sign in or renew the code. Progress is published as PairLoginState
 * values on one LiveData. The activity calls start once, resume and pause with its visibility, and
 * restartPairing or dismiss from its buttons. Timers go through TaskScheduler and time through
 * Clock, and the cleared flag makes late network callbacks do nothing after onCleared.
 */
package com.zenledor.android.feature.tv.login;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.PairingSource;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.Clock;

import retrofit2.Call;

import com.zenledor.android.network.model.tv.PairCodeResponse;
import com.zenledor.android.network.model.tv.PairStatusResponse;

/** State machine for TV QR/code login. */
public class PairLoginViewModel extends ViewModel {

    /**
     * Tasks are matched by Runnable instance, so cancel must receive the same object that was
     * scheduled.
     */
    public interface TaskScheduler {
        void schedule(Runnable task, long delayMillis);
        void cancel(Runnable task);
    }

    /** Reports whether TV login is closed; closeSession re-checks it with the server. */
    public interface SessionGateway {
        boolean isClosed();
        void closeSession(ApiCallback<Boolean> callback);
    }

    /**
     * Wait between a status answer and the next status request; the countdown uses a fixed 1000 ms
     * instead.
     */
    private static final long POLL_DELAY_MS = 3000L;

    private final MutableLiveData state = new MutableLiveData(PairLoginState.loading());
    private final PairingSource repository;
    private final SessionGateway pairService;
    private final TaskScheduler scheduler;
    private final Clock clock;
    /**
     * A method reference yields a new object each time it is evaluated, so both tasks are stored
     * once; otherwise cancel could not find the posted instance.
     */
    private final Runnable pollStatusTask = this::pollStatus;
    private final Runnable countdownTask = this::tickCountdown;

    /**
     * Starts true so a code that arrives before the first resume still schedules its poll and
     * countdown.
     */
    private boolean visible = true;
    private boolean started;
    /**
     * Allows one automatic renewal when the server reports the code used or expired; a second such
     * report shows EXPIRED, and restartPairing resets it.
     */
    private boolean codeRequested;
    /**
     * Set while a status request is out, so a resume-triggered poll and a scheduled one never
     * overlap.
     */
    private boolean polling;
    private boolean cleared;
    /**
     * pairCode and qrUrl are non-null only while a code is live; they are cleared on renewal,
     * expiry and sign-in, which stops resume, polling and the countdown.
     */
    private String pairCode;
    private String qrUrl;
    /**
     * Deadline in Clock time, e.g. now 10000 and expiresIn 300 give 310000.
     */
    private long expiresAtMillis;
    /**
     * Kept so requestPairCode and onCleared can cancel whatever is in flight.
     */
    private Call codeRequest;
    private Call statusRequest;

    public PairLoginViewModel(PairingSource repository, SessionGateway pairService,
                              TaskScheduler scheduler, Clock clock) {
        this.repository = repository;
        this.pairService = pairService;
        this.scheduler = scheduler;
        this.clock = clock;
    }

    public LiveData getState() {
        return state;
    }

    /** Opens the pairing flow; later calls do nothing. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        // Closed login shows the closed panel and requests no code.
        if (pairService.isClosed()) {
            state.setValue(PairLoginState.closed(false, null));
        } else {
            requestPairCode();
        }
    }

    public void resume() {
        visible = true;
        // Nothing restarts before the first code or after sign-in; the immediate poll catches a
        // pairing completed while the screen was hidden.
        if (pairCode != null) {
            updateSecondsLeft();
            pollStatus();
            scheduleCountdown();
        }
    }

    public void pause() {
        visible = false;
        // Only timers stop; a request already sent still delivers, but schedulePoll and
        // scheduleCountdown do nothing while hidden.
        cancelScheduled();
    }

    public void restartPairing() {
        codeRequested = false;
        requestPairCode();
    }

    public void dismiss() {
        PairLoginState current = (PairLoginState) state.getValue();
        // Ignores presses while a check is running, so only one closeSession call is out at a
        // time.
        if (current != null && current.status == PairLoginState.Status.CLOSED && current.closing) return;
        state.setValue(PairLoginState.closed(true, null));
        pairService.closeSession(new ApiCallback<Boolean>() {
            @Override
            public void onError(LoadError error) {
                if (!cleared) state.setValue(PairLoginState.closed(false, describeError(error)));
            }

            @Override
            public void onSuccess(Boolean done) {
                if (cleared) return;
                // true means login is still closed; false means it reopened, so a fresh pairing
                // code is requested.
                if (done) {
                    state.setValue(PairLoginState.closed(false, null));
                } else {
                    restartPairing();
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        cleared = true;
        cancelScheduled();
        cancelRequests();
        super.onCleared();
    }

    private void requestPairCode() {
        // Timers, both requests and the current code are dropped before LOADING is shown.
        cancelScheduled();
        cancelRequests();
        pairCode = null;
        qrUrl = null;
        state.setValue(PairLoginState.loading());
        codeRequest = repository.requestCode(new ApiCallback<PairCodeResponse>() {
            @Override
            public void onSuccess(PairCodeResponse response) {
                codeRequest = null;
                if (cleared) return;
                // A response missing the code or the URL becomes an error with no code, which
                // makes the activity show its retry button.
                if (response.code == null || response.code.isEmpty()
                        || response.qrUrl == null || response.qrUrl.isEmpty()) {
                    state.setValue(PairLoginState.error(null, null, 0, LoadError.ErrorType.SERVER_MESSAGE.name()));
                    return;
                }
                pairCode = response.code;
                qrUrl = response.qrUrl;
                // expiresIn is in seconds, e.g. 300 gives a deadline 300000 ms after now.
                expiresAtMillis = clock.now() + response.expiresIn * 1000L;
                state.setValue(PairLoginState.showing(pairCode, qrUrl, secondsRemaining()));
                schedulePoll();
                scheduleCountdown();
            }

            @Override
            public void onError(LoadError error) {
                codeRequest = null;
                if (!cleared) state.setValue(PairLoginState.error(null, null, 0, describeError(error)));
            }
        });
    }

    private void schedulePoll() {
        // Skipped while hidden or with no code; resume polls directly instead.
        if (!visible || pairCode == null) return;
        scheduler.cancel(pollStatusTask);
        scheduler.schedule(pollStatusTask, POLL_DELAY_MS);
    }

    private void scheduleCountdown() {
        scheduler.cancel(countdownTask);
        // Cancelled first so two ticks are never pending; ticking stops at zero, while polling
        // continues until the server reports expiry.
        if (!visible || pairCode == null || secondsRemaining() <= 0) return;
        scheduler.schedule(countdownTask, 1000L);
    }

    private void cancelScheduled() {
        scheduler.cancel(pollStatusTask);
        scheduler.cancel(countdownTask);
    }

    private void cancelRequests() {
        if (codeRequest != null) {
            codeRequest.cancel();
            codeRequest = null;
        }
        if (statusRequest != null) {
            statusRequest.cancel();
            statusRequest = null;
        }
        // Resetting the flag lets the next pollStatus send a request after the old one was
        // cancelled.
        polling = false;
    }

    private void tickCountdown() {
        updateSecondsLeft();
        scheduleCountdown();
    }

    private void updateSecondsLeft() {
        PairLoginState current = (PairLoginState) state.getValue();
        // Only states with a code show a countdown.
        if (current == null || !current.hasCode()) return;
        state.setValue(current.withSecondsLeft(secondsRemaining()));
    }

    private void pollStatus() {
        if (polling || pairCode == null || cleared) return;
        // resume calls this directly, so the pending timer is cancelled to avoid a second request
        // three seconds later.
        scheduler.cancel(pollStatusTask);
        polling = true;
        statusRequest = repository.requestStatus(new ApiCallback<PairStatusResponse>() {
            @Override
            public void onSuccess(PairStatusResponse response) {
                polling = false;
                statusRequest = null;
                if (cleared || pairCode == null) return;
                // A session means the phone approved the pairing; a paired or expired state
                // without one means this code can no longer be used.
                if (response.hasSession()) {
                    startSignIn(response);
                } else if ("paired".equals(response.state) || "expired".equals(response.state)) {
                    onCodeExpired();
                } else {
                    // Republishing SHOWING also replaces an earlier poll ERROR.
                    state.setValue(PairLoginState.showing(pairCode, qrUrl, secondsRemaining()));
                    schedulePoll();
                }
            }

            @Override
            public void onError(LoadError error) {
                polling = false;
                statusRequest = null;
                if (!cleared && pairCode != null) {
                    // A failed poll keeps the code on screen and retries after the usual delay.
                    state.setValue(PairLoginState.error(pairCode, qrUrl, secondsRemaining(), describeError(error)));
                    schedulePoll();
                }
            }
        });
    }

    private void onCodeExpired() {
        cancelScheduled();
        pairCode = null;
        qrUrl = null;
        // The first report renews automatically; a second one before any restart shows EXPIRED
        // with the refresh button.
        if (!codeRequested) {
            codeRequested = true;
            requestPairCode();
        } else {
            state.setValue(PairLoginState.expired());
        }
    }

    private void startSignIn(PairStatusResponse response) {
        cancelScheduled();
        // Dropping the code stops polling, the countdown and resume while completePairing runs.
        pairCode = null;
        qrUrl = null;
        state.setValue(PairLoginState.signingIn());
        repository.completePairing(response, new Runnable() {
            @Override
            public void run() {
                publishPaired(response);
            }
        });
    }

    private void publishPaired(PairStatusResponse response) {
        if (!cleared) {
            // postValue accepts calls from any thread and delivers the value on the main thread.
            state.postValue(PairLoginState.paired(response.user, response.sessionToken));
        }
    }

    private int secondsRemaining() {
        long remainingMillis = expiresAtMillis - clock.now();
        if (remainingMillis <= 0) return 0;
        // Rounds up, so the display reads 0:00 only once the deadline has passed: 1500 ms gives 2,
        // 1000 gives 1, 1 gives 1.
        return (int) ((remainingMillis + 999) / 1000);
    }

    private static String describeError(LoadError error) {
        String code = error.getReason();
        // The server reason wins over the type name; the activity compares this string with
        // not_tv, rate_limited and the NETWORK type name.
        return code == null ? error.getType().name() : code;
    }

    public static PairLoginViewModel.TaskScheduler createScheduler() {
        // All tasks run on the main looper, the thread that state.setValue requires.
        Handler handler = new Handler(Looper.getMainLooper());
        return new PairLoginViewModel.TaskScheduler() {
            @Override
            public void schedule(Runnable task, long delayMillis) {
                handler.postDelayed(task, delayMillis);
            }

            @Override
            public void cancel(Runnable task) {
                handler.removeCallbacks(task);
            }
        };
    }
}
