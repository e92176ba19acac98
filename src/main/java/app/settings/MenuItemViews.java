/*
 * Inflates one menu row per call into a container. Each ProfileSection or SettingsRow value is
 * mapped to a title string and an icon, and the row view is tagged with that enum value. Both
 * mappers go through createItem, which for log-out rows also applies the danger colour to the
 * title and icon tint and hides the arrow. Fragments later look rows up by that tag with
 * findViewWithTag to restore focus, and their focus listeners read it to learn which row is
 * focused. The two small helpers let callers hide the arrow or reveal the subtitle after creation.
 */
package app.settings;

import com.zenledor.android.R;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View construction for the Profile and Settings menus, resolving each
 * section/row to its title + icon and applying the accent
 * (destructive-style) treatment for the log-out row.
 */
abstract class MenuItemViews {

    static View createProfileItem(
            ViewGroup container, ProfileMenu.ProfileSection section) {
        // LOGOUT shares the default branch, so any section without its own case renders as a
        // destructive log-out row.
        switch (section) {
            case HISTORY:
                return createItem(container,
                        R.string.history, R.drawable.ic_history, false, section);
            case DEVICES:
                return createItem(container,
                        R.string.devices, R.drawable.ic_devices,
                        false, section);
            case NOTIFICATIONS:
                return createItem(container,
                        R.string.notifications,
                        R.drawable.ic_notification_bell,
                        false, section);
            case SETTINGS:
                return createItem(container,
                        R.string.settings, R.drawable.ic_settings_nav,
                        false, section);
            case LOGOUT:
            default:
                return createItem(container,
                        R.string.auth_logout, R.drawable.ic_logout,
                        true, section);
        }
    }

    static View createSettingsItem(
            ViewGroup container, ProfileMenu.SettingsRow row) {
        // THEME has no case and would reach the log-out branch. TvSettingsFragment builds the
        // theme row itself and skips this method for THEME.
        switch (row) {
            case SUBTITLE_LANGUAGE:
                return createItem(container,
                        R.string.subtitle_language, R.drawable.ic_language,
                        false, row);
            case REMOTE_GUIDE:
                return createItem(container,
                        R.string.settings_remote_guide,
                        R.drawable.ic_remote, false, row);
            case ABOUT:
                return createItem(container,
                        R.string.about, R.drawable.ic_info, false, row);
            case LOGOUT:
            default:
                return createItem(container,
                        R.string.auth_logout, R.drawable.ic_logout,
                        true, row);
        }
    }

    private static View createItem(ViewGroup container,
                                   int titleRes,
                                   int iconRes,
                                   boolean destructive,
                                   Object tag) {
        // The view is inflated against the container to get its layout params, but it is attached
        // only below, after styling and tagging.
        View item =
                LayoutInflater.from(container.getContext())
                        .inflate(R.layout.item_profile_menu, container, false);
        ImageView icon = item.findViewById(R.id.menu_icon);
        icon.setImageResource(iconRes);
        TextView title = item.findViewById(R.id.menu_title);
        title.setText(titleRes);
        if (destructive) {
            // ContextCompat resolves the colour against the container's context, and
            // ImageViewCompat applies it as the icon tint on every API level.
            int danger =
                    androidx.core.content.
                            ContextCompat.getColor(container
                                    .getContext(), R.color.tv_danger);
            title.setTextColor(danger);
            androidx.core.widget.ImageViewCompat.setImageTintList(icon,
                    ColorStateList.valueOf(danger));
            hideArrow(item);
        }
        // Because the tag is the enum value itself, findViewWithTag(section) or
        // findViewWithTag(row) in the fragments finds this exact row.
        item.setTag(tag);
        container.addView(item);
        return item;
    }

    static void hideArrow(View item) {
        // Used for log-out rows and for rows that open a dialog in place, such as the remote
        // guide.
        item.findViewById(R.id.menu_arrow).setVisibility(View.GONE);
    }

    static TextView showSubtitleView(View item) {
        // Returns the now-visible view so the caller can set its text and update it later, as the
        // settings screen does for the subtitle language and the version.
        TextView subtitle = item.findViewById(R.id.menu_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        return subtitle;
    }
}
