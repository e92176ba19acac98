/*
 * Decides when a list dialog shows a search field, and filters its items by a substring match on
 * normalized titles.
 */
package ui.dialog;

import app.util.TextNormalizer;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemFilter
{
    public static boolean shouldShowSearch(int itemCount)
    {
        // Search appears only for nine or more items.
        return itemCount > 8;
    }

    public static List filterItems(List items, String query)
    {
        String normalizedQuery = TextNormalizer.normalize(query);
        // An empty normalized query keeps every item, returned as a new list.
        if (normalizedQuery.isEmpty())
        {
            return new ArrayList(items);
        }

        List filtered = new ArrayList();
        for (Object o : items)
        {
            // Every element must be a SearchableListDialog.Item, or the cast throws.
            SearchableListDialog.Item item = (SearchableListDialog.Item) o;
            if (TextNormalizer.normalize(item.title).contains(normalizedQuery))
            {
                filtered.add(item);
            }
        }
        return filtered;
    }
}
