package callback;

import A1.k_2;

/**
 * This is a single-method interface, so it can be implemented with a lambda.
 */
public interface ResultCallback {
    void onResult(String unused, k_2 result);
}
