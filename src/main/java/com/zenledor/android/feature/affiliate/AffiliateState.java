/*
 * Holds the affiliate screen's view state after a server response is mapped. The page kind chooses
 * which screen to show. The status reason and reject text apply only to the status page. The tabs
 * list gives the dashboard tabs in display order, each with the in-app path it opens.
 */
package com.zenledor.android.feature.affiliate;

import java.util.Collections;
import java.util.List;

public final class AffiliateState {

    public enum PageKind { HIDDEN, LANDING, STATUS, DASHBOARD }

    public enum StatusReason { NONE, PENDING, SUSPENDED, REJECTED }

    /**
     * Each tab carries the route path that opens it; REQUEST_EARN's path adds an apply query flag.
     */
    public enum Tab {
        GUIDE("/profile/affiliate/guide"),
        PAYOUTS("/profile/affiliate/payouts"),
        CODES("/profile/affiliate/codes"),
        REQUEST_EARN("/profile/affiliate?apply=1");

        public final String path;

        Tab(String path) {
            this.path = path;
        }
    }

    public final PageKind pageKind;
    public final StatusReason statusReason;
    public final String rejectReason;
    public final boolean mustReadGuide;
    public final boolean company;
    public final List<Tab> tabs;
    public final String userRate;
    public final String companyRate;

    /**
     * Package-private, so AffiliateStateMapper builds instances.
     */
    AffiliateState(
            PageKind pageKind,
            StatusReason statusReason,
            String rejectReason,
            boolean mustReadGuide,
            boolean company,
            List<Tab> tabs,
            String userRate,
            String companyRate
    ) {
        this.pageKind = pageKind;
        this.statusReason = statusReason;
        this.rejectReason = rejectReason;
        this.mustReadGuide = mustReadGuide;
        this.company = company;
        // The field is a read-only view: callers of this class cannot add or remove tabs through
        // it.
        this.tabs = Collections.unmodifiableList(tabs);
        this.userRate = userRate;
        this.companyRate = companyRate;
    }
}
