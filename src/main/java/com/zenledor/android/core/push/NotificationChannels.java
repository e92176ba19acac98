package com.zenledor.android.core.push;

import push.ChannelInit;
import push.NotificationChannelFactory;
import push.PushCategory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenledor.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Owns current and legacy push {@link NotificationChannel} state. {@link #createChannels(Context)}
 * iterates the {@link PushCategory} enum, so every category gets a matching channel.
 */
public abstract class NotificationChannels {

    /** Channel ids of older versions; they are deleted when the current channels are created. */
    public static final List<String> LEGACY_CHANNEL_IDS = Collections.unmodifiableList(Arrays.asList(
            "channel_id", "my_channel_01", "download_channel_id"));

    /**
     * Removes the legacy channels and registers one channel per push category.
     */
    public static void createChannels(Context context) {
        // Notification channels exist only from Android O, so on older versions there is nothing
        // to delete or create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // Legacy channels are removed before the current ones are created, on every call.
        for (String id : LEGACY_CHANNEL_IDS) {
            manager.deleteNotificationChannel(id);
        }

        for (PushCategory category : PushCategory.values()) {
            ChannelInit.ensureInitialized();
            // The channel id is the category's preference key. NotificationFactory posts to the
            // same key and PushNotifier looks it up, so they must stay in sync.
            NotificationChannel channel = NotificationChannelFactory.create(
                    category.toPreferenceKey(),
                    app.getString(category.getTitleRes()),
                    isHighPriority(category) ? NotificationManager.IMPORTANCE_HIGH
                            : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(app.getString(descriptionResId(category)));
            channel.setShowBadge(true);

            manager.createNotificationChannel(channel);
        }
    }

    /** Content and announcement pushes get high importance and artwork. */
    static boolean isHighPriority(PushCategory category) {
        return category == PushCategory.CONTENT || category == PushCategory.ANNOUNCE;
    }

    private static int descriptionResId(PushCategory category) {
        switch (category) {
            case CONTENT:
                return R.string.push_channel_desc_content;
            case DOWNLOADS:
                return R.string.push_channel_desc_downloads;
            case SUPPORT:
                return R.string.push_channel_desc_support;
            case SUBSCRIPTION:
                return R.string.push_channel_desc_subscription;
            case SECURITY:
                return R.string.push_channel_desc_security;
            case ANNOUNCE:
            // Any category not listed here falls back to the announcement description.
            default:
                return R.string.push_channel_desc_announce;
        }
    }
}
