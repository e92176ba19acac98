/*
 * Test helper that taps words the way a user would. tap(View, int) resolves the string and
 * searches root depth-first with find for a shown TextView of exactly that text. tap(View, String)
 * then checks the text, idles the main looper so a just-shown window is laid out, and checks the
 * label is on screen. It then climbs to the nearest clickable ancestor and clicks it, failing the
 * test when nothing takes the tap.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A user's tap on words: the finger lands on the words, and the nearest clickable view that holds them takes the tap. */
public final class Taps {

    private Taps() {}

    /** Asserts that the label says the text and is on screen, then taps it; fails when the tap reaches no listener. */
    public static void tap(View label, String text) {
        assertNotNull("no view for «" + text + "»", label);
        assertEquals(text, ((TextView) label).getText().toString());
        // A window shown a moment ago is laid out on the main looper's next pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("«" + text + "» is not on screen", SignedInBackend.onScreen(label));
        View target = label;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        // performClick returns false when the view has no click listener, which is what makes a
        // dead tap fail here.
        assertTrue("the tap on «" + text + "» did nothing", target.performClick());
    }

    /** Taps the shown words with this exact text under root. */
    public static void tap(View root, int textRes) {
        String text = root.getResources().getString(textRes);
        tap(find(root, text), text);
    }

    /** The shown TextView under root whose text is exactly this, or null. */
    public static TextView find(View root, String text) {
        // A hidden or gone view hides its whole subtree, so nothing under it can be found.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            // The search is depth-first in child order, so the first matching TextView wins when
            // the same text appears twice.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
