// Starts every stand-in server (Janus, PTT mutex, connect-arguments API, token server,
// store-forward, location sink, Cognito, MQTT broker over wss, admin hook) on 127.0.0.1 with one
// shared Backend, and tells the SDK settings to use. The MQTT broker needs TLS: StubTls is
// installed JVM-wide here, so construct this BEFORE any TLS client is created (see StubTls).
package ai.alo.stubs

class StubServers(
    val backend: Backend = Backend(),
    ports: Ports = Ports(),
    val tls: StubTls = StubTls.installDefault(),
) : AutoCloseable {
    /** Fixed ports; 0 picks a free one. */
    data class Ports(
        val janus: Int = 0, val mutex: Int = 0, val api: Int = 0, val token: Int = 0, val storeForward: Int = 0,
        val location: Int = 0, val cognito: Int = 0, val mqtt: Int = 0, val admin: Int = 0,
    )

    val janus = JanusServer(ports.janus)
    val mutex = PttMutexServer(ports.mutex)
    val mqtt = MqttBroker(backend, ports.mqtt, tls)
    val storeForward = StoreForwardServer(backend, ports.storeForward)
    val tokens = TokenServer(backend, ports.token)
    val api = ConnectArgumentsServer(backend, ports.api)
    val location = LocationSink(backend, ports.location)
    val cognito = CognitoServer(backend, ports.cognito)

    init {
        backend.janusUrl = janus.url
        backend.mutexUrl = mutex.url
        backend.storeForwardUrl = storeForward.url
        backend.broker = mqtt
    }

    val admin = AdminServer(this, ports.admin)

    /** ConnectArguments.apiServerUrl (mediaServiceApiServer). */
    val apiServerUrl: String get() = api.url
    /** ConnectArguments.tokenServer. */
    val tokenServer: String get() = tokens.url
    /** PresenceConnectArguments.mqttEndpoint ("127.0.0.1:port"; the clients dial wss://). */
    val mqttEndpoint: String get() = mqtt.endpoint
    /** ConnectArguments.storeForwardServer (also handed out by the API). */
    val storeForwardServer: String get() = storeForward.url
    /** Location tracking targetUrl. */
    val locationTargetUrl: String get() = location.url
    /** Endpoint for the Cognito client (AmazonCognitoIdentityProviderClient.setEndpoint). */
    val cognitoEndpoint: String get() = cognito.url
    val adminUrl: String get() = admin.url

    /** A user as the SDK needs it: a valid JWT and a refresh token for the token server. */
    fun newUser(userId: String, deviceId: String = ""): Pair<String, String> =
        backend.issueJwt(userId, deviceId) to backend.issueRefreshToken(userId)

    override fun close() {
        listOf(admin, cognito, location, api, tokens, storeForward, mqtt, mutex, janus)
            .forEach { runCatching { it.close() } }
    }

    override fun toString() = "StubServers(api=$apiServerUrl, token=$tokenServer, mqtt=wss://$mqttEndpoint, " +
        "storeForward=$storeForwardServer, location=$locationTargetUrl, cognito=$cognitoEndpoint, " +
        "janus=${janus.url}, mutex=${mutex.url}, admin=$adminUrl)"
}
