/*
 * Rollbar filter that drops DEBUG reports when production is true and lets everything else
 * through.
 */
package ai.alo.sdk

import com.rollbar.api.payload.data.Data
import com.rollbar.api.payload.data.Level
import com.rollbar.notifier.filter.Filter

internal class RollbarFilter(val production: Boolean) : Filter {
    override fun preProcess(
        level: Level?,
        error: Throwable?,
        custom: MutableMap<String, Any?>?,
        description: String?
    ): Boolean {
        // A true result from preProcess filters the report out, so DEBUG level is dropped only in
        // production, and postProcess never drops anything.
        return if (level == Level.DEBUG) production
        else false
    }

    override fun postProcess(data: Data?): Boolean {
        return false
    }
}
