/*
 * load cancels earlier work and fetches the season response. handleResponse then either builds the
 * full state at once or fills a queue that fillRequests drains into per-episode fetches. Every
 * result replaces the shared state and is reported through onStateChanged, and a subscription
 * error ends loading through onNoLinks. Any other per-episode error marks the episode unlocked,
 * and refreshUnlocked can later queue it again.
 */
package app.download;

import app.links.LinkMapper;
import app.network.LoadError;

import com.zenledor.android.feature.links.LinksRepository;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads episode links. Season-mode responses carry the links of every episode; otherwise the
 * episodes are fetched one by one, at most two at a time. A generation counter makes callbacks of
 * cancelled loads ignored.
 */
public final class LinksLoader {

	private static final LinksRepository.Cancellable NOOP_CANCEL = () -> {
	};

	public interface LoaderCallback {

		void onNoLinks();

		void onError(LoadError error);

		void onStateChanged(EpisodeLinksState state);
	}

	private final LinksRepository repository;
	private final LoaderCallback callback;
	private final String seasonKey;
	private final long contentId;
	private final Deque<Long> queue = new ArrayDeque<>();
	private final Map<Long, LinksRepository.Cancellable> inFlight = new HashMap<>();
	/**
	 * Raised by cancelAll; each request keeps the value it started under and drops its callback
	 * once the two differ.
	 */
	private int generation;
	private LinksRepository.Cancellable pendingCall;
	private EpisodeLinksState state;

	public LinksLoader(
			LinksRepository repository,
			String seasonKey,
			long contentId,
			LoaderCallback callback
	) {
		this.repository = repository;
		this.seasonKey = seasonKey;
		this.contentId = contentId;
		this.callback = callback;
	}

	public void load() {
		cancelAll();
		int currentGeneration = generation;
		// This placeholder is set before the call. If the repository answers before returning, the
		// callback clears it to null, and the returned handle is not kept.
		pendingCall = NOOP_CANCEL;

		LinksRepository.Cancellable call = repository.fetchEpisodeLinks(
				seasonKey, contentId,
				new LinksRepository.LinksCallback() {
					@Override
					public void onResponse(LinksResponse response) {
						if (currentGeneration != generation) {
							return;
						}

						pendingCall = null;
						handleResponse(response);
					}

					@Override
					public void onError(LoadError error) {
						if (currentGeneration != generation) {
							return;
						}

						pendingCall = null;
						if (error.hasReason("subscription")) {
							callback.onNoLinks();
						} else {
							callback.onError(error);
						}
					}
				});

		if (pendingCall != null && call != null) {
			pendingCall = call;
		}
	}

	private void handleResponse(LinksResponse response) {
		if (response.isSeasonMode()) {
			// A season response with episodes but no links at all reports no links instead of an
			// empty state.
			if (!response.getEpisodes().isEmpty() && response.getLinks().isEmpty()) {
				callback.onNoLinks();
				return;
			}

			state = EpisodeLinksState.fromResponse(response);
			callback.onStateChanged(state);
		} else {
			state = EpisodeLinksState.ofEpisodes(response.getEpisodes());
			for (EpisodeDto episode : state.episodes) {
				queue.add(episode.id);
			}
			callback.onStateChanged(state);
			fillRequests();
		}
	}

	private void fillRequests() {
		// At most two episode requests run at once.
		while (inFlight.size() < 2 && !queue.isEmpty()) {
			long episodeId = queue.poll();
			requestEpisode(episodeId);
		}
	}

	private void requestEpisode(long episodeId) {
		int currentGeneration = generation;
		// As in load, the placeholder separates an answer that arrived during the call from one
		// still pending.
		inFlight.put(episodeId, NOOP_CANCEL);

		LinksRepository.Cancellable call = repository.fetchEpisodeSubtitles(
				seasonKey, episodeId,
				new LinksRepository.LinksCallback() {
					@Override
					public void onResponse(LinksResponse response) {
						// A result is ignored until a state exists to merge it into.
						if (currentGeneration != generation || state == null) {
							return;
						}

						inFlight.remove(episodeId);
						state = state.withLinks(episodeId, LinkMapper.mapLinks(
								response,
								episodeId
						));
						callback.onStateChanged(state);
						fillRequests();
					}

					@Override
					public void onError(LoadError error) {
						if (currentGeneration != generation || state == null) {
							return;
						}

						inFlight.remove(episodeId);
						if (error.hasReason("subscription")) {
							// A subscription error stops every running and queued request before
							// reporting no links.
							cancelAll();
							callback.onNoLinks();
						} else {
							// Any other error marks the episode unlocked. This settles it for
							// hasAllLinks and lets the queue move on.
							state = state.withUnlocked(episodeId);
							callback.onStateChanged(state);
							fillRequests();
						}
					}
				});

		if (inFlight.containsKey(episodeId) && call != null) {
			inFlight.put(episodeId, call);
		}
	}

	public void cancelAll() {
		// Raising the generation first makes the callbacks of the calls being cancelled return
		// early, even if they still arrive.
		generation += 1;
		queue.clear();
		if (pendingCall != null) {
			pendingCall.cancel();
			pendingCall = null;
		}

		for (LinksRepository.Cancellable call : inFlight.values()) {
			call.cancel();
		}
		inFlight.clear();
	}

	/**
	 * Clears every unlocked mark, queues those episodes again and restarts fetching, reporting
	 * once and only if something changed.
	 */
	public void refreshUnlocked() {
		if (state == null) {
			return;
		}

		boolean changed = false;
		for (EpisodeDto episode : state.episodes) {
			if (state.isUnlocked(episode.id)) {
				state = state.withoutUnlocked(episode.id);
				queue.add(episode.id);
				changed = true;
			}
		}

		if (changed) {
			callback.onStateChanged(state);
			fillRequests();
		}
	}
}
