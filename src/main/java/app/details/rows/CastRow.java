/*
 * Shows the cast as a nested list inside a DetailSectionAdapter section, with a star icon and a
 * cast title. createAdapter supplies a CastAdapter, and getItems feeds it item.data.cast. The
 * adapter diffs CastMember entries by personId plus role for identity and by name for content.
 * Each cell shows a text avatar styled from the name's initials, the name, and a director or actor
 * label. A click forwards the bound member to the host callbacks.
 */
package app.details.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.details2.ItemDetails;
import app.ui2.Initials;
import app.ui2.TextStyler;

import com.zenledor.android.R;

import java.util.List;

/** Cast row backed by a nested list adapter. */
final class CastRow extends DetailSectionAdapter {

    /**
     * A single static callback serves every CastAdapter. The raw ItemCallback receives Object
     * values and casts them to CastMember.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameName((ItemDetails.CastMember) oldItem, (ItemDetails.CastMember) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return samePerson((ItemDetails.CastMember) oldItem, (ItemDetails.CastMember) newItem);
        }

        // Content is the name alone: a matched member whose name changed is rebound.
        public boolean sameName(ItemDetails.CastMember oldItem, ItemDetails.CastMember newItem) {
            return oldItem.name.equals(newItem.name);
        }

        public boolean samePerson(ItemDetails.CastMember oldItem, ItemDetails.CastMember newItem) {
            // Identity is the personId and the role, so one person listed as director and as
            // actor stays two items.
            return oldItem.personId == newItem.personId && oldItem.role == newItem.role;
        }
    };

    CastRow(RowContext ctx) {
        super(ctx);
    }

    /**
     * Gives the nested adapter's constructor access to the shared diff rules.
     */
    static DiffUtil.ItemCallback diffCallback() {
        return DIFF_CALLBACK;
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.CAST;
    }

    @Override
    ListAdapter createAdapter() {
        return new CastAdapter(host);
    }

    @Override
    int getIconRes() {
        return R.drawable.ic_star;
    }

    @Override
    CharSequence getTitle(Context ctx, SectionItem item) {
        return ctx.getString(R.string.details_cast);
    }

    @Override
    List getItems(SectionItem item) {
        return item.data.cast;
    }

    private static final class CastAdapter extends ListAdapter {
        private final RowContext presenter;

        CastAdapter(RowContext presenter) {
            super(CastRow.diffCallback());
            this.presenter = presenter;
        }

        @Override
        public int getItemViewType(int i) {
            // There is only one view type, and the layout resource id serves as that type.
            return R.layout.fragment_detailsvc_cast_item;
        }

        @Override
        public CastHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_detailsvc_cast_item, parent, false);
            CastHolder holder = new CastHolder(itemView);
            // The listener is set once at creation and reads holder.castMember at click time. A
            // recycled holder therefore reports whichever member it was bound to last.
            itemView.setOnClickListener(v -> onCastClick(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindCast((CastHolder) holder, i);
        }

        public void bindCast(CastHolder h, int i) {
            ItemDetails.CastMember member = (ItemDetails.CastMember) getItem(i);
            // The member is stored on the holder so the click handler needs no adapter position
            // lookup.
            h.castMember = member;

            Initials initials = Initials.fromName(member.name);
            TextStyler.applyStyle(h.photo, initials);

            h.nameText.setText(member.name);
            // Any role other than DIRECTOR is labelled as actor.
            h.roleText.setText(member.role == ItemDetails.CastMember.Role.DIRECTOR
                    ? R.string.details_director : R.string.details_actor);
            h.itemView.setContentDescription(member.name);
        }

        private void onCastClick(CastHolder h, View v) {
            // castMember is null until the first bindCast, so a click before binding does nothing.
            if (h.castMember != null)
                presenter.callbacks.onCastMemberClick(h.castMember);
        }
    }

    // ---- ViewHolder ----

    static final class CastHolder extends RecyclerView.ViewHolder {
        final TextView photo;
        final TextView nameText;
        final TextView roleText;
        ItemDetails.CastMember castMember;

        CastHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.detailsvc_cast_photo_placeholder);
            nameText = itemView.findViewById(R.id.details_cast_text_name);
            roleText = itemView.findViewById(R.id.details_cast_text_role);
        }
    }
}
