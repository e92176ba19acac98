package app.support;

import java.util.Locale;

public abstract class UrlUtils {
	/**
	 * Turns a possibly schemeless link, a {@code @handle}, an e-mail address
	 * or a phone number into an openable URI. {@code null} means there is
	 * nothing to open.
	 */
	public static String normalizeLink(String link) {
		String value = link == null ? "" : link.trim();

		if (value.isEmpty())
			return null;

		String lower = value.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://")
				|| lower.startsWith("https://")
				|| lower.startsWith("mailto:")
				|| lower.startsWith("tel:")
				|| lower.startsWith("tg:"))
			return value;

		// A leading @ is a handle. Checked first, so it never becomes mailto.
		if (value.startsWith("@"))
			return "https://t.me/" + value.substring(1);

		if (value.contains("@"))
			return "mailto:" + value;

		// At least six digits, spaces or hyphens with an optional +. Separators are removed, e.g.
		// "+12 345-678" → "tel:+12345678".
		if (value.matches("[+]?[0-9 -]{6,}"))
			return "tel:" + value.replaceAll("[ -]", "");

		// Anything else is treated as a schemeless host.
		return "https://" + value;
	}
}
