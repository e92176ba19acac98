/*
 * Checks that DeactivationValidator.validate reports a blank password before a blank reason, and
 * NONE only once both are filled.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeactivationValidatorTest {

    @Test
    public void passwordIsCheckedBeforeTheReason() {
        // Both arguments are blank here, so PASSWORD (not REASON) shows the password rule is
        // checked first; a space-only value counts as blank.
        assertEquals(DeactivationValidator.DeactivationError.PASSWORD, DeactivationValidator.validate(" ", ""));
        assertEquals(DeactivationValidator.DeactivationError.REASON, DeactivationValidator.validate("secret", "  "));
        assertEquals(DeactivationValidator.DeactivationError.NONE, DeactivationValidator.validate("secret", "moving"));
    }
}
