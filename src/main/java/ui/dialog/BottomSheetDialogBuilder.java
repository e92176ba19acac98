/*
 * Builds a titled bottom-sheet dialog with a cancel button, an optional message and two swappable
 * content areas, a custom area and a bottom area. The constructor inflates the shared layout,
 * picks the tablet or phone look through DialogUtils and wires up cancel and dismiss handling.
 * Fluent setters then adjust the views before show(). On phones the sheet opens fully expanded and
 * its bottom area is padded for the navigation bar and keyboard. While the dialog is shown, an
 * observer on the activity's lifecycle dismisses it on destroy; dismissal unregisters that
 * observer and runs the caller's listener.
 */
package ui.dialog;

import com.zenledor.android.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetDialogBuilder
{
    private final Activity activity;
    /**
     * Decided once at construction. It matches the check DialogUtils uses when it chooses between
     * a BottomSheetDialog and a plain Dialog, and show() relies on that match for its cast.
     */
    private final boolean tablet;
    private final Dialog dialog;
    private final View contentView;
    private final FrameLayout customContainer;
    private final FrameLayout bottomContainer;
    /**
     * Original colours of the message view, captured on the first setMessageHighlight call so that
     * the highlight can be undone.
     */
    private ColorStateList messageColors;
    /**
     * Set only while the dialog is shown on a LifecycleOwner activity, and cleared on dismissal so
     * that the activity's lifecycle no longer holds it.
     */
    private DefaultLifecycleObserver lifecycleObserver;
    private Runnable dismissListener;

    public static BottomSheetDialogBuilder create(Activity activity, CharSequence title)
    {
        return new BottomSheetDialogBuilder(activity, title);
    }

    private BottomSheetDialogBuilder(Activity activity, CharSequence title)
    {
        this.activity = activity;
        this.dialog = DialogUtils.createBottomSheetDialog(activity, R.style.MenuBottomSheetDialog);
        this.tablet = DialogUtils.isTablet(activity);
        // Inflated with the dialog's context so the dialog theme styles the layout. With no
        // parent, its size comes from the LayoutParams passed to setContentView.
        this.contentView = LayoutInflater.from(this.dialog.getContext()).inflate(R.layout.bottom_sheet_dialog_builder, null, false);
        this.customContainer = this.contentView.findViewById(R.id.custom_container);
        this.bottomContainer = this.contentView.findViewById(R.id.bottom_container);
        ((TextView)this.contentView.findViewById(R.id.view_055e)).setText(title);
        this.contentView.findViewById(R.id.button_0552).setOnClickListener(view -> this.onCancelClicked(view));
        // On tablets the sheet gets its own background drawable and the view with id view_0556 is
        // hidden.
        if (this.tablet)
        {
            this.contentView.setBackgroundResource(R.drawable.bg_sheet);
            this.contentView.findViewById(R.id.view_0556).setVisibility(View.GONE);
        }
        this.dialog.setContentView(this.contentView, DialogUtils.createLayoutParams(activity));
        // Inset padding is applied only to the phone bottom sheet.
        if (!this.tablet)
        {
            this.applyInsetsListener();
        }
        // Cancel, dismiss() and the lifecycle-triggered dismiss all end up in onDismissed.
        this.dialog.setOnDismissListener(dialog -> this.onDismissed(dialog));
    }

    private void onCancelClicked(View view)
    {
        this.dialog.cancel();
    }

    private void onDismissed(DialogInterface dialog)
    {
        this.removeLifecycleObserver();
        if (this.dismissListener != null)
        {
            this.dismissListener.run();
        }
    }

    public void show()
    {
        // Showing a window for a finishing or destroyed activity fails, so show() returns quietly
        // and no observer is registered.
        if (this.activity.isFinishing() || this.activity.isDestroyed())
        {
            return;
        }
        if (!this.tablet)
        {
            // The cast holds because DialogUtils returns a BottomSheetDialog whenever isTablet is
            // false. With the collapsed state skipped, the sheet moves straight between expanded
            // and hidden.
            BottomSheetBehavior bottomSheetBehavior = ((BottomSheetDialog)this.dialog).getBehavior();
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // When the activity is destroyed the observer dismisses the dialog, and that dismissal
        // runs onDismissed, which removes the observer again.
        if (this.activity instanceof LifecycleOwner)
        {
            this.lifecycleObserver = new DefaultLifecycleObserver()
            {
                @Override
                public void onDestroy(LifecycleOwner owner)
                {
                    dialog.dismiss();
                }
            };
            ((LifecycleOwner)this.activity).getLifecycle().addObserver(this.lifecycleObserver);
        }
        this.dialog.show();
    }

    public void dismiss()
    {
        this.dialog.dismiss();
    }

    /**
     * The cancel button is disabled and drawn at half alpha together with the dialog's own
     * cancelable flag, so the button never offers a cancel that the dialog refuses.
     */
    public BottomSheetDialogBuilder setCancelable(boolean cancelable)
    {
        this.dialog.setCancelable(cancelable);
        View button = this.contentView.findViewById(R.id.button_0552);
        button.setEnabled(cancelable);
        button.setAlpha(cancelable ? 1.0f : 0.5f);
        return this;
    }

    public BottomSheetDialogBuilder setDismissListener(Runnable dismissListener)
    {
        this.dismissListener = dismissListener;
        return this;
    }

    public BottomSheetDialogBuilder setMessageHighlight(boolean enabled)
    {
        TextView messageView = this.contentView.findViewById(R.id.message_view_055d);
        // Colours are saved before the first change. Calling with false before any true call
        // simply reapplies the current colours.
        if (this.messageColors == null)
        {
            this.messageColors = messageView.getTextColors();
        }
        if (enabled)
        {
            messageView.setTextColor(ContextCompat.getColor(this.dialog.getContext(), R.color.status_error));
        }
        else
        {
            messageView.setTextColor(this.messageColors);
        }
        return this;
    }

    public BottomSheetDialogBuilder setMessage(CharSequence message)
    {
        TextView messageView = this.contentView.findViewById(R.id.message_view_055d);
        messageView.setText(message);
        // A null or empty message hides the view so that it takes no space.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public BottomSheetDialogBuilder setCustomView(View customView)
    {
        this.customContainer.removeAllViews();
        this.customContainer.addView(customView);
        return this;
    }

    /**
     * Replaces whatever the custom area held. Because inflating with attachToRoot returns the
     * container itself, the new layout's root is fetched as the first child.
     */
    public View inflateCustom(int resId)
    {
        this.customContainer.removeAllViews();
        this.getInflater().inflate(resId, this.customContainer, true);
        return this.customContainer.getChildAt(0);
    }

    public LayoutInflater getInflater()
    {
        return LayoutInflater.from(this.dialog.getContext());
    }

    /**
     * Works like inflateCustom, but for the bottom area.
     */
    public View inflateBottom(int resId)
    {
        this.bottomContainer.removeAllViews();
        this.getInflater().inflate(resId, this.bottomContainer, true);
        return this.bottomContainer.getChildAt(0);
    }

    public BottomSheetDialogBuilder setAdjustPan()
    {
        Window window = this.dialog.getWindow();
        if (window != null)
        {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return this;
    }

    /**
     * Also asks for the keyboard to be shown when the window gains focus.
     */
    public BottomSheetDialogBuilder setAdjustResize()
    {
        Window window = this.dialog.getWindow();
        if (window != null)
        {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return this;
    }

    private void applyInsetsListener()
    {
        // Captured once, before any insets arrive, so each pass adds to the layout's own padding
        // and never to the padding of an earlier pass. For example, a base of 16px with a 48px
        // navigation bar and an 800px keyboard gives 816px.
        int bottomPadding = this.bottomContainer.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(this.contentView, (view, insets) -> this.applyBottomInsets(bottomPadding, view, insets));
    }

    private WindowInsetsCompat applyBottomInsets(int bottomPadding, View view, WindowInsetsCompat insets)
    {
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.ime());
        // The larger of the navigation-bar and keyboard bottom insets is used, because the
        // keyboard inset normally includes the bar beneath it.
        int extraBottom = Math.max(ime.bottom, nav.bottom);
        this.bottomContainer.setPadding(this.bottomContainer.getPaddingLeft(), this.bottomContainer.getPaddingTop(), this.bottomContainer.getPaddingRight(), bottomPadding + extraBottom);
        // Returning CONSUMED stops child views from receiving these insets as well.
        return WindowInsetsCompat.CONSUMED;
    }

    private void removeLifecycleObserver()
    {
        // There is nothing to remove if show() never registered an observer or it was already
        // removed.
        if (this.lifecycleObserver == null || !(this.activity instanceof LifecycleOwner))
        {
            return;
        }
        ((LifecycleOwner)this.activity).getLifecycle().removeObserver(this.lifecycleObserver);
        this.lifecycleObserver = null;
    }
}
