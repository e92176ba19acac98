/*
 * Exposes the SavedStateHandle passed at construction, the kind of handle a PendingActionStore
 * wraps.
 */
package app.deeplink;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

public final class PendingActionViewModel extends ViewModel {
    public final SavedStateHandle store;

    public PendingActionViewModel(SavedStateHandle store) {
        this.store = store;
    }
}
