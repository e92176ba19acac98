/*
 * Fills the profile card's subscription and account views from a profile summary and the session.
 * bind turns the summary's subscription, or the session's plan and expiry string when no summary
 * is given, into a SubscriptionStatus. It uses that status's state to choose panels, colours,
 * labels and the plan badge, then returns the status to the caller. bindAccountInfo separately
 * fills the name, email and avatar rows from the session. Both methods look up views by id on each
 * call and keep no state besides the item view and the session.
 */
package app.account2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import app.session.SessionManager;
import app.ui2.TextDrawables;
import app.ui2.TypefaceUtils;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.ProgressRingView;
import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.Locale;
import java.util.TimeZone;

/** Binds the account and subscription views of the profile card. */
public final class SubscriptionCard {

    private final View itemView;
    private final SessionManager account;

    public SubscriptionCard(@NonNull View itemView, @NonNull SessionManager account) {
        this.itemView = itemView;
        this.account = account;
    }

    /**
     * Session data counts as active only when the user is authenticated and the session reports a
     * subscription. A non-null summary subscription takes precedence over it inside fromSummary.
     */
    public SubscriptionStatus bind(@Nullable ProfileSummary summary, boolean authenticated, boolean free) {
        SubscriptionStatus status = SubscriptionStatus.fromSummary(
                summary == null ? null : summary.subscription(),
                SubscriptionStatus.SubscriptionInput.parse(authenticated && account.isSubscribed(),
                        account.getPackageTitle(), account.getExpireTime()),
                System.currentTimeMillis(), TimeZone.getDefault());
        // At most one of these three flags is true; an ACTIVE state leaves all of them false.
        boolean none = status.state == SubscriptionStatus.State.NONE;
        boolean ending = status.state == SubscriptionStatus.State.ENDING;
        boolean forever = status.state == SubscriptionStatus.State.UNLIMITED;

        // The empty panel and the active panel are toggled opposite each other, so exactly one of
        // them is visible.
        itemView.findViewById(R.id.empty_subscription_panel).setVisibility(none ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.active_subscription_panel).setVisibility(none ? View.GONE : View.VISIBLE);
        ((ProgressRingView) itemView.findViewById(R.id.sub_progress)).setProgress(status.progress,
                ContextCompat.getColor(getContext(), ending ? R.color.accent_danger : R.color.warning));
        ((TextView) itemView.findViewById(R.id.sub_days)).setText(forever
                ? getContext().getString(R.string.profile_visual_unlimited) : status.label);
        // The caption is hidden for unlimited plans, because their number text is replaced by the
        // unlimited string above.
        TextView remainingLabel = itemView.findViewById(R.id.sub_days_label);
        remainingLabel.setVisibility(forever ? View.GONE : View.VISIBLE);
        // The hours caption is used when status.unlimited is set. create sets it only when no
        // whole day remains but some hours do: 0 days and 5 hours shows "5" with the hours
        // caption.
        remainingLabel.setText(status.unlimited
                ? R.string.profile_visual_hours_left : R.string.profile_visual_days_left);

        TextView stateLabel = itemView.findViewById(R.id.sub_state_label);
        stateLabel.setVisibility(none ? View.GONE : View.VISIBLE);
        stateLabel.setText(statusLabelRes(status.state));
        stateLabel.setTextColor(ContextCompat.getColor(getContext(), ending ? R.color.accent_danger : R.color.success));
        stateLabel.setBackgroundResource(ending ? R.drawable.bg_warning_pill : R.drawable.bg_black_chip);
        // Resource 0 gives the ending state no start icon; other states get the bookmark. The
        // colour follows the same split as the text colour.
        TextDrawables.setStartDrawable(stateLabel, ending ? 0 : R.drawable.ic_bookmark, 12f,
                ending ? R.color.accent_danger : R.color.success);

        ((TextView) itemView.findViewById(R.id.sub_plan_title)).setText(none
                ? getContext().getString(R.string.profile_subscription_empty_title) : status.planTitle);
        TextView date = itemView.findViewById(R.id.sub_plan_date);
        // Becomes the empty-plan hint when there is no plan, or the renews text when a date
        // exists; otherwise it stays empty. Unlimited plans always have an empty renewalDate, so
        // their date row is hidden below.
        String renewal = "";
        if (none) renewal = getContext().getString(R.string.profile_subscription_empty_sub);
        else if (!status.renewalDate.isEmpty()) {
            renewal = getContext().getString(R.string.profile_visual_renews, status.renewalDate);
        }
        date.setText(renewal);
        date.setVisibility(renewal.isEmpty() ? View.GONE : View.VISIBLE);
        // The badge reads the same state flags, plus the caller's authenticated and free flags.
        bindPlanLabel(none, forever, authenticated, free);
        return status;
    }

