/*
 * Drives the plans screen. It loads plans through the billing repository, wraps the response in a
 * PlansState, and publishes every change as a fresh immutable UiState through LiveData. Plan
 * selection and add-on toggles update the PlansState directly. Coupon checks, payment-link
 * creation and purchase-status polling go through asynchronous ApiCallback requests whose results
 * are folded back into that state. A purchase is saved in the pending store under a random return
 * key before the payment link is requested; checkPurchaseStatus later uses that key to poll until
 * the server reports paid or failed, or the retries run out.
 */
package com.zenledor.android.feature.plans;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;

import app.deeplink.Destination;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.Clock;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenledor.android.network.model.plans.DiscountCheckResponse;
import com.zenledor.android.network.model.plans.PaymentLinkBody;
import com.zenledor.android.network.model.plans.PaymentLinkResponse;
import com.zenledor.android.network.model.plans.PendingPurchase;
import com.zenledor.android.network.model.plans.PlanDto;
import com.zenledor.android.network.model.plans.PlansResponse;
import com.zenledor.android.network.model.plans.PurchaseStatusResponse;

import container.AppContainer;

import java.security.SecureRandom;
import java.util.Locale;

import billing.BillingRepository;
import billing.PendingPurchaseStore;

public class PlansViewModel extends ViewModel {

    public enum PurchaseState { IDLE, OPENING, CHECKING, PAID, FAILED, PENDING }

    /**
     * Immutable snapshot built only by showStateWithFlag; observers receive a new instance for
     * every change.
     */
    public static final class UiState {
        public final boolean loading;
        public final boolean canEdit;
        public final PlansState plansState;
        public final boolean couponLoading;
        public final PurchaseState purchaseState;
        public final String couponError;
        public final String couponMessage;
        public final boolean couponValid;

        UiState(boolean loading, boolean canEdit, PlansState plansState,
                boolean couponLoading, PurchaseState purchaseState,
                String couponError, String couponMessage, boolean couponValid) {
            this.loading = loading;
            this.canEdit = canEdit;
            this.plansState = plansState;
            this.couponLoading = couponLoading;
            this.purchaseState = purchaseState;
            this.couponError = couponError;
            this.couponMessage = couponMessage;
            this.couponValid = couponValid;
        }
    }

    private final BillingRepository billingRepository;
    private final PendingPurchaseStore pendingStore;
    private final MutableLiveData<UiState> stateLiveData;
    /**
     * Main-looper handler used only for delayed status polls, so onCleared can drop every queued
     * poll in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Clock clock = Clock.SYSTEM_CLOCK;

    private PlansState state;
    private PurchaseState purchaseState = PurchaseState.IDLE;
    private boolean loading;
    /**
     * Set in onCleared and checked before each poll and each retry, so no new status requests
     * start after teardown.
     */
    private boolean cleared;
    private boolean couponLoading;
    /**
     * Counts status requests in the current check; checkPurchaseStatus resets it to zero.
     */
    private int checkAttempts;

    public PlansViewModel() {
        UiState initial = new UiState(true, false, null, false, PurchaseState.IDLE, null, null, false);
        stateLiveData = new MutableLiveData<>(initial);
        AppContainer component = AppContainer.getInstance();
        billingRepository = component.getBundleCodec();
        pendingStore = component.getCleanupController();
    }

    public LiveData<UiState> getUiState() {
        return stateLiveData;
    }

    public void loadPlansIfNeeded() {
        // Skips when plans are already loaded or a load is in flight. loadPlans itself always
        // refetches and, on success, replaces the state, dropping the current selection and
        // coupon.
        if (state != null || loading) {
            return;
        }
        loadPlans();
    }

    public void loadPlans() {
        loading = true;
        // The loading flag is published before the request so observers can show progress.
        showState(null, null);
        billingRepository.fetchPlans(new ApiCallback<PlansResponse>() {
            @Override
            public void onSuccess(PlansResponse response) {
                loading = false;
                state = new PlansState(response);
                showState(null, null);
                // The response's own coupon is checked only after the new state has been
                // published.
                applyAutoCoupon();
            }

            @Override
            public void onError(LoadError error) {
                loading = false;
                // Only server-supplied messages become a toast; other error types publish null.
                String toastMessage = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage() : null;
                showState(null, toastMessage);
            }
        });
    }

