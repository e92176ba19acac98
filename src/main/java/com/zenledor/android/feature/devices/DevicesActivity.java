/*
 * Hosts the screen that lists the account's devices, confirms revoking one device or all others,
 * and opens a pairing section where a TV code is typed or scanned. A ViewModel supplies the state
 * and one-shot events observed in onCreate. render updates the views and the list on each state.
 * Once a response has supplied the pairing URL, render opens pairing if it was requested. Pairing
 * requests come from intent extras, saved state, the adapter's pair button or a QR scan.
 * startPairing uses pendingPairCode once as a prefill and keeps the open controller until its
 * close callback clears it.
 */
package com.zenledor.android.feature.devices;

import app.network.LoadError;
import grid.ColumnLayouts;
import app.ui2.BaseActivity;
import app.ui2.DialogHelper;
import grid.DividerDecoration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenledor.android.R;
import com.zenledor.android.feature.devices.qr.QrScanActivity;
import com.zenledor.android.network.model.devices.DeviceItem;
import com.zenledor.android.utils.ToastHelper;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import pairing.PairCodeRules;

/**
 * Devices screen: lists the account's devices, revokes them and pairs TVs by code
 * or QR scan.
 */
public class DevicesActivity extends BaseActivity {

    /** Intent for the devices screen, optionally opening the pairing section. */
    public static Intent intentFor(Context context, boolean openPairing) {
        return intentWithCode(context, openPairing, null);
    }

    public static Intent intentWithCode(Context context, boolean openPairing,
                                        @Nullable String pairCode) {
        // The pair flag is forced on whenever a code is given, so a code always leads to the
        // pairing section.
        Intent intent = new Intent(context, DevicesActivity.class)
                .putExtra("devices_pair_tv", openPairing || pairCode != null);
        if (pairCode != null) {
            intent.putExtra("devices_pair_code", pairCode);
        }
        return intent;
    }

    private DevicesViewModel viewModel;
    private DeviceAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingView;
    private View errorView;
    private TextView errorText;
    private TextView revokeOthersButton;

    /** Pairing URL from the last list response. */
    private String tvUrl;
    /** Pairing was asked for; it opens once the list has arrived. */
    private boolean pairingRequested;
    /** The pairing section is open. */
    private boolean pairingStarted;
    /** The open pairing section; null when it is closed. */
    @Nullable private PairCodeController pairingController;
    /** Code to prefill when the pairing section opens. */
    @Nullable private String pendingPairCode;
    private ActivityResultLauncher qrLauncher;

    /** Routes a scan result: hands the scanned code to the pairing section. */
    private void handleQrResult(ActivityResult result) {
        // Only a RESULT_OK scan from which QrScanActivity extracts a code is used. A cancel or an
        // unreadable result is ignored.
        String code = result.getResultCode() == Activity.RESULT_OK
                ? QrScanActivity.extractPairCode(result.getData()) : null;
        if (code != null) {
            submitPairCode(code);
        }
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        Toolbar toolbar = findViewById(R.id.devices_toolbar);
        setupToolbar(toolbar, getString(R.string.devices_title));

        // Only a fresh launch takes the pair code from the intent; after a restore the
        // open-pairing flag comes from the saved state.
        String intentCode = savedInstanceState == null
                ? getIntent().getStringExtra("devices_pair_code") : null;
        // An invalid intent code is dropped; a valid one is stored normalized for prefilling.
        pendingPairCode = intentCode != null && PairCodeRules.isValid(intentCode)
                ? PairCodeRules.normalize(intentCode) : null;
        pairingRequested = savedInstanceState == null
                ? PairCodeRules.shouldOpenPairing(
                getIntent().getBooleanExtra("devices_pair_tv", false), pendingPairCode)
                : savedInstanceState.getBoolean("devices_pair_open", false);

        // Registered on every creation, before the activity starts, as the activity result API
        // requires.
        qrLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleQrResult);

        swipeRefresh = findViewById(R.id.swipe_refresh_devices);
        loadingView = findViewById(R.id.tvEmpty);
        errorView = findViewById(R.id.tvLoading);
        errorText = findViewById(R.id.tvLoadError);
        revokeOthersButton = findViewById(R.id.btnPairTv);

        adapter = new DeviceAdapter(new DeviceAdapter.DeviceActionListener() {
            @Override public void onPairClicked() { startPairing(); }
            @Override public void onRevokeDevice(DeviceItem device) {
                DialogHelper.showSimpleDialog(DevicesActivity.this,
                        R.drawable.ic_delete, R.string.devices_revoke_device_title,
                        R.string.devices_revoke_device_message, R.string.common_revoke,
                        () -> viewModel.revokeDevice(device.id));
            }

            @Override public void onScanClicked() { launchQrScan(); }
        });

        RecyclerView recycler = findViewById(R.id.rvDevices);
        // ColumnLayouts receives isSingleSpan as a per-position lookup and returns the span count.
        int span = ColumnLayouts.setupGrid(recycler, 2, this::isSingleSpan);
        recycler.setAdapter(adapter);
        // Grid and list layouts take different dividers.
        recycler.addItemDecoration(span > 1
                ? new DividerDecoration(this, 1, 2, 3)
                : new DividerDecoration(this, 1, 2, 3));
        // Rebinding rows does not animate.
        if (recycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Scoped to this activity, so the state and loaded list survive a configuration change.
        viewModel = new ViewModelProvider(this).get(DevicesViewModel.class);

        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.surface_card);
        // Pull-to-refresh, the refresh button, onResume and the pairing callback all go through
        // viewModel.refresh.
        swipeRefresh.setOnRefreshListener(viewModel::refresh);

