package com.zenledor.android.feature.plans;

import app.ui2.RtlLocale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenledor.android.SplashScreenActivity;

import container.AppContainer;

/**
 * Handles the browser's return deep link after a payment. It shows no UI: it validates the return key, then
 * opens {@link PlansActivity} when the app is already running or {@link SplashScreenActivity} otherwise, and
 * finishes. The plans screen verifies the payment.
 */
public class PaymentReturnActivity extends Activity {

    /** Where to send the user once cleared. */
    enum ReturnTarget { NONE, PLANS, SPLASH }

    /**
     * Extracts the return token from a deep-link intent, or null when absent/invalid.
     */
    static String extractKey(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"zenledor".equals(data.getScheme()) || !"return".equals(data.getHost())) {
            return null;
        }
        String key = data.getQueryParameter("key");
        // The key must be 1 to 32 ASCII letters or digits. For example, "abc123" passes, while ""
        // and "a-b" yield null.
        return key == null || !key.matches("^[A-Za-z0-9]{1,32}$") ? null : key;
    }

    /** Picks the destination: nothing without a valid token, else plans vs splash. */
    static ReturnTarget resolveTarget(String key, boolean valid, boolean warmProcess) {
        // NONE when the key is missing or rejected. Otherwise, a running app goes straight to
        // plans and a cold start goes through splash.
        if (key == null || !valid) return ReturnTarget.NONE;
        return warmProcess ? ReturnTarget.PLANS : ReturnTarget.SPLASH;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);

        String key = extractKey(getIntent());
        boolean valid = AppContainer.getInstance().getCleanupController().isValidReturnKey(key);
        ReturnTarget target = resolveTarget(key, valid, SplashScreenActivity.isNavigated());

        if (target != ReturnTarget.NONE) {
            Intent next;
            int flags;
            if (target == ReturnTarget.PLANS) {
                next = new Intent(this, PlansActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing plans screen, which receives the
                // key in onNewIntent.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK;
            } else {
                next = new Intent(this, SplashScreenActivity.class);
                // On a cold start the task is cleared and splash starts fresh, carrying the key
                // forward.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            }
            startActivity(next.addFlags(flags).putExtra("payment_return_key", key));
        }
        // The activity finishes in every case, with no transition, so it is never seen.
        finish();
        overridePendingTransition(0, 0);
    }
}
