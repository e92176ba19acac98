/*
 * Runs login, device-replacing login, sign-up and password reset through the auth repository, and
 * publishes each outcome as a LoginState on LiveData. Every action first sets LOADING
 * synchronously; a repository callback then replaces it with a logged-in, device-limit, reset-sent
 * or error state. A separate ServerStatus stream starts from the cached login-open setting.
 * checkServerStatus refreshes it and keeps its request so onCleared can cancel it.
 */
package login;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;

import app.api.AuthRepository;
import app.api.SettingsRepository;

import app.network.ApiCallback;
import app.network.LoadError;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import retrofit2.Call;

import com.zenledor.android.R;
import com.zenledor.android.network.model.PasswordReset;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.config.Configuration;
import com.zenledor.android.network.model.security.LoginResponse;

import container.AppContainer;

public class LoginViewModel extends ViewModel {

    public enum ServerStatus {OPEN, CLOSED, CHECKING, CHECK_FAILED}

    private final MutableLiveData<LoginState> loginState = new MutableLiveData<>(LoginState.idleState());

    private final MutableLiveData<ServerStatus> serverStatus = new MutableLiveData<>();

    private final AuthRepository repository = AppContainer.getInstance().getAuthRepository();

    /**
     * Holds only the latest configuration request from checkServerStatus; it is raw because only
     * cancel() is needed.
     */
    private Call pendingLiveCall;

    public LoginViewModel() {

        // Only the exact, case-sensitive string "false" closes login. A null setting or any other
        // value counts as OPEN.
        serverStatus.setValue(isFalseValue(AppContainer.getInstance().getAppSettings().getLoginOpen())
                ? ServerStatus.CLOSED : ServerStatus.OPEN);
    }

    public static boolean isFalseValue(String value) {
        return "false".equals(value);
    }

    @Override
    protected void onCleared() {
        if (pendingLiveCall != null) {
            pendingLiveCall.cancel();
        }
        super.onCleared();
    }

    public void resetLoginState() {
        loginState.setValue(LoginState.idleState());
    }

    public LiveData<ServerStatus> getServerStatus() {
        return serverStatus;
    }

    /**
     * Sets CLOSED locally without contacting the server.
     */
    public void markServerClosed() {
        serverStatus.setValue(ServerStatus.CLOSED);
    }

    public void login(String mobile, String password) {
        loginState.setValue(LoginState.loadingState());
        // The analytics method is "email" when the identifier contains "@", and "mobile"
        // otherwise, including for null. Success code 0 means no success message.
        repository.login(mobile, password, createLoginCallback(0, "login",
                mobile != null && mobile.contains("@") ? "email" : "mobile"));
    }

    public void checkServerStatus() {

        // While a check is in flight, further calls return early, so overlapping calls start only
        // one request.
        if (serverStatus.getValue() == ServerStatus.CHECKING) {
            return;
        }
        serverStatus.setValue(ServerStatus.CHECKING);

        final AppContainer app = AppContainer.getInstance();

        pendingLiveCall = new SettingsRepository(app.getApiClientFactory().getApiRetrofit(), app.getAppSettings())
                .fetchConfiguration(new ApiCallback<>() {
                    @Override
                    public void onSuccess(Configuration response) {
                        // The flag is re-read from the app settings given to the repository, not
                        // from the response, and the same "false" rule decides CLOSED or OPEN.
                        LoginViewModel.this.serverStatus.setValue(isFalseValue(app.getAppSettings().getLoginOpen())
                                ? ServerStatus.CLOSED : ServerStatus.OPEN);
                    }

                    @Override
                    public void onError(LoadError error) {
                        // Leaving CHECKING here is what lets a later call retry.
                        LoginViewModel.this.serverStatus.setValue(ServerStatus.CHECK_FAILED);
                    }
                });
    }

    public void loginReplacingDevice(String mobile, String password) {
        loginState.setValue(LoginState.loadingState());
        // Handled exactly like login, except that analytics records the method "replace_device".
        repository.switchAccount(mobile, password, createLoginCallback(0,
                "login", "replace_device"));
    }

    /**
     * successCode becomes the LOGGED_IN code, and analyticsEvent and fallbackAuthMethod become the
     * tracked event and its "method" parameter. These callbacks use postValue, so they may arrive
     * off the main thread.
     */
    private AuthRepository.LoginCallback createLoginCallback(int successCode, String analyticsEvent,
                                                             String fallbackAuthMethod) {
        return new AuthRepository.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                AnalyticsTracker.track(AnalyticsEventBuilder.create(analyticsEvent)
                        .putParam("method", fallbackAuthMethod));
                LoginViewModel.this.loginState.postValue(LoginState.loggedInState(successCode));
            }

            @Override
            public void onDeviceLimit(LoginResponse.DeviceLimit deviceLimit) {
                LoginViewModel.this.loginState.postValue(LoginState.deviceLimitState(deviceLimit));
            }

            @Override
            public void onError(LoadError error) {
                // Reasons are tested in order, so an error carrying both reports ticket_invalid. A
                // ref_code failure also sets detail to "ref_code", which names the offending
                // field.
                if (error.hasReason("ticket_invalid")) {
                    LoginViewModel.this.loginState.postValue(
                            LoginState.errorState(null, R.string.error_ticket_invalid));
                } else if (error.hasReason("ref_code")) {
                    LoginViewModel.this.loginState.postValue(
                            LoginState.fieldErrorState(error.getMessage(),
                                    R.string.auth_error_invalid_ref_code,
                                    "ref_code"));
                } else if (error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        && error.getMessage() != null) {
                    // Reached only for SERVER_MESSAGE errors with non-null text. Any other error
                    // gets no_network for network failures and generic_error otherwise.
                    LoginViewModel.this.loginState.postValue(LoginState.errorState(error.getMessage(), R.string.generic_error));
                } else {
                    LoginViewModel.this.loginState.postValue(
                            LoginState.errorState(null,
                                    error.isNetwork() ? R.string.no_network
                                            : R.string.generic_error));
                }
            }
        };
    }

    /**
     * Unlike the login callbacks, this one uses setValue, which LiveData permits only on the main
     * thread, so the callback must be delivered there.
     */
    public void resetPassword(String identifier) {
        loginState.setValue(LoginState.loadingState());
        repository.resetPassword(identifier, new ApiCallback<>() {
            @Override
            public void onSuccess(PasswordReset response) {
                // Any status other than "success" becomes an error carrying the server's message,
                // with generic_error as its code.
                if ("success".equals(response.getStatus())) {
                    loginState.setValue(LoginState.resetSentState(response.getMessage(), identifier));
                } else {
                    loginState.setValue(LoginState.errorState(response.getMessage(), R.string.generic_error));
                }
            }

            @Override
            public void onError(LoadError error) {
                loginState.setValue(LoginState.errorState(null,
                        error.isNetwork() ? R.string.no_network : R.string.generic_error));
            }
        });
    }

    public void signUp(String username, String mobile, String password, String refCode) {
        loginState.setValue(LoginState.loadingState());
        // Reuses the login callback, so success is LOGGED_IN with the sent-code message resource,
        // tracked as "signup" with the method "mobile".
        repository.signUp(username, mobile, password, refCode,
                createLoginCallback(R.string.auth_signup_success_sent_code, "signup", "mobile"));
    }

    public LiveData<LoginState> getLoginState() {
        return loginState;
    }
}
