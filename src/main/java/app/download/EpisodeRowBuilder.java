/*
 * Turns an EpisodeLinksState and a chosen link profile into one display row per episode. A
 * representative link fixes the server, site, resolution and kind to look for.
 * StreamSelector.selectMatching then picks each episode's counterpart, and when it finds none the
 * row falls back to any link that fits the profile. matchState labels each row, and an already
 * queued episode overrides every other label.
 */
package app.download;

import app.links.LinkItem;
import app.links.StreamSelector;

import com.zenledor.android.models.links.EpisodeDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class EpisodeRowBuilder {

	public enum RowMatch {
		EXACT,
		NEAREST,
		NONE,
		ALREADY
	}

	public static final class EpisodeRow {

		public final EpisodeDto episode;
		public final LinkItem link;
		public final RowMatch match;

		EpisodeRow(EpisodeDto episode, LinkItem link, RowMatch match) {
			this.episode = episode;
			this.link = link;
			this.match = match;
		}

		/**
		 * Only EXACT and NEAREST rows that hold a link can be selected; ALREADY rows are never
		 * available, even when they hold a link.
		 */
		public boolean isAvailable() {
			return link != null &&
			       (match == RowMatch.EXACT || match == RowMatch.NEAREST);
		}
	}

	/**
	 * Builds one row per episode. Each row takes the link that best matches the representative
	 * link, else a usable link of the profile.
	 */
	public static List<EpisodeRow> buildRows(
			EpisodeLinksState state,
			LinkSelector.LinkProfile profile,
			LinkItem representative,
			Set<Long> alreadyQueuedIds,
			StreamSelector.RankLookup rankLookup
	) {
		// Without a representative that fits the profile, the first usable profile link found in
		// episode order stands in for it.
		if (representative == null || !profile.matches(representative)) {
			representative = pickFirstMatch(state, profile, rankLookup);
		}

		StreamSelector.Query query = representative == null ? null :
				new StreamSelector.Query(
						representative.serverId,
						representative.websiteId,
						representative.resolutionId,
						representative.resolution,
						representative.kind
				);

		List<EpisodeRow> list = new ArrayList<>(state.episodes.size());
		for (EpisodeDto episode : state.episodes) {
			// Episodes with no stored links skip matching; if no representative was found, the
			// query stays null and every row gets no link.
			LinkItem link = query == null || !state.hasLinks(episode.id) ? null :
					StreamSelector.selectMatching(
							query,
							state.linksFor(episode.id),
							rankLookup,
							false
					);

			if (link == null && query != null) {
				link = pickMatchingLink(state.linksFor(episode.id), profile, rankLookup);
			}
			list.add(new EpisodeRow(
					episode,
					link,
					matchState(link, profile, alreadyQueuedIds.contains(episode.id))
			));
		}

		return Collections.unmodifiableList(list);
	}

	private static RowMatch matchState(
			LinkItem link,
			LinkSelector.LinkProfile profile,
			boolean alreadyQueued
	) {
		// A queued episode is ALREADY whatever link it has. Otherwise a link of another kind is
		// NONE, and a same-kind link is EXACT only when its resolution id equals the profile
		// quality. For example, resolution id 2 under a profile with quality 3 gives NEAREST.
		if (alreadyQueued) {
			return RowMatch.ALREADY;
		}
		if (link == null || link.kind != profile.type) {
			return RowMatch.NONE;
		}
		return link.resolutionId == profile.quality ? RowMatch.EXACT : RowMatch.NEAREST;
	}

	private static LinkItem pickFirstMatch(
			EpisodeLinksState state,
			LinkSelector.LinkProfile profile,
			StreamSelector.RankLookup rankLookup
	) {
		for (EpisodeDto episode : state.episodes) {
			LinkItem link = pickMatchingLink(state.linksFor(episode.id), profile, rankLookup);

			if (link != null) {
				return link;
			}
		}
		return null;
	}

	private static LinkItem pickMatchingLink(
			List<LinkItem> links,
			LinkSelector.LinkProfile profile,
			StreamSelector.RankLookup rankLookup
	) {
		List<LinkItem> matches = new ArrayList<>();
		for (LinkItem link : links) {
			if (profile.matches(link) && link.hasFileUrl()) {
				matches.add(link);
			}
		}
		return matches.isEmpty() ? null : pickPreferredLink(matches, rankLookup);
	}

	private static LinkItem pickPreferredLink(
			List<LinkItem> links,
			StreamSelector.RankLookup rankLookup
	) {
		// Links on excluded servers are dropped, unless that would leave none, in which case all
		// of them stay.
		List<LinkItem> allowed = new ArrayList<>();
		for (LinkItem link : links) {
			if (!rankLookup.isExcluded(link.serverId)) {
				allowed.add(link);
			}
		}
		if (!allowed.isEmpty()) {
			links = allowed;
		}

		// The highest server rank wins and ties keep the earlier link, so ranks null, 3, 3 pick
		// the second link; when no link has a rank, the first is returned.
		LinkItem best = null;
		long bestRank = -1L;
		for (LinkItem link : links) {
			Long rank = rankLookup.rankOf(link.serverId);
			if (rank != null && rank > bestRank) {
				best = link;
				bestRank = rank;
			}
		}
		return best == null ? links.get(0) : best;
	}
}
