package app.links;

/** Where a link is sent to */
public enum ShareTarget {
    /**
     * Renaming a constant changes its name() and valueOf() text.
     */
    APP,
    ADM,
    BROWSER,
    COPY
}
