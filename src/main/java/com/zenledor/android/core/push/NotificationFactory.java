/*
 * Turns a push message and optional preloaded bitmaps into a finished Notification without posting
 * it. The category is read once and drives the channel, group, system category, priority and
 * artwork. The body and every accepted button get their own pending intent, all keyed by the
 * notification id derived from the push id. The round fallback icon is drawn once and then reused
 * from a static field.
 */
package com.zenledor.android.core.push;

import push.PushButton;
import push.PushCategory;
import push.PushIds;
import push.PushMessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the notification for a push: channel and group by category, artwork only for
 * high-priority categories, and up to three action buttons, each routed through
 * {@link PushOpenActivity}.
 */
public abstract class NotificationFactory {

    /**
     * Filled lazily by defaultIcon under the class lock; once set, it is returned for every later
     * build in the process.
     */
    private static Bitmap circleIconCache;

    /**
     * Treats null, empty and whitespace-only text alike, so a button with only spaces as its
     * action or label is dropped.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Builds a display-only notification from {@code message}, category, and artwork. */
    public static Notification build(Context context, PushMessage message,
                                    Bitmap largePoster, Bitmap bigPicture) {
        Context app = context.getApplicationContext();
        PushCategory category = message.getCategory();
        // promoted controls three things below: the builder priority, whether the poster may be
        // the large icon, and whether the big picture style is applied.
        boolean promoted = NotificationChannels.isHighPriority(category);
        // One notification id per push id.
        int notificationId = PushIds.toNotificationId(message.getId());

        // The channel id is the category's preference key, matching the channels
        // NotificationChannels creates, while the group is the category key. PushNotifier counts
        // children and cancels stale notifications by that same group key, so the two keys must
        // stay in step.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, category.toPreferenceKey())
                .setSmallIcon(R.drawable.ic_stat_push)
                .setColor(ContextCompat.getColor(app, R.color.surface))
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setSubText(app.getString(category.getTitleRes()))
                .setAutoCancel(true)
                .setGroup(category.getKey())
                .setCategory(categoryTag(category))
                // Higher priority only for high-priority categories.
                .setPriority(promoted ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(createActionIntent(app, message, notificationId, 0,
                        message.getAction(), message.getActionIcon(), message.getActionUrl()));
        // A send time of 0 or less counts as missing, so the builder keeps its default timestamp.
        if (message.getSentAt() > 0) {
            builder.setWhen(message.getSentAt());
        }

        // The poster is used only for high-priority categories; otherwise the default round icon.
        builder.setLargeIcon(!promoted || largePoster == null
                ? defaultIcon(app) : largePoster);
        // bigLargeIcon(null) hides the large icon in the expanded view, so the banner is not shown
        // next to the poster.
        if (promoted && bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .bigLargeIcon(null));
        }

        // The body intent uses index 0, and the increment before each addAction gives the buttons
        // 1 to 3. Every intent of one notification therefore gets its own data URI and request
        // code.
        int index = 0;
        for (PushButton button : limitButtons(message.getEntries())) {
            index++;
            builder.addAction(
                    0,
                    button.getLabel(),
                    createActionIntent(app, message, notificationId, index,
                            button.getAction(), button.getActionIcon(), button.getActionUrl()));
        }

        return builder.build();
    }

    /**
     * Builds the explicit intent to {@link PushOpenActivity} for the notification body
     * ({@code index} 0) or one of its buttons.
     */
    private static PendingIntent createActionIntent(Context context, PushMessage message,
                                                    int notificationId, int index,
                                                    String action, String actionId,
                                                    String actionUrl) {
        // The explicit class name and a data URI that is unique per notification and index keep
        // Intent.filterEquals from merging the pending intents of different buttons. The extras
        // carry everything PushOpenActivity reads back.
        Intent routerIntent = new Intent()
                .setClassName(context, "com.zenledor.android.core.push.PushOpenActivity")
                .setData(Uri.parse(PushLinks.buildUri(notificationId, index)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("push_id", message.getId())
                .putExtra("push_category", message.getCategory().getKey())
                .putExtra("push_action", action)
                .putExtra("push_action_id", actionId)
                .putExtra("push_action_url", actionUrl)
                .putExtra("push_notification_id", notificationId)
                .putExtra("push_button", index);

        // PushLinks returns notificationId * 4 + index, and index never exceeds 3. For
        // notification id 7 the body uses 28 and the buttons use 29, 30 and 31.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // request code and data.
        int requestCode = PushLinks.requestCode(notificationId, index);
        return PendingIntent.getActivity(
                context,
                requestCode,
                routerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * synchronized so that concurrent builds neither draw the icon twice nor read a half-set
     * cache.
     */
    private static synchronized Bitmap defaultIcon(Context context) {
        if (circleIconCache != null) {
            return circleIconCache;
        }

        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF0D121E);
        // A filled circle of radius 64 centred at (64, 64) covers the whole 128 px bitmap.
        canvas.drawCircle(64, 64, 64, paint);

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_stat_push);
        if (icon != null) {
            // mutate keeps the tint from spreading to other users of the same drawable resource.
            Drawable wrapped = icon.mutate();
            wrapped.setTint(ContextCompat.getColor(context, R.color.surface));
            // A 25 px margin on each side leaves the tinted glyph 78 px square, centred in the
            // circle.
            wrapped.setBounds(25, 25, 103, 103);
            wrapped.draw(canvas);
        }

        circleIconCache = bitmap;
        return bitmap;
    }

    /** Maps a category to the notification's system category. */
    static String categoryTag(PushCategory category) {
        // CONTENT and ANNOUNCE, the promoted categories, fall through to the same tag. Every
        // category not listed gets status.
        switch (category) {
            case CONTENT:
            case ANNOUNCE: return "recommendation";
            case SUBSCRIPTION: return "reminder";
            default: return "status";
        }
    }

    /** Limits one push to three buttons with a non-blank action and label, in order. */
    static List<PushButton> limitButtons(List<PushButton> buttons) {
        List<PushButton> out = new ArrayList<>();
        // A null list yields a new, empty, mutable list, so callers can loop over the result
        // without a null check.
        if (buttons == null) {
            return out;
        }
        for (PushButton button : buttons) {
            if (button == null || isBlank(button.getAction()) || isBlank(button.getLabel())) {
                continue;
            }
            out.add(button);
            // Only accepted buttons count toward the limit. For example, [blank, A, B, C, D]
            // yields A, B, C.
            if (out.size() == 3) {
                break;
            }
        }
        return out;
    }
}
