package access;

import app.session.SessionManager;

import com.zenledor.android.core.config.AppSettings;

public class AccessChecker {

    private final SessionManager session;
    private final AppSettings    settings;

    public AccessChecker(SessionManager session, AppSettings settings) {
        this.session   = session;
        this.settings  = settings;
    }

    // ── enum نتیجه ────────────────────────────────────────────────────────
    public enum AccessResult {
        /** دسترسی مجاز — پخش انجام بشه */
        ALLOWED,
        /** کاربر لاگین نکرده */
        NEED_LOGIN,
        /** اشتراک فعال نیست */
        NEED_SUBSCRIPTION,
        /** اشتراک منقضی شده */
        SUBSCRIPTION_EXPIRED
    }

    // ── نوع محتوا ─────────────────────────────────────────────────────────
    public static boolean isFree(String accessLevel) {
        // Level "4" is both free and preview, so every preview level counts as free here and
        // resolve allows it even for a logged-out user.
        return "0".equals(accessLevel) || "4".equals(accessLevel);
    }

    public static boolean isPreview(String accessLevel) {
        return "4".equals(accessLevel);
    }

    // ── بررسی اصلی ────────────────────────────────────────────────────────
    /**
     * دسترسی رو با تنظیم isDownloadFree بررسی می‌کنه.
     * isDownloadFree = true → همه چیز مجاز
     * isPreview = true → همه چیز مجاز
     */
    public AccessResult checkAccess(String accessLevel, boolean isPreview) {
        // This differs from checkAccessStrict only in which setting lifts the subscription
        // requirement.
        return resolve(accessLevel, isPreview, settings.isDownloadFree());
    }

    /**
     * دسترسی رو با تنظیم isAppFree بررسی می‌کنه.
     * isAppFree = true → همه چیز مجاز
     */
    public AccessResult checkAccessStrict(String accessLevel, boolean isPreview) {
        return resolve(accessLevel, isPreview, settings.isAppFree());
    }

    /** آیا کاربر لاگین کرده، اشتراک داره ولی اشتراکش منقضی شده؟ */
    public boolean isSubscriptionLapsed(String accessLevel, boolean isPreview) {
        // These checks give true exactly when checkAccessStrict would return SUBSCRIPTION_EXPIRED.
        if (settings.isAppFree()) return false;
        if (isFree(accessLevel) || isPreview) return false;
        if (!session.isLoggedIn()) return false;
        return session.isActive() && !session.hasValidExpiry();
    }

    /**
     * The order matters. Free content passes before login is checked, and login is checked before
     * the subscription. appFree or isPreview skip only the subscription checks, so a logged-out
     * user still gets NEED_LOGIN.
     */
    private AccessResult resolve(String accessLevel, boolean isPreview, boolean appFree) {
        if (isFree(accessLevel)) return AccessResult.ALLOWED;
        if (!session.isLoggedIn()) return AccessResult.NEED_LOGIN;
        if (!appFree && !isPreview) {
            if (!session.isActive())      return AccessResult.NEED_SUBSCRIPTION;
            if (!session.hasValidExpiry()) return AccessResult.SUBSCRIPTION_EXPIRED;
        }
        return AccessResult.ALLOWED;
    }
}
