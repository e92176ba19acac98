/*
 * Polls the TV remote state with a self-rescheduling task on the main-thread handler and exposes
 * the result as LiveData. setForeground, setActive and refresh all lead into poll. poll cancels
 * any running request, checks the foreground, enabled and signed-in conditions, then fetches and
 * schedules the next poll from the number of open panels. A request id counter makes replies of
 * cancelled or replaced requests be ignored, even if their callback still arrives.
 */
package app.tvremote;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.TvRemoteRepository;
import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvRemoteResponse;
import com.zenledor.android.network.model.tv.TvReport;

import java.util.function.BooleanSupplier;

/**
 * Follows the paired TV's playback for the phone's remote. While the app is in the foreground,
 * the remote is enabled and the user is signed in, it polls tv/remote: often while a remote
 * panel is open, seldom otherwise. State changes are published on the main thread.
 */
public final class TvRemoteController {

    /**
     * Delays after a reply: 2 s while a panel is open, 10 s otherwise, and 60 s when the reply
     * reports the remote as disabled.
     */
    private static final long ACTIVE_INTERVAL_MS = 2_000L;
    private static final long IDLE_INTERVAL_MS = 10_000L;
    private static final long DISABLED_INTERVAL_MS = 60_000L;

    private final TvRemoteRepository repository;
    private final BooleanSupplier remoteEnabled;
    private final BooleanSupplier signedIn;
    private final MutableLiveData<TvRemoteState> state = new MutableLiveData<>(TvRemoteState.empty());
    /**
     * Bound to the main looper, so posted actions and scheduled polls run on the main thread,
     * where setValue must be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and remove the scheduled poll.
     */
    private final Runnable pollTask = this::poll;

    private boolean foreground;
    /**
     * Number of open panels; each setActive(true) needs a matching setActive(false).
     */
    private int activeCount;
    private retrofit2.Call pending;
    /** Bumped per request, so the answer of a cancelled or replaced request is ignored. */
    private int requestId;

    private TvRemoteController(TvRemoteRepository repository, BooleanSupplier remoteEnabled,
                               BooleanSupplier signedIn) {
        this.repository = repository;
        this.remoteEnabled = remoteEnabled;
        this.signedIn = signedIn;
    }

    public static TvRemoteController create(TvRemoteRepository repository, BooleanSupplier remoteEnabled,
                                            BooleanSupplier signedIn) {
        return new TvRemoteController(repository, remoteEnabled, signedIn);
    }

    public LiveData<TvRemoteState> getStateLiveData() {
        return state;
    }

    /** Polling runs only while the app is in the foreground. */
    public void setForeground(boolean foreground) {
        runOnMain(() -> {
            this.foreground = foreground;
            if (foreground) {
                poll();
            } else {
                stop();
            }
        });
    }

    /** An open remote panel asks for frequent updates; calls are counted per panel. */
    public void setActive(boolean active) {
        runOnMain(() -> {
            // Clamped at zero, so an extra close cannot push the count below zero and hold back
            // active polling. For example, two opens and three closes give 0.
            activeCount = Math.max(0, activeCount + (active ? 1 : -1));
            if (active) {
                // Closing a panel does not poll; the longer interval applies from the next
                // scheduling.
                poll();
            }
        });
    }

    /** Asks for the TV's state now, e.g. right after something was sent to it. */
    public void refresh() {
        runOnMain(this::poll);
    }

    /** Publishes a predicted report at once, before the TV confirms it. */
    public void updateReport(TvReport report) {
        runOnMain(() -> {
            TvRemoteState current = state.getValue();
            // The predicted report is shown at once; the next poll reply replaces it with the
            // state the TV returns.
            state.setValue((current == null ? TvRemoteState.empty() : current).withReport(report));
        });
    }

    /** Sends one remote command (play, pause, seek_by …) to the TV, then refreshes the state. */
    public void sendRemoteControl(String action, String value, ApiCallback<TvControlResponse> callback) {
        repository.control(action, value, new ApiCallback<TvControlResponse>() {
            @Override
            public void onSuccess(TvControlResponse response) {
                // The caller's callback runs first, then a poll fetches the TV's new state without
                // waiting for the interval.
                callback.onSuccess(response);
                refresh();
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        });
    }

    private void poll() {
        handler.removeCallbacks(pollTask);
        // If any condition is missing, the state is reset to empty and polling stops until
        // something calls poll again.
        if (!foreground || !remoteEnabled.getAsBoolean() || !signedIn.getAsBoolean()) {
            stop();
            state.setValue(TvRemoteState.empty());
            return;
        }
        // stop cancels the previous request and bumps requestId before the new id is taken.
        stop();
        // For example, with requestId 4, stop makes it 5 and this line makes it 6, so replies for
        // 4 and 5 are now ignored.
        final int id = ++requestId;
        pending = repository.fetchRemote(new ApiCallback<TvRemoteResponse>() {
            @Override
            public void onSuccess(TvRemoteResponse response) {
                if (id != requestId) return;
                pending = null;
                TvRemoteState next = TvRemoteState.fromResponse(response);
                state.setValue(next);
                // A disabled remote keeps being polled, but only once a minute.
                schedule(next.enabled ? nextInterval() : DISABLED_INTERVAL_MS);
            }

            @Override
            public void onError(LoadError error) {
                if (id != requestId) return;
                pending = null;
                // An error keeps the last state on screen and retries at the normal interval.
                schedule(nextInterval());
            }
        });
    }

    private long nextInterval() {
        return activeCount > 0 ? ACTIVE_INTERVAL_MS : IDLE_INTERVAL_MS;
    }

    private void schedule(long delayMs) {
        handler.removeCallbacks(pollTask);
        // Nothing is scheduled in the background. A reply that arrives after setForeground(false)
        // is already dropped by the id check, because stop bumped the id.
        if (foreground) {
            handler.postDelayed(pollTask, delayMs);
        }
    }

    private void stop() {
        handler.removeCallbacks(pollTask);
        requestId++;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    private void runOnMain(Runnable action) {
        // Calls from the main thread run immediately. Calls from other threads are posted and run
        // after any work already queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }
}
