/*
 * Holds the purchases screen state and runs one fetch at a time through the subscription
 * repository. Each refresh first publishes a refreshing state that keeps the previous data. It
 * then replaces that state with the response, or keeps the old data next to the error.
 */
package app.purchases;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.purchases.Purchases;

import container.AppContainer;

/**
 * Loads the purchase history; a refresh while one is running is ignored.
 */
public class PurchasesViewModel extends ViewModel {

    private final MutableLiveData<PurchasesState> state =
            new MutableLiveData<>(new PurchasesState(true, null, null, null));
    private boolean inFlight;

    public LiveData<PurchasesState> getState() {
        return state;
    }

    public void refresh() {
        // Blocks overlapping fetches. The flag is cleared in both callbacks, so a later refresh
        // can start.
        if (inFlight) return;
        inFlight = true;
        PurchasesState current = state.getValue();
        // setValue must run on the main thread, so refresh must be called there. current is never
        // null because the LiveData starts with a value.
        state.setValue(new PurchasesState(true, null, current.purchases, current.sections));
        AppContainer.getInstance().getSubscriptionRepository().fetchPurchases(new ApiCallback<Purchases>() {
            @Override
            public void onSuccess(Purchases response) {
                inFlight = false;
                // postValue is used because the thread of the callback is not fixed here.
                state.postValue(new PurchasesState(false, null, response, new PurchaseSections(response)));
            }

            @Override
            public void onError(LoadError error) {
                inFlight = false;
                // Reads the last value so the previously loaded purchases and sections stay beside
                // the new error.
                PurchasesState last = state.getValue();
                state.postValue(new PurchasesState(false, error, last.purchases, last.sections));
            }
        });
    }
}
