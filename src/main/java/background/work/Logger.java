package background.work;

import android.util.Log;

/**
 * Holds one process-wide Logger. Whichever instance is installed first, set or lazily created,
 * stays for the life of the process.
 */
public abstract class Logger {
    private static final int MAX_TAG_LENGTH = 20;
    private static final Object LOCK = new Object();
    /**
     * Both the null check and the first assignment happen under LOCK, so two threads cannot
     * install different instances.
     */
    private static volatile Logger sInstance = null;

    /**
     * The level is ignored here, and subclasses keep their own copy.
     */
    public Logger(int loggingLevel) {
    }

    /**
     * Only the first call takes effect. Later calls, and any call after getInstance has already
     * created the default, are ignored without notice.
     */
    public static void setLogger(Logger logger) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = logger;
            }
        }
    }

    /**
     * @return Concrete implementation of {@link Logger}.
     */
    public static Logger getInstance() {
        // When nothing was set, this installs a LogcatLogger at DEBUG. From then on setLogger can
        // no longer replace it.
        synchronized (LOCK) {
            if (sInstance == null) {
                // The logging level here defaults to DEBUG level.
                sInstance = new LogcatLogger(Log.DEBUG);
            }
            return sInstance;
        }
    }

    /**
     * Returns a tag suitable to be used in {@link Logger}.  Prefixes with {@code "WM-"}.
     *
     * @param tag Tag to be prefixed.
     * @return The tag with the prefix.
     */
    public static String createTag(String tag) {
        // Tags of 20 characters or more are cut to their first 20, so a result is at most 23
        // characters long. For example, "Data" becomes "WM-Data".
        return "WM-" + (tag.length() >= MAX_TAG_LENGTH
                ? tag.substring(0, MAX_TAG_LENGTH) : tag);
    }

    /**
     * Writes {@link Log#ERROR} messages to the log.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void error(String tag, String message);

    /**
     * Writes {@link Log#ERROR} messages to the log.
     *
     * @param tag       Used to identify the source of a log message.  It usually identifies the
     *                  class or activity where the log call occurs.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void error(String tag, String message, Throwable throwable);

    /**
     * Writes {@link Log#WARN} messages to the log.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void warning(String tag, String message);

    /**
     * Writes {@link Log#WARN} messages to the log.
     *
     * @param tag       Used to identify the source of a log message.  It usually identifies
     *                  the class or activity where the log call occurs.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void warning(String tag, String message, Throwable throwable);

    /**
     * Writes {@link Log#INFO} messages to the log.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void info(String tag, String message);

    /**
     * Writes {@link Log#INFO} messages to the log.
     *
     * @param tag       Used to identify the source of a log message.  It usually identifies
     *                  the class or activity where the log call occurs.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void info(String tag, String message, Throwable throwable);

    /**
     * Writes {@link Log#DEBUG} messages to the log.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void debug(String tag, String message);

    /**
     * Writes {@link Log#DEBUG} messages to the log.
     *
     * @param tag       Used to identify the source of a log message.  It usually identifies
     *                  the class or activity where the log call occurs.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void debug(String tag, String message, Throwable throwable);

    /**
     * Writes {@link Log#VERBOSE} messages to the log.
     *
     * @param tag     Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void verbose(String tag, String message);

    /**
     * The implementation of the {@link Logger} that logs messages to {@code logcat}.
     */
    public static class LogcatLogger extends Logger {

        /**
         * This is the minimum priority to emit, compared against the android.util.Log constants,
         * which rise from VERBOSE to ERROR.
         */
        private final int level;

        public LogcatLogger(int level) {
            super(level);
            this.level = level;
        }

        @Override
        public void error(String tag, String message) {
            // At level DEBUG, for example, error, warning, info and debug messages pass, and only
            // verbose is dropped.
            if (level <= Log.ERROR) {
                Log.e(tag, message);
            }
        }

        @Override
        public void error(String tag, String message, Throwable throwable) {
            if (level <= Log.ERROR) {
                Log.e(tag, message, throwable);
            }
        }

        @Override
        public void warning(String tag, String message) {
            if (level <= Log.WARN) {
                Log.w(tag, message);
            }
        }

        @Override
        public void warning(String tag, String message, Throwable throwable) {
            if (level <= Log.WARN) {
                Log.w(tag, message, throwable);
            }
        }

        @Override
        public void info(String tag, String message) {
            if (level <= Log.INFO) {
                Log.i(tag, message);
            }
        }

        @Override
        public void info(String tag, String message, Throwable throwable) {
            if (level <= Log.INFO) {
                Log.i(tag, message, throwable);
            }
        }

        @Override
        public void debug(String tag, String message) {
            if (level <= Log.DEBUG) {
                Log.d(tag, message);
            }
        }

        @Override
        public void debug(String tag, String message, Throwable throwable) {
            if (level <= Log.DEBUG) {
                Log.d(tag, message, throwable);
            }
        }

        /**
         * Verbose has no overload that takes a Throwable.
         */
        @Override
        public void verbose(String tag, String message) {
            if (level <= Log.VERBOSE) {
                Log.v(tag, message);
            }
        }

    }

}
