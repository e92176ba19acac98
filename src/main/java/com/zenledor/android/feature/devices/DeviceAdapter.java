/*
 * Renders a list of DeviceRows.Row values as four kinds of rows. getItemViewType maps each row's
 * class to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * hands the row to its holder. The holders use the static bindHeader and bindDevice helpers, which
 * take a plain View, so other screens can fill the same layouts. Revoke, pair and scan taps are
 * passed on to the DeviceActionListener given at construction. Every device row formats its
 * last-seen text against the shared `now` field.
 */
package com.zenledor.android.feature.devices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.feature.devices.qr.QrScanActivity;
import com.zenledor.android.network.model.devices.DeviceItem;

/**
 * Shows the device list: a header per device group, a row per device, a
 * placeholder row and a footer with the "revoke others" and scan actions.
 */
public final class DeviceAdapter extends ListAdapter<DeviceRows.Row, RecyclerView.ViewHolder> {

	/**
	 * Revoke is offered only for devices whose `current` flag is false. Pair fires on a tap on the
	 * footer, and scan fires on the footer's scan button.
	 */
	public interface DeviceActionListener {
		void onRevokeDevice(@NonNull DeviceItem device);

		void onPairClicked();

		void onScanClicked();
	}

	/**
	 * Any row that is not a header, device or placeholder row falls through to TYPE_FOOTER.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_DEVICE = 1;
	private static final int TYPE_PLACEHOLDER = 2;
	private static final int TYPE_FOOTER = 3;

	/**
	 * Rows match by key(), and their contents compare with equals(). A row whose key is unchanged
	 * but whose fields differ is rebound in place instead of being removed and inserted again.
	 */
	private static final DiffUtil.ItemCallback<DeviceRows.Row> DIFF_CALLBACK = new DiffUtil.ItemCallback<DeviceRows.Row>() {
		@Override
		public boolean areItemsTheSame(@NonNull DeviceRows.Row oldItem, @NonNull DeviceRows.Row newItem) {
			return oldItem.key().equals(newItem.key());
		}

		@Override
		public boolean areContentsTheSame(@NonNull DeviceRows.Row oldItem, @NonNull DeviceRows.Row newItem) {
			return oldItem.equals(newItem);
		}
	};

	private final DeviceActionListener listener;
	/**
	 * Reference time that the last-seen text of every row is formatted against.
	 */
	private long now = System.currentTimeMillis();

	public DeviceAdapter(@NonNull DeviceActionListener listener) {
		super(DIFF_CALLBACK);
		this.listener = listener;
	}

	/**
	 * Only stores the value. Rows that are already bound keep their old last-seen text until they
	 * are bound again.
	 */
	public void setNow(long now) {
		this.now = now;
	}

