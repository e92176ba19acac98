/*
 * Maps the RadioButton children of a RadioGroup to positions 0, 1, 2 and so on, and reports user
 * selections by position. It can also select by position without notifying the listener.
 */
package app.ui2;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public final class RadioGroupSelector {
    private final RadioGroup group;
    /**
     * Only direct RadioButton children are collected, in child order, and that order defines the
     * indices.
     */
    private final List buttons = new ArrayList<>();
    private boolean updating;

    public RadioGroupSelector(RadioGroup group, OnSelectListener listener) {
        this.group = group;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                if (child.getId() == View.NO_ID) {
                    // A button without an id gets a generated one so that check and indexOfId can
                    // find it.
                    child.setId(View.generateViewId());
                }
                buttons.add((RadioButton) child);
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            int index = indexOfId(checkedId);
            // A cleared group reports an id matching no button, giving index -1 and no callback.
            if (!updating && index >= 0) {
                listener.onSelected(index);
            }
        });
    }

    private int indexOfId(int id) {
        for (int i = 0; i < buttons.size(); i++) {
            if (((RadioButton) buttons.get(i)).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    // selects without notifying the listener
    public void select(int index) {
        // Indices outside the button list are ignored.
        if (index < 0 || index >= buttons.size()) {
            return;
        }
        // The change callback runs during check, so the flag set around it suppresses the listener
        // for this selection.
        updating = true;
        group.check(((RadioButton) buttons.get(index)).getId());
        updating = false;
    }

    public interface OnSelectListener {
        void onSelected(int index);
    }
}
