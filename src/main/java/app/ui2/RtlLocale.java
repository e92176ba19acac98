/*
 * Forces right-to-left layout: the base context gets the Farsi locale's layout direction, and the
 * activity's decor view is set to RTL directly.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

public abstract class RtlLocale {

    private static final Locale farsi = new Locale("fa");

    public static Context wrapWithFarsi(Context base) {
        // The configuration starts blank, so only the layout direction is requested on top of the
        // base context's own.
        Configuration config = new Configuration();
        config.fontScale = 0.0f;
        config.setLayoutDirection(farsi);
        return base.createConfigurationContext(config);
    }

    public static void forceRtl(Activity a) {
        // Call after the window exists, as BaseActivity does in onCreate after super.onCreate.
        a.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }
}