	@Override
	public int getItemViewType(int position) {
		DeviceRows.Row row = getItem(position);
		if (row instanceof DeviceRows.HeaderRow) {
			return TYPE_HEADER;
		} else if (row instanceof DeviceRows.DeviceRow) {
			return TYPE_DEVICE;
		} else if (row instanceof DeviceRows.PlaceholderRow) {
			return TYPE_PLACEHOLDER;
		}
		return TYPE_FOOTER;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_HEADER) {
			return new HeaderViewHolder(inflater.inflate(R.layout.item_device_header, parent, false));
		} else if (viewType == TYPE_DEVICE) {
			return new DeviceViewHolder(inflater.inflate(R.layout.item_device, parent, false));
		} else if (viewType == TYPE_PLACEHOLDER) {
			// Placeholder rows reuse FooterViewHolder. That holder binds nothing, so the
			// placeholder layout shows exactly as inflated.
			return new FooterViewHolder(inflater.inflate(R.layout.item_device_placeholder, parent, false));
		}
		// The footer's listeners are set once here, at creation, because onBindViewHolder never
		// touches footer holders.
		View view = inflater.inflate(R.layout.item_devices_footer, parent, false);
		// A tap anywhere on the footer pairs a TV. The scan button has its own
		// click listener, so taps on it go to scan instead.
		view.setOnClickListener(this::onPairClick);
		// The scan button is hidden where QrScanActivity cannot be used.
		View scan = view.findViewById(R.id.scan_button);
		scan.setVisibility(QrScanActivity.hasCamera(parent.getContext()) ? View.VISIBLE : View.GONE);
		scan.setOnClickListener(this::onScanClick);
		return new FooterViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		DeviceRows.Row row = getItem(position);
		// The casts hold because getItemViewType and onCreateViewHolder pair each holder class
		// with one row class. Footer and placeholder holders get no bind call.
		if (holder instanceof HeaderViewHolder) {
			((HeaderViewHolder) holder).bind((DeviceRows.HeaderRow) row);
		} else if (holder instanceof DeviceViewHolder) {
			((DeviceViewHolder) holder).bind(((DeviceRows.DeviceRow) row).device);
		}
	}

	/**
	 * Because the comparison is made on the literal, a null group name is allowed. "web" and "tv"
	 * get their own icons, and any other value, including null, gets the mobile icon.
	 */
	public static int iconFor(String groupName) {
		if ("web".equals(groupName)) {
			return R.drawable.device_web;
		}
		return "tv".equals(groupName) ? R.drawable.device_tv : R.drawable.device_mobile;
	}

	/**
	 * Uses the same mapping as iconFor: "web", then "tv", then the mobile label for everything
	 * else.
	 */
	public static int labelFor(String groupName) {
		if ("web".equals(groupName)) {
			return R.string.title_unregistered_device_extent;
		}
		return "tv".equals(groupName) ? R.string.title_tv_devices_limit_extent : R.string.title_mobile_devices_limit_extent;
	}

	public static void bindHeader(View header, DeviceRows.HeaderRow row) {
		((ImageView) header.findViewById(R.id.group_icon)).setImageResource(iconFor(row.groupName));
		((TextView) header.findViewById(R.id.label_text)).setText(labelFor(row.groupName));

		TextView count = header.findViewById(R.id.count_text);
		// A limit of -1 means the group is unlimited.
		if (row.limit == -1) {
			count.setText(header.getContext().getString(R.string.title_unlimited_devices_limit_extent));
		} else {
			// For example, a count of 3 and a limit of 5 pass both numbers through
			// TextFormatter.formatNumber as the two format arguments.
			count.setText(header.getContext().getString(R.string.title_devices_limit_extent, TextFormatter.formatNumber(row.count), TextFormatter.formatNumber(row.limit)));
		}
	}

	/**
	 * Fills a device row: icon, name, current-device badge and the last-seen
	 * text formatted against {@code now}.
	 */
	public static void bindDevice(View itemView, DeviceItem device, long now) {
		((ImageView) itemView.findViewById(R.id.device_icon)).setImageResource(iconFor(device.type));
		((TextView) itemView.findViewById(R.id.browser_text)).setText(DeviceItem.text(device.name));
		itemView.findViewById(R.id.current_badge).setVisibility(device.current ? View.VISIBLE : View.GONE);

		LastSeenFormatter.LastSeenText lastSeen = LastSeenFormatter.describeLastSeen(now, device.lastSeen);
		// Picks the getString overload according to whether describeLastSeen returned a format
		// argument. Either way, the result is then nested inside the last-seen template together
		// with the location.
		String lastSeenText = lastSeen.formatArg == null ? itemView.getContext().getString(lastSeen.stringRes) : itemView.getContext().getString(lastSeen.stringRes, lastSeen.formatArg);
		((TextView) itemView.findViewById(R.id.meta_text))
			.setText(itemView.getContext().getString(R.string.title_last_seen_extent, lastSeenText, DeviceItem.text(device.location)));
	}

	/**
	 * Not static, so that bind can read the adapter's `now` and `listener`.
	 */
	private final class DeviceViewHolder extends RecyclerView.ViewHolder {
		final TextView revokeButton;

		DeviceViewHolder(@NonNull View itemView) {
			super(itemView);
			revokeButton = itemView.findViewById(R.id.revoke_button);
		}

		void bind(DeviceItem device) {
			bindDevice(itemView, device, now);
			revokeButton.setVisibility(device.current ? View.GONE : View.VISIBLE);
			// The listener is cleared for the current device. A recycled holder that last showed
			// another device would otherwise keep a lambda that revokes that other device.
			revokeButton.setOnClickListener(device.current ? null : view -> onRevokeClick(device, view));
		}

		private void onRevokeClick(DeviceItem device, View view) {
			listener.onRevokeDevice(device);
		}
	}

	/**
	 * Static, because header binding needs only the row itself.
	 */
	private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
		HeaderViewHolder(@NonNull View itemView) {
			super(itemView);
		}

		void bind(DeviceRows.HeaderRow row) {
			bindHeader(itemView, row);
		}
	}

	private static final class FooterViewHolder extends RecyclerView.ViewHolder {
		FooterViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

	private void onPairClick(View view) {
		listener.onPairClicked();
	}

	private void onScanClick(View view) {
		listener.onScanClicked();
	}
}
