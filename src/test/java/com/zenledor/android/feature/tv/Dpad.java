/*
 * Simulates remote-control keys in Robolectric tests. press() sends a down event to the window's
 * root view; only when nothing consumes it and the key is an arrow does it run a focus search from
 * the focused view, as the view root would. It then sends the up event and idles the main looper.
 * pressUntilFocused repeats press until the target or one of its descendants holds focus. Tests
 * call leaveTouchMode before relying on focus moves.
 */
package com.zenledor.android.feature.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;
import java.time.Duration;

/**
 * A TV remote for tests: out of touch mode, each key goes down the window's views (so the app's own
 * key handling runs), and an arrow they leave unhandled moves focus as the view root does with it.
 */
public final class Dpad {
    /**
     * All members are static; the class is never instantiated.
     */
    private Dpad() {}

    /** Leaves touch mode, as the first key press on a remote does. */
    public static void leaveTouchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        idle();
    }

    /** Presses and releases a key in the window that holds the view. */
    public static void press(View inWindow, int keyCode) {
        View root = inWindow.getRootView();
        // The down event goes to the root, so any key listener or focused view in the window can
        // consume it first.
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        int direction = direction(keyCode);
        // Focus moves only for arrow keys. Center and other keys give direction 0 and get just
        // their down and up events.
        if (!handled && direction != 0) {
            View focused = root.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            // With nothing focused, the root's default focus is restored instead of searching. A
            // search that finds nothing, or finds the same view, leaves focus where it is.
            if (focused == null) root.restoreDefaultFocus();
            else if (next != null && next != focused) next.requestFocus(direction);
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Presses the key until the view holds focus, at most the given times; returns whether it does. */
    public static boolean pressUntilFocused(View target, int keyCode, int times) {
        // hasFocus is also true when a descendant holds focus, so a list or container target is
        // satisfied by any of its children. With times 0, nothing is pressed and the current state
        // is returned.
        for (int i = 0; i < times && !target.hasFocus(); i++) press(target, keyCode);
        return target.hasFocus();
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            // 0 is not a focus direction, which press uses to skip the focus search.
            default: return 0;
        }
    }

    private static void idle() {
        // 300 ms of main-looper time lets posted focus changes, animations and callbacks run after
        // each key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
