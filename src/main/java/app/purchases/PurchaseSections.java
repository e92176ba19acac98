/*
 * Partitions a Purchases response into two unmodifiable lists once, at construction. It also
 * answers display questions by purchase kind. The getters return the same lists every time, so
 * callers see a fixed snapshot of the response that was passed in.
 */
package app.purchases;

import com.zenledor.android.R;
import com.zenledor.android.network.model.purchases.Purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits the purchase list into the active section (active and upcoming items) and the expired
 * section (everything else), keeping the server's order in each.
 */
public final class PurchaseSections {

    private final List<Purchases.Item> activeItems;
    private final List<Purchases.Item> expiredItems;

    public PurchaseSections(Purchases purchases) {
        List<Purchases.Item> active = new ArrayList<>();
        List<Purchases.Item> expired = new ArrayList<>();
        for (Purchases.Item item : purchases.itemList()) {
            // Null entries are skipped, so they land in neither section and do not count for
            // isEmpty.
            if (item == null) continue;
            // Either flag is enough for the active section. Every other non-null item, whatever
            // its state, goes to expired.
            if (item.isActive() || item.isUpcoming()) {
                active.add(item);
            } else {
                expired.add(item);
            }
        }
        activeItems = Collections.unmodifiableList(active);
        expiredItems = Collections.unmodifiableList(expired);
    }

    public boolean isEmpty() {
        return activeItems.isEmpty() && expiredItems.isEmpty();
    }

    public List<Purchases.Item> getActiveItems() {
        return activeItems;
    }

    public List<Purchases.Item> getExpiredItems() {
        return expiredItems;
    }

    /**
     * Maps a purchase kind to its icon. An unknown or null kind gets the generic purchases icon,
     * because equals is called on the constants rather than on kind.
     */
    public static int iconFor(String kind) {
        if (Purchases.KIND_DOMAIN.equals(kind)) return R.drawable.ic_globe;
        if (Purchases.KIND_GIFT.equals(kind)) return R.drawable.ic_gifts;
        if (Purchases.KIND_SINGLE.equals(kind)) return R.drawable.ic_movie;
        return R.drawable.nav_purchases;
    }

    /** Gifts carry no tag worth showing; the other kinds show theirs. */
    public static boolean showsTag(String kind) {
        return !Purchases.KIND_GIFT.equals(kind);
    }

    /** Gifts and free items have no price line. */
    public static boolean shouldShowPrice(Purchases.Item item) {
        // The gift kind hides the price whatever its total, and any other kind hides it when total
        // is zero or negative. The item must be non-null.
        return !Purchases.KIND_GIFT.equals(item.kind) && item.total > 0;
    }
}
