/*
 * Routes SDK log calls to two sinks: the Rollbar reporting service and Android logcat. Each public
 * level method first forwards to a private Rollbar helper gated by rollabarVerbosity, then checks
 * the local verbosity threshold and ignoreSources before writing to logcat. The Source name
 * becomes the logcat tag, and an optional category is shown in brackets ahead of the message. The
 * overloads without a category pass null, which is formatted the same as an empty category.
 */
package ai.alo.sdk

class Log {
    enum class Source {
        PersistentWebSocket,
        PttMutexClient,
        JanusClient,
        JanusPlugin,
        AudioBridgePlugin,
        JanusPeerConnection,
        AudioRoom,
        InServiceTracker,
        IotCoreClient,
        NotificationsClient,
        ConnectionsManager,
        StoreForwardNotificationsClient,
        AudioMessageQueue,
        AudioRecorder,
        AudioUploader,
        BootCompletedReceiver,
    }

    /**
     * Comparisons use declaration order, so Error is lowest and Verbose is highest; a call at a
     * level is dropped when the threshold compares below that level.
     */
    enum class Verbosity {
        Error,
        Warning,
        Info,
        Debug,
        Verbose
    }

    companion object {
        /**
         * Checked only after the Rollbar call, so a source listed here is still reported to
         * Rollbar and is only kept out of logcat.
         */
        private val ignoreSources: Set<Source> = setOf()
        /**
         * With Warning, only e and w reach logcat; i, for example, tests Warning < Info, which is
         * true, and returns early.
         */
        private val verbosity: Verbosity = Verbosity.Warning
        /**
         * With Debug, Rollbar receives error, warning, info and debug messages; verbose messages
         * never reach it because v has no Rollbar call.
         */
        private val rollabarVerbosity: Verbosity = Verbosity.Debug


        private fun rollbarError(source: Source, logCategory: String?, message: String, throwable: Throwable?) {
            if (rollabarVerbosity < Verbosity.Error)
                return

            // A null or empty category gives "[AudioRoom] msg", while the category "ice" gives
            // "[AudioRoom][ice] msg".
            if (logCategory.isNullOrEmpty())
                Rollbar.error(throwable, "[$source] $message")
            else
                Rollbar.error(throwable, "[$source][$logCategory] $message")
        }

        /**
         * The Rollbar call comes before both local gates, so local filtering never suppresses
         * remote reporting.
         */
        fun e(source: Source, logCategory: String?, message: String, throwable: Throwable? = null) {
            rollbarError(source, logCategory, message, throwable)

            if (verbosity < Verbosity.Error)
                return

            if (ignoreSources.contains(source))
                return

            if (throwable == null) {
                if (logCategory.isNullOrEmpty())
                    android.util.Log.e("$source", message)
                else
                    android.util.Log.e("$source", "[$logCategory] $message")
            } else {
                // Only the throwable's toString is appended after a newline, so logcat gets no
                // stack trace, while Rollbar receives the throwable object itself.
                if (logCategory.isNullOrEmpty())
                    android.util.Log.e("$source", "$message\n$throwable")
                else
                    android.util.Log.e("$source", "[$logCategory] $message\n$throwable")
            }
        }

        fun e(source: Source, message: String, throwable: Throwable? = null) {
            e(source, null, message, throwable)
        }

        private fun rollbarWarning(source: Source, logCategory: String?, message: String) {
            if (rollabarVerbosity < Verbosity.Warning)
                return

            if (logCategory.isNullOrEmpty())
                Rollbar.warning("[$source] $message")
            else
                Rollbar.warning("[$source][$logCategory] $message")
        }

        /**
         * Follows the same order as e: Rollbar first, then the verbosity and source checks, then
         * logcat, where the category is put into the message rather than the tag.
         */
        fun w(source: Source, logCategory: String?, message: String) {
            rollbarWarning(source, logCategory, message)

            if (verbosity < Verbosity.Warning)
                return

            if (ignoreSources.contains(source))
                return

            if (logCategory.isNullOrEmpty())
                android.util.Log.w("$source", message)
            else
                android.util.Log.w("$source", "[$logCategory] $message")
        }

        fun w(source: Source, message: String) {
            w(source, null, message)
        }

        private fun rollbarInfo(source: Source, logCategory: String?, message: String) {
            if (rollabarVerbosity < Verbosity.Info)
                return

            if (logCategory.isNullOrEmpty())
                Rollbar.info("[$source] $message")
            else
                Rollbar.info("[$source][$logCategory] $message")
        }

        /**
         * Under the current Warning threshold, this still reports to Rollbar and then returns
         * before reaching logcat.
         */
        fun i(source: Source, logCategory: String?, message: String) {
            rollbarInfo(source, logCategory, message)

            if (verbosity < Verbosity.Info)
                return

            if (ignoreSources.contains(source))
                return

            if (logCategory.isNullOrEmpty())
                android.util.Log.i("$source", message)
            else
                android.util.Log.i("$source", "[$logCategory] $message")
        }

        fun i(source: Source, message: String) {
            i(source, null, message)
        }

        private fun rollbarDebug(source: Source, logCategory: String?, message: String) {
            if (rollabarVerbosity < Verbosity.Debug)
                return

            if (logCategory.isNullOrEmpty())
                Rollbar.debug("[$source] $message")
            else
                Rollbar.debug("[$source][$logCategory] $message")
        }

        /**
         * Follows the same pattern as i: it reaches Rollbar because Debug meets rollabarVerbosity,
         * but it is dropped locally because Warning is below Debug.
         */
        fun d(source: Source, logCategory: String?, message: String) {
            rollbarDebug(source, logCategory, message)

            if (verbosity < Verbosity.Debug)
                return

            if (ignoreSources.contains(source))
                return

            if (logCategory.isNullOrEmpty())
                android.util.Log.d("$source", message)
            else
                android.util.Log.d("$source", "[$logCategory] $message")
        }

        fun d(source: Source, message: String) {
            d(source, null, message)
        }

        /**
         * Logs to logcat only, and returns at once under the current Warning threshold.
         */
        fun v(source: Source, logCategory: String?, message: String) {
            if (verbosity < Verbosity.Verbose)
                return

            if (ignoreSources.contains(source))
                return

            if (logCategory.isNullOrEmpty())
                android.util.Log.v("$source", message)
            else
                android.util.Log.v("$source", "[$logCategory] $message")
        }

        fun v(source: Source, message: String) {
            v(source, null, message)
        }
    }
}
