/*
 * Shared unbind hook that LayoutRow sends every row's unbind to.
 */
package app.details.rows;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RowUnbinder {
   // Intentionally does nothing.
   public static void unbindRow(RowRenderer renderer, RecyclerView.ViewHolder holder) {
   }
}
