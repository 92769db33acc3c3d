package ai.alo.example

import android.media.MediaRecorder
import java.io.File
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The device's microphone and encoder, registered in robolectric.properties:
 * Robolectric's shadow writes nothing, while a device leaves the recording in the output file. A
 * stopped recording here holds a second of 16 kb/s audio. As on a device, start fails while another
 * app holds the microphone ([busy]), and stop fails while no audio has come in yet ([noAudio]).
 */
@Implements(MediaRecorder::class)
class DeviceMediaRecorder : ShadowMediaRecorder() {
    init {
        made += this
    }

    @Implementation
    override fun start() {
        if (busy) throw RuntimeException("start failed.")
        super.start()
    }

    @Implementation
    override fun stop() {
        if (noAudio) throw RuntimeException("stop failed.")
        super.stop()
        File(outputPath).writeBytes(ByteArray(2000))
    }

    companion object {
        /** The app's recorders, oldest first. */
        val made: MutableList<DeviceMediaRecorder> = Collections.synchronizedList(mutableListOf())
        @Volatile var busy = false
        @Volatile var noAudio = false
    }
}
