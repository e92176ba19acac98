/*
 * Called per header from a tab fragment. It uses the fragment's context to start the activity and
 * the app container for the device type.
 */
package app.header;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.deeplink.Navigator;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.MainHeader;

import container.AppContainer;

/**
 * Wires a tab's main header: the search button opens search. The phone has no notification
 * screen of its own, so the notification button is hidden.
 */
public final class HeaderHelper {

    private HeaderHelper() {
    }

    public static void attach(Fragment fragment, MainHeader header) {
        // The activity class is looked up at click time, from the device type the container
        // reports then.
        header.setOnSearch(() -> fragment.startActivity(new Intent(fragment.requireContext(),
                Navigator.searchActivityFor(AppContainer.getInstance().getDeviceType()))));
        View notifications = header.findViewById(R.id.mainHeaderNotifications);
        // The null check lets layouts without a notification button use the same helper.
        if (notifications != null) notifications.setVisibility(View.GONE);
    }
}