    public void bindAccountInfo(boolean authenticated) {
        TextView avatarLabel = itemView.findViewById(R.id.account_avatar);
        TextView name = itemView.findViewById(R.id.account_name);
        TextView email = itemView.findViewById(R.id.account_email);
        // Guests get empty strings here, so they fall through to the guest texts and the generic
        // avatar icon.
        String preciseName = authenticated ? orEmpty(account.getName()).trim() : "";
        String preciseEmail = authenticated ? orEmpty(account.getEmail()).trim() : "";
        String identity = preciseName.isEmpty() ? preciseEmail : preciseName;
        if (!authenticated) {
            name.setText(R.string.profile_guest_name);
        } else {
            name.setText(identity.isEmpty()
                    ? getContext().getString(R.string.profile_account_identity_fallback) : identity);
        }

        // Takes the first code point rather than the first char, so a name starting with a
        // character outside the basic plane yields a whole character rather than half a surrogate
        // pair. Locale.ROOT keeps the uppercasing independent of the device locale.
        avatarLabel.setText(preciseName.isEmpty() ? "" : new String(Character.toChars(preciseName.codePointAt(0)))
                .toUpperCase(Locale.ROOT));
        avatarLabel.setVisibility(preciseName.isEmpty() ? View.GONE : View.VISIBLE);
        // The letter and the icon swap, so an account known only by email shows the icon.
        itemView.findViewById(R.id.account_avatar_icon).setVisibility(preciseName.isEmpty() ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.account_row1).setBackgroundResource(authenticated
                ? R.drawable.bg_neon_chip : R.drawable.bg_crimson_chip);
        ImageViewCompat.setImageTintList((ImageView) itemView.findViewById(R.id.account_avatar_icon),
                ContextCompat.getColorStateList(getContext(), authenticated ? R.color.gold : R.color.on_accent));

        if (!authenticated) {
            email.setText(R.string.profile_guest_email);
        } else {
            // When the name is blank, the email is already shown as the name, so this row is left
            // empty and hidden below.
            email.setText(preciseName.isEmpty() ? "" : preciseEmail);
        }
        // Signed-in emails are forced left-to-right so the address keeps its order in
        // right-to-left layouts; guest text follows the locale.
        email.setTextDirection(!authenticated ?
                View.TEXT_DIRECTION_LOCALE : View.TEXT_DIRECTION_LTR);
        // Visibility is read back from the text set above, which covers both the guest text and
        // the blank-email case.
        email.setVisibility(email.getText().length() > 0 ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.account_guest_login).setVisibility(authenticated ? View.GONE : View.VISIBLE);
    }

    private Context getContext() {
        return itemView.getContext();
    }

    private static String orEmpty(@Nullable String text) {
        return text == null ? "" : text;
    }

    /**
     * ACTIVE, and any state not listed, falls to the default active label.
     */
    private static int statusLabelRes(SubscriptionStatus.State state) {
        switch (state) {
            case ENDING:
                return R.string.profile_visual_expiring;
            case UNLIMITED:
                return R.string.profile_visual_lifetime;
            case NONE:
                return R.string.profile_subscription_empty_title;
            default:
                return R.string.profile_visual_active;
        }
    }

    /** Shows the plan badge, styled as a call to action for guests without a plan. */
    private void bindPlanLabel(boolean none, boolean forever, boolean authenticated, boolean free) {
        View planLabel = itemView.findViewById(R.id.sub_visual_package_label);
        // Shown only when the caller passes free and the plan is not unlimited.
        planLabel.setVisibility(!forever && free ? View.VISIBLE : View.GONE);
        // The call-to-action style applies only to a guest with no plan.
        boolean accent = none && !authenticated;
        planLabel.setBackgroundResource(accent ? R.drawable.bg_gradient_btn : R.drawable.bg_bevel_chip);
        // The gradient style is drawn flat, with no elevation; the chip style uses the card
        // elevation.
        ViewCompat.setElevation(planLabel, accent ? 0f : getContext().getResources().getDimension(R.dimen.elevation_card));
        int color = accent ? R.color.on_accent : R.color.gold;
        TextView text = itemView.findViewById(R.id.sub_visual_package_text);
        // The free-plan text when there is no plan, otherwise the premium string.
        text.setText(none ? R.string.plan_free : R.string.profile_visual_premium);
        text.setTextColor(ContextCompat.getColor(getContext(), color));
        // Bold only in the chip style; the call-to-action text stays regular.
        TypefaceUtils.setBoldTypeface(text, !accent);
        TextDrawables.setStartDrawable(text, R.drawable.ic_verified, 18f, color);
    }
}
