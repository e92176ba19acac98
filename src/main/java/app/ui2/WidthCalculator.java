/*
 * Works out a content width in pixels: either a fixed request capped at the screen width, or 45%
 * of the screen clamped between a minimum and a maximum.
 */
package app.ui2;

import com.zenledor.android.R;
import android.content.res.Resources;

public abstract class WidthCalculator {

    public static int computeWidth(Resources res, int screenPx, int minPx, int maxPx, boolean applyDensity) {
        int maxDp = res.getDimensionPixelSize(R.dimen.content_max_width);
        float density = res.getDisplayMetrics().density;
        // A positive value from scaledWidth takes the first branch of clampWidth, so minPx and
        // maxPx only matter when it is zero or less.
        return clampWidth(screenPx, scaledWidth(maxDp, applyDensity, density), minPx, maxPx);
    }

    static int scaledWidth(int dpInPx, boolean applyDensity, float density) {
        // With applyDensity the value is 380 dp turned into pixels, such as 760 at density 2.0,
        // and dpInPx is not used; otherwise dpInPx passes through.
        return applyDensity ? Math.round(density * 380f) : dpInPx;
    }

    public static int clampWidth(int screenPx, int requestedPx, int minPx, int maxPx) {
        if (requestedPx > 0) {
            // Example: a request of 760 on a 720 px screen gives 720.
            return Math.min(requestedPx, screenPx);
        }
        // Example: screen 1000, min 300, max 400 gives 45% as 450, capped to 400, raised to at
        // least 300 and held to the screen, giving 400; maxPx is applied first, so minPx wins when
        // it is larger.
        return Math.min(Math.max(minPx, Math.min(maxPx, (int) (screenPx * 0.45f))), screenPx);
    }
}
