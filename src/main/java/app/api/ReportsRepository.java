/*
 * Fetches the user's reports and sends title problem reports and title requests, each through a
 * proxy built by the factory. None of these calls goes through reasonedResponse, so the caller
 * receives the answer body as it arrives.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.models.GetReportsModel;
import com.zenledor.android.network.apis.MovieRequestApi;
import com.zenledor.android.network.apis.ReportApi;
import com.zenledor.android.network.apis.ReportsApi;

import java.util.List;

import okhttp3.ResponseBody;

public class ReportsRepository {
    private final ApiClientFactory serviceLocator;

    public ReportsRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /** The user's reports as sent; ReportsActivity maps them to rows with its own texts. */
    public retrofit2.Call fetchUserReports(ApiCallback<List<GetReportsModel>> callback) {
        // The endpoint method name is used as it stands.
        retrofit2.Call<List<GetReportsModel>> call = serviceLocator.createApi(ReportsApi.class).gettuserreport();
        call.enqueue(callback);
        return call;
    }

    /** Reports a problem with a title: sound, picture quality and subtitles, plus a comment. */
    public retrofit2.Call sendReport(String mediaId, String mediaType, String sound, String quality,
                                     String subtitles, String comment, ApiCallback<ResponseBody> callback) {
        // The endpoint takes type, id, quality, sound, subtitles and comment, an order that
        // differs from this method's parameters; the arguments are matched by position, so keep
        // them in this order when editing.
        retrofit2.Call<ResponseBody> call = serviceLocator.createApi(ReportApi.class)
                .submitReport(mediaType, mediaId, quality, sound, subtitles, comment);
        call.enqueue(callback);
        return call;
    }

    /** Sends a title request from the contact form. */
    public retrofit2.Call submitContact(String name, String email, String movieName, String message,
                                        ApiCallback<ResponseBody> callback) {
        // The form fields are sent as given, with no checks here.
        retrofit2.Call<ResponseBody> call = serviceLocator.createApi(MovieRequestApi.class)
                .submitRequest(name, email, movieName, message);
        call.enqueue(callback);
        return call;
    }
}
