/*
 * Polls the network once a second on the handler while started. When the network drops, it shows a
 * single dialog and calls onOffline once. When the network returns, it dismisses the dialog but
 * keeps polling until the callback's own isConnected() is true. The retry button stops polling and
 * calls onReconnected. The scheduled flag makes start() a no-op while a loop is already running.
 */
package com.zenledor.android.feature.player;

import com.zenledor.android.R;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import app.player2.FullscreenHelper;
import app.ui2.DialogFactory;
import app.util.NetworkUtil;

class ConnectivityDialogController {
    private final Activity activity;
    private final Handler handler;
    private final ConnectivityCallback callback;

    private Dialog dialog;
    private boolean scheduled;

    interface ConnectivityCallback {
        boolean isConnected();
        void onOffline();
        void onReconnected();
    }

    private void checkConnectivity() {
        if (!NetworkUtil.isNetworkConnected(activity)) {
            // Checking dialog == null prevents a second dialog and repeated onOffline calls on
            // later polls, while the poll is still rescheduled.
            if (dialog == null && !activity.isFinishing()) {
                showDialog();
                callback.onOffline();
            }
            handler.postDelayed(checkTask, 1000);
            return;
        }
        dismissDialog();
        if (callback.isConnected()) {
            scheduled = false;
        } else {
            handler.postDelayed(checkTask, 1000);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void onRetryClicked(View v) {
        dismissDialog();
        cancelPending();
        callback.onReconnected();
    }

    private void showDialog() {
        dialog = DialogFactory.createCenteredDialog(
                activity, R.style.App_Dialog_Console, R.layout.af_connection_dialog, false);
        dialog.findViewById(R.id.af_connection_try_btn)
                .setOnClickListener(v -> onRetryClicked(v));
        FullscreenHelper.showImmersiveDialog(activity, dialog);
    }

    /**
     * Held as one instance so removeCallbacks in cancelPending finds the pending poll.
     */
    private final Runnable checkTask = this::checkConnectivity;

    ConnectivityDialogController(Activity activity, Handler handler, ConnectivityCallback callback) {
        this.activity = activity;
        this.handler = handler;
        this.callback = callback;
    }

    void stopAll() {
        cancelPending();
        dismissDialog();
    }

    void start() {
        if (!scheduled) {
            scheduled = true;
            handler.post(checkTask);
        }
    }

    void cancelPending() {
        handler.removeCallbacks(checkTask);
        // Clearing scheduled lets a later start() post a new loop.
        scheduled = false;
    }
}
