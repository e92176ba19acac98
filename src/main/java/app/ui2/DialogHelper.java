/*
 * Fills the shared dialog_info layout with an icon, a title, a message and an optional extra view,
 * then shows it as a centered, cancelable dialog bound to the activity lifecycle. showSimpleDialog
 * resolves the string resources and delegates to showCustomDialog with no extra view.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenledor.android.R;

public abstract class DialogHelper {

    public static void showSimpleDialog(
            Activity activity,
            int iconRes,
            int titleRes,
            int messageRes,
            int positiveTextRes,
            Runnable onPositive) {
        CharSequence title = activity.getText(titleRes);
        CharSequence message = activity.getText(messageRes);
        showCustomDialog(
                activity,
                iconRes,
                title,
                message,
                null,
                positiveTextRes,
                onPositive);
    }

    public static void showCustomDialog(
            Activity activity,
            int iconRes,
            CharSequence title,
            CharSequence message,
            View customView,
            int positiveTextRes,
            Runnable onPositive) {
        Dialog dialog = DialogFactory.createCenteredDialog(
                activity,
                R.style.Theme_TopNews,
                R.layout.dialog_info,
                true);

        ImageView iconView = dialog.findViewById(R.id.info_dialog_icon);
        iconView.setImageResource(iconRes);

        TextView titleView = dialog.findViewById(R.id.info_dialog_title);
        titleView.setText(title);

        TextView messageView = dialog.findViewById(R.id.info_dialog_message);
        messageView.setText(message);

        // The custom container is shown only when a view is passed; with null it keeps whatever
        // visibility the layout gives it.
        if (customView != null) {
            FrameLayout customContainer = dialog.findViewById(R.id.info_dialog_custom_content);
            customContainer.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            customContainer.setVisibility(View.VISIBLE);
        }

        TextView positiveButton = dialog.findViewById(R.id.info_dialog_positive);
        positiveButton.setText(positiveTextRes);
        // The same icon is also set as the positive button's start drawable, with size 16 and the
        // btn_secondary_text color passed to TextDrawables.
        TextDrawables.setStartDrawable(
                positiveButton,
                iconRes,
                16.0F,
                R.color.btn_secondary_text);

        // The negative button and the backdrop both cancel rather than dismiss, so any cancel
        // listener runs and onPositive does not.
        dialog.findViewById(R.id.info_dialog_negative).setOnClickListener(v -> dialog.cancel());

        dialog.findViewById(R.id.info_dialog_backdrop).setOnClickListener(v -> dialog.cancel());

        // The click target is the container, not the positive text view, and the dialog is
        // dismissed before onPositive runs.
        dialog.findViewById(R.id.info_dialog_positive_container).setOnClickListener(v -> {
            dialog.dismiss();
            onPositive.run();
        });

        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }
}
