/*
 * Holds, as values that are never changed in place, the episode list, the links stored per episode
 * id and a set of episode ids marked unlocked. The two factories build a first snapshot, either
 * with no links or filled from a response. Each with* method copies the map or set it changes and
 * returns a new snapshot that shares the rest. An episode counts as settled once it has a stored
 * entry or sits in the unlocked set, and hasAllLinks checks exactly that.
 */
package app.download;

import app.links.LinkItem;
import app.links.LinkMapper;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of an episode list, the links fetched per episode, and the episodes marked
 * unlocked.
 */
public final class EpisodeLinksState {

	public final List<EpisodeDto> episodes;
	/**
	 * Keyed by episode id; a key whose list is empty still makes hasLinks true.
	 */
	private final Map<Long, List<LinkItem>> links;
	private final Set<Long> unlockedIds;

	private EpisodeLinksState(
			List<EpisodeDto> episodes,
			Map<Long, List<LinkItem>> links,
			Set<Long> unlockedIds
	) {
		this.episodes = episodes;
		this.links = links;
		this.unlockedIds = unlockedIds;
	}

	public static EpisodeLinksState ofEpisodes(List<EpisodeDto> episodes) {
		return new EpisodeLinksState(
				Collections.unmodifiableList(episodes),
				Collections.emptyMap(),
				Collections.emptySet()
		);
	}

	public static EpisodeLinksState fromResponse(LinksResponse response) {
		List<EpisodeDto> episodeList = Collections.unmodifiableList(response.getEpisodes());
		Map<Long, List<LinkItem>> linkMap = new HashMap<>();

		for (EpisodeDto episode : episodeList) {
			// Every listed episode gets an entry here, even when LinkMapper yields no links for
			// it, so after this factory hasLinks is true for each episode.
			linkMap.put(episode.id, Collections.unmodifiableList(LinkMapper.mapLinks(
					response,
					episode.id
			)));
		}
		return new EpisodeLinksState(episodeList, linkMap, Collections.emptySet());
	}

	/**
	 * Returns false at the first episode with neither a stored entry nor an unlocked mark; an
	 * empty episode list returns true.
	 */
	public boolean hasAllLinks() {
		for (EpisodeDto episode : episodes) {
			if (!links.containsKey(episode.id) && !unlockedIds.contains(episode.id)) {
				return false;
			}
		}
		return true;
	}

	public boolean isUnlocked(long episodeId) {
		return unlockedIds.contains(episodeId);
	}

	public boolean hasLinks(long episodeId) {
		return links.containsKey(episodeId);
	}

	public int episodeCount() {
		return links.size();
	}

	/**
	 * Returns the links for one episode, or an empty list when none have been stored for it.
	 */
	public List<LinkItem> linksFor(long episodeId) {
		List<LinkItem> list = links.get(episodeId);
		return list == null ? Collections.<LinkItem> emptyList() : list;
	}

	public EpisodeLinksState withLinks(long episodeId, List<LinkItem> episodeLinks) {
		Map<Long, List<LinkItem>> newLinks = new HashMap<>(links);
		newLinks.put(episodeId, Collections.unmodifiableList(episodeLinks));

		// Storing links removes the episode's unlocked mark, so this call leaves the episode only
		// in the fetched state.
		Set<Long> newUnlocked = new HashSet<>(unlockedIds);
		newUnlocked.remove(episodeId);

		return new EpisodeLinksState(episodes, newLinks, newUnlocked);
	}

	public EpisodeLinksState withUnlocked(long episodeId) {
		Set<Long> newUnlocked = new HashSet<>(unlockedIds);
		newUnlocked.add(episodeId);
		return new EpisodeLinksState(episodes, links, newUnlocked);
	}

	public EpisodeLinksState withoutUnlocked(long episodeId) {
		Set<Long> newUnlocked = new HashSet<>(unlockedIds);
		newUnlocked.remove(episodeId);
		return new EpisodeLinksState(episodes, links, newUnlocked);
	}
}
