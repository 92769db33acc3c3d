package ai.alo.sdk

import ai.alo.sdk.settings.PersistentSettings
import android.content.Context
import com.rollbar.android.provider.PersonProvider

/**
 * Rollbar live logging module for Alo products.
 */
class Rollbar {
    companion object {
        var context: Context? = null

        /**
         * Start up the Rollbar error logger. Its items go through [RollbarSender], which a
         * setting can point at this machine.
         */
        fun init(context: Context) {
            // Kept so that configure can save its values to PersistentSettings.
            this.context = context

            // Calling init again only replaces the stored context; Rollbar is initialised once.
            if (!com.rollbar.android.Rollbar.isInit()) {
                com.rollbar.android.Rollbar.init(context, null, null, true, false) {
                    it.sender(RollbarSender()).build()
                }
            }
        }

        /**
         * Reconfigure Rollbar with the given environment and person.
         */
        fun configure(config: RollbarConfig) {
            // Settings are saved only after init has stored a context.
            context?.let {
                PersistentSettings(it).lastRollbarEnvironment = config.environment
                PersistentSettings(it).lastRollbarId = config.id
                PersistentSettings(it).lastRollbarUsername = config.username
                PersistentSettings(it).lastRollbarEmail = config.email
            }

            // Before init there is no logger to reconfigure, and nothing happens.
            com.rollbar.android.Rollbar.instance()?.configure { configBuilder ->
                if (config.environment.isNotEmpty()) {
                    configBuilder.environment(config.environment)
                }
                // A person is attached when any of id, username or email is set; empty fields are
                // passed as they are.
                if (config.id.isNotEmpty() || config.username.isNotEmpty() || config.email.isNotEmpty()) {
                    configBuilder.person(
                        PersonProvider(
                            config.id,
                            config.username,
                            config.email,
                        )
                    )
                }
                configBuilder.codeVersion("0.24.3")
                // Only the exact environment "production" counts as production; an empty
                // environment does not.
                configBuilder.filter(RollbarFilter(config.environment == "production"))
                configBuilder.build()
            }
        }

        /**
         * Debug message.
         */
        fun debug(message: String): Unit? =
            com.rollbar.android.Rollbar.instance()?.debug(message)

        /**
         * Informational message.
         */
        fun info(message: String): Unit? =
            com.rollbar.android.Rollbar.instance()?.info(message)

        /**
         * Warning message.
         */
        fun warning(message: String): Unit? =
            com.rollbar.android.Rollbar.instance()?.warning(message)

        /**
         * Error message.
         */
        fun error(message: String): Unit? =
            com.rollbar.android.Rollbar.instance()?.error(message)

        /**
         * Exception with message.
         */
        fun error(error: Throwable?, message: String) {
            // A null error falls back to the message-only overload.
            if (error == null) {
                error(message)
            } else {
                com.rollbar.android.Rollbar.instance()?.error(error, message)
            }
        }
    }
}
