package comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.DetailsActivity;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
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
public class CommentsSheetTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void theDetailsCommentsRowOpensTheCommentsAndAPostIsAdded() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra("vType", "movie").putExtra("id", "102")).setup().get();
        SignedInBackend.await(() -> false, 2000);
        details.setCommentsExpanded(true);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.comments_list);
        assertTrue("no comments arrived", SignedInBackend.await(() -> list.getAdapter().getItemCount() > 0, 15_000));
        int before = list.getAdapter().getItemCount();
        // The composer's send button and spoiler box say what they do, and the comments are on screen.
        TextView send = sheet.findViewById(R.id.comment_send);
        assertEquals(details.getString(R.string.comments_send), send.getText().toString());
        assertEquals(details.getString(R.string.comments_spoiler_box), ((TextView) sheet.findViewById(R.id.comment_spoiler)).getText().toString());
        assertTrue(SignedInBackend.onScreen(send));
        SignedInBackend.await(() -> list.getChildCount() > 0, 2_000);
        assertTrue(SignedInBackend.onScreen(list.getChildAt(0).findViewById(R.id.body)));
        ((EditText) sheet.findViewById(R.id.comment_input)).setText("خیلی خوب بود");
        sheet.findViewById(R.id.comment_send).performClick();
        assertTrue("the posted comment never showed", SignedInBackend.await(() -> list.getAdapter().getItemCount() > before, 15_000));
    }
}
