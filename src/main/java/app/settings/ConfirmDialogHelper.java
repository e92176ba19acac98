package app.settings;

import app.account.LogoutHelper;
import app.ui.common.InfoDialogs;

import android.app.Activity;

abstract class ConfirmDialogHelper
{
    static void showConfirmDialog(Activity activity)
    {
        InfoDialogs.showInfo(activity, 2131231340, activity.getText(2131887285), activity.getText(2131887765), 2131887889, () -> navigateIfActive(activity));
    }

    /**
     * The callback can run after the activity has started finishing; logout is skipped then.
     */
    private static void navigateIfActive(Activity activity)
    {
        if (!activity.isFinishing())
        {
            LogoutHelper.logout(activity);
        }
    }
}
