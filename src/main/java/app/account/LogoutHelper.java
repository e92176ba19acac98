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
     * Cancels background tasks and disconnects casting before showing the toast and restarting at
     * the splash screen.
     */
    public static void logout(@NonNull Activity activity) {
        AppContainer.getInstance().getAuthRepository().cancelAll();
        AppContainer.getInstance().getProfileCache().clear();

        Context context = activity;
        new ToastHelper(context).showSuccess(context.getString(R.string.logout_success));

        Navigator.restartToSplash(activity);
    }
}
