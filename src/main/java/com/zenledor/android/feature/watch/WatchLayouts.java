package com.zenledor.android.feature.watch;

import app.ui.binding.WatchScreenBinding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenledor.android.R;

abstract class WatchLayouts {

    /**
     * The inflater is cloned so the factory does not affect the activity's own inflater, which may
     * already have a factory set.
     */
    static WatchScreenBinding inflateLayout(LayoutInflater inflater, boolean isTv) {
        if (!isTv) {
            return WatchScreenBinding.inflate(inflater);
        }
        LayoutInflater tvInflater = inflater.cloneInContext(inflater.getContext());
        tvInflater.setFactory2(new PlayerViewInflater(inflater));
        return WatchScreenBinding.inflate(tvInflater);
    }

    /** Replaces the player view with its TV layout while inflating. */
    private static final class PlayerViewInflater implements LayoutInflater.Factory2 {
        private final LayoutInflater inflater;

        PlayerViewInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // Returning null leaves the view to the default inflation.
            return null;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Only a PlayerView with id playerView (the one PlayerLayoutBinding reads) inside a
            // ViewGroup is swapped. Passing the parent with attachToRoot false gives the TV layout
            // the parent's layout params without adding it twice.
            if ("androidx.media3.ui.PlayerView".equals(name)
                    && parent instanceof ViewGroup
                    && attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "id", 0)
                    == R.id.playerView) {
                return inflater.inflate(
                        R.layout.feature_exo_home_layout_tv,
                        (ViewGroup) parent, false);
            }
            return null;
        }
    }
}
