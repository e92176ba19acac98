package com.zenledor.android.core.ui.nav;

import android.view.View;

import java.util.List;

/** A navigation bar of root destinations. */
public interface NavBar {

    View asView();

    /**
     * Elements must be NavDestination. Items that share a key are all shown selected together.
     */
    void setItems(List items);

    /** Selects the item with this key; animates only when requested and laid out. */
    void select(String key, boolean animate);

    void setOnSelect(OnSelectListener onSelect);

    interface OnSelectListener {
        /**
         * @param reselected true when the tapped item was already the selected one.
         */
        void onSelect(String key, boolean reselected);
    }
}
