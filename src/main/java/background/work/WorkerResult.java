/*
 * Three result kinds: success, in progress, and failure carrying a throwable. The first two are
 * shared as singleton constants.
 */
package background.work;

public interface WorkerResult {

    public static abstract class Result {
        /**
         * The package-private constructor keeps subclasses inside this package.
         */
        Result() {
        }

        public static final class Failure extends Result {
            private final Throwable throwable;

            public Failure(Throwable throwable) {
                this.throwable = throwable;
            }

            @Override
            public String toString() {
                // Uses only the throwable's message; a null throwable throws NullPointerException
                // here.
                return "FAILURE (" + throwable.getMessage() + ")";
            }
        }

        public static final class InProgress extends Result {
            /**
             * Private constructors here and in Success make the interface constants their only
             * instances.
             */
            private InProgress() {
            }

            @Override
            public String toString() {
                return "IN_PROGRESS";
            }
        }

        public static final class Success extends Result {
            private Success() {
            }

            @Override
            public String toString() {
                return "SUCCESS";
            }
        }
    }

    Result.Success SUCCESS = new Result.Success();

    Result.InProgress IN_PROGRESS = new Result.InProgress();

}
