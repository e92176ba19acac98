/*
 * Shows inbox notifications as a list of date headers and message rows through a diffing
 * ListAdapter. Header entries bind into a holder whose root is a TextView. Message rows bind their
 * title, body, relative time, and image or category icon, then the per-row extras. Expanded rows
 * and the new badge come from two id sets held here. Any change to either set, and each list
 * submission, triggers a payload rebind that refreshes only the badge, the line limit and the
 * divider.
 */
package app.notices;

import push.PushCategory;
import push.PushMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import inbox.DateGrouper;
import inbox.NotificationFactory;

public class NotificationAdapter extends ListAdapter<DateGrouper.InboxEntry, RecyclerView.ViewHolder> {

    /**
     * Supplied by the owner; when it returns true for a message, a tap does not expand or collapse
     * that row.
     */
    public interface LockChecker {
        boolean isLocked(PushMessage m);
    }

    // Payload that rebinds only the badge, expanded state and divider.
    private static final Object PAYLOAD_UPDATE = new Object();
    /**
     * Rows match by key. For message rows, the contents compare only the displayed fields, so
     * expanding or selecting a row is not a content change and reaches the row through
     * PAYLOAD_UPDATE instead.
     */
    private static final DiffUtil.ItemCallback<DateGrouper.InboxEntry> ITEM_CALLBACK = new DiffUtil.ItemCallback<DateGrouper.InboxEntry>() {
        @Override
        public boolean areItemsTheSame(DateGrouper.InboxEntry a, DateGrouper.InboxEntry b) {
            return a.key().equals(b.key());
        }

        @Override
        public boolean areContentsTheSame(DateGrouper.InboxEntry a, DateGrouper.InboxEntry b) {
            PushMessage ma = a.item;
            PushMessage mb = b.item;
            if (ma != null && mb != null)
                return Objects.equals(ma.getTitle(), mb.getTitle())
                        && Objects.equals(ma.getBody(), mb.getBody())
                        && Objects.equals(ma.getPosterUrl(), mb.getPosterUrl())
                        && Objects.equals(ma.getImageUrl(), mb.getImageUrl())
                        && ma.getSentAt() == mb.getSentAt()
                        && ma.getCategory() == mb.getCategory();
            // Headers carry no item, so two headers with the same key always compare as unchanged.
            return ma == mb;
        }
    };

    private final RequestManager imageLoader;
    private final LockChecker lockChecker;
    /**
     * Keyed by message id rather than position, so expansion survives list submissions; ids whose
     * rows leave the list stay in the set.
     */
    private final Set<String> expandedIds = new HashSet<>();
    /**
     * Replaced whole by setSelectedIds; the adapter only reads it.
     */
    private Set<String> selectedIds = Collections.emptySet();

    public NotificationAdapter(RequestManager imageLoader, LockChecker lockChecker) {
        super(ITEM_CALLBACK);
        this.imageLoader = imageLoader;
        this.lockChecker = lockChecker;
    }

