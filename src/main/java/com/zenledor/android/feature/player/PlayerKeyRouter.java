/*
 * Holds state-free rules for key input in the player. resolveInputMode picks how much input the
 * player takes, and isKeyHandled says whether a key is consumed in that mode. toPlayerAction maps
 * a key to an action depending on whether the control bar is shown and focused.
 */
package com.zenledor.android.feature.player;

import app.focus.KeyAction;

public abstract class PlayerKeyRouter {

    public enum InputMode { PLAYER, MEDIA_ONLY, NONE }
    public enum PlayerAction { SHOW_CONTROLS, SEEK_BACK, SEEK_FORWARD, TOGGLE, PLAY, PAUSE, STOP, NEXT, PREV, NONE }

    public static InputMode resolveInputMode(boolean runtime, boolean adMode, boolean audioMode) {
        // runtime and audioMode take precedence over adMode, so an ad in audio mode still gives
        // NONE.
        return (runtime || audioMode) ? InputMode.NONE
                : adMode ? InputMode.MEDIA_ONLY
                : InputMode.PLAYER;
    }

    public static boolean isKeyHandled(InputMode mode, KeyAction keyAction) {
        switch (mode) {
            case PLAYER:
                // Every key except NONE and BACK is consumed.
                return keyAction != KeyAction.NONE && keyAction != KeyAction.BACK;
            case MEDIA_ONLY:
                return isMediaKey(keyAction);
            default:
                return false;
        }
    }

    public static PlayerAction toPlayerAction(KeyAction keyAction, boolean controlBarFocused, boolean controlBarVisible) {
        switch (keyAction) {
            case PLAY_PAUSE: return PlayerAction.TOGGLE;
            case PLAY: return PlayerAction.PLAY;
            case PAUSE: return PlayerAction.PAUSE;
            case STOP: return PlayerAction.STOP;
            case FF: return PlayerAction.SEEK_FORWARD;
            case REW: return PlayerAction.SEEK_BACK;
            case NEXT: return PlayerAction.NEXT;
            case PREV: return PlayerAction.PREV;
            case OK:
                // With the bar hidden, OK only reveals it. With the bar shown, OK toggles playback
                // only when the bar has focus.
                if (!controlBarVisible) return PlayerAction.SHOW_CONTROLS;
                return controlBarFocused ? PlayerAction.TOGGLE : PlayerAction.NONE;
            case LEFT:
                // Left and right seek while the bar is hidden or focused. They give NONE while it
                // is shown but unfocused.
                return (!controlBarVisible || controlBarFocused) ? PlayerAction.SEEK_BACK : PlayerAction.NONE;
            case RIGHT:
                return (!controlBarVisible || controlBarFocused) ? PlayerAction.SEEK_FORWARD : PlayerAction.NONE;
            case UP:
            case DOWN:
            case MENU:
                return controlBarVisible ? PlayerAction.NONE : PlayerAction.SHOW_CONTROLS;
            default: return PlayerAction.NONE;
        }
    }

    public static boolean isMediaKey(KeyAction keyAction) {
        switch (keyAction) {
            case PLAY_PAUSE: case PLAY: case PAUSE: case STOP:
            case FF: case REW: case NEXT: case PREV:
                return true;
            default: return false;
        }
    }
}
