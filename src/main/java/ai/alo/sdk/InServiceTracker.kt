/*
 * Merges the connection states of the media server, the audio room, the TTS audio room and the PTT
 * mutex into one in-service callback. The four state methods turn source states into
 * serviceConnected or serviceDisconnected, which keep the online set. Before a planned change,
 * connectArgumentsChanging, expectingDisconnects, pcOptionsChanged or disconnecting mark which
 * services are expected to drop or return, so those steps stay silent. inService(true) fires when
 * online reaches servicesCount through an unplanned connect, and inService(false) fires on the
 * first unplanned drop after an In-Service state or a reset of outOfServiceNotified.
 */
package ai.alo.sdk

class InServiceTracker(
        private val inService: (Boolean) -> Unit
) {
    companion object {
        private val TAG = Log.Source.InServiceTracker
    }

    enum class Service {
        Janus, AudioRoom, TtsAudioRoom, PttMutex
    }

    /**
     * Total count of all the registered services.
     * If any of the services are unavailable - the client is out-of-service.
     */
    private var servicesCount = Service.values().size
    /**
     * Keeps track of all the services currently available.
     */
    private val online: MutableSet<Service> = mutableSetOf()
    /**
     * Planned drops: a drop of a service listed here is consumed silently instead of reporting
     * Out-Of-Service.
     */
    private val expectingDisconnects: MutableSet<Service> = mutableSetOf()
    /**
     * Planned connects; it starts with all four, so the first connections count as expected.
     */
    private val expectingConnects: MutableSet<Service> = mutableSetOf(
            Service.Janus,
            Service.AudioRoom,
            Service.TtsAudioRoom,
            Service.PttMutex)
    /**
     * Used to not notify Out-Of-Service many times when going from 1 to 2 out of n services.
     * Reset once the client is back In-Service.
     */
    private var outOfServiceNotified = true

    private fun serviceDisconnected(service: Service) {
        // A service that is not online is ignored, so repeated down states report at most once.
        if (!online.remove(service)) {
            return
        }
        // Example: after pcOptionsChanged, an AudioRoom Detached is removed here silently, while a
        // Janus drop at the same time still reports.
        if (!expectingDisconnects.remove(service)) {
            if (!outOfServiceNotified) {
                outOfServiceNotified = true
                Log.i(TAG, "Out-Of-Service by \"$service\"")
                inService(false)
            }
        }
    }

    private fun serviceConnected(service: Service) {
        if (!online.add(service)) {
            return
        }
        // Removed before the count check, so the expectation is used up even when the set is not
        // yet complete.
        val expecting = expectingConnects.remove(service)
        // Equality only: with servicesCount 3 (empty roomId), three online services make the
        // client In-Service.
        if (servicesCount == online.size) {
            expectingDisconnects.clear()
            outOfServiceNotified = false
            // Only a connect outside expectingConnects announces In-Service.
            if (!expecting) {
                Log.i(TAG, "In-Service with \"$service\"")
                inService(true)
            }
        }
    }

    fun connectionStateChanged(state: MediaServerConnectionState) {
        when (state) {
            MediaServerConnectionState.Disconnected -> serviceDisconnected(Service.Janus)
            MediaServerConnectionState.Connected -> serviceConnected(Service.Janus)
            else -> {
            }
        }
    }

    fun roomStateChanged(state: RoomState) {
        when (state) {
            // Attaching also counts as down, so a re-attach keeps the room offline until Attached.
            RoomState.Failed, RoomState.Detached, RoomState.Attaching -> {
                serviceDisconnected(Service.AudioRoom)
            }
            RoomState.Attached -> serviceConnected(Service.AudioRoom)
            else -> {
            }
        }
    }

    fun ttsRoomStateChanged(state: RoomState) {
        when (state) {
            RoomState.Failed, RoomState.Detached, RoomState.Attaching -> {
                serviceDisconnected(Service.TtsAudioRoom)
            }
            RoomState.Attached -> serviceConnected(Service.TtsAudioRoom)
            else -> {
            }
        }
    }

    fun pttMutexStateChanged(state: PttMutexState) {
        when (state) {
            PttMutexState.Disconnected -> serviceDisconnected(Service.PttMutex)
            PttMutexState.Available -> serviceConnected(Service.PttMutex)
            else -> {
            }
        }
    }

    /**
     * Considers unavailability of services between connectArgumentsChanging and the services detaching.
     * The difference with [connectArgumentsChanging] is that it does not
     * know what the new [InternalConnectArguments] will be.
     */
    fun expectingDisconnects(mediaServer: Boolean, room: Boolean, ttsRoom: Boolean, pttMutex: Boolean) {
        // Re-arms the Out-Of-Service report and replaces any earlier expectations.
        outOfServiceNotified = false
        expectingDisconnects.clear()
        expectingConnects.clear()
        if (mediaServer) {
            expectingDisconnects.add(Service.Janus)
        }
        // A media server change also counts both rooms as dropping.
        if (mediaServer || room) {
            expectingDisconnects.add(Service.AudioRoom)
        }
        if (mediaServer || ttsRoom) {
            expectingDisconnects.add(Service.TtsAudioRoom)
        }
        if (pttMutex) {
            expectingDisconnects.add(Service.PttMutex)
        }
    }

    fun connectArgumentsChanging(
            oldConnectArguments: InternalConnectArguments?,
            newConnectArguments: InternalConnectArguments?
    ) {
        // Unchanged arguments keep the current expectations; two nulls are a disconnect.
        if (newConnectArguments != null && oldConnectArguments == newConnectArguments) {
            return
        }
        outOfServiceNotified = false

        // One less for each of roomId and ttsRoomId that is null or empty; 0 with no new
        // arguments, so In-Service can never be reached.
        servicesCount = when {
            newConnectArguments != null -> when {
                newConnectArguments.roomId.isNullOrEmpty() -> {
                    Service.values().size - 1
                }
                else -> {
                    Service.values().size
                }
            }.let {
                when {
                    newConnectArguments.ttsRoomId.isNullOrEmpty() -> {
                        it - 1
                    }
                    else -> {
                        it
                    }
                }
            }
            else -> 0
        }
        // The fully qualified name points to a Service type outside this class, not the nested
        // enum.
        val wasServiceOnlyMode =
                oldConnectArguments?.channelId?.let { it == ai.alo.sdk.Service.SERVICE_ONLY_FLAG } ?: false
        // The copies blank jwtAccessToken and token, so they are kept out of the log.
        Log.d(TAG, "!!! ++++ wasServiceOnlyMode $wasServiceOnlyMode - oldConnectArguments: ${oldConnectArguments?.copy(jwtAccessToken = "", token = null)} - newConnectArguments: ${newConnectArguments?.copy(jwtAccessToken = "", token = null)}")
        if (wasServiceOnlyMode) {
            Log.d(TAG, "!!! +++ wasServiceOnlyMode")
            // Sets are added to, not cleared, so every service is expected both to drop and to
            // return.
            expectingConnects.addAll(Service.values())
            expectingDisconnects.addAll(Service.values())
            return
        }

        if (oldConnectArguments == null || newConnectArguments == null || wasServiceOnlyMode) {
            when {
                // Old null means a first connect, so all four are expected up; new null means all
                // are expected down.
                newConnectArguments != null -> expectingConnects.addAll(Service.values())
                else -> expectingDisconnects.addAll(Service.values())
            }
            return
        }

        // Both sets are cleared, then only the services touched by a changed field are marked.
        expectingDisconnects.clear()
        expectingConnects.clear()

        if (oldConnectArguments.mediaServerUrl != newConnectArguments.mediaServerUrl) {
            expectingDisconnects.add(Service.Janus)
            expectingConnects.add(Service.Janus)
        }
        /* Going from store-forward to online - reconnect */
        if (oldConnectArguments.isStoreForward && !newConnectArguments.isStoreForward) {
            // Janus is expected only to reconnect here, so its connect stays silent while its drop
            // would still report.
            expectingConnects.add(Service.Janus)
        }

        // Example: a new token alone marks AudioRoom and TtsAudioRoom, but neither Janus nor
        // PttMutex.
        if (oldConnectArguments.mediaServerUrl != newConnectArguments.mediaServerUrl
                || oldConnectArguments.roomId != newConnectArguments.roomId
                || oldConnectArguments.userId != newConnectArguments.userId
                || oldConnectArguments.token != newConnectArguments.token) {
            expectingDisconnects.add(Service.AudioRoom)
            expectingConnects.add(Service.AudioRoom)
        }

        if (oldConnectArguments.mediaServerUrl != newConnectArguments.mediaServerUrl
                || oldConnectArguments.ttsRoomId != newConnectArguments.ttsRoomId
                || oldConnectArguments.userId != newConnectArguments.userId
                || oldConnectArguments.token != newConnectArguments.token) {
            expectingDisconnects.add(Service.TtsAudioRoom)
            expectingConnects.add(Service.TtsAudioRoom)
        }

        if (oldConnectArguments.pttMutexUrl != newConnectArguments.pttMutexUrl) {
            expectingDisconnects.add(Service.PttMutex)
            expectingConnects.add(Service.PttMutex)
        }
    }

    /**
     * Marks the audio room for a silent drop and a silent reconnect.
     */
    fun pcOptionsChanged() {
        expectingDisconnects.add(Service.AudioRoom)
        expectingConnects.add(Service.AudioRoom)
    }

    fun ttsPcOptionsChanged() {
        expectingDisconnects.add(Service.TtsAudioRoom)
        expectingConnects.add(Service.TtsAudioRoom)
    }

    fun disconnecting() {
        // With both null, the early return is skipped, servicesCount becomes 0 and all drops are
        // expected.
        connectArgumentsChanging(null, null)
    }
}
