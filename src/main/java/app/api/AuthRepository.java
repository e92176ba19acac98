/*
 * Issues the account calls over proxies built by the factory and hands back the Call, so a screen
 * can cancel it. Sign-in, sign-up and device swap all share loginResult, which sends a
 * device-limit answer to onDeviceLimit, a failed answer to onError, and otherwise saves the
 * session and runs the AfterLogin refresh before calling onSuccess. Logout clears the local
 * session and runs the cleanup hook whatever the server answers. Password, deactivation and
 * profile calls go through reasonedResponse, so flagged errors reach onError, while reset and
 * user-data calls pass the answer on unfiltered.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;
import app.session.SessionManager;

import com.zenledor.android.network.apis.AuthApi;
import com.zenledor.android.network.apis.DeactivateAccountApi;
import com.zenledor.android.network.apis.LoginApi;
import com.zenledor.android.network.apis.PassResetApi;
import com.zenledor.android.network.apis.ProfileApi;
import com.zenledor.android.network.apis.SetPasswordApi;
import com.zenledor.android.network.apis.SignUpApi;
import com.zenledor.android.network.apis.UserDataApi;
import com.zenledor.android.network.model.PasswordReset;
import com.zenledor.android.network.model.ResponseStatus;
import com.zenledor.android.network.model.User;
import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.security.LoginResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Sign-in, sign-up, device-limit swap, password and profile calls. A successful sign-in stores
 * the session, then refreshes the subscription status before the caller hears of it.
 */
public class AuthRepository {

    /**
     * Each login, sign-up or switchAccount call ends in exactly one of these three methods.
     */
    public interface LoginCallback {
        void onSuccess(User user);

        void onDeviceLimit(LoginResponse.DeviceLimit deviceLimit);

        void onError(LoadError error);
    }

    /**
     * Its result is sent with sign-in and sign-up so the server can label the session.
     */
    public interface DeviceNameProvider {
        String getDeviceName();
    }

    /** Runs the step after the signed-in state is refreshed. */
    public interface AfterLogin {
        /**
         * The implementation must eventually run nextStep; loginResult passes the caller's
         * onSuccess as that step, so a sign-in whose step is never run never reports success.
         */
        void run(Runnable nextStep);
    }

    /**
     * Media type of the plain-text parts in the profile update form.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain");

    private final ApiClientFactory serviceLocator;
    private final SessionManager session;
    private final DeviceNameProvider deviceName;
    private final AfterLogin afterLogin;
    /**
     * Run after every logout, once the local session has been cleared.
     */
    private final Runnable cleanup;

    public AuthRepository(ApiClientFactory serviceLocator, SessionManager session, DeviceNameProvider deviceName,
                          AfterLogin afterLogin, Runnable cleanup) {
        this.serviceLocator = serviceLocator;
        this.session = session;
        this.deviceName = deviceName;
        this.afterLogin = afterLogin;
        this.cleanup = cleanup;
    }

    public retrofit2.Call login(String identifier, String password, LoginCallback callback) {
        retrofit2.Call<LoginResponse> call = serviceLocator.createApi(LoginApi.class)
                .login(identifier, password, deviceName.getDeviceName());
        // The answer goes through loginResult, not reasonedResponse, because the device-limit
        // answer has to be recognised before it can be treated as a failure.
        call.enqueue(loginResult(callback));
        return call;
    }

    /** Signs up with a user name, mobile number, password and an optional referral code. */
    public retrofit2.Call signUp(String username, String mobile, String password, String refCode, LoginCallback callback) {
        retrofit2.Call<LoginResponse> call = serviceLocator.createApi(SignUpApi.class)
                .signUp(username, mobile, password, deviceName.getDeviceName(), refCode);
        call.enqueue(loginResult(callback));
        return call;
    }

