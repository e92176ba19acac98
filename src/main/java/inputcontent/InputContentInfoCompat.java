package inputcontent;

import android.annotation.TargetApi;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper for accessing {@link InputContentInfo} in a backwards compatible fashion.
 */
@SuppressWarnings("unused")
public final class InputContentInfoCompat {
    /**
     * Used only by wrap, where the platform object already exists.
     */
    private InputContentInfoCompat(@NonNull InputContentInfoImpl impl) {
        mImpl = impl;
    }

    /**
     * Create a wrapper from a {@link InputContentInfo} object returned by
     * {@link #getPlatformObject()}. Returns null below API 25.
     */
    public static InputContentInfoCompat wrap(Object inputContentInfo) {
        // A null input yields null at every API level, before the version check.
        if (inputContentInfo == null) {
            return null;
        }
        // InputContentInfo does not exist below API 25, so even a non-null argument gives null
        // here.
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        // The argument must be an InputContentInfo; anything else fails with ClassCastException in
        // the Api25Impl constructor.
        return new InputContentInfoCompat(new Api25Impl(inputContentInfo));
    }

    /**
     * Create a new instance of {@link InputContentInfoCompat}.
     *
     * @param contentUri  Content URI of the content.
     * @param description Metadata of the content.
     * @param linkUri     Optional URI associated with the {@code contentUri}.
     */
    public InputContentInfoCompat(@NonNull Uri contentUri,
                                  @NonNull ClipDescription description,
                                  @Nullable Uri linkUri) {
        // The implementation is chosen once here, and every getter delegates to it.
        if (Build.VERSION.SDK_INT >= 25) {
            mImpl = new Api25Impl(contentUri, description, linkUri);
        } else {
            // Below API 25 the three values are only held: requestPermission does nothing and
            // getPlatformObject returns null.
            mImpl = new LegacyImpl(contentUri, description, linkUri);
        }
    }

    /**
     * Never null, because every constructor path assigns an implementation.
     */
    private final InputContentInfoCompat.InputContentInfoImpl mImpl;

    /**
     * Returns the content {@link Uri}.
     *
     * @return the content URI
     */
    public Uri getContentUri() {
        return mImpl.getContentUri();
    }

    /**
     * Requests a temporary read permission for {@link #getContentUri()}.
     * Does nothing below API 25.
     */
    public void requestPermission() {
        mImpl.requestPermission();
    }

    /**
     * Returns an optional explicit {@link Uri} to associated with the {@link #getContentUri()}.
     * @return Optional {@link Uri} to associate with {@link #getContentUri()}.
     */
    @Nullable
    public Uri getLinkUri() {
        return mImpl.getLinkUri();
    }

    /**
     * Returns the {@link ClipDescription} object that includes the meta data information
     * associated with the content.
     * @return The {@link ClipDescription} object that describes the content.
     */
    @Nullable
    public ClipDescription getDescription() {
        return mImpl.getDescription();
    }

    /**
     * Returns the underlying {@link InputContentInfo} object, or null below API 25.
     */
    public Object getPlatformObject() {
        return mImpl.getPlatformObject();
    }

    /**
     * Interface definition that is responsible to implement some operations depending on the
     * API levels.
     */
    private interface InputContentInfoImpl {
        @NonNull Uri getContentUri();
        void requestPermission();
        @Nullable Uri getLinkUri();
        @Nullable ClipDescription getDescription();
        Object getPlatformObject();
    }

    /**
     * Only created when SDK_INT is at least 25, which both wrap and the public constructor check
     * first.
     */
    @TargetApi(25)
    private static final class Api25Impl implements InputContentInfoImpl {
        final InputContentInfo mObject;

        Api25Impl(@NonNull Uri contentUri, @NonNull ClipDescription description,
                  @Nullable Uri linkUri) {
            mObject = new InputContentInfo(contentUri, description, linkUri);
        }

        Api25Impl(Object inputContentInfo) {
            // Keeps the caller's instance, so getPlatformObject returns the very object passed to
            // wrap.
            mObject = (InputContentInfo) inputContentInfo;
        }

        @Override
        public @NonNull Uri getContentUri() {
            return mObject.getContentUri();
        }

        @Override
        public void requestPermission() {
            mObject.requestPermission();
        }

        @Override
        public @Nullable Uri getLinkUri() {
            return mObject.getLinkUri();
        }

        @Override
        public @Nullable ClipDescription getDescription() {
            return mObject.getDescription();
        }

        @Override
        public Object getPlatformObject() {
            return mObject;
        }
    }

    /**
     * Plain holder of the three values for API levels below 25.
     */
    private static final class LegacyImpl implements InputContentInfoImpl {
        @NonNull
        private final Uri mContentUri;
        @NonNull
        private final ClipDescription mDescription;
        @Nullable
        private final Uri mLinkUri;

        LegacyImpl(@NonNull Uri contentUri, @NonNull ClipDescription description,
                   @Nullable Uri linkUri) {
            mContentUri = contentUri;
            mDescription = description;
            mLinkUri = linkUri;
        }

        @Override
        public @NonNull
        Uri getContentUri() {
            return mContentUri;
        }

        /**
         * There is no platform permission call to make at this level, so this is a no-op.
         */
        @Override
        public void requestPermission() {}

        @Override
        public @Nullable
        Uri getLinkUri() {
            return mLinkUri;
        }

        @Override
        public @Nullable
        ClipDescription getDescription() {
            return  mDescription;
        }

        @Override
        public Object getPlatformObject() {
            // Always null. Not applicable.
            return null;
        }
    }
}
