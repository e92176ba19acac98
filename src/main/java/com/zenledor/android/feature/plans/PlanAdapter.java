/*
 * Shows plan DTOs as clickable cards in a RecyclerView and marks the card whose id matches the
 * selected id. Callers push data with submitPlans, which replaces the list and the selection
 * together. onBindViewHolder then fills each card from its PlanDto and forwards taps to the
 * listener given at construction. The view holder looks up the card's text views once, so binding
 * only sets text, visibility and paint flags.
 */
package com.zenledor.android.feature.plans;

import app.util.TextFormatter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.network.model.plans.PlanDto;

import java.util.ArrayList;
import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    public interface OnPlanClickListener {
        void onPlanSelected(PlanDto plan);
    }

    private final List<PlanDto> plans = new ArrayList<>();
    private final PlanAdapter.OnPlanClickListener listener;
    /**
     * Starts at -1, so until submitPlans runs no card is marked selected unless a plan carries
     * that id.
     */
    private long selectedPlanId = -1L;

    public PlanAdapter(OnPlanClickListener listener) {
        this.listener = listener;
    }

    public void submitPlans(List<PlanDto> plans, long selectedPlanId) {
        // The list is copied only when it differs by equals, but the selection id is always stored
        // and every card rebound, because a new selection alone changes which card looks selected.
        if (!plans.equals(this.plans)) {
            this.plans.clear();
            this.plans.addAll(plans);
        }
        this.selectedPlanId = selectedPlanId;
        notifyDataSetChanged();
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan_card, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        PlanDto plan = plans.get(position);
        View itemView = holder.itemView;
        // Selection is matched by plan id, not by adapter position.
        itemView.setSelected(plan.id == selectedPlanId);
        holder.titleView.setText(plan.title == null ? null : TextFormatter.formatTitle(plan.title));
        holder.daysView.setText(itemView.getContext().getString(
                R.string.plan_days,
                TextFormatter.formatDays(plan.days)
        ));
        holder.priceView.setText(itemView.getContext().getString(
                R.string.plan_price,
                TextFormatter.formatPrice(plan.price)
        ));
        // The struck-through original price appears only when noDiscountPrice is greater than
        // price; for example 150000 against 120000 shows it, while equal values hide it.
        boolean hasSavings = plan.noDiscountPrice > plan.price;
        holder.originalPriceView.setVisibility(hasSavings ? View.VISIBLE : View.GONE);
        if (hasSavings) {
            holder.originalPriceView.setText(TextFormatter.formatPrice(plan.noDiscountPrice));
            holder.originalPriceView.setPaintFlags(holder.originalPriceView.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        setTextOrHide(holder.discountView, plan.discountText);
        setTextOrHide(holder.alertView, plan.alert);
        itemView.setOnClickListener(v -> onPlanClicked(plan, v));
        // The spoken description joins title, days and price with a separator character, and reads
        // days and price back from the views so it matches the formatted text exactly.
        itemView.setContentDescription(plan.title
                + "\u060c "
                + holder.daysView.getText()
                + "\u060c "
                + holder.priceView.getText());
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    private void onPlanClicked(PlanDto plan, View view) {
        listener.onPlanSelected(plan);
    }

    /**
     * Text is shown trimmed, so "  10% off " displays as "10% off", while null or whitespace-only
     * text hides the view and clears its text.
     */
    private static void setTextOrHide(TextView view, String text) {
        boolean visible = text != null && !text.trim().isEmpty();
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setText(visible ? text.trim() : null);
    }

    static final class PlanViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView discountView;
        final TextView daysView;
        final TextView originalPriceView;
        final TextView priceView;
        final TextView alertView;

        PlanViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            discountView = itemView.findViewById(R.id.discount);
            daysView = itemView.findViewById(R.id.days);
            originalPriceView = itemView.findViewById(R.id.price_original);
            priceView = itemView.findViewById(R.id.price);
            alertView = itemView.findViewById(R.id.alert);
        }
    }
}
