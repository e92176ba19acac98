/*
 * Helpers that shape dialog windows differently for tablets and phones, where "tablet" comes from
 * a boolean resource. On phones, dialogs sit at the bottom of the screen or become
 * BottomSheetDialogs. On tablets they are plain Dialogs, centred or pinned to the right edge, with
 * widths taken from dimension resources and capped at a share of the screen width. setupWindow is
 * used only on tablet paths: it adds adjust-resize mode and a SoftInputAdjuster that lifts the
 * window above the keyboard.
 */
package ui.dialog;

import com.zenledor.android.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Utility for tablet detection and dialog layout/behavior.
 */
public abstract class DialogUtils
{
    /**
     * Checks if the current device is running on a tablet
     *
     * @param context Context to determine tablet status.
     * @return boolean indicating whether the current device is running on a tablet.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getBoolean(R.bool.is_tablet_dialogs);
    }

    public static Dialog createDialog(Activity activity, int themeId, int layoutResId, boolean cancelable)
    {
        // Read once so that gravity, sizing and animation all follow the same answer.
        boolean tablet = isTablet(activity);

        Dialog dialog = new Dialog(activity, themeId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);

        Window window = dialog.getWindow();
        if (window != null)
        {
            // Transparent window background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // Phones anchor the window at the bottom, while tablets centre it.
            params.gravity = tablet ? Gravity.CENTER : Gravity.BOTTOM;
            window.setAttributes(params);
        }
        dialog.setContentView(layoutResId);
        if (tablet)
        {
            // Tablet dialogs get a capped width and a fade animation in place of the default.
            applyCenteredLayout(activity, dialog);
            if (window != null)
            {
                window.setWindowAnimations(R.style.DialogFadeAnimation);
            }
        }
        return dialog;
    }

    private static void applyCenteredLayout(Context context, Dialog dialog)
    {
        Window window = dialog.getWindow();
        if (window == null)
        {
            return;
        }
        window.setGravity(Gravity.CENTER);

        // For example, a dialog_width of 600px on a 1000px-wide screen gives min(600, 900) = 600,
        // while on a 600px screen it gives 540.
        int widthPx = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        int maxWidthPx = clampWidth90(
            context.getResources().getDisplayMetrics().widthPixels,
            widthPx);

        window.setLayout(maxWidthPx, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void centerIfTablet(Context context, Dialog dialog)
    {
        if (isTablet(context))
        {
            applyCenteredLayout(context, dialog);
            setupWindow(dialog);
        }
    }

    public static void applyWideLayout(Context context, Dialog dialog)
    {
        // Does nothing for a null dialog or on phones.
        if (dialog == null || !DialogUtils.isTablet(context))
        {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null)
        {
            return;
        }
        // Pins the dialog to the right edge at full height, with its width taken from the
        // dialog_max_height dimension.
        window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        window.setLayout(
            context.getResources().getDimensionPixelSize(R.dimen.dialog_max_height),
            WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns the smaller of the cap and 80% of the screen width, rounded. For example, a 1080px
     * screen with a 1000px cap gives 864.
     */
    public static int clampWidth80(int screenW, int maxWidthPx)
    {
        int eightyPercent = Math.round(0.8F * screenW);
        return Math.min(maxWidthPx, eightyPercent);
    }

    /**
     * Works like clampWidth80 at 90%. For example, a 1080px screen with a 1000px cap gives 972.
     */
    public static int clampWidth90(int screenW, int maxWidthPx)
    {
        int ninetyPercent = Math.round(0.9F * screenW);
        return Math.min(maxWidthPx, ninetyPercent);
    }

    /**
     * Phones get a BottomSheetDialog. Tablets get a right-aligned dialog with a slide animation
     * that closes on an outside touch.
     */
    public static Dialog createThemedDialog(Activity activity, int themeId)
    {
        if (!DialogUtils.isTablet(activity))
        {
            return createBottomSheetDialog(activity, themeId);
        }

        Dialog dialog = new Dialog(activity, R.style.CenteredDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        android.view.Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawableResource(R.drawable.bg_dialog_window);
            window.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
            window.setWindowAnimations(R.style.DialogSlideAnimation);
        }
        setupWindow(dialog);
        return dialog;
    }

    /**
     * On tablets both paths use the CenteredDialog style and ignore themeId; only phones apply
     * themeId.
     */
    public static Dialog createBottomSheetDialog(Activity activity, int themeId)
    {
        if (!isTablet(activity))
        {
            return new BottomSheetDialog(
                activity,
                themeId);
        }

        Dialog dialog = new Dialog(activity, R.style.CenteredDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        setupWindow(dialog);
        return dialog;
    }

    /**
     * The SoftInputAdjuster listens for layout passes and shifts the window up when the keyboard
     * would cover it.
     */
    private static void setupWindow(Dialog dialog)
    {
        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            SoftInputAdjuster.attach(window);
        }
    }

    /**
     * Phones fill the parent's width, while tablets use the same capped width as
     * applyCenteredLayout. Height always wraps the content.
     */
    public static ViewGroup.LayoutParams createLayoutParams(Context context)
    {
        int width = isTablet(context) ? computeCenteredWidth(context)
            : ViewGroup.LayoutParams.MATCH_PARENT;
        return new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int computeCenteredWidth(Context context)
    {
        int widthPx = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        return clampWidth90(context.getResources().getDisplayMetrics().widthPixels, widthPx);
    }
}
