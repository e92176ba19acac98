/*
 * Drives the support chat under Robolectric against the SignedInBackend rule's server, and checks
 * each outcome through the view model's rows, read by sent(), and through laid-out views. The
 * first test types and sends a text, checks where the newest row sits relative to the input bar,
 * then answers the attach picker with a PNG file URI and waits for the image to reach the server.
 * The second test seeds 35 replies and follows the profile menu's unread badge into the chat. It
 * then checks that opening the chat marks the replies seen, that scrolling to the oldest shown row
 * loads the older page, and that an image draft whose file cannot be read yet fails and is retried
 * by a tap. Every action is followed by SignedInBackend.await polling or main-looper idling,
 * because loads and sends finish asynchronously.
 */
package com.zenledor.android.feature.support;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.MainActivity;
import com.zenledor.android.network.apis.SupportApi;
import container.AppContainer;
import org.robolectric.RuntimeEnvironment;
import androidx.lifecycle.ViewModelProvider;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The support chat, opened from the profile menu while the demo account is signed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportActivityTest {

    /**
     * The rule's server field is seeded directly in the second test, before any activity is built.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void sendsATextAndAPickedImage() throws Exception {
        // setup() takes the activity through its lifecycle to visible, so its views and view model
        // exist before the first check.
        SupportActivity chat = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // ViewModelProvider on the same activity gives the instance scoped to that activity, so
        // the test reads the same state the screen renders.
        SupportViewModel model = new ViewModelProvider(chat).get(SupportViewModel.class);
        // Text is only typed and sent after the state reports initialLoading false, that is, after
        // the thread's first load has completed.
        assertTrue("the thread never loaded", await(() -> !model.getState().getValue().initialLoading));

        ((EditText) chat.findViewById(R.id.message_input)).setText("سلام، فیلم پخش نمی‌شود");
        // sent() counts only rows that carry a server item, so a size of 1 means the typed text
        // came back as a stored message.
        chat.findViewById(R.id.send).performClick();
        assertTrue("the text never reached the server", await(() -> sent(model).size() == 1));
        assertEquals("سلام، فیلم پخش نمی‌شود", sent(model).get(0).text);
        // The newest message stands above the input bar, whose send and attach keep their words.
        RecyclerView messages = chat.findViewById(R.id.messages);
        // A one-element array lets the lambda hand the found row out, because a lambda can only
        // capture effectively final locals.
        View[] shown = new View[1];
        assertTrue("the sent message never showed", await(() -> {
            // Each poll idles the main looper for 20 ms so the list can lay out the new row before
            // it is looked up.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Adapter position 0 is the newest message, since sent() has to reverse the state's
            // rows to get oldest-first order.
            shown[0] = messages.getLayoutManager().findViewByPosition(0);
            TextView text = shown[0] == null ? null : shown[0].findViewById(R.id.text);
            return text != null && text.getText().toString().equals("سلام، فیلم پخش نمی‌شود");
        }));
        View newest = shown[0];
        View bar = chat.findViewById(R.id.bottom_bar);
        int[] newestAt = new int[2], barAt = new int[2];
        newest.getLocationInWindow(newestAt);
        bar.getLocationInWindow(barAt);
        assertTrue(SignedInBackend.onScreen(newest));
        // The row's bottom edge, its top plus its height in window coordinates, must not pass the
        // bar's top. For example, a row at y 1000 with height 80 ends at 1080 and needs a bar top
        // of at least 1080.
        assertTrue("the newest message runs under the input bar", newestAt[1] + newest.getHeight() <= barAt[1]);
        for (int id : new int[]{R.id.send, R.id.attach}) assertTrue(SignedInBackend.onScreen(chat.findViewById(id)));
        assertEquals(chat.getString(R.string.support_send), ((TextView) chat.findViewById(R.id.send)).getText().toString());
        assertEquals(chat.getString(R.string.support_attach), ((TextView) chat.findViewById(R.id.attach)).getText().toString());

        // The PNG is written into the cache directory before the pick, so the file URI is readable
        // as soon as the result arrives.
        File picked = new File(chat.getCacheDir(), "shot.png");
        writePng(picked);
        chat.findViewById(R.id.attach).performClick();
        // The attach click starts the picker for a result; the shadow only records that intent,
        // and the test answers it below.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // RESULT_OK with the file URI as data is delivered to the activity as a content picker's
        // answer.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue("the image never reached the server", await(() -> sent(model).size() == 2));
        // In oldest-first order the second entry is the image message, which must carry an image
        // URL from the server.
        assertNotNull(sent(model).get(1).imageUrl);
    }

    @Test
    public void unreadRepliesBadgeTheMenuUntilSeenOlderPagesLoadAndAFailedImageIsRetried() throws Exception {
        // Thirty-five replies are queued for the demo account before MainActivity starts, so the
        // profile menu can badge them as unread.
        for (int i = 1; i <= 35; i++) backend.server.supportReply("demo", "پاسخ " + i);
        // The open_tab extra set to "profile" starts MainActivity on the profile tab, whose
        // fragment is then found under the tag "profile".
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_tab", "profile")).setup().get();
        View root = main.getSupportFragmentManager().findFragmentByTag("profile").requireView();
        // supportRow is checked for null first because the row may not be laid out yet; the badge
        // must be VISIBLE, not just present.
        assertTrue("no unread badge", await(() -> supportRow(root, main) != null
                && supportRow(root, main).findViewById(R.id.menuBadge).getVisibility() == View.VISIBLE));
        supportRow(root, main).performClick();
        // The shadow records the chat's intent instead of starting it, so the chat is built from
        // that same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), open.getComponent().getClassName());

        SupportActivity chat = Robolectric.buildActivity(SupportActivity.class, open).setup().get();
        SupportViewModel model = new ViewModelProvider(chat).get(SupportViewModel.class);
        // A separate SupportApi from the container's factory reads the unread count straight from
        // the server, independent of the screen.
        SupportApi api = AppContainer.getInstance().getApiClientFactory().createApi(SupportApi.class);
        // Thirty rows, not 35, is the first page. unread() returning -1 on an I/O failure never
        // equals 0, so a failed request just keeps the wait going.
        assertTrue("the replies were never marked seen", await(() -> sent(model).size() == 30 && unread(api) == 0));
        // Scrolling up to the oldest rows shown loads the page before them.
        RecyclerView list = chat.findViewById(R.id.messages);
        // 720 by 1280 px is the configured 360 by 640 dp at xhdpi's factor of 2. Measuring and
        // laying out by hand gives the list real bounds to scroll within.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // The last adapter position is the oldest row because position 0 is the newest. The second
        // layout pass applies the scroll, bringing that row into view and prompting the older
        // page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.layout(0, 0, 720, 1280);
        // 35 is the first page of 30 plus the 5 older replies.
        assertTrue("the older page never loaded", await(() -> sent(model).size() == 35));

        // The picked image can't be read yet: the draft fails, and a tap on it retries once it can.
        File picked = new File(chat.getCacheDir(), "later.png");
        // later.png does not exist yet when its URI is returned, so the image cannot be read and
        // the draft ends as a failed bubble.
        chat.findViewById(R.id.attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue("the draft never failed", await(() -> failedBubble(list) != null));
        // The file is written only now, so the retry's read succeeds.
        writePng(picked);
        failedBubble(list).performClick();
        // 36 is the 35 replies plus the retried image.
        assertTrue("the retry never reached the server", await(() -> sent(model).size() == 36));
    }

    /**
     * Reads the server's unread count synchronously through execute(); -1 stands for a failed
     * request, so callers never mistake it for zero.
     */
    private static int unread(SupportApi api) {
        try {
            return api.status().execute().body().unread;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * Returns the profile menu row titled with R.string.profile_help_support, or null while no
     * such row is laid out.
     */
    private static View supportRow(View root, Activity activity) {
        return findRow(root, activity.getString(R.string.profile_help_support));
    }

    /**
     * Depth-first search: a view with id profileMenuTitle and the given text yields its parent,
     * the whole row. The first match in child order wins, and a view with that id must be a
     * TextView, as the cast requires.
     */
    private static View findRow(View view, String title) {
        if (view.getId() == R.id.profileMenuTitle && ((TextView) view).getText().toString().equals(title)) {
            return (View) view.getParent();
        }
        // The instanceof test is part of the loop condition, so a leaf view ends the loop at once
        // and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findRow(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** The failed draft's bubble, with the list back at its newest end. */
    private static View failedBubble(RecyclerView list) {
        // Scrolling to position 0 and laying out at the fixed 720 by 1280 size brings the newest
        // rows, where the new draft sits, into the children scanned below.
        list.scrollToPosition(0);
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.bubble);
            // The failed draft is taken as the first laid-out bubble with a click listener, which
            // relies on the other bubbles having none.
            if (bubble != null && bubble.hasOnClickListeners()) return bubble;
        }
        return null;
    }

    private static void writePng(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compresses a blank 40 by 30 ARGB_8888 bitmap as PNG, which is enough for a decodable
            // image file; the stream is closed by try-with-resources.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The messages the server holds, oldest first, as the screen's rows show them. */
    static List<com.zenledor.android.network.model.support.SupportItem> sent(SupportViewModel model) {
        // The state's value is read directly, so it must already be set, and every row must be a
        // MessageStore.DisplayRow for the cast below.
        List<com.zenledor.android.network.model.support.SupportItem> items = new ArrayList<>();
        for (Object row : model.getState().getValue().items) {
            MessageStore.DisplayRow r = (MessageStore.DisplayRow) row;
            // Rows with a null item are skipped, and inserting each kept item at index 0 reverses
            // the state's order. For example, state rows [image, text] yield [text, image].
            if (r.item != null) items.add(0, r.item);
        }
        return items;
    }
}
