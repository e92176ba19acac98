/*
 * Answers questions about the installed app and the device, and supplies the details the install
 * registration sends through the DeviceInfoProvider methods. Version code and name both come from
 * one PackageManager lookup of this app's own package, and each falls back to 0 or an empty string
 * when that lookup fails. The device fields are read from Build each time they are asked for, so
 * nothing is cached between calls.
 */
package Feature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import app.integrity.InstallRegistrar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about this app and device: version, device name and the details sent when the install
 * registers.
 */
public final class FeatureStore implements InstallRegistrar.DeviceInfoProvider {

    /**
     * Application context, so this object can outlive the activity or service that built it.
     */
    private final Context context;

    public FeatureStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Null only when the package manager cannot find this app's own package; both version getters
     * map that to their defaults.
     */
    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The version name, for example 1.2.0; empty when unknown. */
    public String getAppVersion() {
        return getVersionName();
    }

    /** Shown to the user in the device list, for example "Samsung SM-A515F". */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The manufacturer is dropped when the model already starts with it, so "Nokia 7" with
        // manufacturer "Nokia" stays "Nokia 7" rather than "Nokia Nokia 7".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) return model;
        // Otherwise the first letter of the manufacturer is capitalised: "samsung" and "SM-A515F"
        // give "Samsung SM-A515F".
        return manufacturer.isEmpty() ? model : manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
    }

    /** SHA-256 (hex) of the device's Android id, so the id itself is never sent. */
    @Override
    public String getDeviceHint() throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android id there is no hint at all, rather than a hash of an empty string.
        if (androidId == null) return null;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with negative bytes written unsigned, so the
        // 32-byte digest always gives 64 characters.
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getAbi() {
        // The first entry is the device's preferred ABI; an empty string stands in when the list
        // is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** Whether an app with this package name is installed on the device. */
    public boolean isPackageInstalled(String packageName) {
        try {
            // Only whether the lookup throws matters; the returned info is ignored.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
