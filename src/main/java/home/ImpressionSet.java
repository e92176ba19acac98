/*
 * Immutable row value for RowsAdapter, which matches rows by id and compares title and items to
 * decide redraws.
 */
package home;

import java.util.List;

/** One home row: its section id, its title ("" for none) and its catalog items. */
public final class ImpressionSet {

    public final String id;
    public final String title;
    public final List items;

    public ImpressionSet(String id, String title, List items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }
}
