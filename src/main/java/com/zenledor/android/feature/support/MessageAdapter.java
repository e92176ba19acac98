/*
 * Binds MessageStore display rows into a RecyclerView with three layouts: date separators,
 * incoming bubbles and outgoing bubbles. DiffUtil matches rows by group key and compares contents
 * only by key and send status. Binding takes text and image from the server item, or from the
 * pending draft when there is none. The status line shows sending text, a failure notice or an
 * HH:mm time in a fixed zone. Image taps and retry taps on failed bubbles go to the caller's
 * Listener.
 */
package com.zenledor.android.feature.support;

import app.util.TextFormatter;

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

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.network.model.support.SupportItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessageAdapter extends ListAdapter<MessageStore.DisplayRow, RecyclerView.ViewHolder> {

	public interface Listener {
		void onImageClick(String imageUrl);
		void onRetry(long localId);
	}

	private static final int TYPE_OUT = 1;
	private static final int TYPE_IN = 2;
	private static final int TYPE_DATE = 3;

	/**
	 * Formats 24-hour times; its zone is set in the constructor so every bubble shows the same
	 * zone as the store's date labels.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	private final Listener listener;

	public MessageAdapter(Listener listener) {
		super(new DiffUtil.ItemCallback<MessageStore.DisplayRow>() {
			@Override
			public boolean areContentsTheSame(@NonNull MessageStore.DisplayRow oldItem, @NonNull MessageStore.DisplayRow newItem) {
				// Text or image changes under an unchanged key and status are not seen as changes,
				// so such rows are not rebound.
				return oldItem.getGroupKey().equals(newItem.getGroupKey()) && oldItem.status == newItem.status;
			}

			@Override
			public boolean areItemsTheSame(@NonNull MessageStore.DisplayRow oldItem, @NonNull MessageStore.DisplayRow newItem) {
				// Keys carry an s:, p: or d: prefix, so a draft that gets replaced by its server
				// copy counts as one removal plus one insertion.
				return oldItem.getGroupKey().equals(newItem.getGroupKey());
			}
		});
		this.listener = listener;
		timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
	}

	@Override
	public int getItemViewType(int position) {
		MessageStore.DisplayRow row = getItem(position);
		if (row.type == MessageStore.DisplayRow.RowType.DATE) {
			return TYPE_DATE;
		}
		// Rows without a server item are drafts and always use the outgoing layout.
		return row.isOutgoing() ? TYPE_OUT : TYPE_IN;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int layout = viewType == TYPE_DATE
				? R.layout.item_support_date
				: viewType == TYPE_IN ? R.layout.item_support_in : R.layout.item_support_out;

		// The holder is a bare wrapper; every bind looks its views up again with findViewById.
		return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		MessageStore.DisplayRow row = getItem(position);
		View itemView = holder.itemView;

		if (row.type == MessageStore.DisplayRow.RowType.DATE) {
			((TextView) itemView.findViewById(R.id.date)).setText(row.dateLabel);
			return;
		}

		SupportItem item = row.item;
		// Every non-date row has either a server item or a pending draft, so one of the two
		// sources is always present here.
		String text = item != null ? item.text : row.pendingMessage.text;
		String imageUrl = item != null ? item.imageUrl : row.pendingMessage.imageUrl;

		TextView textView = itemView.findViewById(R.id.text);
		textView.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
		textView.setText(text);

		ImageView imageView = itemView.findViewById(R.id.image);
		if (imageUrl != null && !imageUrl.isEmpty()) {
			imageView.setVisibility(View.VISIBLE);
			Glide.with(imageView).load(imageUrl).centerCrop().into(imageView);
			// Only server items open the image on tap; draft images get no click listener.
			imageView.setOnClickListener(item != null ? v -> onImageClick(imageUrl, v) : null);
		} else {
			imageView.setVisibility(View.GONE);
			// Clearing cancels any load still pending on a recycled view, so an earlier row's
			// image cannot land in this one.
			Glide.with(imageView).clear(imageView);
		}

		TextView statusView = itemView.findViewById(R.id.status);
		View bubble = itemView.findViewById(R.id.bubble);
		// Row timestamps are in seconds, so they are multiplied by 1000 to get the milliseconds
		// Date expects.
		String timestamp = TextFormatter.format(timeFormat.format(new Date(row.getTimestamp() * 1000L)));
		if (row.status == MessageStore.SendStatus.FAILED) {
			statusView.setText(R.string.support_failed_pending);
			statusView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.error));
			bubble.setBackgroundResource(R.drawable.bg_support_failed);
			// Only pending drafts can be FAILED, so row.pendingMessage is non-null when this retry
			// handler runs.
			bubble.setOnClickListener(v -> onRetryClick(row, v));
		} else {
			statusView.setText(row.status == MessageStore.SendStatus.SENDING
					? itemView.getContext().getString(R.string.sending)
					: timestamp);
			statusView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_secondary));
			bubble.setBackgroundResource(row.isOutgoing() ? R.drawable.bg_support_out : R.drawable.bg_support_in);
			// Resets the handler and clickability because recycled views may have held a failed
			// row before.
			bubble.setOnClickListener(null);
			bubble.setClickable(false);
		}

		TextView label = itemView.findViewById(R.id.label);
		// Skipped when the layout has no label view or the row has no server item.
		if (label != null && item != null) {
			label.setText(item.isAi ? R.string.label_ai : R.string.label_support);
		}
	}

	private void onImageClick(String imageUrl, View v) {
		listener.onImageClick(imageUrl);
	}

	private void onRetryClick(MessageStore.DisplayRow row, View v) {
		listener.onRetry(row.pendingMessage.id);
	}
}
