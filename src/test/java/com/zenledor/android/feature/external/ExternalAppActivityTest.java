package com.zenledor.android.feature.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;

/** VLC picked on the links screen while it is missing: the install prompt, then the link handed to VLC once installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExternalAppActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    @Test
    public void missingVlcPromptsAndThenPlaysOnceInstalled() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        links.onLinkClick(links.state().visibleLinks.get(0).link);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick(); // VLC, second choice

        Intent prompt = shadowOf(links).getNextStartedActivity();
        assertEquals(ExternalAppActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("VLC", prompt.getStringExtra("external_app"));

        ActivityController<ExternalAppActivity> controller = Robolectric.buildActivity(ExternalAppActivity.class, prompt).setup();
        assertTrue(!controller.get().isFinishing());
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(links.getPackageManager()).installPackage(vlc);
        controller.pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        shadowOf(links).receiveResult(prompt, Activity.RESULT_OK, null);
        Intent play = shadowOf(links).getNextStartedActivity();
        assertEquals("org.videolan.vlc", play.getPackage());
        assertTrue(play.getData().getPath().endsWith("/1001.wav"));
    }

    @Test
    public void installedMxIsHandedTheLinkAndTitleWithoutAPrompt() throws Exception {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        String url = links.state().visibleLinks.get(0).link.fileUrl;
        links.onLinkClick(links.state().visibleLinks.get(0).link);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer);
        ((ViewGroup) rows.getChildAt(1)).getChildAt(0).performClick(); // MX, third choice

        Intent play = shadowOf(links).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(url, play.getDataString());
        assertEquals("سفر به شمال", play.getStringExtra("title"));
    }
}