    @Override
    public int getItemViewType(int position) {
        // The values 0 and 1 must match the check in onCreateViewHolder.
        return getItem(position).isHeader() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DateGrouper.InboxEntry entry = getItem(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(getHeaderText(holder.itemView.getContext(), entry));
        } else {
            bindContent((ItemViewHolder) holder, entry.item, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind. A payload on a message row rebinds only the
        // extras, and a payload on a header row does nothing.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (holder instanceof ItemViewHolder) {
            bindExtras((ItemViewHolder) holder, getItem(position).item, position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_notification_header, parent, false));
        }
        ItemViewHolder holder = new ItemViewHolder(inflater.inflate(R.layout.item_notification, parent, false));
        // The listener reads the position at click time, because the holder is reused across
        // positions.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ItemViewHolder) {
            // Cancels the image request so a recycled row does not receive a late image from its
            // previous message.
            imageLoader.clear(((ItemViewHolder) holder).imageView);
        }
    }

    private void onItemClick(ItemViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, returned when the holder is not bound to a position, for
        // example after removal before the next layout.
        if (position == -1) return;

        DateGrouper.InboxEntry entry = getItem(position);
        PushMessage m = entry.item;
        if (m == null || lockChecker.isLocked(m)) return;

        // Toggles the state: if the id was not there to remove, it is added. The set is keyed by
        // getId(), so rows sharing that value expand together.
        if (!expandedIds.remove(m.getId())) {
            expandedIds.add(m.getId());
        }
        // The payload rebind only changes the line limit, badge and divider, so the image is not
        // reloaded.
        notifyItemChanged(position, PAYLOAD_UPDATE);
    }

    public void setSelectedIds(Set<String> ids) {
        this.selectedIds = ids;
        // Every row rebinds its badge, because the adapter cannot tell which ids changed.
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_UPDATE);
    }

    public void submitItems(List<DateGrouper.InboxEntry> items, Runnable onReady) {
        // DiffUtil rebinds only rows whose contents changed, but a row's divider depends on the
        // row after it. Refreshing all rows once the diff is committed fixes the dividers before
        // onReady runs.
        submitList(items, () -> refreshAndRun(onReady));
    }

    private void refreshAndRun(Runnable onReady) {
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_UPDATE);
        if (onReady != null) onReady.run();
    }

    private void bindContent(ItemViewHolder holder, PushMessage m, int position) {
        holder.title.setText(m.getTitle());

        String body = m.getBody();
        holder.description.setText(body);
        // A null or empty body hides the description row.
        holder.description.setVisibility(body != null && !body.isEmpty() ? View.VISIBLE : View.GONE);

        setRelativeTime(holder.timeText, m);

        String url = getImageUrl(m);
        holder.imageView.setVisibility(url != null ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(url == null ? View.VISIBLE : View.GONE);
        // Clearing first drops any load still pending for the previous message shown in this view.
        if (url == null) {
            imageLoader.clear(holder.imageView);
            holder.iconView.setImageResource(getIcon(m.getCategory()));
        } else {
            imageLoader.load(url).into(holder.imageView);
        }
        bindExtras(holder, m, position);
    }

    private void bindExtras(ItemViewHolder holder, PushMessage m, int position) {
        holder.newBadge.setVisibility(selectedIds.contains(m.getId()) ? View.VISIBLE : View.GONE);
        boolean collapsed = !expandedIds.contains(m.getId());
        // Collapsed rows show one line; expanded rows have no line limit.
        holder.description.setSingleLine(collapsed);
        holder.description.setMaxLines(collapsed ? 1 : Integer.MAX_VALUE);

        int nextItemPosition = position + 1;
        // The divider shows only when a message row follows, so it is hidden before a header and
        // on the last row.
        boolean visible = nextItemPosition < getItemCount();

        if (visible) {
            DateGrouper.InboxEntry nextItemEntry = getItem(nextItemPosition);
            visible = !nextItemEntry.isHeader();
        }

        holder.divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Only content and announcement messages show an image.
    static String getImageUrl(PushMessage m) {
        PushCategory cat = m.getCategory();
        if (cat != PushCategory.CONTENT && cat != PushCategory.ANNOUNCE) return null;

        String postImage = m.getPosterUrl();
        // The poster wins over the thumbnail, both are trimmed, and a blank value counts as
        // missing. For example, poster "  " and thumbnail " x.jpg " give "x.jpg".
        if (postImage != null && !postImage.trim().isEmpty()) return postImage.trim();

        String thumb = m.getImageUrl();
        return (thumb != null && !thumb.trim().isEmpty()) ? thumb.trim() : null;
    }

    public static void setRelativeTime(TextView tv, PushMessage m) {
        Context ctx = tv.getContext();
        String title = ctx.getString(getTitle(m.getCategory()));
        NotificationFactory.RelativeText rel = NotificationFactory.relativeTime(System.currentTimeMillis(), m.getSentAt());
        // With no relative time, the line is the category title alone. Otherwise the time string,
        // with its optional argument, is joined to the title through inbox_line_format.
        if (rel == null) {
            tv.setText(title);
            return;
        }
        String timeText = rel.arg == null ? ctx.getString(rel.resId) : ctx.getString(rel.resId, rel.arg);
        tv.setText(ctx.getString(R.string.inbox_line_format, title, timeText));
    }

    public static CharSequence getHeaderText(Context ctx, DateGrouper.InboxEntry entry) {
        // Only today and yesterday use localized strings; other groups show the label the grouper
        // supplied.
        switch (entry.group) {
            case TODAY:
                return ctx.getString(R.string.date_today);
            case YESTERDAY:
                return ctx.getString(R.string.date_yesterday);
            default:
                return entry.label;
        }
    }

    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The header layout's root must itself be a TextView, or this cast throws.
            title = (TextView) itemView;
        }
    }

    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView timeText;
        final ImageView imageView;
        final ImageView iconView;
        final View newBadge;
        final View divider;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notif_title);
            description = itemView.findViewById(R.id.notif_description);
            timeText = itemView.findViewById(R.id.notif_time);
            // imageView shows the remote image and iconView shows the category fallback;
            // bindContent makes exactly one of them visible.
            imageView = itemView.findViewById(R.id.notif_icon);
            iconView = itemView.findViewById(R.id.notif_fallback_icon);
            newBadge = itemView.findViewById(R.id.notif_new_badge);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Maps a category to its title string; ANNOUNCE and any other unlisted category get the
     * general title.
     */
    public static int getTitle(PushCategory category) {
        switch (category) {
            case CONTENT:
                return R.string.notif_content;
            case DOWNLOADS:
                return R.string.notif_downloads;
            case SECURITY:
                return R.string.notif_security;
            case SUPPORT:
                return R.string.notif_support;
            case SUBSCRIPTION:
                return R.string.notif_subscription;
            default:
                return R.string.notif_general;
        }
    }

    /**
     * Same mapping for icons, with the bell as the fallback.
     */
    public static int getIcon(PushCategory category) {
        switch (category) {
            case CONTENT:
                return R.drawable.ic_movie;
            case DOWNLOADS:
                return R.drawable.ic_download;
            case SECURITY:
                return R.drawable.ic_security;
            case SUPPORT:
                return R.drawable.ic_headset;
            case SUBSCRIPTION:
                return R.drawable.ic_verified;
            default:
                return R.drawable.ic_bell;
        }
    }
}