    private void applyAutoCoupon() {
        // Runs after a load and after each plan change, and sends a request only while PlansState
        // holds a pending code on a non-domain plan.
        if (state != null && state.canAutoApply() && state.getCouponCode() != null) {
            applyCoupon(state.getCouponCode());
        }
    }

    public void selectPlan(long planId) {
        if (state == null) {
            return;
        }
        state.selectPlan(planId);
        // The event is sent even when the id matches no plan, since PlansState.selectPlan then
        // changes nothing.
        AnalyticsTracker.track(AnalyticsEventBuilder.create("plan_select")
                .putParam("plan_id", planId));
        showState(null, null);
        applyAutoCoupon();
    }

    public void setAddonEnabled(boolean enabled) {
        if (state == null) {
            return;
        }
        state.setAddonEnabled(enabled);
        showState(null, null);
    }

    public void applyCoupon(String code) {
        // Blank codes, a missing state or plan, and domain plans return without any request.
        if (state == null || state.getSelectedPlan() == null || code.trim().isEmpty()) {
            return;
        }
        if (!state.isNonDomainPlan()) {
            return;
        }
        // Casing uses Locale.ROOT so the code is the same in every device locale; " save10 "
        // becomes "SAVE10".
        String trimmedCode = code.trim().toUpperCase(Locale.ROOT);
        PlanDto plan = state.getSelectedPlan();
        couponLoading = true;
        showState(null, null);
        billingRepository.checkDiscount(plan.id, trimmedCode, state.isAddonEnabled(), new ApiCallback<DiscountCheckResponse>() {
            @Override
            public void onSuccess(DiscountCheckResponse result) {
                couponLoading = false;
                // The result is dropped if the selected plan changed while the request was
                // pending, but the loading flag is still cleared and published.
                if (state != null
                        && state.getSelectedPlan() != null
                        && state.getSelectedPlan().id == plan.id) {
                    state.applyCoupon(trimmedCode, result);
                }
                showState(null, null);
            }

            @Override
            public void onError(LoadError error) {
                couponLoading = false;
                String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage() : null;
                // A server-supplied message is shown as a toast with couponValid false. Any other
                // error has no message and publishes couponValid true with no toast.
                boolean couponValid = message == null || message.isEmpty();
                String toastMessage = couponValid ? null : message;
                showStateWithFlag(null, toastMessage, couponValid);
            }
        });
    }

    public void startPurchase(Destination pendingDestination) {
        if (state == null) {
            return;
        }
        PlanDto plan = state.getSelectedPlan();
        // Returns while a link is being opened or a status check is running, so repeated taps
        // don't start a second purchase.
        if (plan == null || purchaseState == PurchaseState.OPENING || purchaseState == PurchaseState.CHECKING) {
            return;
        }
        AnalyticsTracker.track(AnalyticsEventBuilder.create("purchase_start")
                .putParam("plan_id", plan.id));
        // The random return key and pending purchase are saved before the request, so the key sent
        // in the body is already on record when checkPurchaseStatus runs.
        String returnKey = PendingPurchaseStore.generateReturnKey(new SecureRandom());
        PendingPurchase pending = new PendingPurchase(returnKey, plan.id,
                pendingDestination.toJson(), clock.now());
        pendingStore.save(pending);
        purchaseState = PurchaseState.OPENING;
        showState(null, null);
        // getAppliedCouponCode sends null unless a code was applied on a non-domain plan.
        billingRepository.createPaymentLink(new PaymentLinkBody(plan.id, state.isAddonEnabled(),
                state.getAppliedCouponCode(), returnKey), new ApiCallback<PaymentLinkResponse>() {
            @Override
            public void onSuccess(PaymentLinkResponse linkResponse) {
                purchaseState = PurchaseState.IDLE;
                // The payment URL goes out as the message argument of the published state, and
                // purchaseState returns to IDLE.
                showState(linkResponse.url, null);
            }

            @Override
            public void onError(LoadError error) {
                purchaseState = PurchaseState.IDLE;
                // The pending record is dropped because no payment was opened. Non-server errors
                // publish an empty message rather than null.
                pendingStore.clear();
                String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage() : "";
                showState(null, message);
            }
        });
    }

