/*
 * Turns purchase data into a flat list of rows and shows it through ListAdapter diffing.
 * setContent puts a status row first, then an empty-state row when there are no sections, then a
 * header followed by its items for the active and the expired section, skipping either section
 * when it has no items. Rows are ListRow values: the callback matches them by type and key and
 * compares content field by field, so unchanged rows are not rebound. Each view type has its own
 * holder. The status holder passes clicks on its action button to the ActionListener given to the
 * constructor.
 */
package com.zenledor.android.feature.purchases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.purchases.PurchaseSections;
import app.util.PersianDate;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.network.model.purchases.Purchases;

import java.util.ArrayList;
import java.util.List;

public final class PurchasesAdapter extends ListAdapter<PurchasesAdapter.ListRow, RecyclerView.ViewHolder> {

    /**
     * View type ids, also stored in ListRow.type; isPurchaseItem and the grid span lookup rely on
     * TYPE_ITEM.
     */
    private static final int TYPE_STATUS = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_EMPTY = 3;
    private static final DiffUtil.ItemCallback<ListRow> diffCallback = new DiffUtil.ItemCallback<ListRow>() {
        @Override
        public boolean areItemsTheSame(@NonNull ListRow oldItem, @NonNull ListRow newItem) {
            // There is one status row per list, so it matches by type alone. Other rows match by
            // key: "header:" plus the resource id, "empty", or the item id.
            return oldItem.type == newItem.type && (oldItem.type == TYPE_STATUS || oldItem.key.equals(newItem.key));
        }

        @Override
        public boolean areContentsTheSame(@NonNull ListRow oldItem, @NonNull ListRow newItem) {
            if (oldItem.type == TYPE_STATUS) {
                // The status row's key holds the initials, so a change of initials alone also
                // rebinds the row.
                return oldItem.key.equals(newItem.key) && isSameStatus(oldItem.status, newItem.status);
            }
            if (oldItem.type == TYPE_ITEM) {
                return isSameItemContent(oldItem.item, newItem.item);
            }
            // Header and empty rows show nothing beyond what their key fixes, so equal keys mean
            // equal content.
            return true;
        }
    };

    private final ActionListener listener;

    public interface ActionListener {
        void onAction();
    }

    public PurchasesAdapter(ActionListener listener) {
        super(diffCallback);
        this.listener = listener;
    }

