/*
 * Builds and maintains a row of detail-screen action buttons inside a container, plus a shared
 * title view. setActions inflates one view per action into the container and keeps each in an
 * enum-keyed map. updateLabels later looks views up in that map to change the play text, the
 * favorite icon and the accessibility labels. Focus changes on the buttons update selectedAction,
 * and refreshTitle then shows either the formatted name of a focused icon-only action or the
 * stored titleText. updateLabels only touches views already in the map, so it has an effect only
 * after setActions has run.
 */
package app.details;

import app.details.DetailActions.DetailAction;
import app.focus.FocusHelper;
import app.focus.FocusScaler;
import app.ui2.TextDrawables;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenledor.android.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActionBar {

    public interface ActionListener {
        void onAction(DetailAction action);
    }

    public interface TitleFormatter {
        String formatTitle(DetailAction action);
    }

    private final ViewGroup container;
    private final TextView titleView;
    private final ActionListener listener;
    private final TitleFormatter formatter;
    /**
     * Keyed by DetailAction, so iteration in updateLabels follows enum declaration order whatever
     * the insertion order; it holds only the views from the latest setActions call.
     */
    private final Map actionViews = new EnumMap(DetailAction.class);

    private DetailAction selectedAction;
    /**
     * Fallback title shown whenever no icon-only action has focus; it stays empty until
     * updateLabels supplies one.
     */
    private String titleText = "";

    public ActionBar(ViewGroup container, TextView titleView, ActionListener listener, TitleFormatter formatter) {
        this.container = container;
        this.titleView = titleView;
        this.listener = listener;
        this.formatter = formatter;
    }

    public void setActions(List actions) {
        // The focused view's tag is captured before removeAllViews, because removing the views
        // drops focus and the tag is the only link back to the action that had it.
        View focused = container.findFocus();
        Object focusedTag = focused == null ? null : focused.getTag();
        container.removeAllViews();
        actionViews.clear();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (Object object : actions) {
            DetailAction action = (DetailAction) object;
            // Icon-only actions get the icon layout and the rest get the text layout. bindAction
            // and updateLabels cast the inflated root to ImageView or TextView to match, so each
            // layout's root view must be of that type.
            View actionView = inflater.inflate(
                    action.iconOnly ? R.layout.zenledor_view_detail_action_icon_material : R.layout.zenledor_view_detail_action_material,
                    container,
                    false
            );
            actionView.setTag(action);
            bindAction(actionView, action);
            actionView.setOnClickListener(view -> onActionClicked(action, view));
            actionView.setOnFocusChangeListener((view, hasFocus) -> onFocusChanged(action, view, hasFocus));
            FocusScaler.applyFocusScale(actionView);
            container.addView(actionView);
            actionViews.put(action, actionView);
        }
        // Give focus back to the action that had it before the rebuild.
        View restoredFocus = focusedTag instanceof DetailAction
                ? (View) actionViews.get((DetailAction) focusedTag)
                : null;
        if (restoredFocus != null) {
            restoredFocus.requestFocus();
        }
    }

    public void resetFocus() {
        FocusHelper.resetFocusWithin(container);
    }

    /**
     * Stores the new title, then changes the PLAY text and the FAVORITE icon only if those actions
     * are currently shown. The favorite icon switches between a filled icon with a pink tint and
     * an outline icon with a white tint. Every icon-only view gets the formatter's title as its
     * content description, since it shows no text.
     */
    public void updateLabels(String playLabel, boolean isInFavorites, String titleText) {
        this.titleText = titleText;
        View playView = (View) actionViews.get(DetailAction.PLAY);
        if (playView != null) {
            ((TextView) playView).setText(playLabel);
        }
        View favoriteView = (View) actionViews.get(DetailAction.FAVORITE);
        if (favoriteView != null) {
            ImageView image = (ImageView) favoriteView;
            image.setImageResource(isInFavorites ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_outline);
            ImageViewCompat.setImageTintList(
                    image,
                    ContextCompat.getColorStateList(favoriteView.getContext(), isInFavorites ? R.color.bacon_pink : R.color.netflix_white)
            );
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionViews.entrySet()) {
            if (((DetailAction) entry.getKey()).iconOnly) {
                ((View) entry.getValue()).setContentDescription(formatter.formatTitle((DetailAction) entry.getKey()));
            }
        }
        refreshTitle();
    }

    /**
     * Sets the starting look of each view. PLAY gets primary styling with a leading arrow at 18f;
     * FAVORITE, TRAILER and COMMENTS are icon views; EPISODES, LINKS and MORE fall through to
     * default and show the formatter's title as text.
     */
    private void bindAction(View view, DetailAction action) {
        switch (action) {
            case PLAY:
                TextView playView = (TextView) view;
                playView.setBackgroundResource(R.drawable.button_material_primary_selector);
                playView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.m3_on_primary));
                TextDrawables.setStartDrawable(playView, R.drawable.ic_arrow_right, 18f, R.color.m3_on_primary);
                return;
            case FAVORITE:
                setIconResource(view, R.drawable.ic_favorite_outline);
                return;
            case TRAILER:
                setIconResource(view, R.drawable.ic_arrow_right);
                return;
            case COMMENTS:
                setIconResource(view, R.drawable.ic_comments);
                return;
            default:
                ((TextView) view).setText(formatter.formatTitle(action));
        }
    }

    private void onActionClicked(DetailAction action, View view) {
        listener.onAction(action);
    }

    /**
     * The selection is cleared on focus loss only if it still belongs to this view. If focus moves
     * from A to B and B's gain arrives before A's loss, A's loss must not wipe out B.
     */
    private void onFocusChanged(DetailAction action, View view, boolean hasFocus) {
        if (hasFocus) {
            selectedAction = action;
        } else if (selectedAction == action) {
            selectedAction = null;
        }
        refreshTitle();
    }

    private void refreshTitle() {
        // Text actions already show their own label, so only icon-only actions replace the title.
        // For example, focusing FAVORITE shows its formatted title, while focusing PLAY shows
        // titleText.
        boolean showActionTitle = selectedAction != null && selectedAction.iconOnly;
        titleView.setText(showActionTitle ? formatter.formatTitle(selectedAction) : titleText);
    }

    private static void setIconResource(View view, int drawableRes) {
        ((ImageView) view).setImageResource(drawableRes);
    }
}
