/*
 * Translates Android key events into KeyAction values in three steps. mapKeyEvent turns a null
 * event into NONE, mapKeyAction turns anything other than ACTION_DOWN into NONE, and
 * keyCodeToAction maps the key code itself. As a result, pressing a key yields its action while
 * releasing it yields NONE.
 */
package app.focus;

import android.view.KeyEvent;

public abstract class KeyMapper {

    public static KeyAction keyCodeToAction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return KeyAction.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KeyAction.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KeyAction.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KeyAction.RIGHT;
            // The D-pad center, both Enter keys and the gamepad A button all map to OK.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                return KeyAction.OK;
            case KeyEvent.KEYCODE_BACK:
                return KeyAction.BACK;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return KeyAction.PLAY_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return KeyAction.PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return KeyAction.PAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return KeyAction.STOP;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return KeyAction.FF;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return KeyAction.REW;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return KeyAction.NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return KeyAction.PREV;
            case KeyEvent.KEYCODE_MENU:
                return KeyAction.MENU;
            // Any unlisted code gives NONE, so NONE covers both unmapped keys and non-down events.
            default:
                return KeyAction.NONE;
        }
    }

    // Only key-down events produce an action
    static KeyAction mapKeyAction(int event, int keyCode) {
        if (event != KeyEvent.ACTION_DOWN) {
            return KeyAction.NONE;
        }

        return keyCodeToAction(keyCode);
    }

    public static KeyAction mapKeyEvent(KeyEvent event) {
        if (event == null) return KeyAction.NONE;
        return mapKeyAction(event.getAction(), event.getKeyCode());
    }
}
