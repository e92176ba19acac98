package com.zenledor.android.feature.devices;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.feature.devices.qr.QrScanActivity;
import com.zenledor.android.network.apis.PairApi;
import com.zenledor.android.network.model.devices.DeviceItem;
import com.zenledor.android.network.model.tv.PairCodeResponse;
import container.AppContainer;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The devices screen, signed in as the demo account, pairing a TV that shows its code on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DevicesActivityTest {

    /**
     * The rule gives each test a signed-in demo account and a fresh server, so no TV is paired
     * when a test starts.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void scannedTvQrPairsTheTv() throws Exception {
        // The TV asks the server for a code and shows it as a QR.
        PairCodeResponse tv = AppContainer.getInstance().getApiClientFactory().createApi(PairApi.class).code().execute().body();
        Application app = RuntimeEnvironment.getApplication();
        // Declares a camera and grants its permission before the screen is built, so the scan path
        // can start the scanner activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // With true the screen is expected to open the pair sheet on its own, which is why the
        // latest dialog is taken as the sheet.
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, DevicesActivity.intentFor(app, true)).setup().get();
        // The provider returns the activity's own view model, the same instance the screen
        // updates.
        DevicesViewModel model = new ViewModelProvider(devices).get(DevicesViewModel.class);
        // The response stays null until the device list has loaded.
        assertTrue("no device list", await(() -> model.getState().getValue().response != null));
        assertEquals(0, tvCount(model));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The pair sheet's six code boxes show.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        for (int id : PIN_BOXES) assertTrue(SignedInBackend.onScreen(sheet.findViewById(id)));
        sheet.findViewById(R.id.help_button).performClick();
        // The scanner is started for a result, so its request intent is kept to send the result
        // back later.
        ShadowActivity.IntentForResult scan = shadowOf(devices).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, scan.intent).setup().get();
        // This link's code has two digits where the sheet has six boxes; the scanner must stay
        // open and show a refusal toast.
        decoded(scanner, "https://example.com/tv/pair?code=12");
        assertFalse("a QR without a pair code was taken", scanner.isFinishing());
        assertTrue("no refusal shown", findText(ShadowToast.getLatestToast().getView(), scanner.getString(R.string.toast_qr_pair_invalid)) != null);
        decoded(scanner, tv.qrUrl);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Activities built separately do not pass results to each other here, so the scanner's
        // result is handed back to the devices screen by hand.
        shadowOf(devices).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        // The boxes are read in PIN_BOXES order, so their joined text must equal the six-digit
        // code exactly.
        StringBuilder filled = new StringBuilder();
        for (int id : PIN_BOXES) {
            filled.append(((TextView) sheet.findViewById(id)).getText());
        }
        assertEquals(tv.code, filled.toString());
        // The submit button is found by its label, not by id.
        findText(sheet.getWindow().getDecorView(), devices.getString(R.string.title_pair_tv_submit)).performClick();
        assertTrue("the TV never joined the list", await(() -> tvCount(model) == 1));
        // The list shows it in the TV group (DeviceRows.GROUPS names the type the server sends), and every
        // device's last seen is read: none is unknown.
        assertTrue(java.util.Arrays.asList(DeviceRows.GROUPS).contains("tv"));
        boolean tvRow = false;
        // The list mixes group headers, device rows and the add row; only a device row of type
        // "tv" counts.
        for (Object row : model.getState().getValue().devices) {
            tvRow |= row instanceof DeviceRows.DeviceRow && "tv".equals(((DeviceRows.DeviceRow) row).device.type);
        }
        assertTrue("no TV row in the list", tvRow);
        java.util.List<?> rows = model.getState().getValue().devices;
        assertTrue("the list does not end with its pair-a-TV row", rows.get(rows.size() - 1) instanceof DeviceRows.AddRow);
        RecyclerView list = devices.findViewById(R.id.rvDevices);
        // Lets the list lay out its rows so their text can be read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        int seen = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView meta = list.getChildAt(i).findViewById(R.id.meta_text);
            // Rows without a meta line, such as headers and the add row, are skipped.
            if (meta == null) continue;
            seen++;
            // A device just seen is expected to show the seconds form of the last-seen label,
            // which rules out the unknown form.
            assertTrue(meta.getText().toString(), meta.getText().toString().startsWith(devices.getString(R.string.title_last_seen_seconds)));
        }
        // Guards against an empty layout, which would otherwise pass the loop without checking
        // anything.
        assertTrue("no device row on screen", seen > 0);
    }

    /**
     * Listed in on-screen order; pasting into the first box and reading the codes back both depend
     * on it.
     */
    private static final int[] PIN_BOXES = {R.id.pin_box_1, R.id.pin_box_2, R.id.pin_box_3, R.id.pin_box_4, R.id.pin_box_5, R.id.pin_box_6};

    @Test
    public void wrongCodeIsRefusedTheTvLimitReplacesTheOldTvAndOthersAreRevoked() throws Exception {
        PairApi pair = AppContainer.getInstance().getApiClientFactory().createApi(PairApi.class);
        Application app = RuntimeEnvironment.getApplication();
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, DevicesActivity.intentFor(app, true)).setup().get();
        DevicesViewModel model = new ViewModelProvider(devices).get(DevicesViewModel.class);
        assertTrue(await(() -> model.getState().getValue().response != null));
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView error = sheet.findViewById(R.id.pin_error_text);
        // Typing the sixth digit submits on its own.
        ((TextView) sheet.findViewById(R.id.pin_box_1)).setText("000000");
        assertTrue("no refusal shown", await(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(devices.getString(R.string.message_pair_tv_invalid), error.getText().toString());
        ((TextView) sheet.findViewById(R.id.pin_box_1)).setText(pair.code().execute().body().code);
        assertTrue(await(() -> tvCount(model) == 1));
        // Kept to prove later that the TV in the list is a new one, not the same one.
        String firstTv = tvId(model);

        // A second TV's pair link: the account allows one TV, so the old one is picked to be replaced.
        String second = pair.code().execute().body().code;
        // The screen opens with the second code already given and the sheet off, so submitting
        // runs the pair at once.
        devices = Robolectric.buildActivity(DevicesActivity.class, DevicesActivity.intentWithCode(app, false, second)).setup().get();
        DevicesViewModel model2 = new ViewModelProvider(devices).get(DevicesViewModel.class);
        assertTrue(await(() -> model2.getState().getValue().response != null));
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), devices.getString(R.string.title_pair_tv_submit)).performClick();
        // The account allows one TV, so pairing a second one is expected to show the device picker
        // first.
        assertTrue("no device picker", await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.chooseDeviceConfirm) != null));
        assertTrue("the picker is not titled for TVs", findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                devices.getString(R.string.my_devices_title_tv)) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseDeviceConfirm).performClick();
        // Still exactly one TV, but with a different id, so the old TV was replaced and not kept
        // alongside the new one.
        assertTrue(await(() -> tvCount(model2) == 1 && !firstTv.equals(tvId(model2))));

        // The button under the list signs out every other device, and says so.
        TextView revokeOthers = devices.findViewById(R.id.btnPairTv);
        assertEquals(devices.getString(R.string.devices_revoke_others), revokeOthers.getText().toString());
        revokeOthers.performClick();
        // Revoking asks for confirmation first, so the info dialog's positive action has to be
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive_container).performClick();
        assertTrue("the TV was not revoked", await(() -> tvCount(model2) == 0));
    }

    /** What the scanner's decoder thread hands on when the camera frame holds the QR. */
    static void decoded(QrScanActivity scanner, String text) throws Exception {
        // The decorated view wraps the BarcodeView that owns the decode callback.
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.qr_scan_view)).getBarcodeView();
        // The callback is a private field, so reflection reads it; calling barcodeResult on the
        // test thread stands in for a decoded camera frame.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * Searches depth-first, parent before children, and returns the first TextView whose text
     * equals the given string exactly, or null when there is none.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the id of the first device of type "tv" in the loaded response, or null when no TV
     * is paired.
     */
    static String tvId(DevicesViewModel model) {
        for (DeviceItem d : model.getState().getValue().response.devices) if ("tv".equals(d.type)) return d.id;
        return null;
    }

    /**
     * Counts only devices of type "tv"; phones and other devices of the account are ignored.
     */
    static int tvCount(DevicesViewModel model) {
        int n = 0;
        for (DeviceItem d : model.getState().getValue().response.devices) if ("tv".equals(d.type)) n++;
        return n;
    }
}
