/*
 * Groups the links of chosen episodes into profiles, each a link kind plus a resolution id, and
 * picks the profile to preselect. buildProfiles counts how many episodes offer each profile and
 * sums their smallest known sizes, then sorts the list with PROFILE_ORDER. pickProfile prefers the
 * profile of the current link, then one matching a single-choice filter, then the previous choice.
 * Profiles are equal by kind and resolution id alone, which is how a previous choice is found
 * again in a rebuilt list.
 */
package app.download;

import app.links.LinkItem;
import app.links.StreamSelector;

import com.zenledor.android.feature.links.LinkFilterSelection;
import com.zenledor.android.feature.links.LinkFilterSelection.DubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class LinkSelector {

	/**
	 * A kind's index here is the last tiebreak in PROFILE_ORDER; a kind not listed ranks after all
	 * of these.
	 */
	private static final LinkItem.LinkKind[] PREFERRED_ORDER = {
			LinkItem.LinkKind.DUBBED,
			LinkItem.LinkKind.SOFTSUB,
			LinkItem.LinkKind.HARDSUB,
			LinkItem.LinkKind.RAW,
			LinkItem.LinkKind.DUB_AUDIO
	};

	/**
	 * DUB_AUDIO profiles always sort last. Others sort by more episodes first, then by the larger
	 * parseNumber of the label, then by PREFERRED_ORDER. For example, a DUBBED and a RAW profile,
	 * both offered by 12 episodes with equal label numbers, put DUBBED first.
	 */
	private static final Comparator<LinkProfile> PROFILE_ORDER = (p, q) -> {
		boolean revo1 = p.type == LinkItem.LinkKind.DUB_AUDIO;
		boolean revo2 = q.type == LinkItem.LinkKind.DUB_AUDIO;
		if (revo1 != revo2) {
			return revo1 ? 1 : -1;
		}
		if (p.rank != q.rank) {
			return Integer.compare(q.rank, p.rank);
		}
		int res = Integer.compare(StreamSelector.parseNumber(q.label),
				StreamSelector.parseNumber(p.label)
		);
		return res != 0 ? res : Integer.compare(audioRank(p.type), audioRank(q.type));
	};

	/**
	 * A link kind and resolution, with the number of episodes that offer it and their summed size.
	 */
	public static final class LinkProfile {

		public final LinkItem.LinkKind type;
		public final int quality;
		public final String label;
		/**
		 * Holds the number of episodes that offer this profile.
		 */
		public final int rank;
		public final long bytes;
		/**
		 * True when at least one counted episode had no known size, in which case bytes covers
		 * only the other episodes.
		 */
		public final boolean unknownSize;

		LinkProfile(
				LinkItem.LinkKind type,
				int quality,
				String label,
				int rank,
				long bytes,
				boolean unknownSize
		) {
			this.type = type;
			this.quality = quality;
			this.label = label;
			this.rank = rank;
			this.bytes = bytes;
			this.unknownSize = unknownSize;
		}

		public boolean matches(LinkItem link) {
			return link.kind == type && link.resolutionId == quality;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof LinkProfile)) {
				return false;
			}

			LinkProfile p = (LinkProfile) other;
			// Label, rank and size are left out, so a rebuilt profile still equals an earlier one
			// with the same kind and resolution id.
			return type == p.type && quality == p.quality;
		}

		@Override
		public int hashCode() {
			return type.hashCode() * 31 + quality;
		}

		@Override
		public String toString() {
			return "Profile{" + type + ", " + label + ", " + rank + "}";
		}
	}

	/**
	 * Groups the episodes' usable links into kind/resolution profiles. For each profile it sums,
	 * over the episodes, the smallest known link size, and notes when a size is unknown.
	 */
	public static List<LinkProfile> buildProfiles(EpisodeLinksState state, Collection<Long> episodeIds) {
		Map<String, ProfileAccumulator> map = new LinkedHashMap<>();

		for (Long episodeId : episodeIds) {
			Map<String, Long> minSize = new LinkedHashMap<>();
			Map<String, LinkItem> representatives = new LinkedHashMap<>();

			for (LinkItem link : state.linksFor(episodeId)) {
				if (!link.hasFileUrl()) {
					continue;
				}

				// The first link seen for a key becomes the representative, and its resolution
				// text becomes the profile label.
				String key = link.kind.name() + ":" + link.resolutionId;
				representatives.putIfAbsent(key, link);
				long size = SizeParser.parseSize(link.size);
				Long current = minSize.get(key);
				// A size of -1 marks it as unknown. A known size replaces an unknown or larger
				// one, and unknown is stored only while the key has no value yet. For example, an
				// unknown-size link followed by one of size 300 leaves 300 for this episode.
				if (size != -1L && (current == null || current == -1L || size < current)) {
					minSize.put(key, size);
				} else if (current == null) {
					minSize.put(key, -1L);
				}
			}

			for (Map.Entry<String, LinkItem> entry : representatives.entrySet()) {
				ProfileAccumulator acc = map.get(entry.getKey());
				if (acc == null) {
					acc = new ProfileAccumulator(entry.getValue());
					map.put(entry.getKey(), acc);
				}
				// Each episode adds once per key, so count ends as the number of episodes offering
				// the profile.
				acc.add(minSize.get(entry.getKey()));
			}
		}

		List<LinkProfile> list = new ArrayList<>(map.size());
		for (ProfileAccumulator acc : map.values()) {
			list.add(acc.toProfile());
		}
		Collections.sort(list, PROFILE_ORDER);
		return list;
	}

	private static int audioRank(LinkItem.LinkKind type) {
		for (int i = 0; i < PREFERRED_ORDER.length; i++) {
			if (PREFERRED_ORDER[i] == type) {
				return i;
			}
		}
		return PREFERRED_ORDER.length;
	}

	public static LinkProfile findExactProfile(List<LinkProfile> profiles, LinkItem current) {
		if (current == null) {
			return null;
		}
		for (LinkProfile profile : profiles) {
			if (profile.matches(current)) {
				return profile;
			}
		}
		return null;
	}

	private static DubType toLanguageKind(LinkItem.LinkKind type) {
		if (type == LinkItem.LinkKind.DUB_AUDIO) {
			return DubType.DUB_AUDIO;
		}
		return type == LinkItem.LinkKind.DUBBED ?
		       DubType.PERSIAN_DUB : DubType.ORIGINAL;
	}

	/**
	 * Chooses the profile to preselect: the one matching the current link, then the one matching a
	 * single dub and resolution filter, then the previous profile if still listed, else the first.
	 */
	public static LinkProfile pickProfile(
			List<LinkProfile> profiles,
			LinkItem currentLink,
			LinkFilterSelection filter,
			LinkProfile previous
	) {
		if (profiles.isEmpty()) {
			return null;
		}

		LinkProfile exact = findExactProfile(profiles, currentLink);
		if (exact != null) {
			return exact;
		}
		LinkProfile filtered = findByFilter(profiles, filter);

		if (filtered != null) {
			return filtered;
		}
		// indexOf finds the rebuilt profile equal to previous, so the object returned is the one
		// in the current list.
		return profiles.get(previous != null && profiles.contains(previous) ?
				profiles.indexOf(previous) : 0);
	}

	private static LinkProfile findByFilter(List<LinkProfile> profiles, LinkFilterSelection filter) {
		// The filter decides only when exactly one dub type and one resolution are chosen; the
		// resolution element is cast to Integer.
		if (filter.dubs.size() != 1 || filter.resolutions.size() != 1) {
			return null;
		}

		DubType dub = filter.dubs.iterator().next();
		int res = (Integer) filter.resolutions.iterator().next();
		for (LinkProfile profile : profiles) {
			if (profile.quality == res && toLanguageKind(profile.type) == dub) {
				return profile;
			}
		}
		return null;
	}

	private static final class ProfileAccumulator {

		final LinkItem link;
		int count;
		long totalSize;
		boolean hasUnknownSize;

		ProfileAccumulator(LinkItem link) {
			this.link = link;
		}

		void add(Long size) {
			count += 1;
			if (size != null && size != -1L) {
				totalSize += size;
			} else {
				hasUnknownSize = true;
			}
		}

		LinkProfile toProfile() {
			return new LinkProfile(
					link.kind,
					link.resolutionId,
					link.resolution,
					count,
					totalSize,
					hasUnknownSize
			);
		}
	}
}
