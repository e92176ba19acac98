/*
 * Exercises SettingsActivity with the demo account signed in through the SignedInBackend rule. The
 * first test drives the update check, the sign-out confirm and the theme radio group. The second
 * fetches the server configuration first, then checks row titles, scrolling, the list pickers,
 * download connections, subtitle style, clearing and the two rows that open site links. Choices in
 * list sheets go through pick, which forces the sheet's list to lay out and then taps the row and
 * the confirm button; findText is the depth-first search both use to find views by their visible
 * text.
 */
package com.zenledor.android;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.feature.player.ResumePreference;
import app.theme.ThemeMode;
import app.theme.ThemePreferences;
import com.zenledor.android.feature.update.UpdatePromptActivity;
import container.AppContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings, opened from the profile menu while the demo account is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {

    /**
     * Its server field is public, read here for setUpdate and baseUrl.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void themeUpdateCheckAndSignOut() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Primes the server's update answer before the click, so the check row's request gets an
        // update and the prompt activity starts.
        backend.server.setUpdate(20000, "2.0.0", false);
        settings.findViewById(R.id.eleventh_row).performClick();
        Intent[] next = new Intent[1];
        // The lambda keeps each polled intent in next[0], since getNextStartedActivity removes the
        // intent it returns and a later call would miss it.
        assertTrue("the update check showed no prompt", await(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(UpdatePromptActivity.class.getName(), next[0].getComponent().getClassName());

        // This row opens the sign-out confirm; confirming signs out at once, checked with no
        // await.
        settings.findViewById(R.id.first_row_0133).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dlg_confirm_bt_confirm).performClick();
        assertFalse(AppContainer.getInstance().getAuthStore().isLoggedIn());

        // Last: the new theme recreates the screen.
        ((RadioGroup) settings.findViewById(R.id.radio_group)).check(R.id.light_button);
        // Reads the stored mode back through a new ThemePreferences over the container's store,
        // right after the radio change.
        assertEquals(ThemeMode.LIGHT, new ThemePreferences(AppContainer.getInstance().getPreferenceStore()).getThemeMode());
    }

    @Test
    public void pickersKeepTheChoiceClearingWorksAndTheSiteLinkOpens() throws Exception {
        // Stored first, as the splash would, so rows that rely on the configuration have it when
        // the activity builds.
        SignedInBackend.fetchConfiguration();
        AppContainer container = AppContainer.getInstance();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Every row shown has its title; the rows below the screen are reached by scrolling.
        for (int id : new int[]{R.id.first_row_0133, R.id.second_row_0135, R.id.third_row_016e, R.id.fourth_row, R.id.fifth_row,
                R.id.seventh_row, R.id.eighth_row, R.id.ninth_row, R.id.tenth_row, R.id.eleventh_row}) {
            View row = settings.findViewById(id);
            assertEquals(settings.getResources().getResourceEntryName(id), View.VISIBLE, row.getVisibility());
            assertFalse(settings.getResources().getResourceEntryName(id),
                    ((TextView) row.findViewById(R.id.listRowTitle)).getText().toString().isEmpty());
        }
        View terms = settings.findViewById(R.id.tenth_row);
        // A short idle lets layout place the rows; on a 640 dp screen the terms row starts below
        // the visible area.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertFalse(SignedInBackend.onScreen(terms));
        ((View) terms.getParent().getParent()).scrollTo(0, terms.getTop());
        // The scroll above moves the row's grandparent, the scrolling container here, to the row's
        // top; idling lets it apply.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue("the terms row is not reached by scrolling", SignedInBackend.onScreen(terms));

        // This row opens the subtitle language list.
        settings.findViewById(R.id.ninth_row).performClick();
        pick(settings, "انگلیسی");
        // The picked option stores language id 2, and the row then shows the picked text.
        assertEquals(2, new SubtitlePrefs(container.getPreferenceStore()).getSubtitleLanguageId());
        assertTrue(findText(settings.findViewById(R.id.ninth_row), "انگلیسی") != null);

        settings.findViewById(R.id.fifth_row).performClick();
        pick(settings, settings.getString(R.string.quality_resume));
        // The resume option stores 2 in ResumePreference, and the row then shows its label.
        assertEquals(2, new ResumePreference(container.getPreferenceStore()).getResumeSetting());
        assertTrue(findText(settings.findViewById(R.id.fifth_row), settings.getString(R.string.quality_resume)) != null);

        // The download section: parallel connections.
        View connections = findText(settings.getWindow().getDecorView(), settings.getString(R.string.settings_download_connections));
        while (!connections.hasOnClickListeners()) connections = (View) connections.getParent();
        // The text view found was climbed to its first ancestor with a click listener, the row
        // itself.
        connections.performClick();
        // The option text is the number as the app's TextFormatter writes it, as the list shows
        // it.
        pick(settings, app.util.TextFormatter.formatNumber(4));
        assertEquals(4, container.getDownloadManager().getSettingsStore().getDownloadConnections());

        // The subtitle style sheet applies the picked style.
        settings.findViewById(R.id.eighth_row).performClick();
        // Applies through the style sheet's apply button.
        Taps.tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_apply), settings.getString(R.string.action_apply));

        // Two clear dialogs follow, each confirmed through its positive button; once both are done
        // the fourth row shows the storage_empty text.
        settings.findViewById(R.id.title_view_0109).performClick();
        Taps.tap(ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive), settings.getString(R.string.clear));
        settings.findViewById(R.id.subtitle_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive_container).performClick();
        assertTrue(findText(settings.findViewById(R.id.fourth_row), settings.getString(R.string.storage_empty)) != null);

        settings.findViewById(R.id.second_row_0135).performClick();
        // The contact row opens web/contact under the server's base URL.
        assertEquals(backend.server.baseUrl() + "web/contact", shadowOf(settings).getNextStartedActivity().getDataString());

        // Managing the account on the site: the server hands a one-time log-in link.
        settings.findViewById(R.id.seventh_row).performClick();
        Intent[] next = new Intent[1];
        // The log-in link needs a server round trip, hence await; the captured intent must be
        // ACTION_VIEW on a web/login?t= address.
        assertTrue("no log-in link opened", await(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertTrue(next[0].getDataString(), next[0].getDataString().startsWith(backend.server.baseUrl() + "web/login?t="));
    }

    /** Taps the row with that text in the open list sheet, then its confirm button. */
    private static void pick(SettingsActivity settings, String text) {
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Lays the sheet's list out whole, as the window would once it shows.
        View list = sheet.findViewById(R.id.list);
        // 720×1280 px is the configured 360×640 dp at xhdpi's 2× density; exact specs make the
        // list build the rows that fit, so findText can reach the wanted one.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = findText(list, text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // Climbs from the text to the first ancestor with a click listener, the row, before
        // clicking.
        row.performClick();
        // The confirm button is found by its text in the whole sheet, not in the list.
        findText(sheet, settings.getString(R.string.list_dialog_confirm)).performClick();
    }

    /**
     * Pre-order depth-first search: a view is checked before its children, the first TextView
     * whose whole text equals text is returned, and null comes back when none matches; a view that
     * is not a ViewGroup ends the loop at once.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
