/*
 * Decides whether inbox polling is wanted, from the push provider, device registration and the
 * notification switch.
 */
package push;

public abstract class PushEligibility {
    /**
     * Notifications off always gives false, and provider "fcm" with a registered device also gives
     * false; any other provider, or fcm without a registered device, gives true.
     */
    public static boolean isEligibleForPush(final String provider,
                                            final boolean deviceRegistered,
                                            final boolean notificationsEnabled) {
        if (!notificationsEnabled) return false;
        if ("fcm".equals(provider) && deviceRegistered) {
            return false;
        }
        return true;
    }
}
