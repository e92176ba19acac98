/*
 * Callback contract for one boxed yes/no result, which may be null.
 */
package callback;

/**
 * Receives a yes/no choice; a single-method interface, so it can be implemented with a lambda.
 */
public interface BooleanCallback {
    void onResult(Boolean value);
}
