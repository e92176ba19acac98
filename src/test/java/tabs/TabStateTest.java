package tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

/** The main screen's back order between tabs. */
public class TabStateTest {

    @Test
    public void backVisitsEachEarlierTabOnceThenLeavesTheExitToTheCaller() {
        TabState tabs = new TabState(Arrays.asList("home", "genres", "archive", "profile"), "home");
        tabs.select("genres");
        tabs.select("archive");
        tabs.select("genres");
        tabs.select("nowhere");
        assertEquals("genres", tabs.current());
        assertEquals("archive", tabs.popBack());
        assertEquals("home", tabs.popBack());
        assertNull(tabs.popBack());

        tabs.restore("profile");
        assertEquals("profile", tabs.current());
        assertEquals("back from a restored tab leads to the start tab", "home", tabs.popBack());
        assertNull(tabs.popBack());
    }
}
