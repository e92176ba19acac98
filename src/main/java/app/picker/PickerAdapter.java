package app.picker;

import app.focus.FocusScaler;
import app.links.LinkItem;
import app.links.LinkViewHolder;
import app.links.StreamItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

/**
 * Lists StreamItems for a stream picker in a RecyclerView, diffing updates with
 * StreamItem.DIFF_CALLBACK. Each holder binds its link through LinkViewHolder and, while focused,
 * is raised with translationZ and enlarged by FocusScaler. It also shows a selection indicator for
 * links whose isNotDubAudio() is true: visible while focused and invisible otherwise. Clicks
 * report the bound LinkItem to the listener.
 */
public final class PickerAdapter extends ListAdapter<StreamItem, PickerAdapter.PickerViewHolder> {

    private final ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(@NonNull LinkItem item);
    }

    public PickerAdapter(@NonNull ItemClickListener listener) {
        super(StreamItem.DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public PickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PickerViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stream_picker, parent, false),
                listener
        );
    }

    @Override
    public void onBindViewHolder(@NonNull PickerViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull PickerViewHolder holder) {
        // A recycled view may have been focused and enlarged, so its scale and elevation are reset
        // before it is reused at another position.
        FocusScaler.resetFocusScale(holder.itemView);
        holder.itemView.setTranslationZ(0f);
        super.onViewRecycled(holder);
    }

    static final class PickerViewHolder extends RecyclerView.ViewHolder {
        private final LinkViewHolder binder;
        private final View indicator;
        private boolean selected;
        private LinkItem item;

        PickerViewHolder(@NonNull View itemView, @NonNull ItemClickListener listener) {
            super(itemView);
            this.binder = new LinkViewHolder(itemView);
            this.indicator = itemView.findViewById(R.id.stream_selected_indicator);

            float focusElevation = itemView.getResources().getDimension(R.dimen.stream_focus_elevation);

            // This listener is set before applyFocusScale, which wraps it and forwards to it;
            // setting it afterwards would replace the scale listener.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.setTranslationZ(hasFocus ? focusElevation : 0f);
                updateSelectedVisibility(hasFocus);
            });

            FocusScaler.applyFocusScale(itemView);
            // item is read at click time, so the click reports the most recently bound link.
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }

        void bind(@NonNull StreamItem streamItem) {
            this.item = streamItem.link;
            this.selected = item.isNotDubAudio();
            binder.bind(streamItem);
            // The current focus state is used so that rebinding a focused view keeps its indicator
            // visible.
            updateSelectedVisibility(itemView.hasFocus());
        }

        // Hidden entirely when not selected; otherwise shown only while focused
        private void updateSelectedVisibility(boolean hasFocus) {
            indicator.setVisibility(selected ? (hasFocus ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        }
    }
}
