/*
 * Drives the subscription plans screen entirely from the view model's UiState: onCreate resolves
 * where to go afterward, binds views and observes the state, and every emission goes through
 * render, which fills the plan lists, the auto-renew row, the coupon area and the purchase status.
 * A payment result is checked from three entry points: a payment_return_key extra on first
 * creation, the same extra arriving through onNewIntent, or onResume while awaitingBrowser is set.
 * The fields returnTarget, awaitingBrowser and paymentShown carry state across these callbacks.
 * Once the purchase state turns PAID, a dialog is shown a single time and dismissing it finishes
 * the screen toward returnTarget.
 */
package com.zenledor.android.feature.plans;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;

import app.deeplink.Destination;
import app.deeplink.DestinationRouter;
import app.deeplink.Navigator;
import app.ui2.BaseActivity;
import app.util.PersianDate;
import app.util.TextFormatter;

import ui.dialog.BottomSheetDialogBuilder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.network.model.plans.AutoCodeDto;
import com.zenledor.android.network.model.plans.PendingPurchase;
import com.zenledor.android.network.model.plans.PlanDto;
import com.zenledor.android.network.model.profile.ProfileSummary;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import java.util.Collections;
import java.util.TimeZone;

/**
 * Subscription plans screen: lists plans and add-ons, applies coupons and starts the browser checkout; the
 * payment is verified when the browser returns to this screen.
 */
public class PlansActivity extends BaseActivity {

    /** Time zone used to format the subscription end date. */
    private static final TimeZone tehranZone = TimeZone.getTimeZone("Asia/Tehran");

    /**
     * Every view field is assigned in bindViews, which onCreate calls before the view model is
     * observed, so render never runs against unset views.
     */
    private TextView priceText;
    private SwitchCompat autoRenewSwitch;
    private View plansSection;
    private TextView autoRenewText;
    private View autoRenewRow;
    /**
     * Both adapters report picks through selectPlan with the plan id, and render passes the same
     * selectedId to both, so one selection is highlighted across the plans and add-on lists.
     */
    private PlanAdapter plansAdapter;
    private PlanAdapter addonsAdapter;
    private View addonsHeader;
    private RecyclerView addonsList;
    private TextView renewalText;
    private TextView purchaseButton;
    private View paymentResult;
    private View resultIcon;
    private TextView resultTitle;
    private TextView resultAction;
    private View couponSection;
    private CheckBox couponCheck;
    private View couponInputRow;
    private EditText couponInput;
    private View applyCouponButton;
    private View couponHintRow;
    private View couponAppliedRow;
    private TextView couponAppliedText;
    private TextView couponErrorText;
    private View subscriptionSummary;
    private View plansLoading;
    private View paymentLoading;
    private TextView inviterText;

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes, and loaded plans
     * and purchase state survive a rotation.
     */
    private PlansViewModel viewModel;

    /** Where to send the user once this screen finishes. */
    private Destination returnTarget;

    /** True once a browser checkout was opened; the next resume verifies the payment. */
    private boolean awaitingBrowser;

    /** True once the paid dialog was shown; guards against showing it twice. */
    private boolean paymentShown;

