/*
 * Shows a flat list of DateGrouper entries in a RecyclerView, mixing date-header rows with message
 * rows. setItems replaces the whole list, getItemViewType marks each position as header (0) or
 * message (1), onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * Icons, header text and relative time come from NotificationAdapter, and message rows route their
 * action through ActionRouter when clicked.
 */
package app.settings;

import com.zenledor.android.R;
import inbox.DateGrouper;
import push.PushMessage;
import app.notices.NotificationAdapter;
import app.deeplink.ActionRouter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class InboxAdapter extends RecyclerView.Adapter
{
    /**
     * The adapter's own list; setItems copies the caller's entries in, so later adds or removes on
     * the caller's list do not change what is shown.
     */
    private final List<DateGrouper.InboxEntry> items = new ArrayList<>();

    void setItems(List<DateGrouper.InboxEntry> newItems)
    {
        items.clear();
        items.addAll(newItems);
        // Full refresh with no diffing; InboxFragment calls setItems only when the entry ids
        // change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    // 0 = date header, 1 = message row
    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).isHeader() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        DateGrouper.InboxEntry entry = items.get(position);
        Context context = holder.itemView.getContext();

        // Header rows use a bare ViewHolder whose root view is cast to TextView, so the header
        // layout's root must be a TextView.
        if (entry.isHeader())
        {
            ((TextView)holder.itemView).setText(NotificationAdapter.getHeaderText(context, entry));
        }
        else
        {
            ((InboxViewHolder)holder).bind(entry.message);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view types here must match the 0 and 1 returned by getItemViewType().
        if (viewType == 0)
        {
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.inbox_adapter, parent, false))
            {
            };
        }
        else
        {
            View itemView = inflater.inflate(R.layout.inbox_adapter_00e9, parent, false);
            return new InboxViewHolder(itemView);
        }
    }

    private static final class InboxViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView imageView;
        final TextView titleView;
        final TextView subtitleView;
        final TextView statusView;

        InboxViewHolder(View view)
        {
            super(view);
            this.imageView = view.findViewById(R.id.image_view);
            this.titleView = view.findViewById(R.id.title_view_03cc);
            this.subtitleView = view.findViewById(R.id.subtitle_view_03b6);
            this.statusView = view.findViewById(R.id.status_view_03cb);
        }

        void bind(PushMessage message)
        {
            imageView.setImageResource(NotificationAdapter.getIcon(message.getCategory()));
            titleView.setText(message.getTitle());

            String body = message.getBody();
            subtitleView.setText(body);
            // A null or empty body hides the subtitle, so a title-only message shows as a shorter
            // row.
            subtitleView.setVisibility(body == null || body.isEmpty() ? View.GONE : View.VISIBLE);

            NotificationAdapter.setRelativeTime(statusView, message);
            // Opening a message (the D-pad's center key) routes its action, as a tap on its notification does.
            itemView.setOnClickListener(v -> ActionRouter.route(v.getContext(), message.getAction(),
                    message.getActionIcon(), message.getActionUrl(), null));
        }
    }
}
