/*
 * Records microphone audio into a timestamped file in the app's external cache. When recording
 * ends, it queues that file for upload through AudioUploader, along with the connection's channel,
 * team, user, tenant, token, language and server values and a shared parent message id. Call
 * startRecording before endRecording. State moves from Recording back to Idle, and each real
 * change is reported through onStateChanged.
 */
package ai.alo.sdk.audio

import ai.alo.sdk.ConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.StoreForwardState
import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlin.properties.Delegates

class AudioRecorder(context: Context, private val connectArguments: ConnectArguments, private val presenceConnectArguments: PresenceConnectArguments, private val onStateChanged: (StoreForwardState) -> Unit = {}) {
  companion object {
    val TAG = Log.Source.AudioRecorder
    /**
     * Kept in the companion, so every recorder shares it and each upload carries it until it is
     * set again.
     */
    private var parentMessageId = ""

    fun setParentMessageId(messageId: String) {
      parentMessageId = messageId
    }
  }
  private val storageFolder = "${context.externalCacheDir}/audioRecorder"
  private var mediaRecorder: MediaRecorder? = null
  private var currentFilename: String? = null
  private val userId = connectArguments.userId
  private val recordingType = "AAC"

  // The observer reports only real changes, so setting Idle while already Idle calls
  // onStateChanged nothing.
  var state: StoreForwardState by Delegates.observable(StoreForwardState.Idle) { prop, old, new ->
    if (old != new) {
      onStateChanged(state)
    }
  }
    private set

  init {
    try {
      File(storageFolder).mkdirs()
    } catch (e: IOException) {
      Log.e(TAG, "Error creating storage folder: $storageFolder", e)
      e.printStackTrace()
    }
  }

  fun startRecording(): Boolean {
    // Without a store-forward server and a channel the file could never be queued for upload, so
    // nothing is recorded and false is returned.
    if (connectArguments.storeForwardServer == null || connectArguments.channelId == null) {
      return false
    }
    val filename: String
    val mediaOutputType: Int
    val mediaEncoding: Int
    if (recordingType == "AAC") {
      filename = "_m4a.m4a"
      mediaOutputType = MediaRecorder.OutputFormat.MPEG_4
      mediaEncoding = MediaRecorder.AudioEncoder.AAC
    } else {
      filename = ".opus"
      mediaOutputType = MediaRecorder.OutputFormat.OGG
      mediaEncoding = MediaRecorder.AudioEncoder.OPUS
    }
    // The name is built from current milliseconds, user id and suffix, for example millis 123 and
    // user u1 give <folder>/123_u1_store_forward_m4a.m4a.
    currentFilename = storageFolder + "/" + Calendar.getInstance().timeInMillis + "_" + userId + "_store_forward" + filename
    Log.d(TAG, "startRecording file: $currentFilename")
    try {
      mediaRecorder = MediaRecorder()
      mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
      mediaRecorder?.setOutputFormat(mediaOutputType)
      mediaRecorder?.setAudioEncoder(mediaEncoding)
      // Samples are taken at 16000 Hz.
      mediaRecorder?.setAudioSamplingRate(16000)
      mediaRecorder?.setOutputFile(currentFilename)
      // State becomes Recording before prepare, so if prepare or start throws, listeners see
      // Recording followed by Idle.
      state = StoreForwardState.Recording
      mediaRecorder?.prepare()
      mediaRecorder?.start()
      return true
    } catch (e: Exception) {
      Log.e(TAG, "Error Starting Recording: $currentFilename", e)
      e.printStackTrace()
      // Released and cleared, so the microphone is freed and endRecording skips this recorder.
      mediaRecorder?.release()
      mediaRecorder = null
      state = StoreForwardState.Idle
      return false
    }
  }

  fun endRecording() {
    Log.d(TAG, "stopRecording file: $currentFilename")
    // Idle is set first, even when no recorder exists, so the UI leaves the recording state in
    // every case.
    state = StoreForwardState.Idle
    if (mediaRecorder != null) {
      try {
        mediaRecorder?.stop()
      } catch (e: RuntimeException) {
        // Thrown when no audio has come in yet, as right after start: the file holds no recording,
        // so it is deleted and not uploaded.
        Log.e(TAG, "Error Stopping Recording: $currentFilename", e)
        currentFilename?.let { File(it).delete() }
        currentFilename = null
      }
      mediaRecorder?.release()
      mediaRecorder = null
      // A file is queued only if stop succeeded, which leaves currentFilename set, and the server
      // and channel are still present.
      if (connectArguments.storeForwardServer != null && connectArguments.channelId != null && currentFilename != null) {
        AudioUploader.add(AudioUploader.AudioUploadData(Calendar.getInstance().timeInMillis, currentFilename!!, connectArguments.channelId, connectArguments.teamId, connectArguments.userId, presenceConnectArguments.tenantId, connectArguments.jwtAccessToken, connectArguments.languageCode, connectArguments.storeForwardServer, parentMessageId))
      }
    }
  }
}