    /** Creates a screen intent carrying where to return afterward. */
    public static Intent createIntent(Context context, Destination returnTarget) {
        // The destination travels as a Parcelable extra; readReturnTarget reads it back with
        // getParcelableExtra under the same key.
        return new Intent(context, PlansActivity.class)
                .putExtra("return_target", returnTarget);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        // Restored from saved state so that, if the activity is recreated while the user is in the
        // browser, onResume still verifies the payment.
        awaitingBrowser = savedInstanceState != null
                && savedInstanceState.getBoolean("awaiting_browser");
        // The view event is tracked only on a first creation, not on recreation; a
        // RuntimeException from the tracker just leaves from null and the event is still sent.
        if (savedInstanceState == null) {
            String from = null;
            try {
                from = AnalyticsTracker.getTracker().getScreenName();
            } catch (RuntimeException ignored) {
            }
            AnalyticsTracker.track(AnalyticsEventBuilder.create("plans_view").putParam("from", from));
        }
        // Must run before anything reads returnTarget, including onNewIntent and finishWithResult.
        readReturnTarget(getIntent());
        setupToolbar((Toolbar) findViewById(R.id.toolbar), getString(R.string.plans_title));
        bindViews();
        viewModel = new ViewModelProvider(this).get(PlansViewModel.class);
        viewModel.getUiState().observe(this, state -> render((PlansViewModel.UiState) state));
        viewModel.loadPlansIfNeeded();
        // On a fresh return, verify the payment now; in a running app onNewIntent handles it.
        String returnKey = getIntent().getStringExtra("payment_return_key");
        // The intent keeps its extras after recreation, so the savedInstanceState check stops the
        // same return key from being verified again on every rotation.
        if (savedInstanceState == null && returnKey != null) {
            viewModel.checkPurchaseStatus(returnKey);
        }
    }

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent from the return deep link carries only the key, so the already-resolved
        // returnTarget is copied into it before it replaces the current intent.
        String returnKey = intent.getStringExtra("payment_return_key");
        if (returnKey != null) {
            // Keep the return destination across the intent swap.
            setIntent(intent.putExtra("return_target", returnTarget));
            viewModel.checkPurchaseStatus(returnKey);
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so a restored awaitingBrowser triggers a check
        // at once; a null key asks the view model to check without a return token.
        super.onResume();
        // Back from the external browser: verify the payment.
        if (awaitingBrowser) viewModel.checkPurchaseStatus(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only this flag is saved; the plans themselves live in the view model.
        outState.putBoolean("awaiting_browser", awaitingBrowser);
    }

    /** Looks up the views and wires the lists and listeners. */
    private void bindViews() {
        subscriptionSummary = findViewById(R.id.plans_summary);
        plansLoading = findViewById(R.id.plans_loading);
        paymentLoading = findViewById(R.id.plans_payment_loading);
        plansSection = findViewById(R.id.plans_content);
        priceText = findViewById(R.id.plans_subscription);
        autoRenewRow = findViewById(R.id.plans_addon_row);
        autoRenewText = findViewById(R.id.plans_addon_text);
        autoRenewSwitch = findViewById(R.id.plans_addon_switch);
        addonsHeader = findViewById(R.id.plans_domain_header);
        addonsList = findViewById(R.id.plans_domain_list);
        renewalText = findViewById(R.id.plans_total);
        purchaseButton = findViewById(R.id.plans_buy);
        paymentResult = findViewById(R.id.plans_status);
        resultIcon = findViewById(R.id.plans_status_progress);
        resultTitle = findViewById(R.id.plans_status_text);
        resultAction = findViewById(R.id.plans_status_action);
        couponSection = findViewById(R.id.coupon_section);
        couponCheck = findViewById(R.id.coupon_check);
        couponInputRow = findViewById(R.id.coupon_input_row);
        couponInput = findViewById(R.id.coupon_input);
        applyCouponButton = findViewById(R.id.coupon_apply);
        couponHintRow = findViewById(R.id.coupon_progress);
        couponAppliedRow = findViewById(R.id.coupon_applied_row);
        couponAppliedText = findViewById(R.id.coupon_applied_text);
        couponErrorText = findViewById(R.id.coupon_error);
        inviterText = findViewById(R.id.coupon_inviter);

        plansAdapter = new PlanAdapter(plan -> onPlanSelected(plan));
        RecyclerView plansList = findViewById(R.id.plans_list);
        plansList.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, each re-submission from render updates rows immediately instead
        // of animating a change.
        plansList.setItemAnimator(null);
        plansList.setAdapter(plansAdapter);
        addonsAdapter = new PlanAdapter(plan -> onAddonSelected(plan));
        addonsList.setLayoutManager(new LinearLayoutManager(this));
        addonsList.setItemAnimator(null);
        addonsList.setAdapter(addonsAdapter);

        // Tapping the row toggles the switch, and the switch listener then sees the row as pressed
        // and forwards the change.
        autoRenewRow.setOnClickListener(view -> onAutoRenewRowClick(view));
        autoRenewSwitch.setOnCheckedChangeListener((button, enabled) -> onAutoRenewChanged(button, enabled));
        couponCheck.setOnCheckedChangeListener((button, checked) -> onCouponCheckChanged(button, checked));
        applyCouponButton.setOnClickListener(view -> onApplyCouponClick(view));
        couponInput.setOnEditorActionListener((view, actionId, event) -> onCouponEditorAction(view, actionId, event));
        findViewById(R.id.coupon_change).setOnClickListener(view -> onCouponRevealClick(view));
        findViewById(R.id.coupon_clear).setOnClickListener(view -> onCouponClearClick(view));
        findViewById(R.id.plans_retry).setOnClickListener(view -> onRefreshClick(view));
        purchaseButton.setOnClickListener(view -> onPurchaseClick(view));
    }

    /** Finishes carrying the requested destination. */
    private void finishWithResult() {
        // Guards against a second finish, for example if the dismiss listener fires while the
        // activity is already finishing.
        if (isFinishing()) return;
        // Started for a result: hand the destination back to the caller.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra("return_target", returnTarget));
        } else if (isTaskRoot()) {
            // Nothing below this screen: open the destination from here.
            startActivity(DestinationRouter.intentFor(this, returnTarget));
        }
        finish();
    }

