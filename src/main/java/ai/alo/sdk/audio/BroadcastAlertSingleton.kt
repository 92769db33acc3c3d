/*
 * Plays a looping alert sound, starts a repeating vibration and shows an overlay for a broadcast
 * message, at most once per message id. The sound and vibration continue until stopAlert.
 * getInstance hands out one shared object, and the player and the played ids live in the
 * companion.
 */
package ai.alo.sdk.audio

import ai.alo.sdk.R
import ai.alo.sdk.Rollbar
import ai.alo.sdk.overlay.AlertOverlaySingleton
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class BroadcastAlertSingleton private constructor(private val context: Context) {

  private var vibrator: Vibrator =
    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

  fun playAlert(messageId: String, messageContent: String) {
    // Each message id is alerted only once
    if (messageId in playedIdList) {
      Rollbar.debug("[$TAG] Duplicate Playing Broadcast Alert: [($messageId) $messageContent")
      return
    }
    Rollbar.debug("[$TAG] Playing Broadcast Alert: [($messageId) $messageContent")
    playedIdList.add(messageId)
    if (mediaPlayer == null) {
      // The player is created on first use and reused until stopAlert releases it; looping keeps
      // it sounding until then.
      mediaPlayer = MediaPlayer.create(context, R.raw.alert)
      mediaPlayer!!.isLooping = true
    }
    mediaPlayer!!.start()

    // The pattern waits 1000 ms and vibrates 500 ms, and repeat index 0 replays it endlessly;
    // below Android O there is no vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(
      VibrationEffect.createWaveform(longArrayOf(1000, 500), 0)
    )

    AlertOverlaySingleton.getInstance(context).showOverlay(messageContent)
  }

  fun stopAlert() {
    mediaPlayer?.stop()
    mediaPlayer?.release()
    mediaPlayer = null
    vibrator.cancel()
  }

  companion object {
    const val TAG = "BroadcastAlertSingleton"

    @Volatile
    private var instance: BroadcastAlertSingleton? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Ids are never removed, so a message id alerts only once while the process lives.
     */
    private val playedIdList: MutableList<String> = mutableListOf()

    @Synchronized
    fun getInstance(context: Context): BroadcastAlertSingleton {
      // The first context passed is kept for every later caller.
      if (instance == null) {
        instance = BroadcastAlertSingleton(context)
      }
      return instance!!
    }
  }
}
