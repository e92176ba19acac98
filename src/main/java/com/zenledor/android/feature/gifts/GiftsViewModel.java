package com.zenledor.android.feature.gifts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.network.ApiCallback;
import app.network.LoadError;
import app.notification.NotificationFactory;
import retrofit2.Call;
import app.ui2.ConsumableValue;

import com.zenledor.android.network.model.RatingModel;

import container.AppContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Results are posted as ConsumableValue wrappers. Every request started here is cancelled when the
 * ViewModel is cleared.
 */
public class GiftsViewModel extends ViewModel {

    /** Handles screen state, user intent, and data loading for the gifts landing screen. */

    /** Outcome of a reward request and the message to show. */
    public static final class RewardResult {
        public final boolean ok;
        public final String text;

        RewardResult(boolean ok, String text) {
            this.ok = ok;
            this.text = text;
        }
    }

    /** Starts the reward request for a trigger. */
    public interface RewardRequester {

        Call startRequest(String trigger, ApiCallback callback);
    }

    private final MutableLiveData<ConsumableValue> state = new MutableLiveData<>();
    private final List<Call> pendingTasks = new ArrayList<>();
    private final RewardRequester requester;

    /** Default requester backed by the app container. */
    public GiftsViewModel() {
        // This no-argument constructor is the one ViewModelProvider's default factory uses.
        this(AppContainer.getInstance().getSubscriptionRepository()::requestReward);
    }

    public GiftsViewModel(RewardRequester requester) {
        this.requester = requester;
    }

    @Override
    protected void onCleared() {
        // Finished calls are never removed, so the list grows by one per request until it is
        // cleared here.
        for (Call task : pendingTasks) {
            task.cancel();
        }
        pendingTasks.clear();
    }

    /** Requests the reward for the given trigger and posts the result. */
    public void loadReward(String trigger) {
        // LiveData.setValue must run on the main thread, so the requester's callbacks are expected
        // there.
        final Call task = requester.startRequest(trigger, new ApiCallback<RatingModel>() {

            @Override
            public void onError(LoadError error) {
                // Only server messages are shown; other errors leave the text empty.
                String msg = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage() : null;
                state.setValue(new ConsumableValue(new RewardResult(false,
                        msg == null || msg.isEmpty() ? null : msg)));
            }

            @Override
            public void onSuccess(RatingModel model) {
                // Success is decided by isPositive. The model's message is passed along either
                // way.
                boolean ok = NotificationFactory.isPositive(model);
                state.setValue(new ConsumableValue(new RewardResult(ok, model.getMessage())));
            }
        });
        // A null call has nothing to cancel and is not tracked.
        if (task != null) {
            pendingTasks.add(task);
        }
    }

    public LiveData<ConsumableValue> getResult() {
        return state;
    }
}
