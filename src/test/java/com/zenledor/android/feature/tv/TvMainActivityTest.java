/*
 * Exercises the TV shell under a television UI mode. setUp rebuilds the app container under that
 * mode, starts the backend server and signs in, and each test builds TvMainActivity, often on a
 * tab named by the tv_tab extra. launch opens a tab, dismisses the first-run guide and leaves
 * touch mode; enterContent then moves focus from the side menu into the tab, where Dpad presses
 * walk to rows, chips and buttons and the center key acts. Tabs are fragments found under tags
 * equal to their keys, menu rows are found by their NavItems labels, and overlays through
 * FocusOverlay.getCurrent or the shadow's latest dialog. Checks cover layout, focus, started
 * intents and stored state such as the session and watch rows.
 */
package com.zenledor.android.feature.tv;

import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.common.FocusOverlay;
import com.zenledor.android.R;
import android.view.View;
import androidx.fragment.app.Fragment;
import app.deeplink.Navigator;
import app.settings.DevicesFragment;
import app.settings.InboxFragment;
import app.settings.ProfileFragment;
import app.settings.TvSettingsFragment;
import app.tvgrid.TvGridFragment;
import app.ui.common.MenuItem;
import app.ui.common.NavItems;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.feature.tv.search.TvSearchFragment;
import container.AppContainer;
import entitlements.DeviceType;
import home.HomeFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** The TV shell on a television (UI mode as the system reports it): menu, first-run guide and every tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvMainActivityTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A TV starts its own process: the container is built for this device, not kept from an earlier test's phone. */
    static void freshContainer(Application app) throws Exception {
        // Clears AppContainer's static field named instance by reflection, then init(app) builds a
        // new container under the current UI mode. The field must exist and be static, since set
        // is given a null target; TvDetailsActivityTest relies on this same reset.
        java.lang.reflect.Field instance = AppContainer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppContainer.init(app);
    }

    /**
     * The order matters: the UI mode is set first so the fresh container sees a television, then
     * the server starts and the session signs in against it.
     */
    @Before public void setUp() throws Exception {
        // The system's UI mode service reports a television, as on an Android TV.
        shadowOf((android.app.UiModeManager) app.getSystemService(android.content.Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        freshContainer(app);
        server = SignedInBackend.startServer();
        SignedInBackend.signIn();
    }

    @After public void tearDown() { server.stop(); }

    @Test
    public void splashTargetOnATvShowsTheGuideThenEachTabFromTheMenu() throws Exception {
        // The rebuilt container reports DeviceType.TV, and Navigator maps that type to
        // TvMainActivity.
        assertEquals(DeviceType.TV, AppContainer.getInstance().getDeviceType());
        Class<?> main = Navigator.mainActivityFor(AppContainer.getInstance().getDeviceType());
        assertEquals(TvMainActivity.class, main);
        Intent fromSplash = new Intent(app, main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, fromSplash).setup().get();
        // The condition is never true, so await just lets 300 ms pass for the first-run guide
        // dialog to show.
        SignedInBackend.await(() -> false, 300);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertNotNull("first run shows the guide", guide);
        // Its three cards stand side by side, and its button has words and the focus; the center key closes it.
        ViewGroup cards = guide.findViewById(R.id.tv_guide_layout);
        // The guide holds exactly three cards.
        assertEquals(3, cards.getChildCount());
        // Cards 0 and 2 share a top edge, so all three sit in one row, and the last card is fully
        // on screen.
        assertTrue(cards.getChildAt(0).getTop() == cards.getChildAt(2).getTop() && onScreen(cards.getChildAt(2)));
        TextView cta = guide.findViewById(R.id.tv_guide_cta);
        assertEquals(app.getString(R.string.tv_guide_cta), cta.getText().toString());
        // The guide button can only be seen holding focus once touch mode is left.
        Dpad.leaveTouchMode();
        assertTrue(cta.isFocused());
        Dpad.press(cta, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(guide.isShowing());

        // Each pair maps a menu key to the fragment class expected under the tag of that same key;
        // several keys share TvGridFragment.
        Object[][] tabs = {
                {"search", TvSearchFragment.class}, {"home", HomeFragment.class}, {"movies", TvGridFragment.class},
                {"series", TvGridFragment.class}, {"genres", TvGridFragment.class}, {"favorites", TvGridFragment.class},
                {"settings", TvSettingsFragment.class}, {"profile", ProfileFragment.class}};
        // Failures are collected rather than asserted one by one, so a single run names every tab
        // that did not show.
        List<String> wrong = new ArrayList<>();
        View menu = tv.findViewById(com.zenledor.android.R.id.menu_view);
        for (Object[] tab : tabs) {
            row(menu, (String) tab[0]).performClick();
            // 400 ms for the fragment transaction to complete.
            SignedInBackend.await(() -> false, 400);
            Fragment shown = tv.getSupportFragmentManager().findFragmentByTag((String) tab[0]);
            // A tab counts as wrong if the fragment under its tag is missing or of another class,
            // hidden, or without a view. isInstance is false for null, so a missing fragment never
            // reaches the later calls.
            if (!((Class<?>) tab[1]).isInstance(shown) || !shown.isVisible() || shown.getView() == null) wrong.add((String) tab[0]);
        }
        // History, devices and notifications open from the profile tab.
        Object[][] subTabs = {{"history", TvGridFragment.class}, {"devices", DevicesFragment.class}, {"notifications", InboxFragment.class}};
        // These keys go to onQueryChanged instead of a menu row, and their check leaves out the
        // view test.
        for (Object[] tab : subTabs) {
            tv.onQueryChanged((String) tab[0]);
            SignedInBackend.await(() -> false, 400);
            Fragment shown = tv.getSupportFragmentManager().findFragmentByTag((String) tab[0]);
            if (!((Class<?>) tab[1]).isInstance(shown) || !shown.isVisible()) wrong.add((String) tab[0]);
        }
        assertTrue("tabs not shown: " + wrong, wrong.isEmpty());
        // The notifications tab lists the stand-in's inbox.
        androidx.recyclerview.widget.RecyclerView inbox = (androidx.recyclerview.widget.RecyclerView)
                findFirst(tv.getSupportFragmentManager().findFragmentByTag("notifications").requireView(),
                        androidx.recyclerview.widget.RecyclerView.class);
        // The inbox is the first RecyclerView in the notifications fragment; up to 10 s for at
        // least two items.
        assertTrue(SignedInBackend.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getItemCount() >= 2, 10_000));
        // The focus is in the inbox (where the tab puts it, or where BACK from the open menu hands it back);
        // BACK from there returns to the profile tab the sub-tab was opened from.
        if (((TvMenuView) menu).isExpanded()) tv.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(SignedInBackend.await(inbox::hasFocus, 3_000));
        // A second BACK leaves the sub-tab for the profile tab it was opened from.
        tv.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tv.getSupportFragmentManager().findFragmentByTag("profile").isVisible());
    }

    @Test
    public void dpadMovesFocusDownTheMenuWhichGrowsTheFocusedRowAndExpands() throws Exception {
        // No tv_tab extra is given, so the shell opens on its default tab; the guide dialog is
        // dismissed at once.
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, new Intent(app, TvMainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        TvMenuView menu = tv.findViewById(com.zenledor.android.R.id.menu_view);
        View home = row(menu, "home"), movies = row(menu, "movies");
        // Once loaded, the home tab moves the focus to its first card; the menu is entered after that.
        RecyclerView rows = content(tv, "home").findViewById(R.id.rv_list_category);
        // The home tab moves focus to its first card once loaded, so the menu row is focused only
        // after the rows appear and 300 more ms pass. Requested earlier, the menu's focus would be
        // taken back by that move.
        assertTrue(SignedInBackend.await(() -> rows.getChildCount() > 0, 10_000));
        SignedInBackend.await(() -> false, 300);
        home.requestFocus();
        SignedInBackend.await(() -> false, 300);
        // D-pad down as the view root handles it: a focus search from the focused view, then focus there.
        home.focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN);
        // 500 ms for the scale and expand changes to finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue("focus moved down to movies", movies.isFocused());
        assertTrue(menu.isExpanded());
        // The focused row grows to 1.08 times its size (within 0.01), while the row that lost
        // focus is back at 1.
        assertEquals(1.08f, movies.getScaleX(), 0.01f);
        assertEquals(1f, home.getScaleX(), 0.01f);
        // Up from the first row stays in the menu.
        View search = row(menu, "search");
        search.requestFocus();
        // A focus search up from the first row returns that row itself, so focus stays in the
        // menu.
        assertEquals(search, search.focusSearch(View.FOCUS_UP));
    }

    @Test
    public void settingsLogoutEndsTheSessionClearsWhatItKeptAndRestartsAtTheSplash() throws Exception {
        // The token is kept before logout so the server session can be probed with it afterwards.
        app.session.SessionManager session = AppContainer.getInstance().getAuthStore();
        String token = session.get();
        server.setPaid("demo", 30);
        boolean[] paid = {false};
        AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(new app.network.ApiCallback() {
            @Override public void onSuccess(Object status) { paid[0] = true; }
        });
        // The wait ends only when the fetched status has marked the session subscribed, so logout
        // has a subscription to clear.
        assertTrue(SignedInBackend.await(() -> paid[0] && session.isSubscribed(), 15_000));
        app.watch.WatchSyncStore watch = AppContainer.getInstance().getWatchSyncStore();
        // A progress record for movie 101 gives logout a continue-watching row to clear.
        watch.saveProgress(new watch.StreamKey("movie", "101", 0),
                new app.watch.WatchSyncStore.ProgressRecord("Journey North", null, null, null, 0, 0, 0, 0), 600_000, 5_400_000);
        // The saved row is awaited through rowsOf, which reads off the main thread.
        assertTrue(SignedInBackend.await(() -> !rowsOf(watch).isEmpty(), 5_000));

        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class,
                new Intent(app, TvMainActivity.class).putExtra("tv_tab", "settings")).setup().get();
        // The settings tab's rows are read from its settings_container.
        android.view.ViewGroup rows = tv.getSupportFragmentManager().findFragmentByTag("settings").requireView()
                .findViewById(com.zenledor.android.R.id.settings_container);
        rows.getChildAt(rows.getChildCount() - 1).performClick(); // the log-out row comes last
        // The confirm dialog is the latest one the shadow recorded; its confirm button performs
        // the logout.
        ShadowDialog.getLatestDialog().findViewById(com.zenledor.android.R.id.confirm).performClick();

        // Checked right after the click with no wait: login state, token and subscription must
        // already be cleared.
        assertTrue(!session.isLoggedIn() && session.get() == null && !session.isSubscribed());
        assertTrue("continue watching kept", SignedInBackend.await(() -> rowsOf(watch).isEmpty(), 5_000));
        // The shell starts SplashScreenActivity and finishes itself.
        Intent next = shadowOf(tv).getNextStartedActivity();
        assertEquals(com.zenledor.android.SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tv.isFinishing());
        // The server call went out with the old token: that session no longer answers.
        assertTrue("server session not ended", SignedInBackend.await(() -> revoked(token), 10_000));
    }

    /** The watch rows, read off the main thread as Room asks. */
    private static List<?> rowsOf(app.watch.WatchSyncStore watch) {
        // supplyAsync runs getItems on the common pool, off the main thread as Room requires for
        // queries by default, and join blocks until the list is ready.
        return java.util.concurrent.CompletableFuture.supplyAsync(watch::getItems).join();
    }

    private boolean revoked(String token) {
        try {
            // Requests the config endpoint with the old token in X-Session-Token. getInputStream
            // throws IOException on an error status, which counts as not revoked, so true comes
            // only from a successful body containing session_revoked.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "api/v1/config").openConnection();
            c.setRequestProperty("X-Session-Token", token);
            try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes()).contains("session_revoked"); }
        } catch (java.io.IOException e) { return false; }
    }

    private static View findFirst(View root, Class<?> type) {
        // Pre-order depth-first search: the root itself is tested before its children, and the
        // first match in child order wins.
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findFirst(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View row(View menu, String key) {
        // Looks the key up in NavItems.ITEMS for its label, then finds menu views whose content
        // description is that label. An unknown key throws AssertionError, and a label with no
        // matching view makes get(0) throw.
        for (Object o : NavItems.ITEMS) {
            MenuItem item = (MenuItem) o;
            if (!item.key.equals(key)) continue;
            ArrayList<View> rows = new ArrayList<>();
            menu.findViewsWithText(rows, app.getString(item.labelRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return rows.get(0);
        }
        throw new AssertionError(key);
    }

    @Test
    public void searchTabTakesTheSpokenPhraseAndShowsItsResults() throws Exception {
        // The TV's speech recognizer, as the system offers one.
        android.content.ComponentName recognizer = new android.content.ComponentName(
                "com.google.android.katniss", "com.google.android.katniss.VoiceActivity");
        // An activity handling ACTION_RECOGNIZE_SPEECH is registered with the shadow package
        // manager so that a recognizer resolves; the voice button is then expected to be visible.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer,
                new android.content.IntentFilter(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        // The tv_tab extra opens the shell straight on the search tab.
        Intent intent = new Intent(app, TvMainActivity.class).putExtra("tv_tab", "search");
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        TvSearchFragment search = (TvSearchFragment) tv.getSupportFragmentManager().findFragmentByTag("search");
        View voice = search.requireView().findViewById(com.zenledor.android.R.id.tvSearchVoiceButton);
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertEquals(app.getString(R.string.tv_voice_search), ((TextView) voice).getText().toString());
        voice.performClick();
        // The voice click starts the recognizer for a result; the shadow records it, and the test
        // answers it with EXTRA_RESULTS.
        Intent asked = shadowOf(tv).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The phrase goes in an ArrayList because putStringArrayListExtra takes that type.
        ArrayList<String> heard = new ArrayList<>(List.of("شهر مه"));
        shadowOf(tv).receiveResult(asked, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        android.widget.EditText field = search.requireView().findViewById(com.zenledor.android.R.id.tvSearchField);
        // The recognized phrase lands in the search field.
        assertEquals("شهر مه", field.getText().toString());

        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue("results grid", SignedInBackend.await(() -> {
            // Results appear in a child fragment tagged tv_search_results. The poll fails until
            // that fragment exists, has a view, and its grid adapter holds at least one item.
            Fragment grid = search.getChildFragmentManager().findFragmentByTag("tv_search_results");
            if (grid == null || grid.getView() == null) return false;
            androidx.recyclerview.widget.RecyclerView list = grid.requireView().findViewById(com.zenledor.android.R.id.tvGridRecycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 15_000));
    }

    /** Opens the TV shell on a tab and closes the first-run guide, out of touch mode as with a remote. */
    private TvMainActivity launch(String tab) {
        // Opens the shell on the tab given in the tv_tab extra.
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class,
                new Intent(app, TvMainActivity.class).putExtra("tv_tab", tab)).setup().get();
        // The first-run guide is taken as the latest dialog and dismissed, so it does not hold
        // focus.
        ShadowDialog.getLatestDialog().dismiss();
        // Focus is driven afterwards through Dpad, so touch mode is left as a remote's first key
        // would leave it.
        Dpad.leaveTouchMode();
        return tv;
    }

    private View content(TvMainActivity tv, String tab) {
        // requireView throws if the tab's fragment has no view, and a tag with no fragment ends in
        // a NullPointerException.
        return tv.getSupportFragmentManager().findFragmentByTag(tab).requireView();
    }

    /** Moves from the side menu into the screen beside it (on the left, right to left). */
    private static void enterContent(TvMainActivity tv) {
        View menu = tv.findViewById(R.id.menu_view);
        ((TvMenuView) menu).requestSelectedFocus();
        // requestSelectedFocus first puts focus on the menu's selected row. The layout runs right
        // to left, so the screen lies LEFT of the menu and one LEFT press must move focus out of
        // it.
        Dpad.press(menu, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse("focus stayed in the menu", menu.hasFocus());
    }

    @Test
    public void settingsChipsAndRowsAreReachedByTheDpadAndAboutOpensWithItsActions() throws Exception {
        TvMainActivity tv = launch("settings");
        enterContent(tv);
        ViewGroup chips = content(tv, "settings").findViewById(R.id.settings_theme_options);
        // Up to six UP presses, until one of the theme chips holds focus.
        assertTrue("theme chips not reached", Dpad.pressUntilFocused(chips, KeyEvent.KEYCODE_DPAD_UP, 6));
        // Every chip is on screen and the D-pad walks along them; the center key picks one.
        for (int i = 0; i < chips.getChildCount(); i++) assertTrue(onScreen(chips.getChildAt(i)));
        // RIGHT walks toward chip 0; in right-to-left order each LEFT press then moves to the next
        // index, 0 to 1 and then 1 to 2.
        assertTrue(Dpad.pressUntilFocused(chips.getChildAt(0), KeyEvent.KEYCODE_DPAD_RIGHT, 3));
        Dpad.press(chips, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(chips.getChildAt(1).isFocused());
        Dpad.press(chips, KeyEvent.KEYCODE_DPAD_LEFT);
        View focusedChip = chips.getChildAt(2);
        assertTrue(focusedChip.isFocused());
        Dpad.press(chips, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center on the focused chip selects it.
        assertTrue(focusedChip.isSelected());

        View about = rowTitled(content(tv, "settings").findViewById(R.id.settings_container), R.string.about);
        // Up to six DOWN presses to reach the About row, whose center key opens a FocusOverlay.
        assertTrue("about row not reached", Dpad.pressUntilFocused(about, KeyEvent.KEYCODE_DPAD_DOWN, 6));
        Dpad.press(about, KeyEvent.KEYCODE_DPAD_CENTER);
        View panel = FocusOverlay.getCurrent().getContentView();
        TextView check = panel.findViewById(R.id.action_check_updates), close = panel.findViewById(R.id.action_close);
        assertEquals(app.getString(R.string.tv_about_check_updates), check.getText().toString());
        assertEquals(app.getString(R.string.close), close.getText().toString());
        assertTrue(onScreen(check) && onScreen(close));
        // close sits beside check, so either direction may reach it; two presses each way.
        assertTrue(Dpad.pressUntilFocused(close, KeyEvent.KEYCODE_DPAD_LEFT, 2) || Dpad.pressUntilFocused(close, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
        Dpad.press(close, KeyEvent.KEYCODE_DPAD_CENTER);
        // Closing the About overlay leaves no current FocusOverlay.
        assertNull(FocusOverlay.getCurrent());
    }

    /** The menu row (item_profile_menu) of a settings or profile list that carries the title. */
    private View rowTitled(ViewGroup rows, int titleRes) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a menu_title view are skipped; contentEquals compares the string with
            // the view's CharSequence, styled or not.
            TextView title = rows.getChildAt(i).findViewById(R.id.menu_title);
            if (title != null && app.getString(titleRes).contentEquals(title.getText())) return rows.getChildAt(i);
        }
        // A missing title fails the test with the string it looked for.
        throw new AssertionError("no row " + app.getString(titleRes));
    }

    @Test
    public void profileScrollsToEveryActionKeepsTheSubscriptionViewsInTheirPanelsAndTheDpadReachesTheRenewal() throws Exception {
        TvMainActivity tv = launch("profile");
        View profile = content(tv, "profile");
        // No subscription: the empty panel, and no days-left count beside it.
        assertTrue(SignedInBackend.await(() -> profile.findViewById(R.id.empty_subscription_panel).isShown(), 5_000));
        // The account has no subscription here, so the empty panel is awaited above and the days
        // label stays hidden.
        assertFalse(profile.findViewById(R.id.sub_days_label).isShown());
        assertEquals(app.getString(R.string.profile_subscription_empty_title),
                ((TextView) profile.findViewById(R.id.sub_plan_title)).getText().toString());
        // Each of these views must have text and a laid-out height above zero.
        for (int id : new int[]{R.id.profile_entry, R.id.subscribe_action, R.id.version_label}) {
            TextView view = profile.findViewById(id);
            assertTrue(view.getText().length() > 0 && view.getHeight() > 0);
        }
        // The D-pad walks down to log-out, the last row, which scrolls into view.
        enterContent(tv);
        // The log-out row is found by its R.string.auth_logout title in profile_menu_container.
        View logout = rowTitled(profile.findViewById(R.id.profile_menu_container), R.string.auth_logout);
        // At most eight DOWN presses reach log-out, the last row; the focused row scrolls into
        // view, so onScreen holds.
        assertTrue("log-out not reached", Dpad.pressUntilFocused(logout, KeyEvent.KEYCODE_DPAD_DOWN, 8));
        assertTrue(onScreen(logout));
        // Up again to the subscribe action, whose center key opens the renewal handoff.
        View subscribe = profile.findViewById(R.id.subscribe_action);
        // If UP does not reach the subscribe action, up to two LEFT presses are tried as well.
        assertTrue("subscribe not reached", Dpad.pressUntilFocused(subscribe, KeyEvent.KEYCODE_DPAD_UP, 8)
                || Dpad.pressUntilFocused(subscribe, KeyEvent.KEYCODE_DPAD_LEFT, 2));
        assertTrue(onScreen(subscribe));
        Dpad.press(subscribe, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center on subscribe must open a FocusOverlay that carries a QR view.
        assertTrue("no renewal handoff", SignedInBackend.await(() -> FocusOverlay.getCurrent() != null
                && FocusOverlay.getCurrent().getContentView().findViewById(R.id.handoff_qr) != null, 5_000));
    }

    @Test
    public void paidProfileShowsTheRingPanelWithItsDaysLeftAndItsAccountButtonOpensTheTvSignIn() throws Exception {
        // setPaid is called before launch, so the profile loads a paid status and shows the active
        // panel with its days left.
        server.setPaid("demo", 30);
        TvMainActivity tv = launch("profile");
        View profile = content(tv, "profile");
        assertTrue(SignedInBackend.await(() -> profile.findViewById(R.id.active_subscription_panel).isShown(), 10_000));
        assertTrue(onScreen(profile.findViewById(R.id.sub_days_label)) && onScreen(profile.findViewById(R.id.sub_days)));
        assertFalse(profile.findViewById(R.id.empty_subscription_panel).isShown());
        // The account button says what it opens: the TV's sign-in, which comes back to the profile.
        TextView entry = profile.findViewById(R.id.profile_entry);
        // The account button reads R.string.tv_profile_sign_in_other.
        assertEquals(app.getString(R.string.tv_profile_sign_in_other), entry.getText().toString());
        entry.performClick();
        // The click starts PairLoginActivity, which the activity's shadow records.
        Intent signIn = shadowOf(tv).getNextStartedActivity();
        assertEquals(com.zenledor.android.feature.tv.login.PairLoginActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void notificationRowsAreReachedByTheDpadAndTheCenterKeyOpensTheirTitle() throws Exception {
        TvMainActivity tv = launch("notifications");
        RecyclerView inbox = content(tv, "notifications").findViewById(R.id.recycler_view_06ed);
        // At least three inbox rows must be laid out before focus enters the content.
        assertTrue(SignedInBackend.await(() -> inbox.getChildCount() >= 3, 10_000));
        enterContent(tv);
        // enterContent itself must leave focus on a row; nothing else is pressed before this.
        View row = inbox.getFocusedChild();
        assertNotNull("no message row took focus", row);
        assertTrue(onScreen(row) && row.isFocused());
        Dpad.press(row, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The center key starts TvDetailsActivity from the application context, and the id extra
        // must be 201 or 102, whichever message row held focus.
        assertEquals(TvDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The stand-in's messages open the series 201 (newest) and the movie 102.
        assertTrue(List.of("201", "102").contains(opened.getStringExtra("id")));
    }

    @Test
    public void gridChipsSayWhatTheyDoAndItsPostersStandSideBySideAndOpenWithTheCenterKey() throws Exception {
        TvMainActivity tv = launch("movies");
        View movies = content(tv, "movies");
        RecyclerView grid = movies.findViewById(R.id.tvGridRecycler);
        assertTrue(SignedInBackend.await(() -> grid.getChildCount() >= 2, 10_000));
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        // Equal tops with different right edges mean the first two posters share a row.
        assertTrue(onScreen(first) && onScreen(second) && first.getTop() == second.getTop() && first.getRight() != second.getRight());
        ViewGroup chips = movies.findViewById(R.id.tvGridFilterContainer);
        assertEquals(app.getString(R.string.tv_title_filter), ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.tv_filter_label), ((TextView) chips.getChildAt(1)).getText().toString());
        // Chip 0's right edge lies right of chip 1's, so the chips run right to left.
        assertTrue(onScreen(chips.getChildAt(1)) && chips.getChildAt(0).getRight() > chips.getChildAt(1).getRight());
        // The D-pad reaches the chips above the grid and comes back down to a poster.
        enterContent(tv);
        // UP reaches the chip row within three presses, and DOWN comes back to a poster within
        // two.
        assertTrue(Dpad.pressUntilFocused(chips, KeyEvent.KEYCODE_DPAD_UP, 3));
        assertTrue(Dpad.pressUntilFocused(grid, KeyEvent.KEYCODE_DPAD_DOWN, 2));
        Dpad.press(grid, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvDetailsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeRowsHoldSeveralPostersAndTheCenterKeyOpensTheFocusedOne() throws Exception {
        TvMainActivity tv = launch("home");
        RecyclerView rows = content(tv, "home").findViewById(R.id.rv_list_category);
        // Waits for the first category and for at least two posters inside its nested row_list.
        assertTrue(SignedInBackend.await(() -> rows.getChildCount() > 0
                && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.row_list)).getChildCount() >= 2, 10_000));
        RecyclerView row = rows.getChildAt(0).findViewById(R.id.row_list);
        // The retry button belongs to the failed state only.
        assertFalse(content(tv, "home").findViewById(R.id.btn_retry_reconnect_home).isShown());
        // Two cards of the first row stand side by side on screen, each with its own title, whole under the hero.
        View a = row.getChildAt(0), b = row.getChildAt(1);
        // Equal tops mean the two cards stand side by side.
        assertTrue(onScreen(a) && onScreen(b) && a.getTop() == b.getTop());
        TextView titleA = a.findViewById(R.id.title), titleB = b.findViewById(R.id.title);
        assertFalse(titleA.getText().toString().equals(titleB.getText().toString()));
        android.graphics.Rect seen = new android.graphics.Rect();
        // getGlobalVisibleRect returning true with a visible height equal to the full height means
        // the title is not clipped.
        assertTrue(titleA.getGlobalVisibleRect(seen) && seen.height() == titleA.getHeight());
        enterContent(tv);
        // Up to four UP presses from the content, until a poster in the first row holds focus.
        assertTrue("no poster of the first row took focus", Dpad.pressUntilFocused(row, KeyEvent.KEYCODE_DPAD_UP, 4));
        View focused = row.getFocusedChild();
        // LEFT must move along the row: focus stays inside it, on a child other than the one
        // pressed from.
        Dpad.press(focused, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("focus did not move along the row", row.hasFocus() && row.getFocusedChild() != focused);
        Dpad.press(row, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvDetailsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyChipAsksThenClearsTheWatchHistory() throws Exception {
        app.watch.WatchSyncStore watch = AppContainer.getInstance().getWatchSyncStore();
        // One saved progress record should give exactly one history poster.
        watch.saveProgress(new watch.StreamKey("movie", "101", 0),
                new app.watch.WatchSyncStore.ProgressRecord("Journey North", null, null, null, 0, 0, 0, 0), 600_000, 5_400_000);
        TvMainActivity tv = launch("history");
        RecyclerView grid = content(tv, "history").findViewById(R.id.tvGridRecycler);
        assertTrue(SignedInBackend.await(() -> grid.getChildCount() == 1, 10_000));
        // The history tab's first filter chip is the clear-history chip.
        TextView chip = (TextView) ((ViewGroup) content(tv, "history").findViewById(R.id.tvGridFilterContainer)).getChildAt(0);
        assertEquals(app.getString(R.string.history_chip), chip.getText().toString());
        enterContent(tv);
        assertTrue("chip not reached", Dpad.pressUntilFocused(chip, KeyEvent.KEYCODE_DPAD_UP, 3));
        Dpad.press(chip, KeyEvent.KEYCODE_DPAD_CENTER);
        // The question, and its confirm button (reached from cancel, which holds the focus) clears.
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's texts are R.string.watch_history_error and R.string.tv_button_retry, as the
        // code names them.
        assertEquals(app.getString(R.string.watch_history_error), ((TextView) ask.findViewById(R.id.is_sub_title)).getText().toString());
        assertEquals(app.getString(R.string.tv_button_retry), ((TextView) ask.findViewById(R.id.is_sub_ok)).getText().toString());
        View confirm = ask.findViewById(R.id.confirm);
        // Cancel holds focus first; confirm is reached with at most two RIGHT presses.
        assertTrue(Dpad.pressUntilFocused(confirm, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
        Dpad.press(confirm, KeyEvent.KEYCODE_DPAD_CENTER);
        // Both the stored watch rows and the grid must become empty.
        assertTrue("history kept", SignedInBackend.await(() -> rowsOf(watch).isEmpty() && grid.getChildCount() == 0, 10_000));
    }

    @Test
    public void devicesListTheTvItselfUnderTheTvGroupAndTheAddButtonHandsOffToThePhone() throws Exception {
        TvMainActivity tv = launch("devices");
        RecyclerView list = content(tv, "devices").findViewById(R.id.devices_list);
        // At least four adapter items before the headers are read.
        assertTrue(SignedInBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 4, 10_000));
        ArrayList<View> tvHeader = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT must find exactly one laid-out header with the TV group's title.
        list.findViewsWithText(tvHeader, app.getString(R.string.title_tv_devices_limit_extent), View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the TV group's header", 1, tvHeader.size());
        // The TV's own device (the current one) stands right under its group's header.
        View header = list.findContainingItemView(tvHeader.get(0));
        // findContainingItemView maps the header text to its list item, and the child after it is
        // taken as the TV's own device. This relies on the laid-out children following adapter
        // order.
        View device = list.getChildAt(list.indexOfChild(header) + 1);
        assertTrue(onScreen(device) && device.findViewById(R.id.current_badge).isShown());
        View add = content(tv, "devices").findViewById(R.id.btn_add_device);
        assertEquals(app.getString(R.string.tv_devices_add), ((TextView) add).getText().toString());
        enterContent(tv);
        // If UP does not reach the add button, up to two LEFT presses are tried.
        assertTrue(Dpad.pressUntilFocused(add, KeyEvent.KEYCODE_DPAD_UP, 4) || Dpad.pressUntilFocused(add, KeyEvent.KEYCODE_DPAD_LEFT, 2));
        Dpad.press(add, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("no handoff", SignedInBackend.await(() -> FocusOverlay.getCurrent() != null, 5_000));
    }

    @Test
    public void subtitleLanguagesAreListedOneUnderAnotherAndTheDpadPicksOne() throws Exception {
        // The languages come with the configuration, as the splash fetches it.
        AppContainer c = AppContainer.getInstance();
        boolean[] fetched = {false};
        // A new SettingsRepository over the container's Retrofit and AppSettings fetches the
        // configuration that carries the languages.
        new app.api.SettingsRepository(c.getApiClientFactory().getApiRetrofit(), c.getAppSettings())
                .fetchConfiguration(new app.network.ApiCallback() {
                    @Override public void onSuccess(Object configuration) { fetched[0] = true; }
                });
        assertTrue(SignedInBackend.await(() -> fetched[0], 10_000));
        TvMainActivity tv = launch("settings");
        View row = rowTitled(content(tv, "settings").findViewById(R.id.settings_container), R.string.subtitle_language);
        enterContent(tv);
        // Up to six UP presses to reach the subtitle-language row; its center key opens the
        // language overlay.
        assertTrue(Dpad.pressUntilFocused(row, KeyEvent.KEYCODE_DPAD_UP, 6));
        Dpad.press(row, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup languages = FocusOverlay.getCurrent().getContentView().findViewById(R.id.list_container_06cc);
        // Exactly two languages, the second laid out below the first.
        assertEquals(2, languages.getChildCount());
        View english = languages.getChildAt(1);
        assertTrue(onScreen(languages.getChildAt(0)) && onScreen(english) && english.getTop() > languages.getChildAt(0).getTop());
        assertTrue(Dpad.pressUntilFocused(english, KeyEvent.KEYCODE_DPAD_DOWN, 2));
        Dpad.press(english, KeyEvent.KEYCODE_DPAD_CENTER);
        // The picked language shows its checkmark before the choice is confirmed.
        assertTrue(english.findViewById(R.id.checkmark).isShown());
        TextView confirm = FocusOverlay.getCurrent().getContentView().findViewById(R.id.close_btn);
        assertEquals(app.getString(R.string.tv_subtitle_confirm), confirm.getText().toString());
        // Confirming closes the overlay and stores the choice.
        assertTrue(Dpad.pressUntilFocused(confirm, KeyEvent.KEYCODE_DPAD_DOWN, 2));
        Dpad.press(confirm, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(FocusOverlay.getCurrent());
        // SubtitlePrefs over the same preference store must read back language id 2.
        assertEquals(2, new com.zenledor.android.core.config.SubtitlePrefs(c.getPreferenceStore()).getSubtitleLanguageId());
    }

    @Test
    public void backOnHomeAsksBeforeLeaving() throws Exception {
        TvMainActivity tv = Robolectric.buildActivity(TvMainActivity.class, new Intent(app, TvMainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        // BACK on the home tab, with nothing else open, opens a question dialog.
        tv.getOnBackPressedDispatcher().onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog finish showing before its message is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.TextView question = ask.findViewById(com.zenledor.android.R.id.confirm_message);
        // The question is R.string.dialog_are_you_sure formatted with the R.string.log_out text.
        assertEquals(tv.getString(com.zenledor.android.R.string.dialog_are_you_sure, tv.getString(com.zenledor.android.R.string.log_out)),
                question.getText().toString());
        assertTrue(SignedInBackend.onScreen(question));
        // The confirm label is tapped through Taps.tap with its expected log_out text, and
        // confirming must finish the activity.
        com.zenledor.android.Taps.tap(ask.findViewById(com.zenledor.android.R.id.confirm_ok_label), tv.getString(com.zenledor.android.R.string.log_out));
        assertTrue(tv.isFinishing());
    }
}
