package com.zenledor.android.feature.tv;

import com.zenledor.android.R;
import app.focus.FocusScaler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A placeholder screen that shows a section title read from its arguments.
 */
public class TvTitleFragment extends Fragment {
    /**
     * Builds a title placeholder.
     *
     * @param titleRes The {@code R.string} title resource.
     * @return A fragment carrying {@code titleRes}.
     */
    static TvTitleFragment newInstance(int titleRes) {
        TvTitleFragment fragment = new TvTitleFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onViewCreated.
        args.putInt("title", titleRes);
        fragment.setArguments(args);
        return fragment;
    }

    /** Inflates the title layout with no parent attachment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.tv_fragment_section_title, container, false);
    }

    /** Sets the title text and applies the shared focus scale. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView title = view.findViewById(R.id.tv_fragment_title);
        // If the arguments or the "title" key are missing, the generic placeholder string is used.
        title.setText(getArguments() != null ? getArguments().getInt("title", R.string.tv_section_placeholder) : R.string.tv_section_placeholder);
        FocusScaler.applyFocusScale(title);
    }
}
