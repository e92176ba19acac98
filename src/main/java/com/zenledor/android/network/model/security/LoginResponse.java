package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.devices.DeviceItem;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends ReasonedResponse {

	public static final String DEVICE_LIMIT = "device_limit";

	@SerializedName("session_token")
	public String sessionToken;

	@SerializedName("dedicated_api_base")
	public String dedicatedApiBase;

	@SerializedName("user_id")
	public String userId;

	@SerializedName("name")
	public String name;

	@SerializedName("email")
	public String email;

	@SerializedName("phone")
	public String phone;

	@SerializedName("gender")
	public String gender;

	@SerializedName("join_date")
	public String joinDate;

	@SerializedName("last_login")
	public String lastLogin;

	@SerializedName("image_url")
	public String imageUrl;

	@SerializedName("password_available")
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
		if (data != null && data.isJsonPrimitive()) return data.getAsString();
		return null;
	}

	/**
	 * Extracts the ticket and devices when the server reports the device limit.
	 * Returns null if the current response isn't a device-limit response.
	 */
	public DeviceLimit deviceLimit() {
		// Returns null unless reason is DEVICE_LIMIT, data passes isJsonObject(), and ticket is present and
		// passes isJsonPrimitive().
		if (!DEVICE_LIMIT.equals(reason())) return null;
		if (data == null || !data.isJsonObject()) return null;
		JsonObject obj = data.getAsJsonObject();
		JsonElement ticket = obj.get("ticket");
		if (ticket == null || !ticket.isJsonPrimitive()) return null;
		List<DeviceItem> devices = new ArrayList<>();
		JsonElement devicesEl = obj.get("devices");
		// A missing devices element, or one failing isJsonArray(), leaves devices as an empty list, not
		// null.
		if (devicesEl != null && devicesEl.isJsonArray()) {
			Gson codec = new Gson();
			for (JsonElement el : devicesEl.getAsJsonArray()) {
				devices.add(codec.fromJson(el, DeviceItem.class));
			}
		}
		// message may be null when errorText finds neither source.
		return new DeviceLimit(ticket.getAsString(), devices, errorText());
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
