package app.home;

import androidx.recyclerview.widget.RecyclerView;

/** Default implementations shared by {@link HomeRow}s. */
public abstract class RowBindings {

    /** Default {@link HomeRow#recycle} hook; does nothing. */
    public static void bindRow(HomeRow row, RecyclerView.ViewHolder holder) {
    }
}
