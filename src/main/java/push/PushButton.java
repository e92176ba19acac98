/*
 * Immutable holder for one push action button. The constructor sets the four strings once and the
 * getters return them; no null or empty checks are made, so the icon and url can come back empty.
 */
package push;

/**
 * One action button of a push message: its label, action key, action icon and action url (the
 * last two may be empty).
 */
public final class PushButton {
    private final String label;
    private final String action;
    private final String actionIcon;
    private final String actionUrl;

    public PushButton(String label, String action, String actionIcon, String actionUrl) {
        this.label = label;
        this.action = action;
        this.actionIcon = actionIcon;
        this.actionUrl = actionUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }

    public String getActionIcon() {
        return actionIcon;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
