package app.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A typed navigation destination: the screen to open, its string arguments
 * and an optional action to perform there. Parcelled as JSON.
 */
public final class Destination implements Parcelable {
	/**
	 * Constant names go into JSON by name and are read back with valueOf, so renaming or removing
	 * one makes previously serialized JSON parse to null.
	 */
	public enum Screen {
		/** Details of a single title. Uses {@code type} + {@code id} args. */
		DETAILS,
		LINKS,
		EPISODES,
		HOME,
		PROFILE,
		CATALOG,
		SEARCH,
		/** Subscription / plans. */
		SUBSCRIPTION,
		/** Affiliate / invitation. */
		AFFILIATE,
		/** Support / contact. */
		SUPPORT,
		/** Paired devices. */
		DEVICES,
		ACCOUNT
	}

	public final Screen screen;
	public final Map args;

	/**
	 * Structured action to perform on the destination, if any.
	 */
	public final String action;

	public Destination(Screen screen, Map args, String action) {
		this.screen = screen;
		// A null map becomes empty, so args is never null. Copying into a LinkedHashMap keeps
		// insertion order for toJson, and later changes to the caller's map have no effect.
		this.args = Collections.unmodifiableMap(args == null ? new LinkedHashMap() : new LinkedHashMap(args));
		this.action = action;
	}

	public static Destination home() {
		return new Destination(Screen.HOME, null, null);
	}

	public static Destination forScreen(Screen screen) {
		return new Destination(screen, null, null);
	}

	public static Destination createDetails(String type, String id, String action) {
		Map args = new LinkedHashMap();

		if (type != null)
			args.put("type", type);

		if (id != null)
			args.put("id", id);

		return new Destination(Screen.DETAILS, args, action);
	}

	public String getArg(String name) {
		return (String) args.get(name);
	}

	public @Override boolean equals(Object o) {
		if (!(o instanceof Destination))
			return false;

		Destination that = (Destination) o;
		return screen == that.screen && args.equals(that.args) && (action == null ? that.action == null : action.equals(that.action));
	}

	public @Override int hashCode() {
		int result = screen.hashCode();
		result = 31 * result + args.hashCode();
		result = 31 * result + (action == null ? 0 : action.hashCode());
		return result;
	}

	public @Override String toString() {
		return toJson();
	}

	/**
	 * JSON serialization, also used for parcelling.
	 * Format: {@code {"screen":"DETAILS","args":{"type":"movie","id":"42"},"action":"download"}}
	 */
	public String toJson() {
		JsonObject root = new JsonObject();
		root.addProperty("screen", screen.name());
		JsonObject argsObj = new JsonObject();
		// The casts assume every key and value is a String. Any other value passed to the
		// constructor throws ClassCastException here.
		for (Map.Entry e : (Set<Map.Entry>) args.entrySet()) {
			argsObj.addProperty((String) e.getKey(), (String) e.getValue());
		}
		root.add("args", argsObj);

		if (action != null)
			root.addProperty("action", action);

		return root.toString();
	}

	/**
	 * Parses JSON produced by {@link #toJson()}. Returns {@code null} if the string is
	 * null, empty, not an object, or malformed.
	 */
	public static Destination parse(String json) {
		if (json == null || json.isEmpty())
			return null;

		try {
			JsonElement parsed = JsonParser.parseString(json);
			if (!parsed.isJsonObject())
				return null;

			JsonObject root = parsed.getAsJsonObject();
			// An unknown screen name makes valueOf throw. The catch below turns that into null.
			Screen screen = Screen.valueOf(root.get("screen").getAsString());
			Map args = new LinkedHashMap();

			JsonElement argsElement = root.get("args");
			if (argsElement != null && argsElement.isJsonObject()) {
				JsonObject argsObj = argsElement.getAsJsonObject();
				// Arg entries failing the check are skipped one by one instead of failing the
				// whole parse.
				for (Map.Entry e : (Set<Map.Entry>) (Set) argsObj.entrySet()) {
					if (((JsonElement) e.getValue()).isJsonPrimitive())
						args.put((String) e.getKey(), ((JsonElement) e.getValue()).getAsString());
				}
			}

			String action = null;
			JsonElement actionElement = root.get("action");
			if (actionElement != null && actionElement.isJsonPrimitive())
				action = actionElement.getAsString();

			return new Destination(screen, args, action);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns a copy of this destination carrying a structured post-load action.
	 */
	public Destination withAction(String action) {
		// The constructor copies args again, so the copy shares no map with this instance.
		return new Destination(screen, args, action);
	}

	public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>() {
		public Destination createFromParcel(Parcel source) {
			String json = source.readString();
			Destination destination = parse(json);
			// A missing or unparsable parcel yields HOME, so unparcelling never produces null.
			return destination != null ? destination : Destination.home();
		}

		public Destination[] newArray(int size) {
			return new Destination[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toJson());
	}

	/** Provides a destination. */
	public interface HasDestination {
		Destination getDestination();
	}
}
