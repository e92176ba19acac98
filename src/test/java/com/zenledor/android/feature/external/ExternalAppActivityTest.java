/*
 * Checks how the links screen hands a link to an external player, using the signed-in backend
 * rule. When the chosen player isn't installed, the links screen starts ExternalAppActivity with
 * the app's name. That screen offers store links, and once the package appears it returns
 * RESULT_OK on resume, after which the links screen starts the player with the link. An installed
 * player is started directly with an ACTION_VIEW intent and no prompt.
 */
package com.zenledor.android.feature.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;
import app.links.MediaItem;
import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksActivityTest;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.SignedInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** VLC picked on the links screen while it is missing: the install prompt, then the link handed to VLC once installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExternalAppActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    @Test
    public void missingVlcPromptsAndThenPlaysOnceInstalled() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        LinksActivityTest.pickPlayer(links, links.state().visibleLinks.get(0).link, 1); // VLC, second choice

        // With the player missing, the next activity is the install prompt, not the player.
        Intent prompt = shadowOf(links).getNextStartedActivity();
        assertEquals(ExternalAppActivity.class.getName(), prompt.getComponent().getClassName());
        // The extra names which external app the prompt is for.
        assertEquals("VLC", prompt.getStringExtra("external_app"));

        ActivityController<ExternalAppActivity> controller = Robolectric.buildActivity(ExternalAppActivity.class, prompt).setup();
        ExternalAppActivity screen = controller.get();
        // The prompt stays open while the package is missing.
        assertTrue(!screen.isFinishing());
        // The store buttons say which store they open, and open VLC's page there.
        TextView googlePlay = screen.findViewById(R.id.year_text);
        TextView bazaar = screen.findViewById(R.id.rating_text);
        assertTrue(SignedInBackend.onScreen(googlePlay) && SignedInBackend.onScreen(bazaar));
        assertEquals(screen.getString(R.string.external_app_get_play), googlePlay.getText().toString());
        assertEquals(screen.getString(R.string.external_app_get_bazaar), bazaar.getText().toString());
        // Each store button starts a view of the player's details page in its own store.
        googlePlay.performClick();
        assertEquals("market://details?id=org.videolan.vlc", shadowOf(screen).getNextStartedActivity().getDataString());
        bazaar.performClick();
        assertEquals("bazaar://details?id=org.videolan.vlc", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(screen.getString(R.string.external_app_other), ((TextView) screen.findViewById(R.id.duration_text)).getText().toString());
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        // Installed through the shadow package manager, where the prompt finds it on its next
        // resume.
        shadowOf(links.getPackageManager()).installPackage(vlc);
        // Pausing and resuming makes the screen look for the package again.
        controller.pause().resume();
        // The prompt sets RESULT_OK once it finds the package.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        // Feeding RESULT_OK back to the links screen makes it go on and launch the player.
        shadowOf(links).receiveResult(prompt, Activity.RESULT_OK, null);
        Intent play = shadowOf(links).getNextStartedActivity();
        assertEquals("org.videolan.vlc", play.getPackage());
        // The links screen hands over the link's file URL, which here ends in /1001.wav.
        assertTrue(play.getData().getPath().endsWith("/1001.wav"));
    }

    @Test
    public void installedMxIsHandedTheLinkAndTitleWithoutAPrompt() throws Exception {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Installed before the links screen opens, so picking this player skips the prompt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        String url = links.state().visibleLinks.get(0).link.fileUrl;
        LinksActivityTest.pickPlayer(links, links.state().visibleLinks.get(0).link, 2); // MX, third choice

        // The very next activity is the player itself.
        Intent play = shadowOf(links).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(url, play.getDataString());
        // The media title travels in the title extra.
        assertEquals("سفر به شمال", play.getStringExtra("title"));
    }
}
