package app.deeplink;

import entitlements.Entitlements;
import entitlements.Entitlements.Feature;

import app.tv.handoff.HandoffPurpose;

import java.util.Locale;

public final class ShareResolver {
	// Resolves a share key against the current entitlements; unknown keys
	// open normally.

	public enum Outcome {
		/** Open normally. */
		OPEN,
		/** The feature is not available. */
		UNAVAILABLE,
		/** Not allowed here; hand off to {@link ShareResolver#handoffTarget}. */
		HANDOFF,
		/** Not allowed; ignore. */
		IGNORE
	}

	public final Outcome kind;
	/** Handoff purpose, set only for {@link Outcome#HANDOFF}. */
	public final HandoffPurpose handoffTarget;

	private ShareResolver(Outcome kind, HandoffPurpose handoffTarget) {
		this.kind = kind;
		this.handoffTarget = handoffTarget;
	}

	/**
	 * OPEN carries no purpose, so one instance serves every call.
	 */
	private static final ShareResolver openResult = new ShareResolver(Outcome.OPEN, null);

	/**
	 * Denied keys hand off to purpose and never become UNAVAILABLE or IGNORE.
	 */
	private static ShareResolver of(boolean allowed, HandoffPurpose purpose) {
		return allowed ? openResult : new ShareResolver(Outcome.HANDOFF, purpose);
	}

	/**
	 * Routes a share {@code key} using the current {@link Entitlements}.
	 */
	public static ShareResolver fromKey(Entitlements e, String key) {
		// A null key opens normally, like an unknown one.
		if (key == null)
			return openResult;

		// Locale.ROOT keeps matching independent of device locale, e.g. the Turkish dotless i.
		switch (key.toLowerCase(Locale.ROOT)) {
			case "sub": return of(e.isEnabled(Feature.PURCHASE), HandoffPurpose.RENEW);
			// Downloads never hand off. A missing entitlement reports UNAVAILABLE.
			case "downloads": return e.isEnabled(Feature.DOWNLOADS) ? openResult : new ShareResolver(Outcome.UNAVAILABLE, null);
			case "affiliate": return of(e.isEnabled(Feature.AFFILIATE), HandoffPurpose.INVITE);
			case "support": return of(e.isEnabled(Feature.SUPPORT), HandoffPurpose.SUPPORT);
			// Devices are gated by ACCOUNT_EDIT. There is no feature of their own.
			case "devices": return of(e.isEnabled(Feature.ACCOUNT_EDIT), HandoffPurpose.DEVICES);
			case "share": return e.isEnabled(Feature.SHARE) ? openResult : new ShareResolver(Outcome.IGNORE, null);
			// Without account editing these keys are ignored.
			case "pair_tv":
			case "go": return e.isEnabled(Feature.ACCOUNT_EDIT) ? openResult : new ShareResolver(Outcome.IGNORE, null);
			// Unknown keys open normally.
			default: return openResult;
		}
	}
}
