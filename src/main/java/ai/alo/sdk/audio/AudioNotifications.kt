/*
 * Plays short notification sounds through a single-stream SoundPool that is created lazily on the
 * first play request. Each Type has a Notification entry, found by its ordinal, that holds its
 * sample id, whether it has loaded and its duration in milliseconds. A request for a sound that
 * has not loaded yet is kept as the one pending notification and replayed from the pool's
 * load-complete listener. Playback runs as a coroutine on the handler's looper and waits for the
 * sound's duration plus any extra delay before calling onComplete. A new play cancels the previous
 * job, and onDestroy cancels the scope and releases the pool.
 */
package ai.alo.sdk.audio

import ai.alo.sdk.R
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlin.math.max

class AudioNotifications(context: Context, looper: Looper) : ContextWrapper(context) {
    private val handler = Handler(looper)
    /**
     * The immediate dispatcher runs launched code at once when the caller is already on this
     * looper's thread, instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher().immediate )

    companion object {
        const val TAG = "AudioNotifications"
    }

    private var soundPool: SoundPool? = null
    private var playJob: Job? = null
    /**
     * Holds the stream id returned by SoundPool.play, or 0 when nothing is playing; the finally
     * block resets it.
     */
    private var nowPlayingId: Int = 0

    enum class Type(val resourceId: Int) {
        PttStarted(R.raw.chirp),
        PttEnded(R.raw.off_beep),
        PttFailed(R.raw.ptt_failed),
        MicOn(R.raw.mic_on),
        MicOff(R.raw.mic_off),
        InService(R.raw.alo_in_service),
        OutOfService(R.raw.alo_out_of_service),
        UrgentBroadcastAlert(R.raw.alert),
    }

    class Notification(val type: Type) {
        var soundId = -1
        var loaded = false
        var duration = -1
    }

    data class PendingNotification(val type: Type, val completeDelay: Int, val onComplete: () -> Unit)

    private var pendingNotification: PendingNotification? = null
    private val notifications: Array<Notification>

    init {
        // Entries are built in Type ordinal order, so notifications[type.ordinal] is the entry for
        // that type.
        notifications = Array(Type.values().size) { Notification(Type.values()[it]) }
    }

    private fun initSoundPool() {
        if (soundPool != null)
            return

        notifications.forEach { notification ->
            notification.soundId = -1
            notification.loaded = false
        }

        val pool = SoundPool.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setMaxStreams(1)
            .build()

        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status != 0)
                // A nonzero status means the load failed; the entry stays unloaded, so a pending
                // request for it is never replayed.
                return@setOnLoadCompleteListener

            val notification = notifications.firstOrNull { it.soundId == sampleId }

            if (notification != null) {
                notification.loaded = true

                pendingNotification?.let { pending ->
                    if (pending.type == notification.type) {
                        // playNotification clears pendingNotification first, so this replay does
                        // not queue the same request again.
                        playNotification(pending.type, pending.completeDelay, pending.onComplete)
                    }
                }
            }
        }

        soundPool = pool

        Type.values().forEach { notificationType ->
            val notification = notifications[notificationType.ordinal]

            notification.soundId = pool.load(this, notificationType.resourceId, 1)

            // The duration is read only once per type, because the reset above leaves it
            // unchanged. A missing value becomes 0, and a duration of 0 later skips playback.
            if (notification.duration < 0) {
                val rawSound = resources.openRawResourceFd(notificationType.resourceId)
                MediaMetadataRetriever().apply {
                    setDataSource(rawSound.fileDescriptor, rawSound.startOffset, rawSound.length)
                    val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    notification.duration = duration?.toInt() ?: 0
                    release()
                }
            }
        }
    }

    fun onCreate() {
    }

    fun onDestroy() {
        scope.cancel()
        soundPool?.release()
    }

    fun playNotification(type: Type, completeDelay: Int = 0, onComplete: () -> Unit = {}) {
        // Only the latest request is remembered; an earlier pending request is dropped and its
        // onComplete never runs.
        pendingNotification = null

        initSoundPool()

        val localSoundPool = soundPool
            ?: return

        val notification = notifications[type.ordinal]

        if (!notification.loaded) {
            pendingNotification = PendingNotification(type, completeDelay, onComplete)
            return
        }

        playJob?.let {
            if (it.isActive)
                // Cancelling the old job runs its finally block, so its onComplete still fires.
                it.cancel()

            this.playJob = null
        }

        playJob = scope.launch {
            try {
                nowPlayingId =
                    if (notification.duration > 0) {
                        localSoundPool.play(notification.soundId, 1f, 1f, 1, 0, 1f)
                    } else {
                        0
                    }

                if (nowPlayingId != 0) {
                    // For example, a 300 ms sound with completeDelay 200 waits 500 ms, and a
                    // negative completeDelay counts as 0.
                    delay((notification.duration + max(0, completeDelay)).toLong())
                }
            } finally {
                // This runs after the wait, when the job is cancelled, and when nothing was played
                // because the duration or stream id was 0.
                onComplete()

                nowPlayingId = 0
            }
        }
    }
}
