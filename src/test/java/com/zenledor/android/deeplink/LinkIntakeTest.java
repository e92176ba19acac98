/*
 * Hands shared links and shared text to the app the way the system does, and checks what reaches
 * the splash. For each intent, handOver first checks that the manifest resolves it to
 * LoadingScreenActivity. It then runs that activity and returns the intent it forwards to
 * SplashScreenActivity, so the tests can read its extras. Title links arrive as "id" and "vType"
 * extras, and other text arrives as a "search" extra. Pair and handoff links instead leave an
 * entry in PendingPushCache for the splash to act on.
 */
package com.zenledor.android.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.zenledor.android.LoadingScreenActivity;
import com.zenledor.android.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import push.PendingPushCache;

/** Shared links and text as the system hands them to the app: each reaches the splash with what it asks for. */
@RunWith(RobolectricTestRunner.class)
public class LinkIntakeTest {

    private static Intent handOver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving with flags 0 tests the manifest's intent filters, so a missing filter fails
        // here before the activity is built.
        ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(LoadingScreenActivity.class.getName(), handler.activityInfo.name);
        LoadingScreenActivity intake = Robolectric.buildActivity(LoadingScreenActivity.class, intent).setup().get();
        Intent next = shadowOf(intake).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent view(String url) {
        // Adds BROWSABLE as a browser does, so the filter must accept links followed from a web
        // page.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void shareLinkOpensItsTitleAndOtherTextBecomesASearch() {
        Intent title = handOver(view("https://127.0.0.1/share/series/201.html"));
        assertEquals("201", title.getStringExtra("id"));
        assertEquals("tvseries", title.getStringExtra("vType"));

        // The URL here is not a share link, so it is dropped and the runs of spaces collapse,
        // leaving the three words separated by single spaces as the search.
        Intent text = handOver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "ببین http://x.example/a  شهر   مه"));
        assertEquals("ببین شهر مه", text.getStringExtra("search"));
        assertNull(text.getStringExtra("id"));

        // A share link inside otherwise plain text still wins over the search and yields the
        // title.
        Intent sharedTitle = handOver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "این را ببین https://127.0.0.1/share/movie/102.html"));
        assertEquals("102", sharedTitle.getStringExtra("id"));
        assertEquals("movie", sharedTitle.getStringExtra("vType"));
    }

    @Test
    public void pairAndShortLinksWaitForTheSplashAsActionsOtherPagesOpenAsWeb() {
        // A pair link carries no title; its code is queued for the splash under the key "pair_tv".
        Intent pair = handOver(view("https://127.0.0.1/api/v1/tv/pair?code=123456"));
        assertNull(pair.getStringExtra("id"));
        PendingPushCache.PendingPush pending = PendingPushCache.getInstance().take();
        assertEquals("pair_tv", pending.key);
        assertEquals("123456", pending.value);

        // A speedtest handoff queues "go" with its purpose as the value and the "m" parameter kept
        // whole as the payload.
        handOver(view("https://127.0.0.1/handoff?purpose=speedtest&m=m:102"));
        pending = PendingPushCache.getInstance().take();
        assertEquals("go", pending.key);
        assertEquals("speedtest", pending.value);
        assertEquals("m:102", pending.payload);

        // An unknown purpose falls back to opening the link as a web page, and the cache is
        // expected to stay empty.
        Intent web = handOver(view("https://127.0.0.1/handoff?purpose=unknown"));
        assertEquals("web", web.getStringExtra("vType"));
        assertNull(PendingPushCache.getInstance().take());
    }
}
