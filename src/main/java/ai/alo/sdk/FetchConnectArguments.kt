/*
 * Turns the caller's connect arguments into internal connect arguments and then connects with them
 * plus the presence arguments. A service-only channel id or a null or empty channel id builds them
 * locally from the caller's fields and the current JWT. Any other channel fetches them through
 * connectArgumentsFetcher in a retry loop. Each failed fetch refreshes the JWT and backs off, and
 * the manager's fetching flag stays set while the loop runs.
 */
package ai.alo.sdk

import ai.alo.sdk.authentication.Authenticator
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

internal suspend fun ConnectionsManager.fetchConnectArguments(
  scope: CoroutineScope,
  connectArguments: ConnectArguments,
  presenceConnectArguments: PresenceConnectArguments,
) {
  // Counts failed fetches and sets the backoff exponent, which stops growing after six failures.
  var attemptNumber = 0
  // The service-only and empty-channel cases skip the fetch entirely. The first passes empty
  // strings and the second passes nulls for server, room and token fields.
  var ca: InternalConnectArguments? =
    if (connectArguments.channelId == Service.SERVICE_ONLY_FLAG) {
      InternalConnectArguments(
        deviceId = connectArguments.deviceId,
        userId = connectArguments.userId,
        userName = connectArguments.userName,
        ttsNotifications = connectArguments.ttsNotifications,
        apiServerUrl = connectArguments.apiServerUrl,
        jwtAccessToken = Authenticator.currentJwtToken.toString(),
        pttMutexUrl = "",
        mediaServerUrl = "",
        iceServers = listOf(),
        languageCode = connectArguments.languageCode,
        channelId = connectArguments.channelId,
        isIntercom = false,
        ttsRoomId = "",
        roomId = "",
        token = "",
        isStoreForward = connectArguments.isStoreForward,
        storeForwardRequiresMutex = connectArguments.storeForwardRequiresMutex,
        storeForwardServer = "",
        teamId = connectArguments.teamId,
        playPausePTTEnabled = connectArguments.playPausePTTEnabled,
      )
    } else if (connectArguments.channelId.isNullOrEmpty()) {
      InternalConnectArguments(
        deviceId = connectArguments.deviceId,
        userId = connectArguments.userId,
        userName = connectArguments.userName,
        ttsNotifications = connectArguments.ttsNotifications,
        apiServerUrl = connectArguments.apiServerUrl,
        jwtAccessToken = Authenticator.currentJwtToken.toString(),
        pttMutexUrl = null,
        mediaServerUrl = null,
        iceServers = listOf(),
        languageCode = connectArguments.languageCode,
        channelId = connectArguments.channelId,
        isIntercom = false,
        ttsRoomId = null,
        roomId = null,
        token = null,
        isStoreForward = connectArguments.isStoreForward,
        storeForwardRequiresMutex = connectArguments.storeForwardRequiresMutex,
        storeForwardServer = null,
        teamId = connectArguments.teamId,
        playPausePTTEnabled = connectArguments.playPausePTTEnabled,
      )
    } else {
      // Stays true for the whole retry loop and is cleared once the loop ends.
      fetching = true

      var arg: InternalConnectArguments? = null

      // If the scope is inactive before the first attempt, arg stays null and no connect happens.
      while (scope.isActive) {
        val errorValue: Throwable? = try {
          arg = connectArgumentsFetcher.fetch(connectArguments)
          null
        } catch (e: CancellationException) {
          // A cancellation is treated like a non-error, so the loop breaks with arg still null and
          // nothing connects.
          null
        } catch (e: Throwable) {
          e
        }

        if (errorValue != null) {
          Log.e(ConnectionsManager.TAG, "Fail fetch connect arguments: ${errorValue.message}")


          //API call to get new JWT
          runBlocking {
            refreshJwtAndLog(connectArguments)

          }
          // The base doubles per failure up to 64 × 250 ms, plus 500–999 ms of jitter. The first
          // retry waits 750–1249 ms, and from the seventh failure on each wait is 16500–16999 ms.
          val delayMs =
            (1 shl attemptNumber.coerceAtMost(6)) * 250L + Random.nextLong(500, 1000)

          attemptNumber++
          delay(delayMs)

        } else {
          break
        }
      }

      fetching = false

      arg
    }

  // Null only when the fetch loop ended without a successful fetch.
  if (ca != null) {
    connect(ca,presenceConnectArguments)
  }
}
