package app.support;

import app.player.SubtitleStyleStore;
import app.ui.ColorPicker;
import app.ui2.TextDrawables;
import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zenledor.android.R;

/**
 * The subtitle appearance bottom sheet: a {@link ColorPicker} seeded with the
 * saved style, a "reset to default" button, and Apply, which saves the
 * style, dismisses the sheet and then runs the callback.
 */
public abstract class DialogHelper {
	/** Shows the subtitle appearance sheet; {@code applied} runs after a style is saved. */
	public static void show(Activity activity, SubtitleStyleStore subtitleStyleStore, Runnable applied) {
		BottomSheetDialogBuilder builder = BottomSheetDialogBuilder.create(
				activity, activity.getString(R.string.subtitles_appearance_modal_title));

		View custom = builder.inflateCustom(R.layout.dialog_subtitle);
		// Live changes from the picker are discarded. Only Apply saves a style.
		final ColorPicker picker = new ColorPicker(custom, false, style -> ignore(style));
		// The picker opens with the saved style, not the default.
		picker.updateValue(subtitleStyleStore.loadStyle());

		View bottom = builder.inflateBottom(R.layout.dialog_bottom_buttons);

		TextView resetButton = bottom.findViewById(R.id.button_default);
		TextDrawables.setStartDrawable(resetButton, R.drawable.outline_refresh_24, 16f, R.color.list_text_unchecked);
		resetButton.setOnClickListener(v -> onDefaultClick(picker, v));

		bottom.findViewById(R.id.button_apply).setOnClickListener(v -> onApplyClick(subtitleStyleStore, picker, builder, applied, v));

		builder.show();
	}

	private static void ignore(SubtitleStyleStore.SubtitleStyle s) {}

	private static void onDefaultClick(ColorPicker picker, View v) {
		// Reset only changes the picker. Nothing is saved until Apply.
		picker.updateValue(SubtitleStyleStore.SubtitleStyle.defaultStyle());
	}

	private static void onApplyClick(SubtitleStyleStore subtitleStyleStore, ColorPicker picker,
			BottomSheetDialogBuilder builder, Runnable applied, View v) {
		SubtitleStyleStore.SubtitleStyle style = picker.getValue();

		// The style is saved before dismissing, and the callback runs last, so it sees the saved
		// style. A null applied throws only after the style is already stored.
		subtitleStyleStore.storeStyle(style);
		builder.dismiss();

		applied.run();
	}
}
