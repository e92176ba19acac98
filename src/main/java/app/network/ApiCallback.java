package app.network;

import retrofit2.Call;
import retrofit2.Response;

import com.zenledor.android.models.ReasonedResponse;

/**
 * Response contract for API calls.
 */
public abstract class ApiCallback implements retrofit2.Callback {

    /**
     * Called directly only for a successful HTTP status with a non-null body.
     */
    public abstract void onSuccess(Object response);

    /**
     * The default ignores errors; override it to handle them.
     */
    public void onError(LoadError error) {
    }

    public static ApiCallback empty() {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
            }
        };
    }

    /**
     * Successes are converted by transformer before reaching callback; errors pass through
     * unchanged.
     */
    public static ApiCallback mapped(ApiCallback callback, Transformer transformer) {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(transformer.transform(data));
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        };
    }

    public static ApiCallback reasonedResponse(ApiCallback callback) {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The cast assumes the body is a ReasonedResponse; any other type throws
                // ClassCastException.
                handle((ReasonedResponse) response);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }

            public void handle(ReasonedResponse response) {
                if (response.isError()) {
                    // A server-flagged error inside a successful HTTP response becomes a
                    // SERVER_MESSAGE error carrying its reason.
                    callback.onError(LoadError.serverMessageWithReason(response.message, response.reason()));
                } else {
                    callback.onSuccess(response);
                }
            }
        };
    }

    @Override
    public final void onResponse(Call call, Response response) {
        Object body = response.body();
        // A successful status with no body is still reported as an HTTP error with that code.
        if (!response.isSuccessful() || body == null) {
            onError(LoadError.http(response.code()));
        } else {
            onSuccess(body);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable t) {
        // A canceled call reports nothing, neither success nor error.
        if (call.isCanceled()) {
            return;
        }
        onError(LoadError.network(t));
    }

    public interface Transformer {
        Object transform(Object input);
    }
}
