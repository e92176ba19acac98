package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.devices.DeviceItem;

import java.util.ArrayList;
import java.util.List;

import q6.d_2;
import q6.f_2;
import q6.i_2;

import r6.c_2;

public class LoginResponse extends ReasonedResponse {

	public static final String DEVICE_LIMIT = "device_limit";

	@c_2("session_token")
	public String sessionToken;

	@c_2("dedicated_api_base")
	public String dedicatedApiBase;

	@c_2("user_id")
	public String userId;

	@c_2("name")
	public String name;

	@c_2("email")
	public String email;

	@c_2("phone")
	public String phone;

	@c_2("gender")
	public String gender;

	@c_2("join_date")
	public String joinDate;

	@c_2("last_login")
	public String lastLogin;

	@c_2("image_url")
	public String imageUrl;

	@c_2("password_available")
	public boolean passwordAvailable;

	/**
	 * Both checks are needed. A "success" status, in any letter case, with a null or empty token
	 * still counts as a failure.
	 */
	public boolean isSuccess() {
		return "success".equalsIgnoreCase(status) && sessionToken != null && !sessionToken.isEmpty();
	}

	/**
	 * Copies status and profile fields only. sessionToken and dedicatedApiBase are not carried
	 * into the User.
	 */
	public User toUser() {
		User user = new User();
		user.setStatus(status);
		user.setUserId(userId);
		user.setName(name);
		user.setEmail(email);
		user.setPhone(phone);
		user.setGender(gender);
		user.setJoinDate(joinDate);
		user.setLastLogin(lastLogin);
		user.setImageUrl(imageUrl);
		user.setPasswordAvailable(passwordAvailable);
		return user;
	}

	/** Human-readable message for the failure path, preferring the top-level
	 *  message key, falling back to data when it's a plain string. */
	public String errorText() {
		// An empty message falls through to data, the same as a null one.
		if (message != null && !message.isEmpty()) return message;
		if (data != null && data.u()) return data.q();
		return null;
	}

	/**
	 * Extracts the ticket and devices when the server reports the device limit.
	 * Returns null if the current response isn't a device-limit response.
	 */
	public DeviceLimit deviceLimit() {
		// Returns null unless reason is DEVICE_LIMIT, data passes t(), and ticket is present and
		// passes u().
		if (!DEVICE_LIMIT.equals(reason())) return null;
		if (data == null || !data.t()) return null;
		i_2 obj = data.n();
		f_2 ticket = obj.z("ticket");
		if (ticket == null || !ticket.u()) return null;
		List<DeviceItem> devices = new ArrayList<>();
		f_2 devicesEl = obj.z("devices");
		// A missing devices element, or one failing r(), leaves devices as an empty list, not
		// null.
		if (devicesEl != null && devicesEl.r()) {
			d_2 codec = new d_2();
			for (f_2 el : devicesEl.h()) {
				devices.add(codec.l(el, DeviceItem.class));
			}
		}
		// message may be null when errorText finds neither source.
		return new DeviceLimit(ticket.q(), devices, errorText());
	}

	public static final class DeviceLimit {
		public final String ticket;
		public final List<DeviceItem> devices;
		public final String message;

		public DeviceLimit(String ticket, List<DeviceItem> devices, String message) {
			this.ticket = ticket;
			this.devices = devices;
			this.message = message;
		}
	}
}
