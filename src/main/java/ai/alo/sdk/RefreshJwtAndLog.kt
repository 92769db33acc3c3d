package ai.alo.sdk

import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.authentication.RefreshTokenRequestData

internal suspend fun refreshJwtAndLog(connectArguments: ConnectArguments) {
  val refreshTokenRequestData = RefreshTokenRequestData(connectArguments.userId, connectArguments.deviceId)
  val result = Authenticator.getNewJwtToken(refreshTokenRequestData)
  // Only whether a token came is logged here, not the token; nothing is returned to the caller.
  Log.d(ConnectionsManager.TAG, "!!! +++ onFailure fetchConnectArguments result " + (result != null))
}
