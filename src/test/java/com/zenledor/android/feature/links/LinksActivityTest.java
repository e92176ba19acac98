package com.zenledor.android.feature.links;

import com.zenledor.android.SignedInBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.R;
import com.zenledor.android.feature.watch.WatchActivity;
import org.robolectric.shadows.ShadowDialog;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;
import androidx.lifecycle.ViewModelProvider;
import app.links.LinkItem;
import com.zenledor.android.models.links.EpisodeDto;
import app.links.MediaItem;
import java.util.Collections;
import app.links.StreamItem;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The links screen as the details page opens it, against the stand-in with the demo account signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinksActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    public static LinksActivity open(MediaItem item) {
        Intent intent = LinksActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), item, null);
        // setup() runs the screen to resumed, which starts its load of links.
        return Robolectric.buildActivity(LinksActivity.class, intent).setup().get();
    }

    @Test
    public void freeMovieListsItsLinks() throws Exception {
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        // state() can be null before the first state arrives, so both checks are needed; the load
        // gets up to 15 seconds.
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        assertEquals(2, activity.state().visibleLinks.size());
        StreamItem first = activity.state().visibleLinks.get(0);

        Intent watch = playInApp(activity, first);
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
    }

    /** Taps play on a link: the player picker opens, its first choice (in the app) starts the watch screen. */
    public static Intent playInApp(LinksActivity activity, StreamItem link) throws Exception {
        // Place 0 is the first option of the first row, the in-app player.
        pickPlayer(activity, link.link, 0);
        // The started intent is read right after the click, with no wait.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The row that shows the link, once the list has laid it out. */
    public static View linkRow(LinksActivity activity, LinkItem link) throws Exception {
        RecyclerView list = activity.findViewById(R.id.results_list);
        // An array so the lambda can record the position it finds.
        int[] at = {-1};
        assertTrue(SignedInBackend.await(() -> {
            java.util.List<StreamItem> shown = ((LinkAdapter) list.getAdapter()).getCurrentList();
            // Matched by link id, and a later match overwrites an earlier one; the adapter's
            // current list is read fresh on each poll.
            for (int i = 0; i < shown.size(); i++) if (shown.get(i).link.id == link.id) at[0] = i;
            // A view holder exists only once the row is laid out, so having a position is not
            // enough.
            return at[0] >= 0 && list.findViewHolderForAdapterPosition(at[0]) != null;
        }, 5_000));
        // Looked up again because the lambda only records the position.
        return list.findViewHolderForAdapterPosition(at[0]).itemView;
    }

    /** Taps the play button of the link's row and picks the player at this place (in the app, VLC, MX, TV). */
    public static void pickPlayer(LinksActivity activity, LinkItem link, int player) throws Exception {
        linkRow(activity, link).findViewById(R.id.secondary_button_0449).performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer);
        ((ViewGroup) rows.getChildAt(player / 2)).getChildAt(player % 2).performClick();
    }

    @Test
    public void linkRowsAreOnScreenWithTheirOwnPlayAndDownloadButtons() throws Exception {
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        // Uses the second link's row, so more than the first row is checked.
        View row = linkRow(activity, activity.state().visibleLinks.get(1).link);
        assertTrue(SignedInBackend.onScreen(row));
        TextView play = row.findViewById(R.id.secondary_button_0449);
        TextView download = row.findViewById(R.id.icon_view);
        assertTrue(SignedInBackend.onScreen(play) && SignedInBackend.onScreen(download));
        assertEquals(activity.getString(R.string.link_row_play), play.getText().toString());
        assertEquals(activity.getString(R.string.link_row_download), download.getText().toString());

        // Play offers the players, download the ways to download that link.
        play.performClick();
        // The play dialog offers four players, counted across its rows.
        assertEquals(4, countOptions(ShadowDialog.getLatestDialog()));
        // Dismissed so that the next getLatestDialog call returns the download dialog.
        ShadowDialog.getLatestDialog().dismiss();
        download.performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        assertEquals(4, countOptions(actions));
        // The first option is the first cell of the first row, with its label under primary_text.
        TextView first = ((ViewGroup) ((ViewGroup) actions.findViewById(R.id.optionsContainer)).getChildAt(0)).getChildAt(0).findViewById(R.id.primary_text);
        assertEquals(activity.getString(R.string.download_manager), first.getText().toString());
    }

    private static int countOptions(Dialog dialog) {
        ViewGroup rows = dialog.findViewById(R.id.optionsContainer);
        int count = 0;
        // Each row is a ViewGroup whose children are options; two rows of two give 4.
        for (int i = 0; i < rows.getChildCount(); i++) count += ((ViewGroup) rows.getChildAt(i)).getChildCount();
        return count;
    }

    @Test
    public void resolutionFilterKeepsTheMatchingLinks() throws Exception {
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        LinkItem second = activity.state().visibleLinks.get(1).link;
        new ViewModelProvider(activity).get(LinksViewModel.class).setCallback(LinkFilters.applySelection(
                LinkFilters.FilterType.RESOLUTION, Collections.singleton("r" + second.resolutionId), activity.state().filter));
        assertTrue(SignedInBackend.await(() -> activity.state().visibleLinks.size() == 1, 5_000));
        // Only the second link is left.
        assertEquals(second.id, activity.state().visibleLinks.get(0).link.id);
        // The banner names the filter's values in its slot.
        String prefix = activity.getString(R.string.showing_links_summary, "");
        String banner = ((android.widget.TextView) activity.findViewById(R.id.header_text)).getText().toString();
        assertTrue(banner, banner.startsWith(prefix) && banner.length() > prefix.length());
    }

    @Test
    public void linksOnThePreferredServerComeFirstTagged() throws Exception {
        // The ranking a speed test stored at the server: server 2 before server 1 (the catalogue lists 1001 on 1 first).
        boolean[] stored = {false};
        // Stored before the screen opens, so the screen's load already sees the ranking.
        container.AppContainer.getInstance().getSpeedTestRepository().storePreferred(java.util.List.of(
                new com.zenledor.android.feature.speedtest.ServerSpeed(2, 9), new com.zenledor.android.feature.speedtest.ServerSpeed(1, 3)),
                null, new app.network.ApiCallback<com.zenledor.android.models.ReasonedResponse>() {
                    @Override public void onSuccess(com.zenledor.android.models.ReasonedResponse r) { stored[0] = true; }
                    // An error leaves the flag false and fails the wait below.
                    @Override public void onError(app.network.LoadError e) { }
                });
        assertTrue(SignedInBackend.await(() -> stored[0], 15_000));
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        androidx.lifecycle.LiveData<java.util.List<StreamItem>> shown = new ViewModelProvider(activity).get(LinksViewModel.class).getTrackList();
        assertTrue(SignedInBackend.await(() -> shown.getValue() != null && shown.getValue().size() == 2
                && shown.getValue().get(0).link.id == 1002, 15_000));
        // The preferred link carries relativeTime, the tag the test name refers to.
        assertTrue(shown.getValue().get(0).relativeTime != null);
        assertEquals(1001, shown.getValue().get(1).link.id);
    }

    @Test
    public void languageAndServerFiltersKeepTheMatchingLinks() throws Exception {
        backend.server.setPaid("demo", 30); // a subscriber's title: 1003 on server 2 (abroad), 1004 dubbed on server 1 (Iran)
        LinksActivity activity = open(MediaItem.movie("102", "آخرین نگهبان"));
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        LinksViewModel model = new ViewModelProvider(activity).get(LinksViewModel.class);
        // Built from EMPTY rather than the current filter, so only the dub choice applies.
        model.setCallback(LinkFilters.applySelection(LinkFilters.FilterType.DUB, Collections.singleton("DUB_AUDIO"), LinkFilterSelection.EMPTY));
        assertTrue(SignedInBackend.await(() -> activity.state().visibleLinks.size() == 1
                && activity.state().visibleLinks.get(0).link.id == 1004, 5_000));
        // Also built from EMPTY, so the server filter replaces the dub filter instead of combining
        // with it.
        model.setCallback(LinkFilters.applySelection(LinkFilters.FilterType.SERVER, Collections.singleton("g:FOREIGN"), LinkFilterSelection.EMPTY));
        assertTrue(SignedInBackend.await(() -> activity.state().visibleLinks.size() == 1
                && activity.state().visibleLinks.get(0).link.id == 1003, 5_000));
        // The filter is kept for later screens and the subscriber's links for this process: neither is for the next test.
        model.setCallback(LinkFilterSelection.EMPTY);
        // The key comes from movieKey for the same id the screen opened.
        container.AppContainer.getInstance().getLinksRepository().invalidate(app.api.LinksRepository.movieKey("102"));
    }

    @Test
    public void nextEpisodeSelectsTheFollowingOneOfTheSeason() throws Exception {
        LinksActivity activity = open(MediaItem.series("202", "کلاس خنده", 2021, 1, "", 0));
        // A series is waited on by its selected episode rather than by the READY state.
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().getSelectedEpisode() != null, 15_000));
        EpisodeDto first = activity.state().getSelectedEpisode();
        View next = activity.findViewById(2131362338); // the episode bar's next button
        assertTrue(SignedInBackend.onScreen(next));
        next.performClick();
        assertTrue(SignedInBackend.await(() -> activity.state().getSelectedEpisode() != null
                && activity.state().getSelectedEpisode().number == first.number + 1, 10_000));
    }

    @Test
    public void subscriptionRefusalFinishesForThePlansPrompt() throws Exception {
        LinksActivity activity = open(MediaItem.movie("102", "آخرین نگهبان"));
        // Without a subscription, opening movie 102 makes the screen finish on its own.
        assertTrue(SignedInBackend.await(activity::isFinishing, 15_000));
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    /** Opens a link's download actions with its row's download button and picks the one at the given place (rows of two). */
    private static Intent pickAction(LinksActivity activity, LinkItem link, int index) throws Exception {
        // The row's download button opens the actions dialog.
        linkRow(activity, link).findViewById(R.id.icon_view).performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer);
        ((ViewGroup) rows.getChildAt(index / 2)).getChildAt(index % 2).performClick();
        // Read right after the click; copying starts nothing, so that call's result is ignored.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkActionsCopyOpenInBrowserAndSendToAdm() throws Exception {
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        LinkItem link = activity.state().visibleLinks.get(0).link;
        // The actions in the dialog's order: in-app download, ADM, browser, copy.
        pickAction(activity, link, 3);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copied text is the link's file URL.
        assertEquals(link.fileUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Place 2 gives row 1, column 0: open in the browser.
        Intent browser = pickAction(activity, link, 2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.fileUrl, browser.getDataString());

        PackageInfo adm = new PackageInfo();
        adm.packageName = "com.dv.adm";
        // Registering the package with the shadow package manager makes it appear installed, so
        // the action can send to it.
        shadowOf(activity.getPackageManager()).installPackage(adm);
        Intent download = pickAction(activity, link, 1);
        // The intent is aimed at the installed package, with the file URL as its data.
        assertEquals("com.dv.adm", download.getPackage());
        assertEquals(link.fileUrl, download.getDataString());
    }

    /** Send to TV from the player picker with no TV paired: the dialog says so, and its labelled button opens the devices screen. */
    @Test
    public void sendingToTvWithNoPairedTvOffersToPairOne() throws Exception {
        LinksActivity activity = open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> activity.state() != null && activity.state().state == LoadState.READY, 15_000));
        // Calling onLinkClick directly opens the player picker without going through a row.
        activity.onLinkClick(activity.state().visibleLinks.get(0).link);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's "send to TV" card (the card that holds the words takes the tap).
        android.view.View card = com.zenledor.android.Taps.find(picker.getWindow().getDecorView(),
                activity.getString(R.string.settings_video_option_send_to_tv));
        while (!card.hasOnClickListeners()) card = (android.view.View) card.getParent();
        card.performClick();
        // Polled for a new latest dialog, because the no-TV dialog shows only after an
        // asynchronous step.
        assertTrue("no dialog after the send", SignedInBackend.await(() -> ShadowDialog.getLatestDialog() != picker, 15_000));
        Dialog noTv = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.save_time_watch_tv),
                ((android.widget.TextView) noTv.findViewById(R.id.label_title)).getText().toString());
        // Taps.tap is given both the button and its expected label.
        com.zenledor.android.Taps.tap(noTv.findViewById(R.id.continue_button), activity.getString(R.string.continues));
        // Continue opens the devices screen.
        assertEquals(com.zenledor.android.feature.devices.DevicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
