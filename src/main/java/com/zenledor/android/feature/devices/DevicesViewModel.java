/*
 * Keeps the devices screen state in LiveData and drives it through a DevicesRepository. refresh
 * publishes a loading state, fetches, and then publishes either the new response or an error,
 * keeping the previous response. The revoke calls publish a one-shot DeviceEvent and reload. The
 * `loading` and `refreshPending` flags keep at most one fetch in flight. The callbacks call
 * setValue, so the repository must deliver them on the main thread.
 */
package com.zenledor.android.feature.devices;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenledor.android.network.model.devices.DevicesResponse;

import java.util.Collections;
import java.util.List;

import api.DevicesApi;
import container.AppContainer;
import app.network.ApiCallback;
import app.network.LoadError;

public class DevicesViewModel extends ViewModel {

	/**
	 * The no-argument constructor backs this with DevicesApi. The other constructor accepts any
	 * implementation.
	 */
	public interface DevicesRepository {
		void fetchDevices(ApiCallback callback);

		void revokeOtherDevices(String currentType, ApiCallback callback);

		void revokeDevice(String deviceId, ApiCallback callback);
	}

	/**
	 * Screen state: the last loaded response, the rows built from it and the last error.
	 */
	public static final class DevicesState {
		public final boolean loading;
		@Nullable
		public final DevicesResponse response;
		@Nullable
		public final LoadError error;
		public final List devices;
		public final int deviceCount;

		DevicesState(boolean loading, @Nullable DevicesResponse response, @Nullable LoadError error) {
			this.loading = loading;
			this.response = response;
			this.error = error;
			// The rows and the other-device count are computed once, at construction. Without a
			// response they are an empty list and 0.
			this.devices = response == null ? Collections.emptyList() : DeviceRows.buildRows(response.devices, response.limits, response.exempt);
			this.deviceCount = response == null ? 0 : DeviceRows.countOtherDevices(response.devices);
		}

		public boolean hasResponse() {
			return response != null;
		}

		/**
		 * True only while no response is held and the last load failed.
		 */
		public boolean hasError() {
			return response == null && error != null && !loading;
		}

		public boolean isLoading() {
			// True only for a load with no earlier response. For example, a reload after one
			// success keeps `response` set, so the list stays on screen and no loading indicator
			// shows.
			return response == null && loading;
		}
	}

	public static final class DeviceEvent {
		public enum DeviceEventType {
			REVOKED, REVOKED_OTHERS, ERROR
		}

		public final DeviceEventType type;
		/**
		 * Set to 1 for a single revoke, to the number returned by the repository for
		 * revoke-others, and to 0 for errors.
		 */
		public final int count;
		@Nullable
		public final LoadError error;
		/**
		 * LiveData hands the last value to each new observer. consume() keeps an event from being
		 * acted on twice, for example after a configuration change.
		 */
		private boolean consumed;

		DeviceEvent(DeviceEventType type, int count, @Nullable LoadError error) {
			this.type = type;
			this.count = count;
			this.error = error;
		}

		/** Returns true only the first time it is called, so the event is handled once. */
		public boolean consume() {
			if (consumed) {
				return false;
			}
			consumed = true;
			return true;
		}
	}

	private final DevicesRepository repository;
	private final MutableLiveData<DevicesState> stateData = new MutableLiveData<>(new DevicesState(false, null, null));
	private final MutableLiveData<DeviceEvent> eventData = new MutableLiveData<>();
	/**
	 * Tracks the fetch in flight, apart from the state object. refreshPending records refresh
	 * calls that arrive during that fetch.
	 */
	private boolean loading;
	private boolean refreshPending;

	public DevicesViewModel() {
		this(new DevicesRepository() {
			private final DevicesApi devicesApi = AppContainer.getInstance().getDevicesRepository();

			@Override
			public void fetchDevices(ApiCallback callback) {
				devicesApi.listDevices(callback);
			}

			@Override
			public void revokeOtherDevices(String currentDeviceType, ApiCallback callback) {
				devicesApi.revokeOthers(currentDeviceType, callback);
			}

			@Override
			public void revokeDevice(String deviceId, ApiCallback callback) {
				devicesApi.revokeDevice(deviceId, callback);
			}
		});
	}

	public DevicesViewModel(DevicesRepository repository) {
		this.repository = repository;
	}

	public LiveData<DevicesState> getState() {
		return stateData;
	}

	public LiveData<DeviceEvent> getEvents() {
		return eventData;
	}

	/**
	 * Calls made while a load is running collapse into a single follow-up load.
	 */
	public void refresh() {
		if (loading) {
			refreshPending = true;
			return;
		}
		loading = true;
		DevicesState current = stateData.getValue();
		// The previous response is kept and the old error is cleared, so the list stays visible
		// while the reload runs.
		stateData.setValue(new DevicesState(true, current == null ? null : current.response, null));
		repository.fetchDevices(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				onDevicesLoaded((DevicesResponse) result);
			}

			public void onDevicesLoaded(DevicesResponse response) {
				loading = false;
				stateData.setValue(new DevicesState(false, response, null));
				// The queued reload starts only after this result has been published.
				refreshIfPending();
			}

			@Override
			public void onError(LoadError error) {
				loading = false;
				DevicesState old = stateData.getValue();
				// The error is stored next to the old response. While that response exists,
				// hasError stays false.
				stateData.setValue(new DevicesState(false, old == null ? null : old.response, error));
				refreshIfPending();
			}
		});
	}

	/**
	 * After both success and failure, the list is reloaded so that it matches the server.
	 */
	public void revokeDevice(String deviceId) {
		repository.revokeDevice(deviceId, new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				onRevoked((Void) result);
			}

			public void onRevoked(Void ignored) {
				eventData.setValue(new DeviceEvent(DeviceEvent.DeviceEventType.REVOKED, 1, null));
				refresh();
			}

			@Override
			public void onError(LoadError error) {
				eventData.setValue(new DeviceEvent(DeviceEvent.DeviceEventType.ERROR, 0, error));
				refresh();
			}
		});
	}

	public void revokeOtherDevices() {
		// Passes null as the device type. A failure publishes the ERROR event but, unlike
		// revokeDevice, starts no reload.
		repository.revokeOtherDevices(null, new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				onRevokedOthers((Integer) result);
			}

			public void onRevokedOthers(Integer count) {
				eventData.setValue(new DeviceEvent(DeviceEvent.DeviceEventType.REVOKED_OTHERS, count, null));
				refresh();
			}

			@Override
			public void onError(LoadError error) {
				eventData.setValue(new DeviceEvent(DeviceEvent.DeviceEventType.ERROR, 0, error));
			}
		});
	}

	/**
	 * Clears the flag before calling refresh. If refresh finds no load running, it starts one. If
	 * a load is running, it just sets the flag again.
	 */
	private void refreshIfPending() {
		if (refreshPending) {
			refreshPending = false;
			refresh();
		}
	}
}
