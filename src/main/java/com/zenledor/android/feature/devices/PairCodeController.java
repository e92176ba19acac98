package com.zenledor.android.feature.devices;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import api.DevicesApi;
import app.network.LoadError;
import app.ui2.TextDrawables;
import container.AppContainer;

import com.zenledor.android.R;
import com.zenledor.android.network.model.devices.DeviceItem;
import com.zenledor.android.network.model.devices.DeviceLimitData;

import pairing.PairCodeRules;

import ui.dialog.BottomSheetDialogBuilder;

/**
 * Bottom sheet for pairing a TV with a six-box code. When the device limit is
 * reached, the user picks a device to replace and the code is submitted again
 * with that device.
 */
public final class PairCodeController {

	/**
	 * Ids of the six code boxes, in order.
	 */
	private static final int[] PIN_BOX_IDS = {
		R.id.pin_box_1, R.id.pin_box_2, R.id.pin_box_3,
		R.id.pin_box_4, R.id.pin_box_5, R.id.pin_box_6
	};

	private final Activity activity;
	private final BottomSheetDialogBuilder controller;
	private final Runnable onComplete;
	/**
	 * Holds six boxes, filled in the same order as PIN_BOX_IDS.
	 */
	private final EditText[] boxes = new EditText[6];
	private final TextView submitButton;
	private final TextView errorText;
	/**
	 * Set around text this controller writes itself, so the watchers do not call fillBoxes again
	 * from inside fillBoxes.
	 */
	private boolean ignoringChanges;
	/**
	 * Blocks a second request while one is in flight and keeps the submit button disabled.
	 */
	private boolean submitting;

	private PairCodeController(Activity activity, String webEndpoint, Runnable onComplete, @Nullable Runnable onHelp) {
		this.activity = activity;
		this.onComplete = onComplete;

		controller = BottomSheetDialogBuilder.create(activity, activity.getString(R.string.title_pair_tv));

		View pairPane = controller.inflateCustom(R.layout.dialog_pair_tv);
		errorText = pairPane.findViewById(R.id.pin_error_text);
		for (int i = 0; i < PIN_BOX_IDS.length; i++) {
			boxes[i] = pairPane.findViewById(PIN_BOX_IDS[i]);
			watchBox(i);
		}

		String endpoint = normalizeUrl(webEndpoint);
		TextView endpointText = pairPane.findViewById(R.id.endpoint_text);
		endpointText.setText(activity.getString(R.string.title_tv_web_endpoint, endpoint));
		// The endpoint row, copy button included, is hidden when there is no endpoint.
		((View) endpointText.getParent()).setVisibility(endpoint.isEmpty() ? View.GONE : View.VISIBLE);
		// Copies the normalized endpoint, the same text that is shown.
		pairPane.findViewById(R.id.copy_button).setOnClickListener(view -> onCopyClick(endpoint, view));

		TextView helpButton = pairPane.findViewById(R.id.help_button);
		TextDrawables.setStartDrawable(helpButton, R.drawable.help, 18f, R.color.colorPrimary);
		helpButton.setVisibility(onHelp != null ? View.VISIBLE : View.GONE);
		if (onHelp != null) {
			helpButton.setOnClickListener(view -> runAction(onHelp, view));
		}

		submitButton = (TextView) controller.inflateBottom(R.layout.layout_dialog_button);
		submitButton.setText(R.string.title_pair_tv_submit);
		submitButton.setOnClickListener(this::onSubmitClick);
		// Sets the button state from the current box contents at creation.
		updateSubmitState();
	}

	private void onCopyClick(String endpoint, View view) {
		copyToClipboard(endpoint);
	}

