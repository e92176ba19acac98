/*
 * Lets code inside a tab ask its host screen to switch to another root tab by its key.
 */
package poster;

/** A screen that holds the root tabs and can switch to one by its key. */
public interface PosterNavigator {

    void navigateTo(String tab);
}
