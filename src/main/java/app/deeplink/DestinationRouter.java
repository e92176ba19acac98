package app.deeplink;

import android.content.Context;
import android.content.Intent;

import app.deeplink.Destination.Screen;

import com.zenledor.android.ProfileActivity;
import com.zenledor.android.feature.affiliate.AffiliateActivity;
import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import com.zenledor.android.feature.support.SupportActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import container.AppContainer;

/**
 * Maps a typed {@link Destination} to a concrete Activity and the Intent
 * extras that Activity reads.
 */
public abstract class DestinationRouter {
	/**
	 * All details contexts are represented by one canonical screen; details
	 * without an id fall back to home.
	 */
	public static Screen normalizeScreen(Destination destination) {
		// LINKS and EPISODES collapse into DETAILS only when they carry a non-empty id. HOME,
		// PROFILE, CATALOG and SEARCH all reach the default and route to HOME.
		switch (destination.screen) {
			case DETAILS:
			case LINKS:
			case EPISODES:
				return hasId(destination) ? Screen.DETAILS : Screen.HOME;
			case SUBSCRIPTION:
			case AFFILIATE:
			case SUPPORT:
			case DEVICES:
			case ACCOUNT:
				return destination.screen;
			default:
				return Screen.HOME;
		}
	}

	/** The Activity that hosts the destination. */
	private static Class resolveActivity(Screen screen) {
		switch (screen) {
			case DETAILS:
				return Navigator.detailsActivityFor(AppContainer.getInstance().getDeviceType());
			case SUBSCRIPTION:
				return PlansActivity.class;
			case AFFILIATE:
				return AffiliateActivity.class;
			case SUPPORT:
				return SupportActivity.class;
			case DEVICES:
				return DevicesActivity.class;
			case ACCOUNT:
				return ProfileActivity.class;
			case HOME:
			case CATALOG:
			case SEARCH:
			// intentFor passes normalized screens, so LINKS, EPISODES and PROFILE never arrive
			// here. They still map to the main Activity.
			case LINKS:
			case EPISODES:
			case PROFILE:
			default:
				return Navigator.mainActivityFor(AppContainer.getInstance().getDeviceType());
		}
	}

	private static boolean hasId(Destination destination) {
		String id = destination.getArg("id");
		return id != null && !id.isEmpty();
	}

	/** The intent extras that steer the destination Activity: details arguments, return action and pairing code. */
	public static Map extrasFor(Destination destination) {
		Map extras = new LinkedHashMap();
		Screen screen = normalizeScreen(destination);

		if (screen == Screen.DETAILS) {
			// vType is null when the type arg is absent. id is non-empty here because
			// normalizeScreen returns DETAILS only with an id.
			extras.put("vType", destination.getArg("type"));
			extras.put("id", destination.getArg("id"));

			// A LINKS origin always sends open_links and discards its own action.
			String ra = destination.screen == Screen.LINKS
					? "open_links"
					: destination.action;

			if (ra != null)
				extras.put("return_action", ra);
		} else if (screen != Screen.HOME) {
			String ra = destination.action;
			if (ra != null)
				extras.put("return_action", ra);
		}

		// Device pairing code carried by the destination.
		String pairedCode = destination.getArg("code");
		// The pairing code is forwarded only for DEVICES. An empty code is not sent.
		if (screen == Screen.DEVICES && pairedCode != null && !pairedCode.isEmpty())
			extras.put("devices_pair_code", pairedCode);

		return extras;
	}

	/** Builds the Intent that opens the destination. */
	public static Intent intentFor(Context context, Destination destination) {
		Intent intent = new Intent(context, resolveActivity(normalizeScreen(destination)));

		// Every extra is put as a String, so the target reads them with getStringExtra.
		for (Map.Entry e : (Set<Map.Entry>) extrasFor(destination).entrySet())
			intent.putExtra((String) e.getKey(), (String) e.getValue());

		return intent;
	}
}
