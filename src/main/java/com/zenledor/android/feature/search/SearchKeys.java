package com.zenledor.android.feature.search;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

/** Pure key-event classification. */
abstract class SearchKeys {

    /** True when an editor action should submit the search (Enter / IME Search). */
    static boolean isSubmitKey(int actionId, int keyCode, int keyEventAction) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) return true;
        // Hardware Enter submits only on key down (action 0), so one press submits once rather
        // than twice.
        return actionId == EditorInfo.IME_NULL
                && keyEventAction == 0
                && (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }
}