    private void onPlanSelected(PlanDto plan) {
        viewModel.selectPlan(plan.id);
    }

    private void onAddonSelected(PlanDto plan) {
        viewModel.selectPlan(plan.id);
    }

    private void onPurchaseClick(View view) {
        viewModel.startPurchase(returnTarget);
    }

    private void onAutoRenewRowClick(View view) {
        autoRenewSwitch.toggle();
    }

    private void onAutoRenewChanged(CompoundButton button, boolean enabled) {
        // The pressed checks separate user input from the programmatic setChecked in render, so
        // syncing the switch to the state does not echo a setAddonEnabled call back to the view
        // model.
        if (button.isPressed() || autoRenewRow.isPressed()) {
            viewModel.setAddonEnabled(enabled);
        }
    }

    private void onCouponCheckChanged(CompoundButton button, boolean checked) {
        couponInputRow.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    private void onApplyCouponClick(View view) {
        viewModel.applyCoupon(couponInput.getText().toString());
    }

    private boolean onCouponEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            viewModel.applyCoupon(couponInput.getText().toString());
            return true;
        }
        return false;
    }

    private void onCouponRevealClick(View view) {
        couponAppliedRow.setVisibility(View.GONE);
        couponCheck.setChecked(true);
        couponInputRow.setVisibility(View.VISIBLE);
        couponInput.requestFocus();
    }

    private void onCouponClearClick(View view) {
        couponInput.setText("");
        viewModel.clearCouponState();
    }

    private void onRefreshClick(View view) {
        viewModel.loadPlans();
    }

    private void checkPendingPayment() {
        viewModel.checkPurchaseStatus(null);
    }

    /** Reads where to go afterward: the intent's target, else a pending purchase's target, else Home. */
    private void readReturnTarget(Intent intent) {
        // Null when the intent has no target, such as a launch from the payment return path.
        Destination target = intent.getParcelableExtra("return_target");
        // A payment-return start supplies no destination; recover the recorded target.
        if (target == null) {
            PendingPurchase pending =
                    AppContainer.getInstance().getCleanupController().get();
            if (pending != null) target = pending.target();
        }
        // Home is the final fallback, so returnTarget is never null after this method.
        returnTarget = target != null ? target : Destination.home();
    }

    /** Renders the whole screen from one state; transient messages are toasts. */
    private void render(PlansViewModel.UiState state) {
        PlansState plans = state.plansState;

        // The full-screen spinner shows only while loading with nothing to display; a reload with
        // plans already present keeps the content visible.
        plansLoading.setVisibility(state.loading && plans == null ? View.VISIBLE : View.GONE);
        paymentLoading.setVisibility(state.canEdit ? View.VISIBLE : View.GONE);
        subscriptionSummary.setVisibility(plans != null ? View.VISIBLE : View.GONE);
        plansSection.setVisibility(plans != null ? View.VISIBLE : View.GONE);

        // An empty message falls back to the generic invalid-coupon text; as with each one-shot
        // field below, refreshState is called once the message has been handled.
        if (state.couponMessage != null) {
            new ToastHelper(this).showError(
                    state.couponMessage.isEmpty() ? getString(R.string.plans_invalid_coupon) : state.couponMessage);
            viewModel.refreshState();
        }
        if (state.couponValid) {
            new ToastHelper(this).showError(getString(R.string.plans_coupon_valid));
            viewModel.refreshState();
        }
        // This field is used as the URL of the external checkout; setting awaitingBrowser before
        // opening it makes the next onResume verify the payment.
        if (state.couponError != null) {
            viewModel.refreshState();
            awaitingBrowser = true;
            Navigator.openUrl(this, state.couponError);
        }

        // Called before the plans null check so the purchase status area is drawn even when no
        // plans are loaded.
        renderState(state);

        if (plans == null) return;

        PlanDto selected = plans.getSelectedPlan();
        // -1 stands for no selection when handed to the adapters.
        long selectedId = selected == null ? -1 : selected.id;
        plansAdapter.submitPlans(plans.getPlans(), selectedId);
        // Domain add-ons are shown only when the server offers some.
        boolean hasAddons = !plans.getDomainPlans().isEmpty();
        addonsHeader.setVisibility(hasAddons ? View.VISIBLE : View.GONE);
        addonsList.setVisibility(hasAddons ? View.VISIBLE : View.GONE);
        // When hidden, an empty list is still submitted so stale add-on rows are cleared.
        addonsAdapter.submitPlans(hasAddons ? plans.getDomainPlans() : Collections.emptyList(), selectedId);
        priceText.setText(buildSubscriptionText(state));

        boolean hasAddon = plans.hasAddonPrice();
        autoRenewRow.setVisibility(hasAddon ? View.VISIBLE : View.GONE);
        if (hasAddon) {
            autoRenewText.setText(getString(R.string.plans_auto_renew_price,
                    TextFormatter.formatPrice(plans.getAddonPrice())));
            // setChecked runs only when the value differs, avoiding an extra listener callback on
            // every render.
            if (autoRenewSwitch.isChecked() != plans.isAddonEnabled()) {
                autoRenewSwitch.setChecked(plans.isAddonEnabled());
            }
        }
        renderCoupon(plans, state.couponLoading);
        renewalText.setText(getString(R.string.plans_renewal_price, TextFormatter.formatPrice(plans.getTotalPrice())));

        // The button is disabled while a checkout is opening or a payment is being checked, and
        // when no plan is selected; dimming to 0.55 alpha mirrors the disabled state.
        boolean actionBusy = state.purchaseState == PlansViewModel.PurchaseState.OPENING
                || state.purchaseState == PlansViewModel.PurchaseState.CHECKING;
        purchaseButton.setEnabled(!actionBusy && selected != null);
        purchaseButton.setAlpha(purchaseButton.isEnabled() ? 1f : 0.55f);
    }

    /** Shows the coupon area only for non-domain plans and renders its current phase. */
    private void renderCoupon(PlansState plans, boolean couponLoading) {
        couponSection.setVisibility(plans.isNonDomainPlan() ? View.VISIBLE : View.GONE);
        couponHintRow.setVisibility(couponLoading ? View.VISIBLE : View.GONE);
        applyCouponButton.setVisibility(couponLoading ? View.GONE : View.VISIBLE);

        PlansState.CouponStatus status = plans.getCouponStatus();
        boolean applied = status == PlansState.CouponStatus.APPLIED;
        couponAppliedRow.setVisibility(applied ? View.VISIBLE : View.GONE);
        if (applied) {
            // An applied coupon hides the entry UI; the applied row alone shows it.
            couponCheck.setVisibility(View.GONE);
            couponInputRow.setVisibility(View.GONE);
            couponAppliedText.setText(getString(R.string.plans_coupon_applied_code, plans.getCouponCode()));
        } else {
            couponCheck.setVisibility(View.VISIBLE);
            // A known coupon code ticks the checkbox and fills the input only when the input is
            // empty, so text the user is typing is not overwritten by a later render.
            if (plans.getCouponCode() != null && !couponCheck.isChecked()) couponCheck.setChecked(true);
            if (plans.getCouponCode() != null && couponInput.getText().length() == 0) {
                couponInput.setText(plans.getCouponCode());
            }
        }

        // The error line needs both INVALID status and a message; an INVALID status without text
        // shows nothing here.
        boolean invalid = status == PlansState.CouponStatus.INVALID && plans.getCouponMessage() != null;
        couponErrorText.setVisibility(invalid ? View.VISIBLE : View.GONE);
        if (invalid) {
            couponErrorText.setText(plans.getCouponMessage());
            couponErrorText.setTextColor(ContextCompat.getColor(this, R.color.Error_Color));
        }

        AutoCodeDto autoCode = plans.getAutoCode();
        // The inviter line requires an auto code, the auto coupon being applied, and a non-null
        // code in that auto code.
        boolean showInviter = autoCode != null && plans.isAutoCouponApplied()
                && autoCode.code != null;
        inviterText.setVisibility(showInviter ? View.VISIBLE : View.GONE);
        if (showInviter) {
            inviterText.setText(getString(R.string.plans_invited_by, autoCode.inviter, autoCode.code));
        }
    }

    /** Renders the purchase status area. */
    private void renderState(PlansViewModel.UiState state) {
        // PAID hides the status area and hands off to the dialog; FAILED sets the error color
        // after showStatus, because showStatus resets the title to the normal color.
        switch (state.purchaseState) {
            case OPENING:
                showStatus(true, getString(R.string.plans_opening_checkout), null, null);
                break;
            case CHECKING:
                showStatus(true, getString(R.string.plans_checking_payment), null, null);
                break;
            case PENDING:
                showStatus(false, getString(R.string.plans_payment_pending),
                        getString(R.string.plans_check_payment), this::checkPendingPayment);
                break;
            case PAID:
                paymentResult.setVisibility(View.GONE);
                showPaidDialog();
                break;
            case FAILED:
                showStatus(false, getString(R.string.plans_payment_failed),
                        getString(R.string.plans_dismiss), viewModel::resetPurchaseState);
                resultTitle.setTextColor(ContextCompat.getColor(this, R.color.Error_Color));
                break;
            default:
                paymentResult.setVisibility(View.GONE);
                break;
        }
    }

    /** Shows paid dialog once, then leaves. */
    private void showPaidDialog() {
        // render runs on every emission while the state stays PAID, so this flag keeps the dialog
        // from stacking; clearing awaitingBrowser stops later resumes from re-checking.
        if (paymentShown) return;
        paymentShown = true;
        awaitingBrowser = false;
        BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder.create(this,
                getString(R.string.plans_payment_paid));
        View body = dialog.inflateCustom(R.layout.dialog_plan_paid);
        body.findViewById(R.id.payment_continue)
                .setOnClickListener(view -> dialog.dismiss());
        // The dismiss listener handles both the continue button and any other dismissal, so every
        // way out of the dialog leaves the screen through finishWithResult.
        dialog.setDismissListener(this::finishWithResult);
        dialog.show();
    }

    /** Shows a status message with an optional spinner and action. */
    private void showStatus(boolean spinner, String message, String actionText, Runnable action) {
        paymentResult.setVisibility(View.VISIBLE);
        resultIcon.setVisibility(spinner ? View.VISIBLE : View.GONE);
        resultTitle.setTextColor(ContextCompat.getColor(this, R.color.Ondark_Normal));
        resultTitle.setText(message);
        resultAction.setVisibility(actionText == null ? View.GONE : View.VISIBLE);
        resultAction.setText(actionText);
        // A null action removes any previous listener, so a PENDING retry handler does not linger
        // once the status changes.
        resultAction.setOnClickListener(action == null ? null : view -> action.run());
    }

    private String buildSubscriptionText(PlansViewModel.UiState state) {
        PlansState plans = state.plansState;
        ProfileSummary.Subscription subscription = plans == null ? null : plans.getSubscription();
        // Priority order: unlimited wins, then an active subscription with an end time, else the
        // inactive text.
        if (subscription != null && subscription.unlimited) {
            return getString(R.string.plans_subscription_unlimited);
        }

        if (subscription != null && subscription.active && subscription.endsAt != null) {
            // endsAt holds seconds and is scaled to milliseconds, e.g. 1700000000 becomes
            // 1700000000000, then formatted in the Tehran zone.
            return getString(R.string.plans_subscription_expires,
                    PersianDate.fromMillis(subscription.endsAt * 1000L, tehranZone)
                            .formatFull());
        }

        return getString(R.string.plans_subscription_inactive);
    }
}
