/*
 * Builds the profile menu as an ordered list of titled sections, each holding rows of a kind and a
 * badge count. buildMenu assembles up to four sections (activity, account, help, app). It uses
 * entriesFor to drop rows whose HiddenRow is in the hidden set, then passes everything through
 * filterSections, which drops rows whose entitlement feature is disabled. addSection discards any
 * section left without rows at either stage. All members are static and keep no state between
 * calls.
 */
package app.account2;

import entitlements.Entitlements;

import com.zenledor.android.R;
import com.zenledor.android.core.config.HiddenRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Has only static members and nested types, and being abstract it cannot be instantiated directly.
 */
public abstract class MenuBuilder {

    /**
     * Identifies each menu row; ProfileFragment maps every kind to a title, an icon and a
     * destination.
     */
    public enum MenuKind {
        CONTINUE, HISTORY,
        PAYMENTS,
        DEVICES, AFFILIATE, ACCOUNT,
        REQUEST, REPORTS, SUPPORT,
        SETTINGS, RATE
    }

    /**
     * One menu row; count is the badge value, and 0 (the value entriesFor uses) means no badge is
     * shown.
     */
    public static final class MenuItem2 {
        public final MenuKind kind;
        public final int count;
        MenuItem2(MenuKind kind, int count) {
            this.kind = kind;
            this.count = count;
        }
    }

    /**
     * A section header string resource plus its rows; items is a read-only view over the list
     * passed in, so the builder must not change that list afterwards.
     */
    public static final class MenuSection {
        public final int titleRes;
        public final List items;
        MenuSection(int titleRes, List items) {
            this.titleRes = titleRes;
            this.items = Collections.unmodifiableList(items);
        }
    }

    /**
     * Skipping empty lists keeps a header from appearing without rows, both when building and
     * after entitlement filtering.
     */
    private static void addSection(List sections, int header, List items) {
        if (!items.isEmpty()) {
            sections.add(new MenuSection(header, items));
        }
    }

    /**
     * Only PAYMENTS and SUPPORT ever carry a non-zero count, and the account section exists only
     * when loggedIn is true. The hidden-row filter runs while building and the entitlement filter
     * runs last, over the whole result.
     */
    public static List buildMenu(boolean loggedIn, int purchasesCount, int supportUnread, boolean affiliateLive, Set hiddenRows, Entitlements shareEntitlements) {
        ArrayList sections = new ArrayList(4);
        addSection(sections, R.string.menu_group_activity,
                entriesFor(hiddenRows, MenuKind.CONTINUE, MenuKind.HISTORY));
        if (loggedIn) {
            ArrayList account = new ArrayList(4);
            // PAYMENTS is not subject to hidden rows, and a negative purchasesCount is clamped,
            // e.g. -3 becomes 0 and shows no badge.
            account.add(new MenuItem2(MenuKind.PAYMENTS, Math.max(0, purchasesCount)));
            if (affiliateLive) {
                account.addAll(entriesFor(hiddenRows, MenuKind.DEVICES, MenuKind.AFFILIATE, MenuKind.ACCOUNT));
            } else {
                account.addAll(entriesFor(hiddenRows, MenuKind.DEVICES, MenuKind.ACCOUNT));
            }
            addSection(sections, R.string.profile_group_account, account);
        }
        // Logged-out users get REQUEST and SUPPORT only; REPORTS is offered only when logged in.
        List help = loggedIn
                ? entriesFor(hiddenRows, MenuKind.REQUEST, MenuKind.REPORTS, MenuKind.SUPPORT)
                : entriesFor(hiddenRows, MenuKind.REQUEST, MenuKind.SUPPORT);
        // SUPPORT has no HiddenRow, so it is always in help here; MenuItem2 is immutable, so the
        // row is replaced, e.g. supportUnread 5 yields a SUPPORT item with count 5.
        if (loggedIn && supportUnread > 0) {
            for (int i = 0; i < help.size(); i++) {
                if (((MenuItem2) help.get(i)).kind == MenuKind.SUPPORT) {
                    help.set(i, new MenuItem2(MenuKind.SUPPORT, supportUnread));
                }
            }
        }
        addSection(sections, R.string.profile_group_help, help);
        addSection(sections, R.string.menu_group_app,
                entriesFor(hiddenRows, MenuKind.SETTINGS, MenuKind.RATE));
        return filterSections(sections, shareEntitlements);
    }

    /**
     * CONTINUE, HISTORY and SETTINGS map to null and so are never removed by entitlements; DEVICES
     * and ACCOUNT share one feature.
     */
    private static Entitlements.Feature permissionFor(MenuKind kind) {
        switch (kind) {
            case PAYMENTS:
                return Entitlements.Feature.PURCHASE;
            case DEVICES:
            case ACCOUNT:
                return Entitlements.Feature.ACCOUNT_EDIT;
            case AFFILIATE:
                return Entitlements.Feature.AFFILIATE;
            case REQUEST:
                return Entitlements.Feature.REQUESTS;
            case REPORTS:
                return Entitlements.Feature.REPORTS;
            case SUPPORT:
                return Entitlements.Feature.SUPPORT;
            case RATE:
                return Entitlements.Feature.SHARE;
            default:
                return null;
        }
    }

    /**
     * Rebuilds every section with only the allowed rows, keeping section and row order;
     * entitlements is consulted only for kinds that have a feature.
     */
    private static List filterSections(List sections, Entitlements entitlements) {
        ArrayList filtered = new ArrayList(sections.size());
        for (MenuSection section : (List<MenuSection>) sections) {
            ArrayList allowed = new ArrayList(section.items.size());
            for (MenuItem2 item : (List<MenuItem2>) section.items) {
                Entitlements.Feature feature = permissionFor(item.kind);
                if (feature == null || entitlements.isEnabled(feature)) {
                    allowed.add(item);
                }
            }
            addSection(filtered, section.titleRes, allowed);
        }
        return filtered;
    }

    /**
     * Keeps the order of the kinds given, each with count 0; the hidden set is checked only for
     * kinds that have a HiddenRow.
     */
    private static List entriesFor(Set hiddenRows, MenuKind... kinds) {
        ArrayList entries = new ArrayList(kinds.length);
        for (MenuKind kind : Arrays.asList(kinds)) {
            HiddenRow required = requiredFeature(kind);
            if (required == null || !hiddenRows.contains(required)) {
                entries.add(new MenuItem2(kind, 0));
            }
        }
        return entries;
    }

    /**
     * Only REQUEST, REPORTS and RATE can be hidden through settings; every other kind returns null
     * and is always kept here.
     */
    private static HiddenRow requiredFeature(MenuKind kind) {
        switch (kind) {
            case REQUEST:
                return HiddenRow.REQUEST;
            case REPORTS:
                return HiddenRow.REPORTS;
            case RATE:
                return HiddenRow.RATE;
            default:
                return null;
        }
    }
}
