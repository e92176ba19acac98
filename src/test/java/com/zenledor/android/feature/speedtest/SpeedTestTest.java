/*
 * Runs the speed test from the links screen of a free movie, once for an unsubscribed account and
 * once after the server marks the demo account paid. In the unsubscribed run, a prompt's positive
 * button must open the plans screen. In the paid run, the test confirms the plan dialog and waits
 * for results for servers 1 and 2 in the SpeedResultStore. It then polls the
 * PreferredServerProvider, refreshing it at most every 500 ms, until the server hands back both
 * ranked servers. openFreeMovie must come before startFromTheSheet, since the start button is
 * awaited only after the links reach READY.
 */
package com.zenledor.android.feature.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import com.zenledor.android.feature.plans.PlansActivity;
import app.links.MediaItem;
import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksActivityTest;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.SignedInBackend;
import container.AppContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The speed test from the links screen: the servers of the links are probed, ranked and kept as preferred. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpeedTestTest {

    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    private static LinksActivity openFreeMovie() throws Exception {
        // LinksActivityTest.open builds the links screen for movie 101.
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        // Waits up to 15 s for the READY state; state() may be null before the first load.
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        return links;
    }

    /** Taps the start button of the links screen's speed test bar, which is on screen under the list. */
    private static void startFromTheSheet(LinksActivity links) throws Exception {
        android.widget.TextView start = links.findViewById(R.id.speed_test_start);
        // The button must be visible, not just present, before it is tapped.
        assertTrue(SignedInBackend.await(() -> SignedInBackend.onScreen(start), 5_000));
        assertEquals(links.getString(R.string.speedtest_start), start.getText().toString());
        start.performClick();
    }

    @Test
    public void unsubscribedAccountIsSentToThePlans() throws Exception {
        LinksActivity links = openFreeMovie();
        startFromTheSheet(links);
        // The cast assumes the prompt is an AppCompat AlertDialog; getLatestDialog returns the
        // dialog shown most recently.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt asks about a subscription, which its yes opens, not about running the test again.
        String message = ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        // Matches a fragment of the message, not the whole text, so the wording around it can
        // change.
        assertTrue(message, message.contains("اشتراک"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work, so the click's activity start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlansActivity.class.getName(), shadowOf(links).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serversOfTheLinksAreProbedAndRanked() throws Exception {
        backend.server.setPaid("demo", 30); // the speed test is for subscribers
        LinksActivity links = openFreeMovie();
        startFromTheSheet(links);
        // For a paid account, the plan dialog appears in place of the subscription prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The plan's message reads as words around its numbers, the data it costs in megabytes among them.
        String plan = ((android.widget.TextView) dialog.findViewById(R.id.speedTestDialogMessage)).getText().toString();
        // The size format with an empty argument, trimmed, leaves only its fixed words; finding
        // them shows the message was built from that format.
        assertTrue(plan, plan.contains(links.getString(R.string.speedtest_size_format, "").trim()));
        dialog.findViewById(R.id.speedTestDialogRun).performClick();
        SpeedResultStore store = AppContainer.getInstance().getSpeedResultStore();
        // Both server ids need a stored result; 20 s is allowed because the probes run in the
        // background.
        assertTrue(SignedInBackend.await(() -> store.getServerResult(1) != null && store.getServerResult(2) != null, 20_000));
        // Exactly the two probed servers are ranked.
        assertEquals(2, store.getTopServers().size());

        // The ranked servers went to the server as the preferred ones, and come back from it.
        PreferredServerProvider preferred = AppContainer.getInstance().getPreferredServerProvider();
        // The ranking is sent in the background: ask again until the server hands it back.
        long[] lastAsk = new long[1];
        assertTrue(SignedInBackend.await(() -> {
            // Done once the provider's current answer holds two servers.
            if (preferred.get().servers.size() == 2) return true;
            // Refreshes at most every 500 ms; lastAsk starts at 0, so the first poll refreshes at
            // once.
            if (System.currentTimeMillis() - lastAsk[0] > 500) {
                lastAsk[0] = System.currentTimeMillis();
                preferred.refresh(null);
            }
            return false;
        }, 20_000));
    }
}
