/*
 * Static helper with no instances, holding one check over radio-group selections.
 */
package app.details2;

/** Checks on the report form's answers. */
final class ContentDetails {

    private ContentDetails() {
    }

    /**
     * Index of the first radio group with no selection (its checked id is -1), or -1 when every
     * group has one.
     */
    static int firstUncheckedIndex(int... checkedIds) {
        // Scans in argument order and stops at the first -1, so ids (3, -1, -1) give 1; with no
        // arguments the loop never runs and the result is -1.
        for (int i = 0; i < checkedIds.length; i++) {
            if (checkedIds[i] == -1) return i;
        }
        return -1;
    }
}
