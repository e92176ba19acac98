package app.player.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.focus.FocusDrawables;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the player settings panel: a title, an optional second line, the selected row in bold
 * and marked selected. Header rows (no action) are not clickable.
 */
public final class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.RowHolder> {

    private final boolean tvMode;
    private final List<SettingsItem> items = new ArrayList<>();

    public SettingsAdapter(boolean tvMode) {
        this.tvMode = tvMode;
    }

    /** Replaces the rows; null clears them. */
    public void submit(List<SettingsItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** Replaces the rows and runs afterLayout once the list has laid them out. */
    public void submitAndFocus(List<SettingsItem> newItems, Runnable afterLayout) {
        submit(newItems);
        RecyclerView list = attachedList;
        if (list != null) {
            list.post(afterLayout);
        } else {
            afterLayout.run();
        }
    }

    private RecyclerView attachedList;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachedList = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        attachedList = null;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics()));
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TextView subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitle.setAlpha(0.7f);
        // Both lines start where the screen's text starts, also when a line is Latin (a file
        // type, a quality): the row is a column of full-width lines.
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        subtitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        row.addView(title);
        row.addView(subtitle);
        if (tvMode) {
            FocusDrawables.applyFocusBackground(row, 16.0F);
        }
        return new RowHolder(row, title, subtitle);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        SettingsItem item = items.get(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, item.selected || item.action == null ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasSubtitle = item.subtitle != null && !item.subtitle.isEmpty();
        holder.subtitle.setText(hasSubtitle ? item.subtitle : "");
        holder.subtitle.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(item.selected);
        holder.itemView.setActivated(item.selected);
        boolean clickable = item.action != null;
        // Set before setClickable: setting a listener, even null, makes the row clickable again.
        holder.itemView.setOnClickListener(clickable ? v -> item.action.run() : null);
        holder.itemView.setClickable(clickable);
        holder.itemView.setFocusable(clickable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        RowHolder(View itemView, TextView title, TextView subtitle) {
            super(itemView);
            this.title = title;
            this.subtitle = subtitle;
        }
    }
}
