/*
 * Entry point for FCM. Each data message is handed to PushPayloadRouter as a domain-list payload,
 * passed to PushNotifier as a displayable push, or dropped, and each new token goes to the token
 * manager.
 */
package com.zenledor.android.core.push;

import push.PushMessage;
import push.PushPayloadRouter;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import container.AppContainer;

/**
 * Receives FCM messages and token updates. Any failure is logged and never crashes the service.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            // Download payloads are checked first, so they never reach PushMessage parsing or the
            // notification gates.
            if (PushPayloadRouter.isDownloadPayload(data)) {
                // Domain-list payloads refresh the stored domains instead of showing anything.
                AppContainer container = AppContainer.getInstance();
                PushPayloadRouter.routeIfPermitted(data, container.getEnvelopeHolder(),
                        container.getDomainManager()::refreshAsync);
                return;
            }
            PushMessage message = PushMessage.fromMap(data);
            if (message == null) {
                // Not a displayable push.
                return;
            }
            // PushNotifier does the channel, expiry, category and duplicate checks itself, so
            // nothing else is checked here.
            PushNotifier.show(this, message, PushNotifier.PushSource.FCM);
        } catch (Throwable failure) {
            Log.w("PushMessaging", "push message dropped", failure);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        try {
            // Token updates are handed on as they arrive; a failure only logs and does not retry
            // here.
            AppContainer.getInstance().getPushTokenManager().updateToken(token);
        } catch (Throwable failure) {
            Log.w("PushMessaging", "new token not registered", failure);
        }
    }
}
