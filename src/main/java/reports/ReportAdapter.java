/*
 * Shows report cards in a RecyclerView, diffing each submitted list of ReportItem against the
 * last. A bound row shows the name, the message, a status badge styled from the item's
 * ReportStatus resources, and a reply line with a bold, subdued prefix when a reply exists.
 * Tapping a row that has a linked video opens its details through Navigator.
 */
package reports;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

import app.deeplink.Navigator;

public final class ReportAdapter extends ListAdapter<ReportItem, ReportAdapter.ReportViewHolder> {

    /**
     * Rows are the same item when their reportId matches, and unchanged only when all seven
     * ReportItem fields are equal, so a status or reply change rebinds the row in place rather
     * than replacing it.
     */
    private static final DiffUtil.ItemCallback<ReportItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ReportItem>() {
        @Override
        public boolean areItemsTheSame(ReportItem oldItem, ReportItem newItem) {
            return oldItem.reportId.equals(newItem.reportId);
        }

        @Override
        public boolean areContentsTheSame(ReportItem oldItem, ReportItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    public ReportAdapter() {
        super(DIFF_CALLBACK);
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report, parent, false);
        ReportViewHolder holder = new ReportViewHolder(view);
        // One listener per holder reads holder.item at click time, so a recycled holder always
        // acts on the item it currently shows.
        view.setOnClickListener(rowView -> {
            ReportItem item = holder.item;
            if (item != null && item.hasVideo()) {
                Navigator.openDetails(rowView.getContext(), item.videoType, item.videoId);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        ReportItem item = getItem(position);
        holder.item = item;
        // Setting the click listener makes the view clickable, so this resets it for each item;
        // rows without a video then give no click feedback.
        holder.itemView.setClickable(item.hasVideo());
        holder.nameView.setText(item.name);
        holder.messageView.setText(item.message);
        holder.statusView.setText(item.status.labelRes);
        holder.statusView.setTextColor(ContextCompat
                .getColor(holder.itemView.getContext(), item.status.colorRes));
        holder.statusView.setBackgroundResource(item.status.backgroundRes);
        // Each branch sets visibility explicitly because a recycled holder may still carry the
        // previous item's state.
        if (item.reply.isEmpty()) {
            holder.replyView.setVisibility(View.GONE);
        } else {
            holder.replyView.setVisibility(View.VISIBLE);
            holder.replyView.setText(buildLabel(holder.replyView, item.reply));
        }
    }

    /**
     * Builds the prefix, one space, then the value. Both spans cover only indices 0 to
     * prefix.length, so with a five-character prefix, characters 0–4 are bold and tinted and the
     * reply text keeps the view's own style.
     */
    private static CharSequence buildLabel(TextView view, String value) {
        String prefix = view.getContext().getString(R.string.report_label_reply);
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix)
                .append(' ').append(value);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ContextCompat
                        .getColor(view.getContext(), R.color.text_subdued)),
                0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    static final class ReportViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView messageView;
        final TextView statusView;
        final TextView replyView;
        ReportItem item;

        ReportViewHolder(View itemView) {
            super(itemView);
            nameView    = itemView.findViewById(R.id.txtReportName);
            messageView = itemView.findViewById(R.id.txtReportMessage);
            statusView  = itemView.findViewById(R.id.txtReportStatus);
            replyView   = itemView.findViewById(R.id.txtReportReply);
        }
    }
}
