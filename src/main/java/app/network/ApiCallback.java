/*
 * Adapts Retrofit's callback to a success/error pair: onResponse reports a non-2xx status or an
 * absent body as an HTTP LoadError, and onFailure reports transport failures as a network
 * LoadError unless the call was canceled. Static factories wrap a callback so it ignores results,
 * maps success data through a Transformer, or turns a flagged ReasonedResponse into a
 * server-message error.
 */
package app.network;

import retrofit2.Call;
import retrofit2.Response;

import com.zenledor.android.models.ReasonedResponse;

/**
 * Response contract for API calls.
 */
public abstract class ApiCallback<T> implements retrofit2.Callback<T> {

    public abstract void onSuccess(T response);

    /**
     * Does nothing by default, so a callback that overrides only onSuccess drops errors.
     */
    public void onError(LoadError error) {
    }

    public static <T> ApiCallback<T> empty() {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T response) {
            }
        };
    }

    public static <I, O> ApiCallback<I> mapped(ApiCallback<O> callback, Transformer<I, O> transformer) {
        return new ApiCallback<I>() {
            @Override
            public void onSuccess(I data) {
                callback.onSuccess(transformer.transform(data));
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        };
    }

    public static <T> ApiCallback<T> reasonedResponse(ApiCallback<T> callback) {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T response) {
                // Every success value is cast to ReasonedResponse, so T must be that type or a
                // subtype of it.
                handle((ReasonedResponse) response);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }

            public void handle(ReasonedResponse response) {
                if (response.isError()) {
                    callback.onError(LoadError.serverMessageWithReason(response.message, response.reason()));
                } else {
                    callback.onSuccess((T) response);
                }
            }
        };
    }

    @Override
    public final void onResponse(Call call, Response response) {
        Object body = response.body();
        // A 2xx reply without a body, such as a 204, still becomes http(204).
        if (!response.isSuccessful() || body == null) {
            onError(LoadError.http(response.code()));
        } else {
            onSuccess((T) body);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable t) {
        // Canceled calls fire neither callback.
        if (call.isCanceled()) {
            return;
        }
        onError(LoadError.network(t));
    }

    public interface Transformer<I, O> {
        O transform(I input);
    }
}
