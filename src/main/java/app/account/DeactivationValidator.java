/*
 * Checks deactivation input in a fixed order and reports only the first blank field.
 */
package app.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class DeactivationValidator {

    public enum DeactivationError { NONE, PASSWORD, REASON }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    @NonNull
    public static DeactivationError validate(@Nullable String password, @Nullable String reason) {
        // The password is checked first, so when both fields are blank the result is PASSWORD; a
        // whitespace-only value such as "  " counts as blank.
        if (isBlank(password)) return DeactivationError.PASSWORD;
        if (isBlank(reason)) return DeactivationError.REASON;
        return DeactivationError.NONE;
    }
}
