/*
 * Base for strategies that combine a list of inputs into one Data.
 */
package background.work;

import androidx.work.Data;

import java.util.List;

public abstract class InputMerger {
    public abstract Data merge(List inputs);
}
