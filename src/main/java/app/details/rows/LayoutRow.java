/*
 * Base class for rows backed by a single layout. createHolder inflates layoutRes against the
 * parent without attaching it and passes the view to holderFor. holderFor defaults to newHolder,
 * and subclasses such as HeroRow override it to capture the parent. unbind forwards to
 * RowUnbinder.
 */
package app.details.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

abstract class LayoutRow implements RowRenderer {
   protected final RowContext host;
   private final int layoutRes;

   LayoutRow(RowContext host, int layoutRes) {
      this.host = host;
      this.layoutRes = layoutRes;
   }

   @Override
   public final RecyclerView.ViewHolder createHolder(ViewGroup parent) {
      return this.holderFor(LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false), parent);
   }

   @Override
   public void unbind(RecyclerView.ViewHolder holder) {
      RowUnbinder.unbindRow(this, holder);
   }

   RecyclerView.ViewHolder holderFor(View view, ViewGroup parent) {
      return this.newHolder(view);
   }

   abstract RecyclerView.ViewHolder newHolder(View view);
}
