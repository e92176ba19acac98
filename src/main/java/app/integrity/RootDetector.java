/*
 * Collects the raw device signals for IntegrityConfig. It checks files that exist, installed
 * packages, a class on the system class loader, a loopback port that accepts connections, names in
 * the process memory map, build fields, system properties and the app's signing-certificate
 * digest. createConfig runs every probe once and shares a one-element boolean array with the
 * probes that can fail, so any of them can record a failure besides its return value. Each probe
 * catches its own exceptions, so one failing check never stops the others.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import okio.ByteString;

/**
 * Sonda i segnali di root, i framework di hooking e l'emulatore; tutti i check sono best-effort.
 */
public abstract class RootDetector {
    /**
     * Checked with File.exists; one existing path is enough.
     */
    private static final String[] suBinaryPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su"
    };
    static final String[] rootManagementApps = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.kingroot.kinguser"
    };
    /**
     * Matched as lowercase substrings of each line of /proc/self/maps.
     */
    private static final String[] hookFrameworkNames = {
            "frida", "gadget", "xposed", "lsposed", "substrate"
    };

    /**
     * An exception on one path is ignored and the loop moves on. This probe never sets
     * probeFailed.
     */
    private static boolean anyFileExists(String[] paths) {
        for (String path : paths) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception ignore) {
                // best-effort
            }
        }
        return false;
    }

    /**
     * getPackageInfo throws when the package is absent, so reaching return means it is installed.
     * Any other exception is also read as not installed.
     */
    private static boolean anyPackageInstalled(Context context, String[] packages) {
        PackageManager packageManager = context.getPackageManager();
        for (String pkg : packages) {
            try {
                packageManager.getPackageInfo(pkg, 0);
                return true;
            } catch (Exception ignore) {
                // non installato
            }
        }
        return false;
    }

    /**
     * Passing false loads the class without running its static initializers. Catching Throwable
     * makes linkage errors count as absent too.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, ClassLoader.getSystemClassLoader());
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static String toLowerOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true on the first matching line. An unreadable file sets probeFailed[0] and returns
     * false, so a clean scan and a failed scan differ only by that flag.
     */
    private static boolean scanMapsForHooks(boolean[] probeFailed) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                for (String name : hookFrameworkNames) {
                    if (lower.contains(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {
            probeFailed[0] = true;
        }
        return false;
    }

    /**
     * Succeeds only if something accepts the connection on loopback. The 150 ms timeout bounds how
     * long createConfig waits when nothing answers.
     */
    private static boolean isLocalPortOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 150);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The probes run in the chained order shown. probeFailed[0] is read last, after every probe
     * that may set it.
     */
    public static IntegrityConfig createConfig(Context context, boolean debugAllowed) {
        Context appContext = context.getApplicationContext();
        String fingerprint = toLowerOrEmpty(Build.FINGERPRINT);
        String hardware = toLowerOrEmpty(Build.HARDWARE);
        boolean[] probeFailed = new boolean[]{false};
        return new IntegrityConfig.ConfigBuilder()
                .setSignatureHash(readSigningHash(appContext, probeFailed))
                .setDebuggable((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                .setFridaPort(isLocalPortOpen(27042))
                .setMapsHooks(scanMapsForHooks(probeFailed))
                .setXposed(classExists("de.robv.android.xposed.XposedBridge"))
                .setSuFiles(anyFileExists(suBinaryPaths))
                .setRootApps(anyPackageInstalled(appContext, rootManagementApps))
                .setTestKeys(toLowerOrEmpty(Build.TAGS).contains("test-keys"))
                .setDebuggableProp("1".equals(readSystemProperty("ro.debuggable", probeFailed)))
                .setQemuProp("1".equals(readSystemProperty("ro.kernel.qemu", probeFailed)))
                .setGoldfish(hardware.contains("goldfish") || hardware.contains("ranchu"))
                .setSdkEmulator(fingerprint.startsWith("generic")
                        || fingerprint.contains("sdk_gphone")
                        || toLowerOrEmpty(Build.PRODUCT).startsWith("sdk"))
                .setDebugAllowed(debugAllowed)
                .setProbeFailed(probeFailed[0])
                .build();
    }

    /**
     * From API 28 it reads signingInfo: the content signers when there are several, otherwise the
     * signing history. Older APIs use the signatures field. The result is the SHA-256 of the
     * chosen certificate as lowercase hex. It is null when there are no signatures, and null with
     * probeFailed set when an exception occurs.
     */
    static String readSigningHash(Context context, boolean[] probeFailed) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) {
                    signatures = null;
                } else if (info.signingInfo.hasMultipleSigners()) {
                    signatures = info.signingInfo.getApkContentsSigners();
                } else {
                    signatures = info.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // Returns null without marking a failure, so evaluate counts a mismatch when a hash is
            // expected. The exception is when another probe has already set probeFailed, since the
            // array is shared.
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // use the last certificate in the list
            Signature signature = signatures[signatures.length - 1];
            return ByteString.of(signature.toByteArray()).sha256().hex();
        } catch (Exception ignore) {
            probeFailed[0] = true;
            return null;
        }
    }

    /**
     * Calls android.os.SystemProperties.get(String) through reflection. A failure sets probeFailed
     * and returns null, which createConfig's "1".equals check reads as false.
     */
    private static String readSystemProperty(String key, boolean[] probeFailed) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, key);
        } catch (Throwable ignore) {
            probeFailed[0] = true;
            return null;
        }
    }
}
