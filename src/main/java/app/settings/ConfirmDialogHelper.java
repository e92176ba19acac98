/*
 * Builds a logout confirmation from resources and hands InfoDialogs a callback that calls
 * LogoutHelper.logout only while the activity is not finishing.
 */
package app.settings;

import com.zenledor.android.R;
import app.account.LogoutHelper;
import app.ui.common.InfoDialogs;

import android.app.Activity;

abstract class ConfirmDialogHelper
{
    static void showConfirmDialog(Activity activity)
    {
        InfoDialogs.showInfo(activity, R.drawable.ic_logout_026c, activity.getText(R.string.logout_confirm_title), activity.getText(R.string.logout_confirm_message), R.string.logout_confirm_action, () -> navigateIfActive(activity));
    }

    private static void navigateIfActive(Activity activity)
    {
        // Once the activity is finishing, the callback does nothing.
        if (!activity.isFinishing())
        {
            LogoutHelper.logout(activity);
        }
    }
}
