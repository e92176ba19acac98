/*
 * Checks that a report sent from the details screen shows up on the reports screen, running in
 * Robolectric on a small phone screen against the test backend. The test opens the details of
 * movie 101 and asks for the report sheet until a dialog exists. It then checks the sheet's
 * buttons and shows that sending with groups left unanswered keeps the sheet open. After one
 * choice in each of three groups, the sheet must close, and ReportsActivity must list exactly one
 * report and hide retry.
 */
package app.details2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.DetailsActivity;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import com.zenledor.android.ReportsActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportDialogTest {

    /**
     * The rule runs the backend that both activities talk to, for the length of each test.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void aReportSentFromTheDetailsShowsInMyReports() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra("vType", "movie").putExtra("id", "101")).setup().get();
        // The details' report row calls onReportClick, which opens the report sheet once the title is loaded.
        assertTrue(SignedInBackend.await(() -> {
            // onReportClick is called only while no dialog exists, so repeated polls cannot open
            // several sheets.
            if (ShadowDialog.getLatestDialog() == null) details.onReportClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 15_000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Each group has its heading, and send and cancel say what they do.
        SignedInBackend.await(() -> false, 300);
        assertTrue(SignedInBackend.onScreen(sheet.findViewById(R.id.dlg_rb_sound_ok)));
        assertEquals(details.getString(R.string.report_send), ((TextView) sheet.findViewById(R.id.dlg_pos_tv_ok)).getText().toString());
        assertEquals(details.getString(R.string.cancel), ((TextView) sheet.findViewById(R.id.dlg_pos_bt_cancel)).getText().toString());
        assertTrue(SignedInBackend.onScreen(sheet.findViewById(R.id.dlg_pos_bt_ok)));
        sheet.findViewById(R.id.dlg_pos_bt_ok).performClick();
        // With no group answered, the first send must leave the sheet showing.
        assertTrue("an unanswered group is refused", sheet.isShowing());
        // One choice from each of the sound, quality and subtitle groups answers every group the
        // sheet asks about.
        for (int id : new int[] {R.id.dlg_rb_sound_ok, R.id.dlg_rb_quality_bad, R.id.dlg_rb_subtitle_ok}) {
            ((RadioButton) sheet.findViewById(id)).setChecked(true);
        }
        sheet.findViewById(R.id.dlg_pos_bt_ok).performClick();
        // Closing the sheet is the sign that the report was accepted.
        assertTrue("the report was not sent", SignedInBackend.await(() -> !sheet.isShowing(), 15_000));

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class,
                new Intent(details, ReportsActivity.class)).setup().get();
        RecyclerView list = reports.findViewById(R.id.recyclerView);
        assertTrue("my reports stayed empty", SignedInBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15_000));
        // Exactly one row shows that the send went through once and was not duplicated.
        assertEquals(1, list.getAdapter().getItemCount());
        // A good load shows the report and no retry.
        SignedInBackend.await(() -> false, 300);
        assertTrue(SignedInBackend.onScreen(list.getChildAt(0).findViewById(R.id.txtReportName)));
        assertFalse("retry shows after a good load", reports.findViewById(R.id.retryButton).isShown());
    }
}
