/*
 * Immutable value that holds a notification id, a notification and a foreground service type.
 * Equality and hashing cover all three fields.
 */
package background.work;

import android.app.Notification;

public final class ForegroundInfo {
    private final int mForegroundServiceType;
    private final int mNotificationId;
    private final Notification mNotification;

    /**
     * Delegates to the full constructor with a foreground service type of 0.
     */
    public ForegroundInfo(int notificationId, Notification notification) {
        this(notificationId, notification, 0);
    }

    public int getForegroundServiceType() {
        return this.mForegroundServiceType;
    }

    public Notification getNotification() {
        return this.mNotification;
    }

    public int getNotificationId() {
        return this.mNotificationId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ForegroundInfo.class != obj.getClass()) {
            return false;
        }
        ForegroundInfo foregroundInfo = (ForegroundInfo) obj;
        int notificationId = this.mNotificationId;
        // The two int fields are compared first, so the notification's equals runs only when both
        // of them match.
        if (notificationId != foregroundInfo.mNotificationId || this.mForegroundServiceType != foregroundInfo.mForegroundServiceType) {
            return false;
        }
        return this.mNotification.equals(foregroundInfo.mNotification);
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order that equals compares them, so equal objects get
        // equal hashes; e.g. id 2 and type 8 give (2*31+8)*31 = 2170, plus the notification's
        // hash.
        return ((this.mNotificationId * 31) + this.mForegroundServiceType) * 31 + this.mNotification.hashCode();
    }

    @Override
    public String toString() {
        return "ForegroundInfo{mNotificationId=" + this.mNotificationId + ", mForegroundServiceType=" + this.mForegroundServiceType + ", mNotification=" + this.mNotification + '}';
    }

    /**
     * Creates an instance of {@link ForegroundInfo}
     *
     * @param notificationId The notification id
     * @param notification The notification
     * @param foregroundServiceType The foreground service type
     */
    public ForegroundInfo(int notificationId, Notification notification,
                          int foregroundServiceType) {
        // The fields are stored as given, without checks; a null notification makes equals and
        // hashCode throw NullPointerException.
        mNotificationId = notificationId;
        mNotification = notification;
        mForegroundServiceType = foregroundServiceType;
    }
}
