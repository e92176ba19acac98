/*
 * Lists the remote and keyboard actions KeyMapper returns, with NONE meaning no action.
 */
package app.focus;

public enum KeyAction {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    OK,
    BACK,
    PLAY_PAUSE,
    PLAY,
    PAUSE,
    STOP,
    FF,
    REW,
    NEXT,
    PREV,
    MENU,
    NONE
}
