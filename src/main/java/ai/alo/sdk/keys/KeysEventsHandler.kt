/*
 * Turns push-to-talk signals from several vendors' broadcasts into one pair of pressed and
 * released callbacks, and routes media-button play/pause through a media session into togglePtt. A
 * receiver registered with prepareBroadcastReceiverFilter hands intents to onReceiveBroadcast,
 * which updates a shared press counter. onCreate must run first because it creates the lateinit
 * mediaSession, and onDestroy releases it.
 */
package ai.alo.sdk.keys

import ai.alo.sdk.samsung.SamsungSupport
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import java.util.Calendar

class KeysEventsHandler(
    context: Context,
    private val togglePtt: () -> Unit,
    private val pttButtonPressed: () -> Unit,
    private val pttButtonReleased: () -> Unit
) : ContextWrapper(context) {


    /**
     * Counts downs not yet matched by an up, across all sources. For example, downs from two
     * actions give 2, and pttButtonReleased fires only after both ups bring it back to 0.
     */
    private var hardPttButtonPressCount = 0

    val hardwarePttButtonPressed
        get() = hardPttButtonPressCount > 0

    fun onCreate() {
        mediaSession = MediaSessionCompat(this, "alo.ai media session")
        mediaSession.setCallback(mediaSessionCallback)
    }

    fun onDestroy() {
        mediaSession.release()
    }

    /**
     * Returns true for any handled action, even when the extras hold no usable key event. Returns
     * false for a null or unknown action.
     */
    fun onReceiveBroadcast(intent: Intent): Boolean {
        when (intent.action ?: return false) {
            "android.intent.action.PTT.down" -> {
                hardPttButtonPressed()
            }
            "android.intent.action.PTT.up" -> {
                hardPttButtonReleased()
            }
            "com.galmerio.android.intent.action.PTT_BUTTON",
            "com.galmerio.intent.action.PTT_BUTTON" -> {
                // Missing extras, a non-KeyEvent extra, or key actions other than down and up are
                // ignored.
                intent.extras?.let {
                    val keyEvent = it.get(Intent.EXTRA_KEY_EVENT)
                    if (keyEvent != null && keyEvent is KeyEvent) {
                        when (keyEvent.action) {
                            KeyEvent.ACTION_DOWN -> hardPttButtonPressed()
                            KeyEvent.ACTION_UP -> hardPttButtonReleased()
                        }
                    }
                }
            }
            "com.sonim.intent.action.PTT_KEY_DOWN" -> {
                hardPttButtonPressed()
            }
            "com.sonim.intent.action.PTT_KEY_UP" -> {
                hardPttButtonReleased()
            }
            SamsungSupport.KNOX_HARD_KEY_REPORT_ACTION -> {
                intent.extras?.let {
                    val code = it.getInt(SamsungSupport.KNOX_KEY_CODE_EXTRA, -1)
                    val type = it.getInt(SamsungSupport.KNOX_KEY_REPORT_TYPE_EXTRA, -1)
                    // 1015 is the Samsung PTT key; report type 1 is down, 2 is up
                    if (code == SamsungSupport.KEYCODE_PTT)
                        when (type) {
                            SamsungSupport.KEY_ACTION_DOWN -> {
                                hardPttButtonPressed()
                            }
                            SamsungSupport.KEY_ACTION_UP -> {
                                hardPttButtonReleased()
                            }
                        }
                }
            }
            "com.galmerio.intent.action.SOS_BUTTON" -> {
            }
            else -> return false
        }
        return true
    }

    /**
     * Only the change from 0 to 1 calls pttButtonPressed, so further downs while a key is held
     * don't call it again.
     */
    private fun hardPttButtonPressed() {
        Log.d(TAG, "hardPttButtonPressed")
        hardPttButtonPressCount++
        if (hardPttButtonPressCount == 1)
            pttButtonPressed()
    }

    /**
     * An up with no matching down is dropped, which keeps the counter from going negative.
     */
    private fun hardPttButtonReleased() {
        Log.d(TAG, "hardPttButtonReleased")
        if (hardPttButtonPressCount == 0)
            return
        hardPttButtonPressCount--
        if (hardPttButtonPressCount == 0)
            pttButtonReleased()
    }

    /**
     * With playing state and ACTION_PAUSE, the session's default media-button handling maps a
     * play/pause key to onPause; setPaused does the reverse, mapping it to onPlay.
     */
    fun setPlaying() {
        val playBackState = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE)
            .setState(
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f
            )
            .build()
        mediaSession.setPlaybackState(playBackState)
    }

    fun setPaused() {
        val playBackState = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
            .setState(
                PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f
            )
            .build()
        mediaSession.setPlaybackState(playBackState)
    }


    private fun setStopped() {
        val playBackState = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
            .setState(
                PlaybackStateCompat.STATE_STOPPED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f
            )
            .build()
        mediaSession.setPlaybackState(playBackState)
    }


    /**
     * Created in onCreate. Any earlier access, including setting playPauseHandlerEnabled to true,
     * throws because it is lateinit.
     */
    lateinit var mediaSession: MediaSessionCompat

    companion object {
        /**
         * Milliseconds of the latest media-button intent, shared by all instances through the
         * companion.
         */
        var lastKeyEvent = 0L

        const val TAG = "KeysEventsHandler"

        /**
         * Adds the broadcast actions that onReceiveBroadcast reacts to for PTT.
         */
        fun prepareBroadcastReceiverFilter(filter: IntentFilter) {
            filter.addAction("android.intent.action.PTT.down")
            filter.addAction("android.intent.action.PTT.up")
            filter.addAction("com.galmerio.android.intent.action.PTT_BUTTON")
            filter.addAction("com.galmerio.intent.action.PTT_BUTTON")
            filter.addAction("com.sonim.intent.action.PTT_KEY_DOWN")
            filter.addAction("com.sonim.intent.action.PTT_KEY_UP")
            filter.addAction(SamsungSupport.KNOX_HARD_KEY_REPORT_ACTION)
        }
    }


    private val mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
            val keyEvent = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            val nowTimeStamp = Calendar.getInstance().timeInMillis

            Log.d(TAG, "!!! +++ onMediaButtonEvent ${keyEvent}.action")

            lastKeyEvent = nowTimeStamp
            return super.onMediaButtonEvent(mediaButtonEvent)
        }

        override fun onCommand(command: String, extras: Bundle, cb: ResultReceiver) {
            Log.d(TAG, "!!! +++ onCommand ${command} ")
            super.onCommand(command, extras, cb)
        }

        // Play and pause both call togglePtt, so either decoded press toggles. Calls are ignored
        // while the session is inactive.
        override fun onPlay() {
            Log.d(TAG, "!!! +++ onPlay")
            if (mediaSession.isActive) {
                togglePtt()
            }
        }

        override fun onPause() {
            Log.d(TAG, "!!! +++ onPause")
            if (mediaSession.isActive) {
                togglePtt()
            }
        }
    }

    /**
     * Switching it on reports paused state and activates the session; switching it off deactivates
     * the session.
     */
    var playPauseHandlerEnabled by PlayPauseObservable(false, this)
}
