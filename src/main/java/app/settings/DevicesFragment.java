/*
 * Shows the user's devices from a DevicesViewModel whose state LiveData drives render. render
 * toggles the loading view, the shared error/empty container with its retry button, and the list.
 * The view model refreshes on resume while the fragment is visible, when it is shown again while
 * resumed, and on retry; the add button starts a DEVICES handoff. render reduces each response to
 * header and device rows and pushes it to the adapter only when it differs from the last pushed
 * list.
 */
package app.settings;

import com.zenledor.android.R;

import app.network.LoadError;
import app.focus.FocusScaler;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffLauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.feature.devices.DevicesViewModel;

import java.util.List;

/**
 * Shows the user's registered devices. The add button opens the
 * DEVICES-purpose handoff; the retry button reloads the list.
 */
public class DevicesFragment extends androidx.fragment.app.Fragment {

    private DevicesViewModel viewModel;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private View loadingView;
    private View errorContainer;
    private TextView errorText;
    /**
     * This is the last list handed to the adapter. It stays null until the first response and
     * again after the view is destroyed, so the first render on a new view always pushes data,
     * because equals(null) is false.
     */
    private List
            lastDevices;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                         ViewGroup container,
                                         Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_devices_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter drops the RecyclerView's reference to it. Clearing lastDevices
        // makes the next view's adapter receive the list even if the list is unchanged.
        recyclerView.setAdapter(null);
        adapter = null;
        lastDevices = null;
        recyclerView = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // viewModel is assigned only in onViewCreated, so the null check skips refreshes before
        // any view exists. isResumed leaves the startup refresh to onResume.
        if (!hidden && isResumed() && viewModel != null) {
            viewModel.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragments hidden by a hide transaction still resume, so their refresh is deferred to
        // onHiddenChanged when they are shown.
        if (!isHidden()) {
            viewModel.refresh();
        }
    }

    @Override
    public void onViewCreated(View view,
                                     Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.devices_loading);
        errorContainer = view.findViewById(R.id.devices_error_container);
        errorText = view.findViewById(R.id.devices_error_text);
        recyclerView = view.findViewById(R.id.devices_list);
        adapter = new DeviceAdapter();
        recyclerView.setLayoutManager(
                new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        View fab = view.findViewById(R.id.btn_add_device);
        FocusScaler.applyFocusScale(fab);
        fab.setOnClickListener(this::onAddDeviceClick);

        View retryButton =
                view.findViewById(R.id.devices_retry_button);
        FocusScaler.applyFocusScale(retryButton);

        // The view model is scoped to this fragment, so it survives view recreation. Observing
        // with the view lifecycle owner stops render calls once the view is destroyed.
        viewModel = new ViewModelProvider(this).get(DevicesViewModel.class);
        retryButton.setOnClickListener(this::onRefreshClick);
        viewModel.getState().observe(getViewLifecycleOwner(),
                this::render);
    }

    private void onAddDeviceClick(View v) {
        TvHandoffLauncher.launchHandoff(requireActivity(),
                HandoffPurpose.DEVICES, null);
    }

    private void onRefreshClick(View v) {
        viewModel.refresh();
    }

    private String errorMessage(LoadError error) {
        // Only a SERVER_MESSAGE error contributes its own text. A null error, any other type, or a
        // null or empty message falls back to the generic unexpected-response string.
        String details =
                error != null
                        && error.getType()
                        == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage()
                        : null;
        if (details == null || details.isEmpty()) {
            return getString(
                    R.string.network_error_unexpected_response);
        }
        return details;
    }

    private void render(DevicesViewModel.DevicesState state) {
        loadingView.setVisibility(
                state.isLoading() ? View.VISIBLE : View.GONE);
        boolean showError = state.hasError();
        // Empty means a response arrived with zero devices. Error and empty share one container
        // and one text view, and error text wins when both hold; when neither holds, the container
        // is hidden and the old text is left in place.
        boolean showEmpty =
                state.hasResponse()
                        && state.devices.isEmpty();
        errorContainer.setVisibility(
                showError || showEmpty
                        ? View.VISIBLE : View.GONE);
        if (showError) {
            errorText.setText(
                    errorMessage(state.error));
        } else if (showEmpty) {
            errorText.setText(
                    R.string.devices_empty);
        }

        View retryButton =
                errorContainer.findViewById(
                        R.id.devices_retry_button);
        // Retry is offered only for errors, so an empty result shows the message without the
        // button.
        retryButton.setVisibility(
                showError ? View.VISIBLE : View.GONE);

        // The list follows hasResponse independently, so it can be visible alongside an error
        // message if the state carries both.
        recyclerView.setVisibility(
                state.hasResponse()
                        ? View.VISIBLE : View.GONE);

        if (state.hasResponse()) {
            List
                    filtered =
                    DeviceFilter.filterDevices(state.devices);
            // List.equals compares element by element. A refresh that yields the same rows in the
            // same order skips setDevices, which leaves the adapter's timestamp and bindings
            // untouched.
            if (!filtered.equals(lastDevices)) {
                lastDevices = filtered;
                adapter.setDevices(filtered);
            }
        }
    }
}
