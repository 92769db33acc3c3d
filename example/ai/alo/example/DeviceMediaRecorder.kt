package ai.alo.example

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The device's microphone and encoder (PLAN §7), registered in robolectric.properties:
 * Robolectric's shadow writes nothing, while a device leaves the recording in the output file. A
 * stopped recording here holds a second of 16 kb/s audio.
 */
@Implements(MediaRecorder::class)
class DeviceMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(2000))
    }
}
