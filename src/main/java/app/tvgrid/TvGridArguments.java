/*
 * Reads and writes a TV grid's Bundle arguments: an optional title, an optional preset name and a
 * BrowseQuery filter stored by BundleCodec under the "tv_filter" prefix. It also picks default
 * filters, maps a preset to its catalog route and builds cache keys.
 */
package app.tvgrid;

import android.os.Bundle;

import app.browse.BundleCodec;
import app.browse.BrowseQuery;
import app.deeplink.CatalogRouteResolver;


public abstract class TvGridArguments {

	public static final class TvPreset {
		public final String presetName;
		public final BrowseQuery filter;

		TvPreset(String presetName, BrowseQuery filter) {
			this.presetName = presetName;
			this.filter = filter;
		}
	}

	private static final String ARG_TITLE = "title";
	private static final String ARG_PRESET = "tv_preset";
	private static final String ARG_FILTER_PREFIX = "tv_filter";

	public static Bundle filterArguments(Bundle source) {
		// Returns null when the bundle has neither a preset nor the filter key; otherwise only the
		// title, preset and filter are copied, and any other keys are dropped.
		if (source == null || !hasPresetArguments(source)) {
			return null;
		}

		Bundle filtered = new Bundle();
		putArguments(filtered, source.getString(ARG_TITLE), source.getString(ARG_PRESET), BundleCodec.readFilter(source, ARG_FILTER_PREFIX));
		return filtered;
	}

	public static BrowseQuery getFilter(Bundle arguments) {
		return hasPresetArguments(arguments) ? BundleCodec.readFilter(arguments, ARG_FILTER_PREFIX) : null;
	}

	public static boolean hasPresetArguments(Bundle arguments) {
		// A preset counts as present if either the preset key or the literal "tv_filter.k" key
		// exists.
		return arguments != null && (arguments.containsKey(ARG_PRESET) || arguments.containsKey("tv_filter.k"));
	}

	public static BrowseQuery defaultFilter(GridKind kind, BrowseQuery fallback) {
		// A non-null fallback always wins; only MOVIES and SERIES change the default type.
		if (fallback != null) {
			return fallback;
		}

		switch (kind) {
		case MOVIES:
			return BrowseQuery.defaultFilter().toBuilder().setType("movie").build();
		case SERIES:
			return BrowseQuery.defaultFilter().toBuilder().setType("series").build();
		default:
			return BrowseQuery.defaultFilter();
		}
	}

	public static TvPreset resolvePreset(String gridKind, String preset) {
		CatalogRouteResolver.CatalogRoute route = CatalogRouteResolver.routeFor(gridKind, preset);
		return new TvPreset(route.kind, route.filter);
	}

	public static String getPreset(Bundle arguments) {
		return arguments == null ? null : arguments.getString(ARG_PRESET);
	}

	public static void putArguments(Bundle target, String title, String preset, BrowseQuery filter) {
		if (title != null) {
			target.putString(ARG_TITLE, title);
		}
		if (preset != null) {
			target.putString(ARG_PRESET, preset);
		}
		BundleCodec.writeFilter(target, ARG_FILTER_PREFIX, filter);
	}

	public static String buildCacheKey(GridKind kind, String preset, BrowseQuery filter) {
		StringBuilder key = new StringBuilder("tv.grid.").append(kind.name());
		// Examples: MOVIES with no preset or filter gives tv.grid.MOVIES; preset top with the
		// single pair type=movie gives tv.grid.MOVIES.top&type=movie; a null preset with a filter
		// leaves an empty segment after the dot.
		if (preset == null && filter == null) {
			return key.toString();
		}

		key.append('.').append(preset == null ? "" : preset);
		if (filter != null) {
			for (String[] pair : filter.toQueryPairs()) {
				key.append('&').append(pair[0]).append('=').append(pair[1]);
			}
		}
		return key.toString();
	}

	public static String getTitle(Bundle arguments) {
		return arguments == null ? null : arguments.getString(ARG_TITLE);
	}
}