    public void resetPurchaseState() {
        purchaseState = PurchaseState.IDLE;
        showState(null, null);
    }

    public void checkPurchaseStatus(String returnKey) {
        PendingPurchase pending = pendingStore.get();
        // A null returnKey accepts whatever purchase is stored, and a different key is ignored.
        // With nothing stored, the call does nothing.
        if (pending == null || (returnKey != null && !pending.returnKey.equals(returnKey))) {
            return;
        }
        // Prevents two polling loops from running at once.
        if (purchaseState == PurchaseState.CHECKING) {
            return;
        }
        checkAttempts = 0;
        purchaseState = PurchaseState.CHECKING;
        showState(null, null);
        pollPurchaseStatus(pending.returnKey);
    }

    private void pollPurchaseStatus(String returnKey) {
        if (cleared) {
            return;
        }
        checkAttempts++;
        billingRepository.fetchPurchaseStatus(returnKey, new ApiCallback<PurchaseStatusResponse>() {
            @Override
            public void onSuccess(PurchaseStatusResponse response) {
                // logPurchaseReturn runs before pendingStore.clear because it reads the plan id
                // from the stored record.
                if ("paid".equals(response.state)) {
                    logPurchaseReturn(true);
                    pendingStore.clear();
                    purchaseState = PurchaseState.PAID;
                    // A paid result refreshes the subscription status and invalidates the profile
                    // cache.
                    AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(null);
                    AppContainer.getInstance().getProfileCache().invalidate();
                } else if ("failed".equals(response.state)) {
                    logPurchaseReturn(false);
                    pendingStore.clear();
                    purchaseState = PurchaseState.FAILED;
                } else {
                    // Any other state is retried, and the early return leaves the published state
                    // at CHECKING.
                    scheduleRetry(returnKey);
                    return;
                }
                showState(null, null);
            }

            @Override
            public void onError(LoadError error) {
                // Request errors are retried the same way as unfinished states.
                scheduleRetry(returnKey);
            }
        });
    }

    // Polls up to three times, three seconds apart, then reports the purchase as pending.
    private void scheduleRetry(String returnKey) {
        // Stops the retry chain once the view model is cleared.
        if (cleared) {
            return;
        }
        // Trace: after the first poll the count is 1, so it retries; after the second it is 2, so
        // it retries again; after the third it is 3, so the state becomes PENDING. That makes
        // three requests and two delays in all.
        if (checkAttempts < 3) {
            handler.postDelayed(() -> pollPurchaseStatus(returnKey), 3000L);
        } else {
            purchaseState = PurchaseState.PENDING;
            showState(null, null);
        }
    }

    private void logPurchaseReturn(boolean ok) {
        PendingPurchase pending = pendingStore.get();
        AnalyticsTracker.track(AnalyticsEventBuilder.create("purchase_return")
                .putParam("plan_id", pending == null ? null : Long.valueOf(pending.planId))
                .putParam("ok", ok));
    }

    public void clearCouponState() {
        if (state != null) {
            state.clearCoupon();
            showState(null, null);
        }
    }

    @Override
    protected void onCleared() {
        cleared = true;
        // A null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void refreshState() {
        showState(null, null);
    }

    private void showState(String message, String toastMessage) {
        showStateWithFlag(message, toastMessage, false);
    }

    /**
     * canEdit is true only when nothing is loading and no plans state exists. couponValid is true
     * only on the coupon error path; showState always passes false.
     */
    private void showStateWithFlag(String message, String toastMessage, boolean couponValid) {
        stateLiveData.setValue(new UiState(loading, !loading && state == null, state,
                couponLoading, purchaseState, message, toastMessage, couponValid));
    }
}
