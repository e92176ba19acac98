/*
 * Fixed pairs of a status icon and a colour resource, one per status level. The two public fields
 * are read directly.
 */
package app.ui2;

import com.zenledor.android.R;

public enum StatusStyle {
    SUCCESS(R.drawable.ic_status_success, R.color.status_success),
    ERROR(R.drawable.ic_status_warning, R.color.status_error),
    WARNING(R.drawable.ic_status_warning, R.color.status_warning),
    INFO(R.drawable.ic_status_info, R.color.accent_0019);

    public final int icon;
    public final int color;

    StatusStyle(int icon, int color) {
        this.icon = icon;
        this.color = color;
    }
}
