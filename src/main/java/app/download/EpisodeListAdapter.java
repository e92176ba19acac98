/*
 * Binds download-picker rows to a RecyclerView, each showing a checkbox, the episode number, the
 * title and a status label. Clicks on available rows report the episode id to the listener. Rows,
 * selected ids and link state arrive together through setData, which redraws the whole list. The
 * rows come from EpisodeRowBuilder, and the link state decides whether a row shows loading or
 * locked instead of its match.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.EpisodeRowBuilder.EpisodeRow;
import app.download.EpisodeRowBuilder.RowMatch;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.models.links.EpisodeDto;

import java.util.Collections;
import java.util.List;
import java.util.Set;

final class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder> {

	interface EpisodeClickListener {

		void onEpisodeSelected(long episodeId);
	}

	private final EpisodeClickListener listener;
	private List<EpisodeRow> episodeRows = Collections.emptyList();
	private Set<Long> selectedIds = Collections.emptySet();
	/**
	 * Stays null until setData supplies one; binding then shows neither loading nor locked.
	 */
	private EpisodeLinksState linkState;

	EpisodeListAdapter(EpisodeClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces all three inputs at once and redraws every row, since any of them can change how a
	 * row looks.
	 */
	void setData(List<EpisodeRow> episodes, Set<Long> selected, EpisodeLinksState linkState) {
		episodeRows = episodes;
		selectedIds = selected;
		this.linkState = linkState;
		notifyDataSetChanged();
	}

	@Override
	public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
		                          .inflate(R.layout.item_download_episode, parent, false);
		EpisodeViewHolder holder = new EpisodeViewHolder(view);

		// The position is read when the click happens, not here, because a holder is reused for
		// other rows after it is created.
		view.setOnClickListener(v -> onItemClicked(holder, v));

		return holder;
	}

	/**
	 * Sends the clicked episode id to the listener. Unavailable rows ignore clicks.
	 */
	private void onItemClicked(EpisodeViewHolder holder, View view) {
		int position = holder.getAdapterPosition();

		// RecyclerView reports NO_POSITION for a holder whose position is not known, such as after
		// a data reset and before the next layout.
		if (position != RecyclerView.NO_POSITION && episodeRows.get(position).isAvailable()) {
			listener.onEpisodeSelected(episodeRows.get(position).episode.id);
		}
	}

	@Override
	public void onBindViewHolder(EpisodeViewHolder holder, int position) {
		EpisodeRow row = episodeRows.get(position);
		EpisodeDto episode = row.episode;
		long episodeId = episode.id;
		boolean available = row.isAvailable();

		// A row that is not available never shows as checked, even while its id is still in the
		// selected set.
		holder.checkBox.setChecked(available && selectedIds.contains(episodeId));
		holder.checkBox.setEnabled(available);
		holder.itemView.setEnabled(available);

		Context context = holder.itemView.getContext();
		holder.numberText.setText(context.getString(R.string.episode_label, TextFormatter.formatNumber(
				episode.number)));
		holder.titleText.setText(TextUtils.isEmpty(episode.title) ? "" : episode.title);

		// Links not fetched yet and the episode not marked: still loading.
		boolean loading = linkState != null && !linkState.hasLinks(episodeId) &&
		                  !linkState.isUnlocked(episodeId) && row.match != RowMatch.ALREADY;
		// An episode in the unlocked set shows the locked label, but an already queued row keeps
		// its queued label instead of showing loading or locked.
		boolean locked = linkState != null && linkState.isUnlocked(episodeId) &&
		                 row.match != RowMatch.ALREADY;
		// A NONE row is dimmed only once it is neither loading nor locked; for example, a NONE row
		// still waiting on links shows the loading label at full opacity.
		holder.itemView.setAlpha(row.match == RowMatch.NONE && !loading && !locked ? 0.5f : 1f);

		bindStatus(holder.statusText, row, loading, locked);
	}

	/**
	 * Displays one episode's status label: loading, locked, already queued, unavailable, the
	 * nearest resolution, or the link size.
	 */
	private static void bindStatus(
			TextView statusText,
			EpisodeRow row,
			boolean loading,
			boolean locked
	) {
		EpisodeRow currentRow = row;

		// Holders are reused, so any pill background or left-to-right direction from an earlier
		// binding is cleared before the new label is set.
		statusText.setBackground(null);
		statusText.setTextDirection(View.TEXT_DIRECTION_LOCALE);

		// The checks run in a fixed priority: loading, locked, already queued, no usable link,
		// then nearest resolution, so only an EXACT row with a link reaches the size label.
		if (loading) {
			setStatusText(statusText, statusText.getContext().getString(R.string.loading),
					R.color.textSecondary
			);
			return;
		}

		if (locked) {
			setStatusText(statusText, statusText.getContext().getString(R.string.status_locked),
					R.color.error_red
			);
			return;
		}

		if (currentRow.match == RowMatch.ALREADY) {
			setStatusText(statusText, statusText.getContext().getString(R.string.already),
					R.color.success_green
			);
			return;
		}

		if (currentRow.match == RowMatch.NONE || currentRow.link == null) {
			setStatusText(statusText, statusText.getContext().getString(R.string.unavailable),
					R.color.textSecondary
			);
			return;
		}

		// A nearest match shows the resolution it fell back to, drawn as a pill, instead of a
		// size.
		if (currentRow.match == RowMatch.NEAREST) {
			setStatusText(
					statusText,
					statusText.getContext().getString(R.string.res_pill,
							currentRow.link.resolution
					),
					R.color.status_nearest
			);
			statusText.setBackgroundResource(R.drawable.bg_inline_status_pill);
			return;
		}

		String size = currentRow.link.size;
		// An empty size or a single hyphen is shown as an em dash.
		if (size.isEmpty() || "-".equals(size)) {
			size = "—";
		}

		setStatusText(statusText, size, R.color.status_size_text);
		// The size is laid out left to right even under a right-to-left locale, so the number and
		// unit keep their order.
		statusText.setTextDirection(View.TEXT_DIRECTION_LTR);
	}

	/**
	 * Applies text and color in one place.
	 */
	private static void setStatusText(TextView statusText, String text, int colorRes) {
		statusText.setText(text);
		statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), colorRes));
	}

	@Override
	public int getItemCount() {
		return episodeRows.size();
	}

	static final class EpisodeViewHolder extends RecyclerView.ViewHolder {

		final CheckBox checkBox;
		final TextView numberText;
		final TextView titleText;
		final TextView statusText;

		EpisodeViewHolder(View view) {
			super(view);

			checkBox = view.findViewById(R.id.episode_checkbox);
			numberText = view.findViewById(R.id.episode_number_text);
			titleText = view.findViewById(R.id.episode_title);
			statusText = view.findViewById(R.id.episode_status);
		}
	}
}
