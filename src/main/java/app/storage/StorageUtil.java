package app.storage;

import android.content.Context;

import volumes.StorageVolumes;

public abstract class StorageUtil {

    /**
     * True when at least one external volume is reported for this context.
     */
    public static boolean hasExternalStorage(Context context) {
        return !StorageVolumes.getExternalVolumes(context).isEmpty();
    }
}