    /** Completes a sign-in that hit the device limit by replacing one device (ticket from the limit answer). */
    public retrofit2.Call switchAccount(String ticket, String deviceId, LoginCallback callback) {
        // The ticket comes from the device-limit answer; a success here finishes the sign-in
        // exactly as login would.
        retrofit2.Call<LoginResponse> call = serviceLocator.createApi(AuthApi.class).replace(ticket, deviceId);
        call.enqueue(loginResult(callback));
        return call;
    }

    public retrofit2.Call resetPassword(String identifier, ApiCallback<PasswordReset> callback) {
        // Not wrapped in reasonedResponse, so the caller receives the answer body even when the
        // server flags an error.
        retrofit2.Call<PasswordReset> call = serviceLocator.createApi(PassResetApi.class).resetPassword(identifier);
        call.enqueue(callback);
        return call;
    }

    public retrofit2.Call setPassword(String currentPassword, String newPassword, ApiCallback<ResponseStatus> callback) {
        // The endpoint takes the new password first and the current one second, the reverse of
        // this method's parameters.
        retrofit2.Call<ResponseStatus> call = serviceLocator.createApi(SetPasswordApi.class).setPassword(newPassword, currentPassword);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    public retrofit2.Call deactivateAccount(String password, String reason, ApiCallback<ResponseStatus> callback) {
        retrofit2.Call<ResponseStatus> call = serviceLocator.createApi(DeactivateAccountApi.class).deactivateAccount(password, reason);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    public retrofit2.Call fetchUserData(ApiCallback<User> callback) {
        retrofit2.Call<User> call = serviceLocator.createApi(UserDataApi.class).getUserData();
        call.enqueue(callback);
        return call;
    }

    /** Updates name, e-mail and phone, with a new photo when one is given. */
    public retrofit2.Call updateProfile(String name, String email, String phone, File photo, ApiCallback<ResponseStatus> callback) {
        MultipartBody.Part image = photo == null ? null : MultipartBody.Part.createFormData("image", photo.getName(),
                RequestBody.create(photo, MediaType.parse("image/*")));
        retrofit2.Call<ResponseStatus> call = serviceLocator.createApi(ProfileApi.class).updateProfile(
                text(name), text(email), text(phone), image, null);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /** Ends the session on the server and here, then stops the signed-in background work. */
    public void logout() {
        // The token must be read before session.logout runs, since the server call needs it after
        // the local session is gone.
        String token = session.get();
        if (token != null) {
            // The empty callback ignores the answer, so the local sign-out below happens whether
            // or not the server is reached.
            serviceLocator.createApi(AuthApi.class).logout(token).enqueue(ApiCallback.<ReasonedResponse>empty());
        }
        session.logout();
        cleanup.run();
    }

    /** Stores a new session (from a sign-in or a TV pairing), then runs {@code next} after the refresh. */
    public void completeLogin(User user, String token, String dedicatedApiBase, Runnable next) {
        // The session is saved before afterLogin runs, so the refresh already makes its requests
        // as the new user.
        session.saveSession(user, token, dedicatedApiBase);
        afterLogin.run(next);
    }

    private static RequestBody text(String value) {
        // A null value gives a null part instead of an empty text part.
        return value == null ? null : RequestBody.create(value, TEXT);
    }

    private ApiCallback<LoginResponse> loginResult(LoginCallback callback) {
        return new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                // The device limit is checked before isSuccess, so a limit answer goes to
                // onDeviceLimit even when it is not a success.
                LoginResponse.DeviceLimit limit = response.deviceLimit();
                if (limit != null) {
                    callback.onDeviceLimit(limit);
                    return;
                }
                if (!response.isSuccess()) {
                    callback.onError(LoadError.serverMessageWithReason(response.errorText(), response.reason()));
                    return;
                }
                User user = response.toUser();
                // onSuccess is deferred until completeLogin has stored the session and the
                // AfterLogin refresh has run.
                completeLogin(user, response.sessionToken, response.dedicatedApiBase, () -> callback.onSuccess(user));
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        };
    }
}
