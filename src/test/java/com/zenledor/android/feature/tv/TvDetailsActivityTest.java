/*
 * Runs the TV details and links screens under a television UI mode against a backend server
 * started for each test. The tests cover play into the links list and the app's player, link
 * filters, handoffs to the phone, the episodes panel, and a failed load with retry. becomeDevice
 * switches the reported UI mode and rebuilds the app container, so every test starts on a fresh
 * container, and the paid-title test switches to a phone and back to sign both devices in. Screens
 * are reached by reading the intent the shadow recorded and building that activity with
 * Robolectric; focus and key presses go through Dpad.
 */
package com.zenledor.android.feature.tv;

import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.deeplink.ActionRouter;
import app.deeplink.Navigator;
import app.details.DetailActions;
import app.ui.common.FocusOverlay;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import com.zenledor.android.core.push.InboxPollWorker;
import com.zenledor.android.core.push.PushMessagingServiceTest;
import com.zenledor.android.feature.watch.WatchActivity;
import container.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** Title details and links on the TV, and the handoff to the phone where the TV can't go on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvDetailsActivityTest {

    /**
     * Started in setUp after the switch to a television and stopped in tearDown. Tests also change
     * its data through setPaid and addGeneratedTitles.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    private void becomeDevice(int uiModeType) throws Exception {
        // The shadow UiModeManager reports the new mode type before the container is rebuilt, so
        // the rebuilt container is created under that mode.
        shadowOf((android.app.UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(uiModeType);
        // freshContainer replaces the static AppContainer instance, so nothing held by the
        // previous container carries over.
        TvMainActivityTest.freshContainer(app);
    }

    @Before public void setUp() throws Exception {
        becomeDevice(Configuration.UI_MODE_TYPE_TELEVISION);
        server = SignedInBackend.startServer();
    }

    @After public void tearDown() { server.stop(); }

    /** Opens a title as a poster tap on the TV does, and waits for it to load. */
    private TvDetailsActivity openDetails(String type, String id) throws Exception {
        // Navigator starts the details screen from the application context. The shadow application
        // keeps the intent so it can be checked and then built.
        Navigator.openDetails(app, type, id);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TvDetailsActivity.class.getName(), intent.getComponent().getClassName());
        TvDetailsActivity details = Robolectric.buildActivity(TvDetailsActivity.class, intent).setup().get();
        TextView title = details.findViewById(R.id.tv_tv_details_name);
        // The title name filling in, within 15 s, marks the load as done.
        assertTrue(SignedInBackend.await(() -> title.getText().length() > 0, 15_000));
        return details;
    }

    @Test
    public void freeTitlePlaysIntoTheTvLinksScreen() throws Exception {
        SignedInBackend.signIn();
        TvDetailsActivity details = openDetails("movie", "101");
        assertEquals("سفر به شمال", ((TextView) details.findViewById(R.id.tv_tv_details_name)).getText().toString());
        // A loaded title offers no retry; the D-pad starts on its first action, play.
        assertFalse(details.findViewById(R.id.btn_tv_details_play).isShown());
        // Once touch mode is left, focus must reach child 0 of the actions row within 2 s.
        // btn_tv_details_play, checked hidden above, is the button that carries the retry text
        // when a load fails.
        Dpad.leaveTouchMode();
        ViewGroup actions = details.findViewById(R.id.layout_tv_details_actions);
        assertTrue(SignedInBackend.await(() -> actions.getChildAt(0).isFocused(), 2_000));
        // Center goes to whatever holds focus; here that is the play action, which starts the
        // links screen.
        Dpad.press(actions, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(TvLinksActivity.class.getName(), next.getComponent().getClassName());

        TvLinksActivity links = Robolectric.buildActivity(TvLinksActivity.class, next).setup().get();
        RecyclerView list = links.findViewById(R.id.recycler_view_06dd);
        assertTrue("links listed", SignedInBackend.await(() -> list.getChildCount() > 0, 15_000));
        // The list has the room left by the filters and the speed-test panel, and the D-pad starts on a link.
        assertTrue(onScreen(list.getChildAt(0)) && onScreen(links.findViewById(R.id.speed_test_start)));
        // Up to four DOWN presses, until any link (a descendant of the list) holds focus.
        assertTrue("no link took focus", Dpad.pressUntilFocused(list, KeyEvent.KEYCODE_DPAD_DOWN, 4));

        // Playing a link: the TV has only the app's own player, so the row opens it with the link's stream.
        Dpad.press(list, KeyEvent.KEYCODE_DPAD_CENTER);
        // The links activity's shadow records the player intent the focused row starts.
        Intent watch = shadowOf(links).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        WatchActivity player = Robolectric.buildActivity(WatchActivity.class, watch).setup().get();
        // The TV's own player layout stands in for the phone's 220 dp one, and fills the screen.
        View playerView = player.findViewById(R.id.playerView);
        // The player view's background is R.color.screen_background, the TV layout's colour.
        assertEquals(ContextCompat.getColor(app, R.color.screen_background), ((ColorDrawable) playerView.getBackground()).getColor());
        // Filling the screen means the player view is exactly as tall as the decor view.
        assertEquals(player.getWindow().getDecorView().getHeight(), playerView.getHeight());
        androidx.media3.common.MediaItem stream = com.zenledor.android.feature.watch.WatchActivityTest.presenterOf(player).getPlayerEngine().getPlayer().getCurrentMediaItem();
        // The focused row's adapter position indexes visibleLinks, so the expected path comes from
        // the link actually played. For example, position 2 holding link id 57 must give
        // /media/link/57.wav.
        int played = list.getChildAdapterPosition(list.getFocusedChild());
        assertEquals("/media/link/" + links.state().visibleLinks.get(played).link.id + ".wav", stream.localConfiguration.uri.getPath());
    }

    @Test
    public void aLinksFilterListsItsChoicesNarrowsTheLinksAndWhenNoneIsLeftTheScreenClearsTheFilters() throws Exception {
        SignedInBackend.signIn();
        Navigator.openDetails(app, "movie", "101");
        TvDetailsActivity details = Robolectric.buildActivity(TvDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(SignedInBackend.await(() -> ((TextView) details.findViewById(R.id.tv_tv_details_name)).getText().length() > 0, 15_000));
        // onAction(PLAY) opens the links screen directly, without the D-pad.
        details.onAction(DetailActions.DetailAction.PLAY);
        TvLinksActivity links = Robolectric.buildActivity(TvLinksActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        assertTrue(SignedInBackend.await(() -> links.state() != null && !links.state().visibleLinks.isEmpty(), 15_000));
        // all holds the unfiltered count, for the narrowing check and for the restore at the end.
        int all = links.state().visibleLinks.size();

        links.findViewById(2131363418).performClick();
        // The filter's choices open in a FocusOverlay, waited for up to 5 s.
        assertTrue(SignedInBackend.await(() -> FocusOverlay.getCurrent() != null, 5_000));
        View overlay = FocusOverlay.getCurrent().getContentView();
        ViewGroup options = overlay.findViewById(R.id.checkbox_options_container);
        // More than one choice row, with the last one on screen, so the whole choice list fits.
        assertTrue("a row per choice", options.getChildCount() > 1 && onScreen(options.getChildAt(options.getChildCount() - 1)));
        TextView apply = overlay.findViewById(R.id.checkbox_ok);
        assertTrue(onScreen(apply));
        assertEquals(app.getString(R.string.action_apply), apply.getText().toString());
        // The first choice's label is kept to check the banner text later.
        String chosen = ((TextView) options.getChildAt(0).findViewById(R.id.option_label)).getText().toString();
        options.getChildAt(0).performClick();
        apply.performClick();
        // Checking the first choice and applying it must leave fewer links than all.
        assertTrue("the chosen filter narrows the list", SignedInBackend.await(() -> links.state().visibleLinks.size() < all, 5_000));
        // The banner names the chosen choice.
        TextView banner = links.findViewById(R.id.sixth_label);
        // The banner text is R.string.normal__links__filters_active formatted with the chosen
        // label.
        assertTrue(onScreen(banner));
        assertEquals(app.getString(R.string.normal__links__filters_active, chosen), banner.getText().toString());

        // A second filter that no link left passes (the other server): the screen says so, and its action clears the filters.
        links.findViewById(R.id.second_label).performClick();
        ViewGroup servers = FocusOverlay.getCurrent().getContentView().findViewById(R.id.checkbox_options_container);
        // Picking the last server choice on top of the first filter leaves no link.
        servers.getChildAt(servers.getChildCount() - 1).performClick();
        FocusOverlay.getCurrent().getContentView().findViewById(R.id.checkbox_ok).performClick();
        assertTrue(SignedInBackend.await(() -> links.state().visibleLinks.isEmpty(), 5_000));
        TextView clear = links.findViewById(R.id.description_view);
        // With no link left, description_view shows the retry text and already holds focus, so the
        // center key reaches it at once.
        assertTrue(onScreen(clear) && clear.isFocused());
        assertEquals(app.getString(R.string.normal__common__retry), clear.getText().toString());
        Dpad.press(clear, KeyEvent.KEYCODE_DPAD_CENTER);
        // Its action clears every filter, bringing the count back to all.
        assertTrue("filters kept", SignedInBackend.await(() -> links.state().visibleLinks.size() == all, 5_000));
    }

    @Test
    public void actionTheTvLacksOpensTheHandoffInTheTvShell() throws Exception {
        SignedInBackend.signIn();
        // Routing the "sub" action on a TV opens the TV shell with tv_handoff_purpose set to
        // "renew", rather than a screen the TV lacks.
        ActionRouter.route(app, "sub", null, null, null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("renew", next.getStringExtra("tv_handoff_purpose"));
        Robolectric.buildActivity(TvMainActivity.class, next).setup();
        // Building the shell from that intent shows the handoff as a FocusOverlay.
        assertTrue(SignedInBackend.await(() -> FocusOverlay.getCurrent() != null, 5_000));
    }

    @Test
    public void paidTitleHandsOffToThePhoneWhichOpensThePlans() throws Exception {
        // A phone signed in to the same account, so the TV can notify it.
        becomeDevice(Configuration.UI_MODE_TYPE_NORMAL);
        // Each becomeDevice rebuilds the container, so signing in once under normal mode and again
        // under television gives two devices on one account.
        SignedInBackend.signIn();
        becomeDevice(Configuration.UI_MODE_TYPE_TELEVISION);
        SignedInBackend.signIn();

        TvDetailsActivity details = openDetails("movie", "102");
        // PLAY on the paid title 102 opens a handoff overlay instead of the links screen.
        details.onAction(DetailActions.DetailAction.PLAY);
        assertTrue(SignedInBackend.await(() -> FocusOverlay.getCurrent() != null, 5_000));
        View overlay = FocusOverlay.getCurrent().getContentView();
        ImageView qr = overlay.findViewById(R.id.handoff_qr);
        // The QR arrives asynchronously, as a BitmapDrawable on the image view, within 15 s.
        assertTrue("QR shown", SignedInBackend.await(() -> qr.getDrawable() instanceof BitmapDrawable, 15_000));
        TextView message = overlay.findViewById(R.id.handoff_message);
        assertTrue("no words beside the QR", onScreen(message) && message.getText().length() > 0);
        View notify = overlay.findViewById(R.id.handoff_notify_btn);
        assertEquals(View.VISIBLE, notify.getVisibility());
        notify.performClick();
        // The condition is never true, so this only lets a full second pass for the notify request
        // to reach the server; the result is ignored.
        SignedInBackend.await(() -> false, 1_000);

        // The phone's inbox poll shows the TV's request; its action opens the plans.
        becomeDevice(Configuration.UI_MODE_TYPE_NORMAL);
        // Switching back to normal mode rebuilds the container, so phone is a new instance with
        // its own preference store.
        AppContainer phone = AppContainer.getInstance();
        // Before the worker runs, the inbox cursor is set to "0" and the poll setup time to one
        // minute before the server clock (its millis minus 60,000).
        phone.getPreferenceStore().putString("push_inbox_cursor", "0");
        phone.getPreferenceStore().putLong("push_poll_setup_ms", phone.getServerClock().getMillis() - 60_000L);
        PushMessagingServiceTest.runWorker(InboxPollWorker.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = null;
        // Each notification's content intent is read through the shadow PendingIntent, and the
        // last one whose push_action is "go" is kept.
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if ("go".equals(i.getStringExtra("push_action"))) tap = i;
        }
        assertNotNull("the phone is notified", tap);
        // The tapped intent's action, id and url extras are routed as a notification tap would
        // route them, which must open PlansActivity.
        ActionRouter.route(app, tap.getStringExtra("push_action"), tap.getStringExtra("push_action_id"),
                tap.getStringExtra("push_action_url"), null);
        assertEquals("com.zenledor.android.feature.plans.PlansActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodesPanelReadsRightToLeftAndItsEpisodeOpensTheLinksOfThatEpisode() throws Exception {
        // The demo account is made paid on the server before sign-in, and its active status is
        // fetched before the series opens.
        server.setPaid("demo", 30);
        SignedInBackend.signIn();
        boolean[] paid = {false};
        // The callback overrides only onSuccess and sets a one-element array, which the lambda
        // below can read because the array reference never changes.
        AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(new app.network.ApiCallback() {
            @Override public void onSuccess(Object status) { paid[0] = true; }
        });
        assertTrue(SignedInBackend.await(() -> paid[0], 10_000));
        TvDetailsActivity details = openDetails("tvseries", "201");
        details.onAction(DetailActions.DetailAction.EPISODES);
        // The episodes panel is a Dialog, taken as the latest one the shadow recorded.
        android.app.Dialog panel = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ViewGroup seasons = panel.findViewById(R.id.season_tabs);
        RecyclerView episodes = panel.findViewById(R.id.episode_list);
        // Two season tabs and at least two laid-out episodes mean the panel has loaded.
        assertTrue(SignedInBackend.await(() -> seasons.getChildCount() == 2 && episodes.getChildCount() >= 2, 10_000));
        // Right to left, as the screen under it: the first season stands right of the second.
        int[] first = new int[2], second = new int[2];
        // Screen x positions of the first two season tabs are compared below.
        seasons.getChildAt(0).getLocationOnScreen(first);
        seasons.getChildAt(1).getLocationOnScreen(second);
        // Right to left: the first season's left edge lies further right than the second's.
        assertTrue(first[0] > second[0]);
        // A click on the first episode must start the links screen for that episode.
        episodes.getChildAt(0).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(TvLinksActivity.class.getName(), next.getComponent().getClassName());
        TvLinksActivity links = Robolectric.buildActivity(TvLinksActivity.class, next).setup().get();
        TextView title = links.findViewById(R.id.action_view);
        // The title line names the series, the season and the episode's number.
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().getSelectedEpisode() != null, 15_000));
        // The title line is read only once the state has a selected episode, so the text is final;
        // it is R.string.normal__detail__subtitle_with_episode formatted with series, season and
        // number.
        assertEquals(app.getString(R.string.normal__detail__subtitle_with_episode, "شهر مه", "فصل اول", "۱"), title.getText().toString());
    }

    @Test
    public void failedLoadOffersARetryThatTheDpadReachesAndThatLoadsTheTitle() throws Exception {
        SignedInBackend.signIn();
        // A title the stand-in does not have yet: the load fails.
        Navigator.openDetails(app, "movie", "9001");
        // Movie 9001 does not exist on the server yet, so loading its details fails.
        TvDetailsActivity details = Robolectric.buildActivity(TvDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Dpad.leaveTouchMode();
        View failed = details.findViewById(R.id.pb_tv_details_loading);
        // pb_tv_details_loading is the view the test treats as the failure state; its being shown
        // is awaited for up to 15 s.
        assertTrue("no failure shown", SignedInBackend.await(failed::isShown, 15_000));
        TextView retry = details.findViewById(R.id.btn_tv_details_play);
        assertEquals(app.getString(R.string.retry), retry.getText().toString());
        // The retry must already hold focus, so the center key reaches it without any focus move.
        assertTrue(onScreen(retry) && retry.isFocused());
        // Once the title exists, the retry loads it.
        server.addGeneratedTitles(1);
        // One generated title is added before the retry, so the reload finds the movie.
        Dpad.press(retry, KeyEvent.KEYCODE_DPAD_CENTER);
        TextView title = details.findViewById(R.id.tv_tv_details_name);
        assertTrue(SignedInBackend.await(() -> onScreen(title) && title.getText().length() > 0, 15_000));
        // After a successful load, neither the failure view nor the retry stays shown.
        assertFalse(failed.isShown() || retry.isShown());
    }
}
