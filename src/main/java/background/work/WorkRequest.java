/*
 * Concrete work request built from a worker class through Builder. build rejects invalid backoff
 * settings, then passes the builder's id, work spec and tags to BaseWorkRequest.
 */
package background.work;

import android.os.Build;

public final class WorkRequest extends BaseWorkRequest {
    public static final Companion Companion = new Companion();

    public WorkRequest(Builder builder) {
        super(builder.getId(), builder.getWorkSpec(), builder.getTags());
    }

    public static final WorkRequest from(Class workerClass) {
        return Companion.create(workerClass);
    }

    public static final class Builder extends BaseWorkRequest.Builder {
        public Builder(Class workerClass) {
            super(workerClass);
        }

        @Override
        public WorkRequest build() {
            // Throws when backoff criteria are set, the device runs API 23 or later, and the
            // constraints require device idle; below API 23 the request is built anyway.
            if (getBackoffCriteriaSet() && Build.VERSION.SDK_INT >= 23 && getWorkSpec().constraints.requiresDeviceIdle()) {
                throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job".toString());
            }
            return new WorkRequest(this);
        }

        @Override
        public Builder getThis() {
            return this;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final WorkRequest create(Class workerClass) {
            // Builds with default settings through buildRequest and casts the result to
            // WorkRequest.
            return (WorkRequest) new Builder(workerClass).buildRequest();
        }
    }
}
