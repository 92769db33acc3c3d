package ai.alo.sdk.audio

import ai.alo.sdk.Log
import android.media.MediaPlayer
import java.util.Timer
import java.util.TimerTask

/**
 * A utility class for managing and playing a queue of audio URLs.
 */
internal object AudioMessageQueue {
    /**
     * clearByType matches type by exact string comparison.
     */
    data class AudioMessage(
        val type: String,
        val audioUrl: String
    )

    const val MESSAGE_TYPE_AUDIO_NOTIFICATION = "channel.audio.notification"
    const val MESSAGE_TYPE_STORE_FORWARD_RECORDING = "channel.audio.storeforward"
    const val MESSAGE_TYPE_STORE_FORWARD_TTS = "channel.audio.storeforward.tts"
    const val MESSAGE_TYPE_URGENT_BROADCAST_ALERT = "channel.broadcast.urgent.alert"

    private val TAG = Log.Source.AudioMessageQueue
    private val audioMessages = mutableListOf<AudioMessage>()
    private var currentMediaPlayer: MediaPlayer? = null
    /**
     * True from starting a message until the queue empties or playback stops; startPlayingMessages
     * checks it to avoid a second player.
     */
    private var isMessagePlaying: Boolean = false
    private var isRecordingInProgress: Boolean = false
    private var currentlyPlayingMessage: AudioMessage? = null

    @Synchronized
    fun add(message: AudioMessage) {
        audioMessages.add(message)
    }

    @Synchronized
    fun clearAll() {
        audioMessages.clear()
        stopPlayingMessages()
    }

    @Synchronized
    fun clearByType(messageType: String) {
        val targeted = audioMessages.filter { it.type == messageType }

        audioMessages.removeAll(targeted)

        if (currentlyPlayingMessage?.type == messageType) {
            stopPlayingMessages()

            // Resume playback; playNextMessage can ensure we play remaining
            // messages.
            playNextMessage()
        }
    }

    @Synchronized
    fun startPlayingMessages() {
        if (isMessagePlaying) {
            return
        }

        playNextMessage()
    }

    @Synchronized
    fun stopPlayingMessages() {
        try {
            try {
                currentMediaPlayer?.stop()
            } catch (e: IllegalStateException) {
                // A player that cannot stop is released all the same, so it never starts later.
                Log.d(TAG, "Media player stop failed with \"${e}\".")
            }
            currentMediaPlayer?.release()
            // Popped only after release succeeds; if it throws, the head stays queued.
            // Only the message that was playing is popped: a head still waiting was never heard.
            if (currentlyPlayingMessage != null && audioMessages.firstOrNull() === currentlyPlayingMessage) {
                popMessage()
            }
            currentMediaPlayer = null
            currentlyPlayingMessage = null
        } catch (e: Throwable) {
            Log.d(TAG, "Media player cleanup failed with \"${e}\".")
        }

        isMessagePlaying = false
    }

    @Synchronized
    fun setPTTInProgress(
        isInProgress: Boolean,
        resume: Boolean = true
    ) {
        isRecordingInProgress = isInProgress

        if (!isInProgress && resume) {
            // Delay playing any additional messages past the recording message.
            resumePlayback()
        }

        // Pausing pops the current message, so it is not replayed after the recording.
        if (isInProgress) {
            pausePlayback()
        }
    }

    private fun pausePlayback() {
        stopPlayingMessages()
    }

    private fun resumePlayback() {
        // Runs on a new Timer thread after 1.5 s, which then ends; if recording restarts meanwhile,
        // playNextMessage returns without playing, and a message that started meanwhile is not
        // started again.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                startPlayingMessages()
            }
        }, 1500)
    }

    @Synchronized
    private fun playNextMessage() {
        if (audioMessages.size < 1) {
            isMessagePlaying = false

            return
        }

        // The head stays queued and plays once recording ends.
        if (isRecordingInProgress) {
            return
        }

        isMessagePlaying = true

        // The head stays in the list while it plays and is popped only on completion or stop.
        val message = audioMessages[0]

        currentlyPlayingMessage = message

        playMessage(message.audioUrl)
    }

    /**
     * Removes the message at the front of the queue.
     *
     * We pop the message after playback completion in case the queue needs to
     * be cleared while a message is playing (such as urgent broadcasts).
     */
    private fun popMessage() {
        if (audioMessages.size > 0) {
            audioMessages.removeAt(0)
        }
    }

    @Synchronized
    private fun handlePlaybackEnded() {
        currentMediaPlayer = null
        currentlyPlayingMessage = null

        popMessage()

        // Leaves a 1 s gap between consecutive messages; the Timer's thread ends after it.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                playNextMessage()
            }
        }, 1000)
    }

    private fun playMessage(audioUrl: String) {
        try {
            val player = MediaPlayer()

            currentMediaPlayer = player

            player.setDataSource(audioUrl)

            // prepareAsync returns before the source is ready, so start only once prepared.
            player.setOnPreparedListener {
                player.start()
            }

            player.setOnCompletionListener {
                // handlePlaybackEnded drops the reference, so stopPlayingMessages won't touch this
                // released player.
                player.release()
                handlePlaybackEnded()
            }

            player.setOnErrorListener { _, what, extra ->
                Log.e(
                    TAG,
                    "Audio Message play failed. what: ${when (what) {
                        MediaPlayer.MEDIA_ERROR_UNKNOWN ->
                            "MEDIA_ERROR_UNKNOWN"

                        MediaPlayer.MEDIA_ERROR_SERVER_DIED ->
                            "MEDIA_ERROR_SERVER_DIED"

                        else -> what.toString()
                    }}, extra: ${when (extra) {
                        MediaPlayer.MEDIA_ERROR_IO ->
                            "MEDIA_ERROR_IO"

                        MediaPlayer.MEDIA_ERROR_MALFORMED ->
                            "MEDIA_ERROR_MALFORMED"

                        MediaPlayer.MEDIA_ERROR_UNSUPPORTED ->
                            "MEDIA_ERROR_UNSUPPORTED"

                        MediaPlayer.MEDIA_ERROR_TIMED_OUT ->
                            "MEDIA_ERROR_TIMED_OUT"

                        else -> extra.toString()
                    }}."
                )

                // Returning false makes MediaPlayer call the completion listener, so a failed
                // message is released, popped and skipped.
                false
            }

            player.prepareAsync()

        } catch (e: Throwable) {
            Log.e(TAG, "Notify failed with \"${e}\".")
            // A source that cannot be set is skipped like one that fails to play.
            currentMediaPlayer?.release()
            handlePlaybackEnded()
        }
    }
}
