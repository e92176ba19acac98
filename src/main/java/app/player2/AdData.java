/*
 * Immutable ad record whose five values are exposed twice: under the positional names first to
 * fifth and under descriptive names. Each pair is assigned from the same constructor argument. Two
 * checks report whether a link and a button text are present.
 */
package app.player2;

/**
 * Video ad shown before a title: id, video, click-through address, button text and description,
 * kept in the order they travel in a parcel (first to fifth).
 */
public final class AdData {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final String fifth;

    public final String id;
    public final String videoUrl;
    public final String clickUrl;
    /** Text of the click-through button. */
    public final String title;
    public final String description;

    public AdData(String id, String videoUrl, String clickUrl, String title, String description) {
        // The chained assignment gives first and id the same value; the same pattern pairs each of
        // the other four fields.
        this.first = this.id = id;
        this.second = this.videoUrl = videoUrl;
        this.third = this.clickUrl = clickUrl;
        this.fourth = this.title = title;
        this.fifth = this.description = description;
    }

    public boolean hasClickUrl() {
        // A null, empty or whitespace-only address counts as no link.
        return clickUrl != null && !clickUrl.trim().isEmpty();
    }

    /** True when there is a button text to click. */
    public boolean isClickable() {
        return title != null && !title.trim().isEmpty();
    }
}
