package app.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public abstract class StorageUtil {

    /**
     * True when a FirebaseApp is initialized for this context, which FirebaseMessaging needs.
     */
    public static boolean hasExternalStorage(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }
}
