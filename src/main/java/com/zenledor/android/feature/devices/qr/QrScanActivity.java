package com.zenledor.android.feature.devices.qr;

import app.ui2.BaseActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.deeplink.Navigator;

import helpers.PermissionHelper;
import helpers.QrPayloadParser;

import java.util.Collections;
import java.util.List;

import com.google.zxing.BarcodeFormat;

/**
 * Scans a QR code and returns its pair code as the "qr_pair_code" extra with RESULT_OK. It
 * finishes early when the device has no camera, and with RESULT_CANCELED when the camera
 * permission is refused.
 */
public class QrScanActivity extends BaseActivity {
	@Override
	protected boolean shouldAnimateBack() {
		return false;
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BarcodeCallback scanCallback = new BarcodeCallback() {
		/** Decode again after an invalid code, unless the activity is finishing or lost the permission. */
		private void scheduleRetry() {
			if (!isFinishing() && hasCameraPermission()) {
				barcodeView.decodeSingle(this);
			}
		}

		@Override
		public void possibleResultPoints(List resultPoints) {
			BarcodeCallback.super.possibleResultPoints(resultPoints);
		}

		@Override
		public void barcodeResult(BarcodeResult result) {
			// A null result means the payload held no usable pair code; the expected length comes
			// from a string resource.
			String pairCode = QrPayloadParser.parsePairCode(result.getText(), getString(R.string.device_pair_code_length));
			if (pairCode == null) {
				new ToastHelper(QrScanActivity.this).showError(getString(R.string.toast_qr_pair_invalid));
				// The retry waits 1500 ms after the error toast. onPause removes pending retries,
				// and scheduleRetry re-checks finishing and permission because either can change
				// during the wait.
				mainHandler.postDelayed(this::scheduleRetry, 1500);
				return;
			}

			// This key must match the one read by extractPairCode.
			setResult(RESULT_OK, new Intent().putExtra("qr_pair_code", pairCode));
			finish();
		}
	};
	private DecoratedBarcodeView barcodeView;
	private ImageView flashButton;
	private ActivityResultLauncher permissionLauncher;
	private boolean cameraAvailable, torchOn, permissionRequested;

	public static Intent createIntent(Context context) {
		return new Intent(context, QrScanActivity.class);
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager()
			.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static String extractPairCode(Intent data) {
		// Returns null both for a null result intent and for a result without the extra.
		return data == null ? null : data.getStringExtra("qr_pair_code");
	}

	/** Apply top and bottom padding for the system bars on scanner controls. */
	private static WindowInsetsCompat applyInsets(View topContainer, int topPadding, View bottomContainer,
			int bottomPadding, View view, WindowInsetsCompat insets) {
		Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		topContainer.setPadding(
			topContainer.getPaddingLeft(),
			topPadding + systemBars.top,
			topContainer.getPaddingRight(),
			topContainer.getPaddingBottom());
		bottomContainer.setPadding(
			bottomContainer.getPaddingLeft(),
			bottomContainer.getPaddingTop(),
			bottomContainer.getPaddingRight(),
			bottomPadding + systemBars.bottom);
		// The insets are returned as received, not consumed.
		return insets;
	}

	/** Apply status and navigation bar insets to the scanner chrome. */
	private void setupInsets() {
		View topContainer = findViewById(R.id.container_qr_top);
		View bottomContainer = findViewById(R.id.actions_qr_scan);
		// The base paddings are captured once, so repeated inset dispatches add the bar sizes to
		// the layout values instead of piling up.
		int topPadding = topContainer.getPaddingTop();
		int bottomPadding = bottomContainer.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.qr_scan_root), (view, insets) -> applyInsets(topContainer, topPadding, bottomContainer, bottomPadding, view, insets));
	}

	/** Ask for the camera permission unless a request is already pending. */
	private void requestCameraPermission() {
		// This guard stops a second launch while a request is in flight. It is cleared when the
		// result arrives or on denial, so a later request can run.
		if (permissionRequested) return;
		permissionRequested = true;
		PermissionHelper.requestPermission(
			this,
			this::launchPermissionRequest,
			this::onCameraPermissionDenied);
	}

	/** Launch the camera permission request. */
	private void launchPermissionRequest() {
		permissionLauncher.launch(Manifest.permission.CAMERA);
	}

