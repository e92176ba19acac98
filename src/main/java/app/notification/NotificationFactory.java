package app.notification;

import com.zenledor.android.network.model.RatingModel;

/**
 * Reads the outcome of a reward answer: only a "success" status grants it.
 */
public final class NotificationFactory {

    private NotificationFactory() {
    }

    public static boolean isPositive(RatingModel model) {
        return model != null && "success".equalsIgnoreCase(model.getStatus());
    }
}
