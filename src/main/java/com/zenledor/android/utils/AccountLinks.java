/*
 * Static helper with no instances that hands the activity and the target path to the app
 * container's web login repository, which shows the login dialog for that page.
 */
package com.zenledor.android.utils;

import android.app.Activity;

import container.AppContainer;

/**
 * Opens a page of the user's account on the website, signed in through a one-time login link.
 * The path is the site page to land on; an empty path lands on the account's home.
 */
public final class AccountLinks {

    private AccountLinks() {
    }

    public static void open(Activity activity, String path) {
        AppContainer.getInstance().getWebLoginRepository().showLoginDialog(activity, path);
    }
}