        findViewById(R.id.btnRefreshDevices).setOnClickListener(this::onRefreshClick);
        revokeOthersButton.setOnClickListener(this::showConfirmDialog);

        viewModel.getState().observe(this, this::render);
        viewModel.getEvents().observe(this, this::handleEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the list on every return.
        viewModel.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reopen pairing after recreation if it was requested or open.
        outState.putBoolean("devices_pair_open", pairingRequested || pairingStarted);
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    private void render(DevicesViewModel.DevicesState state) {
        // The list is visible only once a response exists. The swipe spinner runs only for a
        // reload over an existing list.
        swipeRefresh.setVisibility(state.hasResponse() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state.hasError() ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state.isLoading() ? View.VISIBLE : View.GONE);
        swipeRefresh.setRefreshing(state.loading && state.hasResponse());
        // The revoke-others button is hidden while deviceCount is zero.
        revokeOthersButton.setVisibility(state.deviceCount > 0 ? View.VISIBLE : View.GONE);
        if (state.hasError() && state.error != null) {
            errorText.setText(messageOf(state.error));
        }

        if (state.response != null) {
            // tvUrl is stored before startPairing below, because the pairing section is built with
            // it.
            tvUrl = state.response.tvUrl;
            adapter.setNow(System.currentTimeMillis());
            adapter.submitList(state.devices);
            // The flag is cleared before startPairing, so later states do not reopen a section the
            // user has closed.
            if (pairingRequested) {
                pairingRequested = false;
                startPairing();
            }
        }
    }

    private boolean isSingleSpan(int position) {
        // Rows whose adapter view type is 0 answer true; every other type answers false.
        return adapter.getItemViewType(position) == 0;
    }

    /** Shows a toast for a one-shot revoke event. */
    private void handleEvent(DevicesViewModel.DeviceEvent deviceEvent) {
        // Skips null events and those whose consume() returns false.
        if (deviceEvent == null || !deviceEvent.consume()) return;
        switch (deviceEvent.type) {
            case REVOKED:
                new ToastHelper(this).showInfo(getString(R.string.devices_revoked_device));
                break;
            case REVOKED_OTHERS:
                new ToastHelper(this).showInfo(getString(
                        R.string.devices_revoked_all_others, String.valueOf(deviceEvent.count)));
                break;
            default:
                LoadError error = deviceEvent.error;
                // Any other event type is shown as an error. A missing error falls back to the
                // generic load message.
                new ToastHelper(this).showError(error == null
                        ? getString(R.string.devices_load_error) : messageOf(error));
        }
    }

    /** Maps an API error to a localized screen message. */
    private String messageOf(LoadError error) {
        // Only SERVER_MESSAGE errors with non-empty text show the server's own message; every
        // other case uses the generic string.
        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                ? error.getMessage() : null;
        return message == null || message.isEmpty()
                ? getString(R.string.devices_load_error) : message;
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    private void onRefreshClick(View v) {
        viewModel.refresh();
    }

    private void showConfirmDialog(View v) {
        DialogHelper.showSimpleDialog(this,
                R.drawable.ic_delete,
                R.string.revoke_all_others_confirm_title,
                R.string.revoke_all_others_confirm_message,
                R.string.revoke_all_others_positive,
                this::revokeOtherDevices);
    }

    private void revokeOtherDevices() {
        viewModel.revokeOtherDevices();
    }

    /** Opens the pairing section; does nothing while one is already open. */
    private void startPairing() {
        // A call while a section is open does nothing, which also leaves pendingPairCode
        // untouched.
        if (pairingController != null) return;
        pairingStarted = true;
        // The pending code is taken and cleared, so it prefills only this one section.
        String prefill = pendingPairCode;
        pendingPairCode = null;
        // The controller gets callbacks to reload the list and to clear the session. The scan
        // action is passed only when the device has a camera, otherwise null.
        pairingController = PairCodeController.show(this, tvUrl,
                this::refreshDevices, this::clearPairingSession,
                QrScanActivity.hasCamera(this) ? this::launchQrScan : null, prefill);
    }

    /** Opens the in-app QR scanner; a read code comes back through {@link #handleQrResult}. */
    private void launchQrScan() {
        qrLauncher.launch(QrScanActivity.createIntent(this));
    }

    /** Hands a code to the open pairing section, or opens one with it. */
    private void submitPairCode(String code) {
        PairCodeController controller = pairingController;
        if (controller != null) {
            // With a section already open, the scanned code is filled into it in place.
            controller.fillCode(code);
        } else {
            // No pairing section yet.
            pendingPairCode = code;
            // The code becomes the prefill that startPairing takes for the new section.
            startPairing();
        }
    }

    private void refreshDevices() {
        viewModel.refresh();
    }

    /**
     * Run through the controller's close callback. Resetting both fields lets startPairing open a
     * new section, and stops onSaveInstanceState from asking to reopen this one.
     */
    private void clearPairingSession() {
        pairingController = null;
        pairingStarted = false;
    }
}
