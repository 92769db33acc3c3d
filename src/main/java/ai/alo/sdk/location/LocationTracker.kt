package ai.alo.sdk.location

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AuthFlowType
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthRequest

/**
 * Exchanges a Cognito refresh token for a new access token, returned with its lifetime in seconds,
 * or null on any failure.
 */
internal fun RefreshToken(
    awsAccessKey:String,
    awsSecretKey:String,
    awsClientId:String,
    awsRefreshToken: String,
    awsDeviceKey: String,
): Pair<String,Int>? {
    try {
        // Create a BasicAWSCredentials object
        val credentials = BasicAWSCredentials(awsAccessKey, awsSecretKey)

        // Create a CognitoIdentityProviderClient object
        val cognitoClient = AmazonCognitoIdentityProviderClient(credentials)

        // Initiate the authentication request
        val initiateAuthRequest = InitiateAuthRequest()
        initiateAuthRequest.authFlow = AuthFlowType.REFRESH_TOKEN
        initiateAuthRequest.clientId = awsClientId
        initiateAuthRequest.addAuthParametersEntry("REFRESH_TOKEN", awsRefreshToken)
        // An empty device key leaves DEVICE_KEY out of the request.
        if (awsDeviceKey.isNotEmpty()) {
            initiateAuthRequest.addAuthParametersEntry("DEVICE_KEY", awsDeviceKey)
        }
        // Send the request to AWS Cognito
        val initiateAuthResult = cognitoClient.initiateAuth(initiateAuthRequest)

        // Get the new access token
        val authResult = initiateAuthResult.authenticationResult
        // A null authenticationResult throws here and ends in the null return.
        val accessToken = authResult.accessToken
        val exp = authResult.expiresIn
        return Pair(accessToken, exp)
    } catch (e: Exception) {
        // Any failure yields null
    }
    return null
}
