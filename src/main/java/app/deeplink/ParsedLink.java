package app.deeplink;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the first supported title link from shared text. If there is
 * none, the text without URLs is kept, whitespace-normalized.
 */
public final class ParsedLink {
	// Matches http(s) URLs inside the fragment.
	private static final Pattern urlPattern = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
	private static final Pattern whitespacePattern = Pattern.compile("\\s+");

	private static final Pattern digitsPattern = Pattern.compile("\\d+");

	/** Link with a numeric title id, or {@code null} if no supported link is present. */
	public final ShareLink link;
	/**
	 * Free text without URLs. Empty if a supported link was found.
	 */
	public final String text;

	private ParsedLink(ShareLink link, String text) {
		this.link = link;
		this.text = text;
	}

	/** Collapses runs of whitespace into one space and caps at 100 characters. */
	public static String normalizeWhitespace(String s) {
		if (s == null)
			return "";

		String collapsed = whitespacePattern.matcher(s).replaceAll(" ").trim();

		if (collapsed.length() > 100) {
			// Cut at 99 when char 99 is a high surrogate, so no lone half of a pair is kept. For
			// example, 150 chars with an emoji at positions 99–100 gives 99 chars.
			int cut = Character.isHighSurrogate(collapsed.charAt(99)) ? 99 : 100;
			return collapsed.substring(0, cut).trim();
		}

		return collapsed;
	}

	/**
	 * Pulls the numeric id out of a single URL token, or null if the URL is
	 * not a supported title link. Trailing punctuation and quotes are trimmed.
	 */
	private static ShareLink parseIdFromUrl(String token) {
		String url = token;
		int end = url.length();
		// Strips any run of closing punctuation. A token ending in ")." loses both characters
		// before URI parsing.
		while (end > 0 && ".,;:!?)]}\u00bb\"'".indexOf(url.charAt(end - 1)) >= 0)
			--end;

		url = url.substring(0, end);

		String path;
		try {
			path = new URI(url).getPath();
		} catch (URISyntaxException e) {
			return null;
		}

		ShareLink link = ShareLink.fromShareUrl(path);
		// Only all-digit ids count as supported links.
		if (link == null || !digitsPattern.matcher(link.value).matches())
			return null;

		return link;
	}

	public static ParsedLink parse(String fragment) {
		if (fragment == null)
			return new ParsedLink(null, "");

		Matcher matcher = urlPattern.matcher(fragment);
		// The first supported URL wins. Later URLs are neither parsed nor kept in text.
		while (matcher.find()) {
			ShareLink link = parseIdFromUrl(matcher.group());
			if (link != null)
				return new ParsedLink(link, "");
		}

		// URLs become a space rather than nothing, so the words on either side don't merge.
		String free = urlPattern.matcher(fragment).replaceAll(" ");
		return new ParsedLink(null, normalizeWhitespace(free));
	}
}