	/**
	 * @param onComplete
	 * 		called once pairing succeeds
	 * @param onDismiss
	 * 		called when the sheet is dismissed
	 * @param onHelp
	 * 		run by the help button; the button is hidden when null
	 * @param prefilledCode
	 * 		code to pre-fill, or null
	 */
	public static PairCodeController show(Activity activity, String tvEndpoint, Runnable onComplete, Runnable onDismiss, Runnable onHelp, @Nullable String prefilledCode) {
		PairCodeController self = new PairCodeController(activity, tvEndpoint, onComplete, onHelp);
		self.controller.setDismissListener(onDismiss);
		// The prefill counts only when a code is given and fillCode accepts it.
		boolean prefillApplied = prefilledCode != null && self.fillCode(prefilledCode);
		// invert() negates the flag, so setAdjustPan runs only when the prefill was applied.
		if (!invert(prefillApplied)) {
			self.controller.setAdjustPan();
		}
		self.controller.show();
		// A prefilled sheet keeps focus on the last box and leaves the keyboard hidden.
		if (prefillApplied) {
			return self;
		}
		self.boxes[0].requestFocus();
		// The keyboard is requested 200 ms later, once the sheet has had time to put the box in a
		// focused window.
		self.boxes[0].postDelayed(() -> showKeyboard(activity, self), 200);
		return self;
	}

	private static void runAction(Runnable action, View view) {
		action.run();
	}

	private void onSubmitClick(View view) {
		submitCode(null);
	}

	/**
	 * Enables the submit button only for a valid code while no request is running.
	 */
	private void updateSubmitState() {
		boolean enabled = PairCodeRules.isValid(readCode()) && !submitting;
		submitButton.setEnabled(enabled);
		submitButton.setAlpha(enabled ? 1f : 0.5f);
	}

