/*
 * Maps message ids to Android notification ids, keeping the top 16 int values (2147483632 up to
 * Integer.MAX_VALUE) for the per-category notifications so message ids never land on them.
 */
package push;

public abstract class PushIds {
    // ids from 2147483632 upwards are reserved for the per-category notifications
    public static int categoryNotificationId(PushCategory category) {
        // With six categories this yields 2147483632 to 2147483637.
        return category.ordinal() + 2147483632;
    }

    private static int hashId(final String id) {
        // Up to 18 digits always fits in a long, so a numeric id like "12345" parses and folds to
        // 12345; longer or non-numeric ids use String.hashCode, masked to be non-negative.
        if (!id.isEmpty() && id.length() <= 18) {
            try {
                final long value = Long.parseLong(id);
                return (int) ((value ^ (value >>> 32)) & 0x7FFFFFFFL);
            } catch (NumberFormatException e) {
                // not a number, fall back to hashing the string
            }
        }
        return id.hashCode() & 0x7FFFFFFF;
    }

    public static boolean isPushSource(final String source) {
        return "push".equals(source);
    }

    public static int toNotificationId(final String messageId) {
        final int hash = hashId(messageId == null ? "" : messageId.trim());
        // Zero is avoided, so an empty or null id, whose hash is 0, maps to 1.
        final int nonZero = hash == 0 ? 1 : hash;
        // Ids landing in the reserved range are shifted down by 16, e.g. 2147483640 becomes
        // 2147483624.
        return nonZero >= 2147483632
                ? nonZero - 16
                : nonZero;
    }
}
