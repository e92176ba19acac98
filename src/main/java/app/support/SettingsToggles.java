package app.support;

import push.NotificationSettings;
import push.PushCategory;
import push.PushInboxScheduler;
import push.PushSettings;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import androidx.core.app.NotificationManagerCompat;

import com.zenledor.android.core.ui.ListRowView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.EnumMap;
import java.util.Map;

import container.AppContainer;

/**
 * The push-category switches plus the master switch of the settings screen:
 * initial checked state from the store, row taps toggle and persist, the
 * master switch enables/disables dependent rows, refreshes the
 * "notifications disabled" footer and reschedules the inbox poll.
 */
public final class SettingsToggles {
	private final Activity activity;
	private final SwitchMaterial masterSwitch;
	private final View footer;
	private final PushSettings settings = AppContainer.getInstance().getPushSettings();
	/**
	 * Both maps get an entry for every category in the constructor, so lookups in refreshRows
	 * never return null.
	 */
	private final Map switches = new EnumMap(PushCategory.class);
	private final Map rows = new EnumMap(PushCategory.class);

	public SettingsToggles(Activity activity, LinearLayout notificationsSettings,
			SwitchMaterial masterSwitch, View footer) {
		this.activity = activity;
		this.masterSwitch = masterSwitch;
		this.footer = footer;

		for (PushCategory category : PushCategory.values()) {
			ListRowView row = new ListRowView(activity);
			row.setTitle(activity.getString(category.getTitleRes()));

			SwitchMaterial sw = new SwitchMaterial(activity);
			LayoutParams swLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Converts 8dp to pixels for the current display density.
			swLp.setMarginStart((int)(8 * activity.getResources().getDisplayMetrics().density));
			row.addView(sw, swLp);

			// A row tap only flips the switch. The switch's own listener, set in bind, persists
			// the value.
			row.setOnClickListener(v -> toggleRow(sw, v));

			notificationsSettings.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

			switches.put(category, sw);
			rows.put(category, row);
		}

		footer.setOnClickListener(v -> openSupport(activity, v));

		// Tapping anywhere on the master row toggles the switch.
		((View)masterSwitch.getParent()).setOnClickListener(v -> toggleMaster(masterSwitch, v));
	}

	private static void toggleRow(SwitchMaterial sw, View v) {
		sw.toggle();
	}

	// Tapping the footer opens the notification settings.
	private static void openSupport(Activity activity, View v) {
		NotificationSettings.open(activity);
	}

	private static void toggleMaster(SwitchMaterial sw, View v) { 
		sw.toggle();
	}

	/**
	 * Seeds the switches from persisted settings and wires change listeners.
	 */
	public void bind() {
		// State-sync: clear the listener while seeding so we never react to
		// our own setChecked() and immediately write it back.
		masterSwitch.setOnCheckedChangeListener(null);
		// Call bind after construction. Until then no change listeners exist, so toggles are not
		// persisted.
		masterSwitch.setChecked(settings.isMasterEnabled());
		masterSwitch.setOnCheckedChangeListener(this::onMasterChecked);

		refreshRows();
		updateVisibility();
	}

	private void onMasterChecked(CompoundButton button, boolean checked) { 
		// Persist first, because refreshRows and updateVisibility read the master value back from
		// settings.
		settings.setMasterEnabled(checked);
		refreshRows();
		updateVisibility();
		// The inbox poll is rescheduled only on master changes, never for a single category.
		PushInboxScheduler.scheduleInboxPoll(activity);
		notifyChanged();
	}

	private void onRowChecked(PushCategory category, CompoundButton button, boolean checked) { 
		settings.setCategoryEnabled(category, checked);
		notifyChanged();
	}

	private void refreshRows() {
		boolean master = settings.isMasterEnabled();

		for (PushCategory category : PushCategory.values()) {
			SwitchMaterial sw = (SwitchMaterial)switches.get(category);
			ListRowView row = (ListRowView)rows.get(category);

			// Drop the listener first so setChecked() doesn't re-trigger a
			// store write for every restored category.
			sw.setOnCheckedChangeListener(null);
			sw.setChecked(settings.isCategoryEnabled(category));
			sw.setOnCheckedChangeListener((b, c) -> onRowChecked(category, b, c));

			// With master off, rows are disabled and dimmed but still show each stored category
			// value.
			sw.setEnabled(master);
			row.setEnabled(master);
			row.setClickable(master);
			row.setAlpha(master ? 1f : 0.45f);
		}
	}

	/** Show the footer only while notifications are off at the system level but on in the app. */
	private void updateVisibility() {
		// The system state is read only in bind and on master change. After returning from system
		// settings, the footer stays stale until bind runs again.
		boolean systemDisabled = !NotificationManagerCompat.from(activity).areNotificationsEnabled();
		boolean appEnabled = settings.isMasterEnabled();

		footer.setVisibility(systemDisabled && appEnabled ? View.VISIBLE : View.GONE);
	}

	private void notifyChanged() {
		AppContainer.getInstance().getPushTokenManager().fetchToken();
	}
}
