package app.account;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.deeplink.Navigator;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public abstract class LogoutHelper {

    /**
     * Signs out (server and local session) and drops the cached profile before showing the toast
     * and restarting at the splash screen.
     */
    public static void logout(@NonNull Activity activity) {
        AppContainer.getInstance().getLogoutController().logout();
        AppContainer.getInstance().getProfileCache().clear();

        Context context = activity;
        new ToastHelper(context).showSuccess(context.getString(R.string.logout_success));

        Navigator.restartToSplash(activity);
    }
}
