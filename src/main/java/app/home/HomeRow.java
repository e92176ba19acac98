package app.home;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** One home-feed row type: owns its layout and its holder. */
public interface HomeRow {

    /** The section type this row renders. */
    HomeSection.SectionType getSectionType();

    /** Inflates the row's view and returns its holder. */
    RecyclerView.ViewHolder createHolder(ViewGroup parent);

    /** Binds one data section into the holder. */
    void bind(RecyclerView.ViewHolder holder, HomeSection section);

    /** Called when a holder of this row is recycled. */
    void recycle(RecyclerView.ViewHolder holder);
}
