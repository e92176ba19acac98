/*
 * Shows commission rows in a RecyclerView. Each row gets the plan title, a date-plus-detail line
 * and a styled status tag. submitItems takes the whole list each time and works out whether it
 * only grew at the end. If it did, RecyclerView animates just the new rows; otherwise the whole
 * list rebinds.
 */
package com.zenledor.android.feature.affiliate;

import app.util.TextFormatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.ListRowView;
import com.zenledor.android.network.model.affiliate.CommissionPage;

import java.util.ArrayList;
import java.util.List;

class AffiliateHistoryAdapter extends RecyclerView.Adapter<AffiliateHistoryAdapter.RowHolder> {

    private final List<CommissionPage.Item> items = new ArrayList<>();

    /**
     * Looks up the status tag once per holder so binding does not search the view tree again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final ListRowView row;
        final TextView statusView;

        RowHolder(ListRowView row) {
            super(row);
            this.row = row;
            this.statusView = row.findViewById(R.id.commissionStatus);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListRowView row = (ListRowView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_affiliate_commission, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        CommissionPage.Item item = items.get(position);
        Context c = holder.row.getContext();

        // An empty plan name is shown as an em dash.
        holder.row.setTitle(item.plan.isEmpty() ? "\u2014" : item.plan);

        // A positive amount shows the paid amount; zero or less shows the ended-days text instead.
        String meta = item.amount > 0
                ? c.getString(R.string.affiliate_com_paid, TextFormatter.formatAmount(item.amount))
                : c.getString(R.string.affiliate_com_ended_days, TextFormatter.formatDays(item.days));
        // The date and detail are joined by a right-to-left mark and an Arabic comma.
        holder.row.setSub(TextFormatter.formatDate(item.date) + "\u200f\u060c " + meta);

        bindStatus(holder.statusView, item.status);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Pass the full current list, not just the new page.
     */
    void submitItems(List<CommissionPage.Item> page) {
        int before = items.size();
        // The new list only appends when it keeps the current last item in place
        boolean append = page.size() >= before
                && (before == 0 || page.get(before - 1) == items.get(before - 1));
        // The contents are replaced before notifying, because RecyclerView reads the new size
        // during the notification.
        items.clear();
        items.addAll(page);
        if (append) {
            notifyItemRangeInserted(before, page.size() - before);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Any status other than the three listed gets the pending label and neutral style.
     */
    private static void bindStatus(TextView view, String status) {
        int label;
        int background;
        int textColor;
        switch (status) {
            case "granted":
                label = R.string.affiliate_com_granted;
                background = R.drawable.bg_tag_gold;
                textColor = R.color.gold;
                break;
            // Paid uses the same gold style as granted; only the label differs.
            case "paid":
                label = R.string.affiliate_com_paid_state;
                background = R.drawable.bg_tag_gold;
                textColor = R.color.gold;
                break;
            case "reversed":
                label = R.string.affiliate_com_reversed;
                background = R.drawable.bg_tag_accent;
                textColor = R.color.accentBright;
                break;
            default:
                label = R.string.affiliate_com_pending;
                background = R.drawable.bg_tag_neutral;
                textColor = R.color.primary;
                break;
        }
        view.setText(label);
        view.setBackgroundResource(background);
        view.setTextColor(ContextCompat.getColor(view.getContext(), textColor));
    }

}