    public boolean isPurchaseItem(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    /**
     * initials must not be null, because bindStatus calls isEmpty() on it; a null status is
     * handled when binding. The list is applied through submitList, which diffs it against the
     * current list.
     */
    public void setContent(Purchases purchases, PurchaseSections sections, String initials) {
        List<ListRow> rows = new ArrayList<>();
        rows.add(ListRow.statusRow(purchases.status(), initials));
        if (sections.isEmpty()) {
            rows.add(ListRow.emptyRow());
        }
        addSection(rows, R.string.active_purchases, sections.getActiveItems());
        addSection(rows, R.string.expired_purchases, sections.getExpiredItems());
        submitList(rows);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The default branch serves TYPE_ITEM and any unknown type.
        switch (viewType) {
            case TYPE_STATUS:
                return new StatusViewHolder(inflater.inflate(R.layout.purchase_status, parent, false), listener);
            case TYPE_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.purchase_section_header, parent, false));
            case TYPE_EMPTY:
                // The empty-state row is static: it gets an anonymous holder, which
                // onBindViewHolder's instanceof chain never binds.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.purchase_empty, parent, false)) {
                };
            default:
                return new ItemViewHolder(inflater.inflate(R.layout.purchase_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ListRow row = getItem(position);
        if (holder instanceof StatusViewHolder) {
            ((StatusViewHolder) holder).bindStatus(row.status, row.key);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerText.setText(row.headerIndex);
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bindItem(row.item);
        }
    }

    /**
     * Sections with no items add no header, so a header is never left without items.
     */
    private static void addSection(List<ListRow> rows, int headerIndex, List<Purchases.Item> items) {
        if (items.isEmpty()) {
            return;
        }
        rows.add(ListRow.headerRow(headerIndex));
        for (Purchases.Item item : items) {
            rows.add(ListRow.itemRow(item));
        }
    }

    private static final class StatusViewHolder extends RecyclerView.ViewHolder {

        private final View messageContainer;
        private final TextView messageText;
        private final TextView daysLeftText;
        private final TextView statusText;
        private final TextView actionButton;

        StatusViewHolder(@NonNull View itemView, ActionListener listener) {
            super(itemView);
            messageText = itemView.findViewById(R.id.status_user_initial_text);
            messageContainer = itemView.findViewById(R.id.status_user_initial_container);
            daysLeftText = itemView.findViewById(R.id.days_left_text);
            statusText = itemView.findViewById(R.id.status_text);
            actionButton = itemView.findViewById(R.id.action_button);
            // The listener is attached once per holder and stays with the holder when it is
            // recycled.
            actionButton.setOnClickListener(view -> listener.onAction());
        }

        void bindStatus(Purchases.Status status, String initial) {
            Context context = itemView.getContext();
            // A null status is replaced by a default Status, so the branches below read that
            // object's default fields.
            Purchases.Status value = status == null ? new Purchases.Status() : status;
            messageText.setText(initial);
            // Shown only when there are no initials to display
            messageContainer.setVisibility(initial.isEmpty() ? View.VISIBLE : View.GONE);

            // Example: unlimited gives the unlimited text, no day count and a hidden button.
            // Active with daysLeft 5 gives the title, the days_left text for 5 and a "recharge"
            // button. Inactive gives empty_purchases and a "view packages" button. An unlimited
            // but inactive status still shows the unlimited text with the button hidden.
            boolean timedActive = value.active && !value.unlimited;
            if (value.unlimited) {
                statusText.setText(R.string.unlimited_purchase);
            } else if (value.active) {
                statusText.setText(TextFormatter.formatText(value.title));
            } else {
                statusText.setText(R.string.empty_purchases);
            }

            daysLeftText.setVisibility(timedActive ? View.VISIBLE : View.GONE);
            // The text is cleared when hidden, so a recycled view does not keep an old count.
            daysLeftText.setText(
                    timedActive
                            ? context.getString(R.string.days_left, TextFormatter.formatNumber(value.daysLeft))
                            : ""
            );

            actionButton.setVisibility(value.unlimited ? View.GONE : View.VISIBLE);
            actionButton.setText(value.active ? R.string.recharge : R.string.view_packages);
        }
    }

    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The header layout's root view is itself the TextView.
            headerText = (TextView) itemView;
        }
    }

    private static final class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final ImageView kindIcon;
        private final TextView titleText;
        private final TextView tagText;
        private final TextView statusLabel;
        private final TextView boughtAtText;
        private final TextView startsAtText;
        private final TextView endsAtText;
        private final TextView priceText;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.purchase_item_root);
            kindIcon = itemView.findViewById(R.id.purchase_kind_icon);
            titleText = itemView.findViewById(R.id.purchase_title_text);
            tagText = itemView.findViewById(R.id.purchase_tag_text);
            statusLabel = itemView.findViewById(R.id.purchase_status_label);
            boughtAtText = itemView.findViewById(R.id.purchase_bought_at_text);
            startsAtText = itemView.findViewById(R.id.purchase_start_text);
            endsAtText = itemView.findViewById(R.id.purchase_end_text);
            priceText = itemView.findViewById(R.id.purchase_price_text);
        }

        void bindItem(Purchases.Item item) {
            // A null item leaves whatever a previous bind left in the recycled view.
            if (item == null) {
                return;
            }

            Context context = itemView.getContext();
            boolean active = item.isActive();
            rootView.setBackgroundResource(active ? R.drawable.bg_purchase_active_card : R.drawable.bg_purchase_expired_card);
            kindIcon.setImageResource(PurchaseSections.iconFor(item.kind));
            titleText.setText(TextFormatter.formatText(item.title));

            // The tag is shown only for kinds that allow tags and only when it is non-empty. Its
            // text is set even when hidden.
            boolean showTag = PurchaseSections.showsTag(item.kind)
                    && item.tag != null
                    && !item.tag.isEmpty();
            tagText.setVisibility(showTag ? View.VISIBLE : View.GONE);
            tagText.setText(item.tag);
            boolean upcoming = item.isUpcoming();

            // Active wins over upcoming, then expired. Upcoming shares the expired background but
            // gets a purple text colour instead of red.
            statusLabel.setText(active ? R.string.purchase_active : (upcoming ? R.string.purchase_upcoming : R.string.purchase_expired));
            statusLabel.setBackgroundResource(active ? R.drawable.bg_purchase_status_active : R.drawable.bg_purchase_status_expired);
            statusLabel.setTextColor(ContextCompat.getColor(context, active ? R.color.greenPrimary : (upcoming ? R.color.purple_500 : R.color.redPrimary)));

            boughtAtText.setText(context.getString(R.string.bought_at, formatPurchaseDate(item.boughtAt)));
            startsAtText.setText(formatPeriodDate(item.startsAt));
            endsAtText.setText(formatPeriodDate(item.endsAt));

            if (PurchaseSections.shouldShowPrice(item)) {
                String text = context.getString(R.string.card_price, TextFormatter.formatPrice(item.total));
                // The before-discount and saved-amount strings are appended only for a positive
                // discount; otherwise only the total is shown.
                if (item.discount > 0) {
                    text += context.getString(R.string.card_price_before_discount)
                            + context.getString(R.string.card_saved_price, TextFormatter.formatPrice(item.discount));
                }
                priceText.setText(text);
                priceText.setVisibility(View.VISIBLE);
            } else {
                priceText.setVisibility(View.GONE);
            }
        }

        private static String formatPeriodDate(String value) {
            // Period dates show month and day; a value PersianDate cannot parse is shown as
            // formatted raw text.
            PersianDate date = PersianDate.parse(value);
            return date == null ? TextFormatter.formatText(value) : date.formatMonthDay();
        }

        private static String formatPurchaseDate(String value) {
            PersianDate date = PersianDate.parse(value);
            // Purchase dates use the full format, with the same raw-text fallback as
            // formatPeriodDate.
            return date == null ? TextFormatter.formatText(value) : date.formatFull();
        }
    }

    /**
     * One shape for all four row kinds; fields a kind does not use stay null or 0.
     */
    static final class ListRow {
        final int type;
        final String key;
        final Purchases.Status status;
        final int headerIndex;
        final Purchases.Item item;

        private ListRow(int type, String key, Purchases.Status status, int headerIndex, Purchases.Item item) {
            this.type = type;
            this.key = key;
            this.status = status;
            this.headerIndex = headerIndex;
            this.item = item;
        }

        static ListRow statusRow(Purchases.Status status, String initial) {
            // The key carries the initials so that the diff notices changes to them.
            return new ListRow(TYPE_STATUS, initial, status, 0, null);
        }

        static ListRow headerRow(int headerIndex) {
            return new ListRow(TYPE_HEADER, "header:" + headerIndex, null, headerIndex, null);
        }

        static ListRow itemRow(Purchases.Item item) {
            return new ListRow(TYPE_ITEM, item.id, null, 0, item);
        }

        static ListRow emptyRow() {
            return new ListRow(TYPE_EMPTY, "empty", null, 0, null);
        }
    }

    static boolean isSameStatus(Purchases.Status old, Purchases.Status updated) {
        // A null on either side, including both null, counts as changed, so the row is rebound.
        if (old == null || updated == null) {
            return false;
        }
        return old.active == updated.active
                && old.unlimited == updated.unlimited
                && old.daysLeft == updated.daysLeft
                && stringsEqual(old.title, updated.title);
    }

    static boolean isSameItemContent(Purchases.Item old, Purchases.Item updated) {
        return compareItemFields(old, updated);
    }

    private static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares every field the item holder displays, plus state; id is left out because it is
     * already the row's key. Null items count as changed.
     */
    private static boolean compareItemFields(Purchases.Item old, Purchases.Item updated) {
        if (old == null || updated == null) {
            return false;
        }
        return stringsEqual(old.kind, updated.kind)
                && stringsEqual(old.tag, updated.tag)
                && stringsEqual(old.title, updated.title)
                && stringsEqual(old.boughtAt, updated.boughtAt)
                && stringsEqual(old.startsAt, updated.startsAt)
                && stringsEqual(old.endsAt, updated.endsAt)
                && stringsEqual(old.state, updated.state)
                && old.total == updated.total
                && old.discount == updated.discount;
    }
}
