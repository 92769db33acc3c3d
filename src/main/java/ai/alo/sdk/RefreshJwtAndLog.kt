package ai.alo.sdk

import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.authentication.RefreshTokenRequestData

internal suspend fun refreshJwtAndLog(connectArguments: ConnectArguments) {
  val refreshTokenRequestData = RefreshTokenRequestData(connectArguments.userId, connectArguments.deviceId)
  val result = Authenticator.getNewJwtToken(refreshTokenRequestData)
  // The new token is only logged here; nothing is returned to the caller.
  Log.d(ConnectionsManager.TAG, "!!! +++ onFailure fetchConnectArguments result " + result)
}