	/**
	 * Spreads typed or pasted text across the boxes and handles backspace;
	 * changes made by this controller itself are ignored.
	 */
	private void watchBox(int index) {
		EditText box = boxes[index];
		box.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (ignoringChanges) {
					return;
				}
				// The whole box text is sanitized, so a paste of several characters into one box
				// is spread over the following boxes.
				String incoming = PairCodeRules.sanitize(s.toString());
				fillBoxes(index, incoming);
			}
		});
		box.setOnKeyListener((view, keyCode, event) -> handleBackspace(box, index, view, keyCode, event));
	}

	/**
	 * Backspace on an already-empty box moves back and clears it, so deleting
	 * across the boxes works the way users expect.
	 */
	private boolean handleBackspace(EditText box, int index, View view, int keyCode, KeyEvent event) {
		// Acts only on key down, on an empty box, and never on the first box.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && box.getText().length() == 0 && index > 0) {
			ignoringChanges = true;
			// Cleared with changes ignored, so the watcher does not treat it as input.
			boxes[index - 1].setText("");
			ignoringChanges = false;
			boxes[index - 1].requestFocus();
			updateSubmitState();
			return true;
		}
		return false;
	}

	private String readCode() {
		StringBuilder code = new StringBuilder();
		for (EditText box : boxes) {
			code.append(PairCodeRules.sanitize(box.getText().toString()));
		}
		return code.toString();
	}

	/**
	 * Copies the text to the clipboard and confirms with a toast.
	 */
	private void copyToClipboard(String text) {
		ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			clipboardManager.setPrimaryClip(ClipData.newPlainText("tv", text));
			Toast.makeText(activity.getApplicationContext(), R.string.message_pair_tv_endpoint_copied, Toast.LENGTH_SHORT).show();
		}
	}

	private void submitCode(@Nullable String deviceId) {
		// The code is read from the boxes each time, including for a retry with a chosen device.
		String cleanedCode = readCode();
		if (submitting || !PairCodeRules.isValid(cleanedCode)) {
			return;
		}
		// Set before the request, so a second tap or an auto-submit is dropped.
		submitting = true;
		updateSubmitState();
		// deviceId is null on the first attempt and holds the device to replace on a retry.
		AppContainer.getInstance().getDevicesRepository().pairTv(cleanedCode, deviceId, new DevicesApi.PairTvCallback() {
			private void submitCodeFor(DeviceItem device) {
				// Resubmits the current code with the device the user picked to replace.
				PairCodeController.this.submitCode(device.id);
			}

			@Override
			public void onPaired() {
				submitting = false;
				// The sheet is dismissed and the session refreshed before onComplete runs.
				controller.dismiss();
				Toast.makeText(activity.getApplicationContext(), R.string.message_pair_tv_paired, Toast.LENGTH_SHORT).show();
				AppContainer.getInstance().getTvRemoteController().refresh();
				onComplete.run();
			}

			@Override
			public void onError(LoadError error) {
				submitting = false;
				updateSubmitState();
				showError(error);
			}

			@Override
			public void onDeviceLimit(DeviceLimitData data) {
				submitting = false;
				updateSubmitState();
				// The picker lists the "tv" devices, and the chosen one is passed to
				// submitCodeFor.
				DeviceDialogs.show(activity, "tv", data.devices, R.string.message_max_devices_limit, this::submitCodeFor);
			}
		});
	}

	/**
	 * Spreads `digits` across the boxes starting at `start`, or clears that box
	 * when `digits` is empty, then places the caret after the last box that
	 * received a character and submits when PairCodeRules.matchesInput accepts
	 * the code.
	 */
	private void fillBoxes(int start, String digits) {
		ignoringChanges = true;
		if (digits.isEmpty()) {
			// Empty input means the box was cleared, so only this box is emptied.
			boxes[start].setText("");
		}
		int lastFilled = start;
		// Characters beyond the last box are dropped. For example, start 4 with "1234" fills boxes
		// 4 and 5 only.
		for (int offset = 0; offset < digits.length() && start + offset < boxes.length; offset++) {
			lastFilled = start + offset;
			boxes[lastFilled].setText(String.valueOf(digits.charAt(offset)));
			// The caret moves to the box after the last one filled, capped at the last box. For
			// example, start 0 with "12" ends on box 2.
			lastFilled = Math.min(lastFilled + 1, boxes.length - 1);
		}
		ignoringChanges = false;
		// Any edit hides the previous error.
		errorText.setVisibility(View.GONE);
		if (!digits.isEmpty()) {
			boxes[lastFilled].requestFocus();
			boxes[lastFilled].setSelection(boxes[lastFilled].getText().length());
		}
		updateSubmitState();

		// Submits on its own once the typed input completes a code.
		if (PairCodeRules.matchesInput(readCode(), digits)) {
			submitCode(null);
		}
	}

	/**
	 * Places `code`'s characters into the boxes without submitting it. Returns
	 * false, and leaves the sheet untouched, when `code` is not a valid code.
	 */
	public boolean fillCode(String code) {
		String cleanedCode = PairCodeRules.sanitize(code);
		if (!PairCodeRules.isValid(cleanedCode)) {
			return false;
		}
		ignoringChanges = true;
		for (int i = 0; i < boxes.length; i++) {
			// This relies on isValid accepting only codes with at least six characters.
			boxes[i].setText(String.valueOf(cleanedCode.charAt(i)));
		}
		ignoringChanges = false;
		errorText.setVisibility(View.GONE);
		updateSubmitState();
		// Focus the last box and keep the keyboard hidden.
		boxes[boxes.length - 1].requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(boxes[boxes.length - 1].getWindowToken(), 0);
		}
		return true;
	}

	private void showError(LoadError error) {
		int messageResource;
		// Known reasons get fixed messages. Otherwise a non-empty server message is shown, else
		// the network error text.
		if (error.hasReason("pair_code_expired")) {
			messageResource = R.string.message_pair_tv_expired;
		} else if (error.hasReason("pair_brand")) {
			messageResource = R.string.message_pair_tv_wrong_brand;
		} else if (error.hasReason("pair_code_invalid")) {
			messageResource = R.string.message_pair_tv_invalid;
		} else {
			String serverMessage = error.getType() == LoadError.ErrorType.SERVER_MESSAGE ? error.getMessage() : null;
			errorText.setText(serverMessage == null || serverMessage.isEmpty() ? activity.getString(R.string.message_network_error) : serverMessage);
			errorText.setVisibility(View.VISIBLE);
			return;
		}
		errorText.setText(messageResource);
		errorText.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the keyboard for the first code box; run after a short delay
	 * from show().
	 */
	private static void showKeyboard(Activity activity, PairCodeController self) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.showSoftInput(self.boxes[0], InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Strips the scheme and trailing slashes from the endpoint shown to the user.
	 */
	static String normalizeUrl(@Nullable String url) {
		return url == null ? "" : url.trim().replaceFirst("^https?://", "").replaceAll("/+$", "");
	}

	static boolean invert(boolean value) {
		return !value;
	}
}
