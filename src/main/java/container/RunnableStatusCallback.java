/*
 * Adapts a Runnable to the subscription status callback: the Runnable runs on success and on error
 * alike, and the returned status is never read.
 */
package container;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.ActiveStatusNew;

class RunnableStatusCallback extends ApiCallback<ActiveStatusNew> {
    final AppContainer outer;
    final Runnable runnable;
    RunnableStatusCallback(AppContainer outer, Runnable runnable) {
        this.outer = outer;this.runnable = runnable;
    }
    public void handleStatus(ActiveStatusNew status) {
        runnable.run();
    }

    @Override
    public void onSuccess(ActiveStatusNew response) {
        handleStatus(response);
    }

    @Override
    public void onError(LoadError err) {
        runnable.run();
    }

}
