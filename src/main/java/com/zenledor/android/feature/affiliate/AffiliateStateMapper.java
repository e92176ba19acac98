/*
 * Maps a raw affiliate response to an AffiliateState. The response's section string picks the page
 * kind. Anything missing, not live or unrecognised becomes the HIDDEN state. Rates default to
 * empty strings. The account type affects the status and dashboard states, and on the dashboard it
 * decides the tab set.
 */
package com.zenledor.android.feature.affiliate;

import com.zenledor.android.network.model.affiliate.AffiliateResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AffiliateStateMapper {

    public static AffiliateState fromResponse(AffiliateResponse response) {
        // A null response, a response not marked live, or a missing section all hide the feature.
        if (response == null || !response.live || response.section == null) {
            return emptyState();
        }

        // Missing rates, or missing single rates, become empty strings, so the state never holds
        // null rates.
        String userRate = response.rates == null ? "" : orEmpty(response.rates.user);
        String companyRate = response.rates == null ? "" : orEmpty(response.rates.company);
        // Only the exact lowercase "company" type counts; any other value, or null, is a user
        // account.
        boolean company = "company".equals(response.type);

        switch (response.section) {
            case "landing":
                // The landing page always reports a non-company account with no tabs, whatever the
                // response type.
                return new AffiliateState(
                        AffiliateState.PageKind.LANDING,
                        AffiliateState.StatusReason.NONE,
                        null,
                        false,
                        false,
                        Collections.<AffiliateState.Tab>emptyList(),
                        userRate,
                        companyRate
                );
            case "pending":
                return statusState(
                        AffiliateState.StatusReason.PENDING,
                        null,
                        company,
                        userRate,
                        companyRate
                );
            case "suspended":
                return statusState(
                        AffiliateState.StatusReason.SUSPENDED,
                        null,
                        company,
                        userRate,
                        companyRate
                );
            // Only the rejected status carries the server's reject reason; pending and suspended
            // pass null.
            case "rejected":
                return statusState(
                        AffiliateState.StatusReason.REJECTED,
                        response.rejectReason,
                        company,
                        userRate,
                        companyRate
                );
            case "dashboard":
                // GUIDE always comes first. Company accounts then get PAYOUTS and CODES, giving
                // three tabs. Other accounts get REQUEST_EARN, giving two tabs.
                List<AffiliateState.Tab> tabs = new ArrayList<>();
                tabs.add(AffiliateState.Tab.GUIDE);
                if (company) {
                    tabs.add(AffiliateState.Tab.PAYOUTS);
                    tabs.add(AffiliateState.Tab.CODES);
                } else {
                    tabs.add(AffiliateState.Tab.REQUEST_EARN);
                }

                return new AffiliateState(
                        AffiliateState.PageKind.DASHBOARD,
                        AffiliateState.StatusReason.NONE,
                        null,
                        response.mustReadGuide,
                        company,
                        tabs,
                        userRate,
                        companyRate
                );
            // An unknown section hides the feature, the same as a missing one.
            default:
                return emptyState();
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Status pages never require reading the guide and show no tabs.
     */
    private static AffiliateState statusState(
            AffiliateState.StatusReason reason,
            String rejectReason,
            boolean company,
            String userRate,
            String companyRate
    ) {
        return new AffiliateState(
                AffiliateState.PageKind.STATUS,
                reason,
                rejectReason,
                false,
                company,
                Collections.<AffiliateState.Tab>emptyList(),
                userRate,
                companyRate
        );
    }

    /**
     * Rates are empty strings here too, so the UI can read them without null checks.
     */
    private static AffiliateState emptyState() {
        return new AffiliateState(
                AffiliateState.PageKind.HIDDEN,
                AffiliateState.StatusReason.NONE,
                null,
                false,
                false,
                Collections.<AffiliateState.Tab>emptyList(),
                "",
                ""
        );
    }
}
