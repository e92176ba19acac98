/*
 * Validates and normalizes login, sign-up and password-change input, and maps failures to string
 * resources. normalizeIdentifier turns a typed phone number into the 11-digit "09" form that
 * isMobileNumber and maskMobileNumber accept. The check methods return the first failing rule in a
 * fixed order.
 */
package login;

import androidx.annotation.StringRes;

import com.zenledor.android.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AuthInputValidator {

    /**
     * Accepts an optional prefix before ten digits that start with 9. Group 1 captures those ten
     * digits, so any accepted prefix can be replaced by a single leading 0.
     */
    private static final Pattern phonePattern = Pattern.compile("^(?:\\+98|0098|98|0)?(9\\d{9})$");

    public enum InputType {
        IDENTIFIER, MOBILE, PASSWORD
    }

    // Maps a login error message to the input field it belongs to.
    public static InputType inputTypeFor(@StringRes int errorResId) {
        if (errorResId == R.string.auth_error_invalid_mobile) {
            return InputType.MOBILE;
        }
        if (errorResId == R.string.auth_error_empty_password || errorResId == R.string.auth_short_password) {
            return InputType.PASSWORD;
        }
        return InputType.IDENTIFIER;
    }

    public static boolean isMobileNumber(String value) {
        return value != null && value.matches("^09\\d{9}$");
    }

    /**
     * For "09123456789" this keeps "0912", puts "***" in place of indices 4 to 6, and keeps
     * "6789". Input not already in the 11-digit form gives null.
     */
    public static String maskMobileNumber(String mobile) {
        if (!isMobileNumber(mobile)) {
            return null;
        }
        return mobile.substring(0, 4) + "***" + mobile.substring(7);
    }

    public static String normalizeIdentifier(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder normalizedInput = new StringBuilder();
        String trimmed = value.trim();
        // Normalize Persian and Arabic-Indic digits to ASCII digits
        for (char c : trimmed.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') {
                c -= '\u06F0' - '0';
            } else if (c >= '\u0660' && c <= '\u0669') {
                c -= '\u0660' - '0';
            }
            normalizedInput.append(c);
        }
        String normalized = normalizedInput.toString();

        // Spaces and dashes are dropped only for the phone test, so "+98 912-345-6789" yields
        // "09123456789". A non-phone identifier keeps them, and is lowercased with the root locale
        // only if it contains "@".
        Matcher phoneMatcher = phonePattern.matcher(normalized.replace(" ", "").replace("-", ""));
        if (phoneMatcher.matches()) {
            return "0" + phoneMatcher.group(1);
        }
        return normalized.contains("@") ? normalized.toLowerCase(Locale.ROOT) : normalized;
    }

    public enum PasswordCheck {NONE, CURRENT, NEW, CONFIRM}

    /**
     * The first failure wins: a current password under 6 characters, then a new one under 8, then
     * a confirmation mismatch. A null currentPassword or newPassword throws on length().
     */
    public static PasswordCheck validatePasswordChange(String currentPassword, String newPassword,
                                                       String confirm) {
        if (currentPassword.length() < 6) {
            return PasswordCheck.CURRENT;
        }
        if (newPassword.length() < 8) {
            return PasswordCheck.NEW;
        }
        if (!newPassword.equals(confirm)) {
            return PasswordCheck.CONFIRM;
        }
        return PasswordCheck.NONE;
    }

    public static @StringRes
    int errorResourceFor(PasswordCheck r) {
        // CONFIRM and any value other than CURRENT or NEW reach the default mismatch message.
        return switch (r) {
            case CURRENT -> R.string.password_current_too_short;
            case NEW -> R.string.auth_password_too_short;
            default -> R.string.auth_error_password_mismatch;
        };
    }

    /**
     * Returns null when nothing fails, hence the boxed Integer. identifier and password must be
     * non-null, and so must registered when isFirstStep is true.
     */
    public static @StringRes Integer loginErrorResource(boolean isFirstStep, String identifier,
                                                        String password, String registered) {

        if (identifier.isEmpty()) {
            return isFirstStep ? R.string.auth_error_empty_mobile : R.string.auth_error_empty_identifier;
        }
        if (password.isEmpty()) {
            return R.string.auth_error_empty_password;
        }
        if (isFirstStep) {
            // An empty registered value skips this check; otherwise only the exact 11-digit "09"
            // form passes, so a prefix or spaces fail here.
            if (!registered.isEmpty() && !isMobileNumber(registered)) {
                return R.string.auth_error_invalid_mobile;
            }
            if (password.length() < 4) {
                return R.string.auth_short_password;
            }
        }
        return null;
    }
}