	/** Give up the scan when the camera permission is still missing. */
	private void onCameraPermissionDenied() {
		if (!hasCameraPermission()) {
			// The flag is cleared before finishing, so the guard does not stay set.
			permissionRequested = false;
			abortScan();
		}
	}

	/** Show the torch button only when the device has a flash. */
	private void setupFlashControls() {
		boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		flashButton.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
		barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
			@Override
			public void onTorchOff() {
				setTorchState(false);
			}

			@Override
			public void onTorchOn() {
				setTorchState(true);
			}
		});
		flashButton.setOnClickListener(this::toggleTorch);
	}

	/** Switch the torch off when it is on, and on otherwise. */
	private void toggleTorch(View view) {
		// torchOn is not set here; only the torch listener callbacks update it, so the button
		// follows what the view reports.
		if (torchOn) {
			barcodeView.setTorchOff();
		} else {
			barcodeView.setTorchOn();
		}
	}

	/** Keep the flash button state and icon styling in sync. */
	private void setTorchState(boolean isOn) {
		torchOn = isOn;
		flashButton.setContentDescription(getString(isOn
			? R.string.device_qr_scan_flash_off
			: R.string.device_qr_scan_flash_on));
		flashButton.setColorFilter(ContextCompat.getColor(this, isOn
			? R.color.app_question
			: R.color.app_text));
	}

	/** Start scanning when the permission was granted, cancel the scan otherwise. */
	private void onPermissionResult(Boolean isGranted) {
		permissionRequested = false;
		if (isGranted) {
			startScanning();
			return;
		}
		abortScan();
	}

	/** Handle the close button. */
	private void onCloseClicked(View view) {
		finish();
	}

	/** Handle the back button. */
	private void onBackClicked(View view) {
		finish();
	}

	/** Cancel the scan when the camera permission was refused. */
	private void abortScan() {
		new ToastHelper(this).showInfo(getString(R.string.toast_camera_permission_denied));
		setResult(RESULT_CANCELED);
		finish();
	}

	/** Resume the camera preview and attach the result callback. */
	private void startScanning() {
		barcodeView.resume();
		barcodeView.decodeSingle(scanCallback);
	}

	/** Finish at once if the device has no camera. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr_scan);
		permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			isGranted -> onPermissionResult(isGranted));
		barcodeView = findViewById(R.id.qr_scan_view);
		flashButton = findViewById(R.id.qr_flash_button);
		findViewById(R.id.qr_close_button).setOnClickListener(this::onCloseClicked);
		findViewById(R.id.button_qr_scan_back).setOnClickListener(this::onBackClicked);
		setupInsets();
		// When this stays false, onResume never starts scanning on an activity that is already
		// finishing.
		cameraAvailable = hasCamera(this);
		if (!cameraAvailable) {
			new ToastHelper(this).showInfo(getString(R.string.toast_camera_not_available));
			finish();
			return;
		}
		int boxSize = getResources().getDimensionPixelSize(R.dimen.device_qr_scan_box_size);
		// The framing box is square, sized from one dimension resource.
		barcodeView.getBarcodeView().setFramingRectSize(new Size(boxSize, boxSize));
		// The decoder accepts only QR codes.
		barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
		setupFlashControls();
		// When the permission is already granted, scanning starts from onResume rather than here.
		if (!hasCameraPermission()) {
			requestCameraPermission();
		}
	}

	/** Release the camera preview when the activity loses foreground ownership. */
	@Override
	protected void onPause() {
		// Drops any pending invalid-code retry, so decoding cannot restart while paused.
		mainHandler.removeCallbacksAndMessages(null);
		if (barcodeView != null) {
			barcodeView.pause();
			// The button is reset to off together with the preview release.
			setTorchState(false);
		}
		super.onPause();
	}

	/** Start scanning when the activity regains foreground ownership and permission is ready. */
	@Override
	protected void onResume() {
		super.onResume();
		// Each foreground period starts with the button in the off state.
		setTorchState(false);
		if (cameraAvailable && hasCameraPermission()) {
			startScanning();
		}
	}

	/** Return whether CAMERA permission has already been granted. */
	private boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}
}
