/*
 * Shows a given view inside a full-screen overlay laid over the activity's content and keeps D-pad
 * focus inside it until it is closed. Creating an overlay first closes the one currently showing,
 * then records the focused view. attachOverlay blocks focus in every existing content child,
 * registers a back callback, a lifecycle observer and a focus listener, and posts a refocus.
 * dismiss removes these hooks, detaches the overlay, restores the saved focusability and the
 * earlier focus, and then calls the dismiss listener. A static weak reference tracks the last
 * overlay shown, and getCurrent returns it only while it is showing.
 */
package app.ui.common;

import app.focus.FocusHelper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zenledor.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class FocusOverlay {

    /**
     * Records a container's original descendant focusability so that dismiss can put it back.
     */
    private static final class SavedFocusability {
        final ViewGroup group;
        final int focusability;
        SavedFocusability(ViewGroup group, int focusability) {
            this.group = group;
            this.focusability = focusability;
        }
    }

    /** Notified after the overlay restores focus and detaches itself. */
    public interface DismissListener {
        void onDismiss();
    }

    private final FragmentActivity activity;
    private final LifecycleOwner owner;
    /** The view focused before the overlay was created; refocused on dismiss. */
    private final View previousFocus;
    /**
     * One instance is kept so that dismiss removes the same listener object that attachOverlay
     * added.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener
            = this::onGlobalFocusChanged;
    /**
     * Filled by disableDescendantFocus and emptied by restoreFocusability.
     */
    private final List<SavedFocusability> savedFocusability = new ArrayList<>();
    private final View overlayRoot;
    private final ViewGroup contentContainer;
    private final OnBackPressedCallback backCallback;
    /**
     * Observes the fragment's view lifecycle, or the activity when createWithMessage is used.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(LifecycleOwner owner) {
            // Dismiss the overlay when its owner is destroyed.
            dismiss();
        }
    };
    private DismissListener dismissListener;
    private boolean showing;

    /**
     * Weak, so an overlay that is no longer referenced elsewhere can be collected. It is set in
     * show.
     */
    private static WeakReference currentRef;

    private FocusOverlay(FragmentActivity activity, LifecycleOwner owner,
            int iconRes, CharSequence message) {
        this.activity = activity;
        this.owner = owner;
        // Read before the overlay is added, so it is the view outside the overlay that had focus.
        this.previousFocus = activity.getCurrentFocus();

        ViewGroup decor = activity.findViewById(android.R.id.content);
        // Inflated with the decor only to get layout params; attachOverlay adds it.
        overlayRoot = LayoutInflater.from(activity).inflate(
                R.layout.view_focus_overlay, decor, false);

        ((ImageView) overlayRoot.findViewById(R.id.overlay_icon))
                .setImageResource(iconRes);
        ((TextView) overlayRoot.findViewById(R.id.overlay_message))
                .setText(message);

        contentContainer = overlayRoot.findViewById(
                R.id.focus_overlay_content);
        // The callback removes itself and then dismisses the overlay. It is added to the
        // dispatcher only in attachOverlay.
        backCallback = BackCallbacks.createBackCallback(this::dismiss);
    }

    private void attachOverlay(View anchorView) {
        contentContainer.addView(anchorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup decor = activity.findViewById(android.R.id.content);
        // Runs before overlayRoot is added, so only the children already present are blocked and
        // the overlay itself stays focusable. With one ViewGroup child in the decor, one entry is
        // saved.
        disableDescendantFocus(decor);
        decor.addView(overlayRoot);

        showing = true;
        // OnBackPressedDispatcher calls the callback added most recently first, so back closes
        // this overlay before other handlers see it.
        activity.getOnBackPressedDispatcher().addCallback(backCallback);
        owner.getLifecycle().addObserver(lifecycleObserver);
        overlayRoot.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);

        // Posted so that the first focus request happens after the overlay has been laid out.
        overlayRoot.post(this::refocus);
    }

    private void disableDescendantFocus(ViewGroup decor) {
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // Children that are not ViewGroups are left as they are and nothing is saved for them.
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                savedFocusability.add(new SavedFocusability(vg, vg.getDescendantFocusability()));
                vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
    }

    private static void dismissCurrent() {
        FocusOverlay current = getCurrent();
        if (current != null) {
            current.dismiss();
        }
    }

    public static FocusOverlay getCurrent() {
        // Returns null when the reference was cleared or the overlay is no longer showing.
        FocusOverlay overlay = currentRef == null ? null : (FocusOverlay) currentRef.get();
        return (overlay != null && overlay.showing) ? overlay : null;
    }

    private boolean isInsideOverlay(View view) {
        View current = view;
        while (current != null) {
            if (current == contentContainer) {
                return true;
            }
            // Climbs the parent chain until a parent is not a View, such as the view root, and
            // then returns false.
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Once real focus reaches a view inside, the container stops being focusable; refocus only
        // made it focusable to hold focus temporarily.
        if (newFocus != null && newFocus != contentContainer && isInsideOverlay(newFocus)) {
            contentContainer.setFocusable(false);
        }
    }

    private static FocusOverlay show(FocusOverlay overlay, View anchorView) {
        overlay.attachOverlay(anchorView);
        currentRef = new WeakReference(overlay);
        return overlay;
    }

    public static FocusOverlay create(Fragment activity,
            int iconRes, int messageRes, View anchorView) {
        FragmentActivity host = activity.requireActivity();
        // Closing the previous overlay first restores its earlier focus, so the new overlay
        // records that view as its own previousFocus.
        dismissCurrent();
        // getViewLifecycleOwner throws if the fragment's view does not exist.
        return show(new FocusOverlay(host, activity.getViewLifecycleOwner(),
                iconRes, host.getString(messageRes)), anchorView);
    }

    /**
     * Creates a focus overlay using the activity itself as lifecycle
     * owner, for callers without a Fragment.
     */
    public static FocusOverlay createWithMessage(
            FragmentActivity activity,
            int iconRes, CharSequence message, View anchorView) {
        dismissCurrent();
        return show(new FocusOverlay(activity, activity,
                iconRes, message), anchorView);
    }

    private void restoreFocusability() {
        for (SavedFocusability entry : savedFocusability) {
            // Restores each container's recorded value, and the list is then cleared.
            entry.group.setDescendantFocusability(entry.focusability);
        }
        savedFocusability.clear();
    }

    /** Sets the accessibility label of the first content child. */
    public FocusOverlay setMessageRes(int messageRes) {
        if (contentContainer.getChildCount() > 0) {
            LabelResources.setAccessibleLabel(contentContainer.getChildAt(0), messageRes);
        }
        return this;
    }

    public void dismiss() {
        // The showing flag makes dismiss safe to call again, for example from both the back
        // callback and onDestroy.
        if (!showing) {
            return;
        }
        showing = false;
        backCallback.remove();
        owner.getLifecycle().removeObserver(lifecycleObserver);

        // Removed while still attached: a detached view hands out a fresh observer, not the
        // window's one that holds the listener.
        overlayRoot.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);

        // The overlay may already be detached, so the parent is checked before removal.
        ViewGroup parent = (ViewGroup) overlayRoot.getParent();
        if (parent != null) {
            parent.removeView(overlayRoot);
        }

        restoreFocusability();

        // Focus goes back only to a view that is still attached and visible.
        if (previousFocus != null && previousFocus.isAttachedToWindow() && previousFocus.isShown()) {
            previousFocus.requestFocus();
        }

        // The listener runs last, after the overlay is gone and focus has been restored.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public ViewGroup getContentView() {
        return contentContainer;
    }

    public boolean hasFocusWithin() {
        // True when focus is on a descendant of the container rather than on the container itself.
        return contentContainer.hasFocus() && !contentContainer.isFocused();
    }

    public boolean isShowing() {
        return showing;
    }

    public FocusOverlay setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public void setMessage(CharSequence message) {
        ((TextView) overlayRoot.findViewById(R.id.overlay_message))
                .setText(message);
    }

    public void refocus() {
        if (!showing || hasFocusWithin()) {
            return;
        }
        // If FocusHelper places focus on some content, the container stops being focusable.
        // Otherwise the container takes focus itself, so focus stays within the overlay.
        if (FocusHelper.handleFocus(contentContainer)) {
            contentContainer.setFocusable(false);
        } else {
            contentContainer.setFocusable(true);
            contentContainer.requestFocus();
        }
    }
}
