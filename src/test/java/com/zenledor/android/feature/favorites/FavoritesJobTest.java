package com.zenledor.android.feature.favorites;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenledor.android.SignedInBackend.onScreen;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.network.ApiCallback;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.network.apis.FavouriteApi;
import com.zenledor.android.network.model.FavoriteModel;
import app.api.FavoritesFolderRepository;
import com.zenledor.android.network.model.favorites.FolderDto;
import java.util.List;
import java.util.function.Consumer;
import container.AppContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Favourites with folders, signed in as the demo account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesJobTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void titleAddedIntoAChosenFolderShowsInTheFavourites() throws Exception {
        // The folder must exist before the screen and picker are built so that both have it to
        // list.
        run(done -> AppContainer.getInstance().getFavoritesFolderRepository().createFolder("کمدی", done));

        // setup() runs the activity through create, start and resume, so its views exist and are
        // laid out before they are queried.
        ActivityController<FavoritesActivity> screen = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity activity = screen.get();
        // The details screen's favourite button opens the folder picker for its title.
        FavoriteFolderPicker.show(activity, "101", "سفر به شمال", status -> { });
        // The picker shows as a dialog; keeping this reference lets a later getLatestDialog result
        // be told apart from it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The folder list arrives asynchronously, so the sheet is polled until the folder name
        // appears in its view tree.
        assertTrue("the picker lists no folder", await(() -> findText(sheet.getWindow().getDecorView(), "کمدی") != null));
        // The sheet shows the folder's row on screen, under the no-folder row; a tap on its name picks it.
        assertTrue(SignedInBackend.onScreen(findText(sheet.getWindow().getDecorView(), activity.getString(R.string.favorites_no_folder))));
        com.zenledor.android.Taps.tap(findText(sheet.getWindow().getDecorView(), "کمدی"), "کمدی");
        assertTrue("the picker never closed", await(() -> !sheet.isShowing()));
        // The only folder created is the first in the server's list, so the title's status must be
        // that folder's id, not FOLDER_NONE or NOT_SAVED.
        assertEquals(api().folders().execute().body().folders().get(0).id, status("101"));

        // The screen was built before the title was saved; pausing and resuming gives it the
        // chance to show the title, and the grid is then polled rather than read once.
        screen.pause().resume();
        RecyclerView grid = activity.findViewById(R.id.items_list);
        assertTrue("the grid never showed the title", await(() -> grid.getAdapter().getItemCount() == 1));
        ViewGroup chips = activity.findViewById(R.id.header_container);
        assertTrue("no chip for the folder", findText(chips, "کمدی") != null);
        // The chips run in one row on screen: all, no folder, the folder, then the new-folder chip.
        View folderChip = (View) findText(chips, "کمدی").getParent();
        assertTrue(onScreen(chips.getChildAt(0)) && onScreen(folderChip));
        // Equal tops mean the folder chip sits in the same row as the first chip instead of
        // wrapping below it.
        assertEquals(chips.getChildAt(0).getTop(), folderChip.getTop());
        assertEquals(activity.getString(R.string.folder_badge_new),
                ((TextView) chips.getChildAt(0).findViewById(R.id.text_folder_name)).getText().toString());

        // The card is on screen, and its labelled control opens the folder picker for it.
        assertTrue(await(() -> grid.getChildCount() == 1));
        // The control under this id carries the manage label, as the text assertion below checks.
        TextView manage = grid.getChildAt(0).findViewById(R.id.remove_button);
        assertTrue(onScreen(grid.getChildAt(0).findViewById(R.id.poster)) && onScreen(manage));
        assertEquals(activity.getString(R.string.favorites_item_manage), manage.getText().toString());
        manage.performClick();
        // A different, showing dialog proves the manage control opened a fresh picker rather than
        // leaving the old sheet up.
        assertTrue(ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Deleting a folder from its menu: the plain delete takes its titles along, the other one can move them out. */
    @Test
    public void deletingAFolderKeepsOrDropsItsTitlesAsChosen() throws Exception {
        FavoritesFolderRepository folders = AppContainer.getInstance().getFavoritesFolderRepository();
        run(done -> folders.createFolder("کمدی", done));
        run(done -> folders.createFolder("درام", done));
        // Ids are read from the server's list, and its order is taken as creation order: 101 goes
        // into the first folder, 102 into the second, matching the names used below.
        List<FolderDto> made = api().folders().execute().body().folders();
        run(done -> folders.addToFavorite("101", made.get(0).id, done));
        run(done -> folders.addToFavorite("102", made.get(1).id, done));
        run(done -> folders.loadFolders(true, done));

        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ViewGroup chips = activity.findViewById(R.id.header_container);
        assertTrue(await(() -> findText(chips, "کمدی") != null));
        // The menu_move entry leads to the delete confirmation that offers to keep the folder's
        // titles, as the radio label assertion checks.
        openFolderMenu(activity, chips, "کمدی", R.id.menu_move);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.folder_delete_keep_items),
                ((RadioButton) confirm.findViewById(R.id.folder_default)).getText().toString());
        ((RadioButton) confirm.findViewById(R.id.folder_default)).setChecked(true);
        confirm.findViewById(R.id.info_dialog_positive_container).performClick();
        // FOLDER_NONE means the title is still a favourite but in no folder, so keeping titles
        // moved it out rather than dropping it.
        assertTrue("the moved title was lost", await(() -> status("101") == FOLDER_NONE));

        assertTrue(await(() -> findText(chips, "درام") != null));
        openFolderMenu(activity, chips, "درام", R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive_container).performClick();
        // NOT_SAVED means the plain delete removed the folder's title from the favourites
        // altogether.
        assertTrue("the folder's title stayed", await(() -> status("102") == NOT_SAVED));
        // Both folders are gone after the two deletes.
        assertTrue(api().folders().execute().body().folders().isEmpty());
    }

    @Test
    public void theTypeFilterNarrowsTheList() throws Exception {
        FavoritesFolderRepository folders = AppContainer.getInstance().getFavoritesFolderRepository();
        // A null folder id saves each title without a folder.
        run(done -> folders.addToFavorite("101", null, done));
        run(done -> folders.addToFavorite("201", null, done));
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.items_list);
        // Both titles are listed before filtering, so the drop to one below comes from the filter
        // alone.
        assertTrue(await(() -> grid.getAdapter().getItemCount() == 2));

        // The control under this id opens the type filter dialog, whose radio buttons are looked
        // up next.
        activity.findViewById(R.id.close_button).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioButton) filter.findViewById(R.id.type_series)).setChecked(true);
        ((View) findText(filter.getWindow().getDecorView(), activity.getString(R.string.action_apply))).performClick();
        // After choosing the series type and applying, only one of the two titles remains.
        assertTrue("the movie stayed listed", await(() -> grid.getAdapter().getItemCount() == 1));
    }

    @Test
    public void signedOutTheScreenOnlyAsksToSignIn() {
        // Signing out before the screen is built makes it start in the signed-out state.
        AppContainer.getInstance().getAuthRepository().logout();
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertEquals(activity.getString(R.string.favorites_login_required),
                ((TextView) activity.findViewById(R.id.list_subtitle_text)).getText().toString());
        // No adapter is set on the grid when signed out, so nothing is listed at all.
        assertEquals(null, ((RecyclerView) activity.findViewById(R.id.items_list)).getAdapter());
    }

    /** Runs one repository call and waits for its success. */
    private static void run(Consumer<ApiCallback> call) throws Exception {
        // A one-element array, because the anonymous callback cannot assign a local; the callback
        // sets it and await reads it.
        boolean[] done = new boolean[1];
        // Only onSuccess sets the flag; an error leaves it false, so a failing call fails the
        // assertion once await returns false.
        call.accept(new ApiCallback() {
            public void onSuccess(Object response) { done[0] = true; }
        });
        assertTrue(await(() -> done[0]));
    }

    private static final int FOLDER_NONE = 0, NOT_SAVED = -1;

    private static FavouriteApi api() {
        // A fresh API object on each call, built by the container's factory, for reading server
        // state without the screen.
        return AppContainer.getInstance().getApiClientFactory().createApi(FavouriteApi.class);
    }

    /** -1 when not a favourite, 0 when in no folder, else its folder id. */
    private static int status(String id) {
        try {
            FavoriteModel m = api().verifyFavoriteList(id).execute().body();
            // Worked cases: an unsaved title gives isSuccess false and -1; one saved with a null
            // folder id gives 0; one saved into folder 7 gives 7.
            return !m.isSuccess() ? NOT_SAVED : m.getFolderId() == null ? FOLDER_NONE : m.getFolderId();
        } catch (Exception e) {
            // -2 on any failure matches neither constant, so a condition waiting for -1 or 0 stays
            // false and keeps polling.
            return -2;
        }
    }

    private static void openFolderMenu(FavoritesActivity activity, ViewGroup chips, String folder, int item) throws Exception {
        ((View) findText(chips, folder).getParent()).performClick();
        View edit = activity.findViewById(R.id.retry_button);
        // The edit control only becomes visible after the chip is selected, so it is polled before
        // the click.
        assertTrue(await(() -> edit.getVisibility() == View.VISIBLE));
        edit.performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /**
     * Depth-first search, each view before its children, returning the first TextView whose text
     * contains the string. A longer label holding the same words also matches. Returns null when
     * nothing matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                // Stops at the first match in child order, so earlier siblings win.
                if (found != null) return found;
            }
        }
        return null;
    }
}
