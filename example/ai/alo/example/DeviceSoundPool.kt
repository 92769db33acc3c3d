package ai.alo.example

import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/**
 * The device's part of SoundPool, registered in robolectric.properties: Robolectric's
 * shadow never reports a sample loaded, while a device decodes it and calls the pool's load
 * listener on the looper it was made on. Each sample played is kept, as the speaker would sound it,
 * in [played] (raw resource ids, in order).
 */
@Implements(SoundPool::class)
class DeviceSoundPool : ShadowSoundPool() {
    private val resources = SparseIntArray()

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { id ->
            resources.put(id, resId)
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).post { notifyResourceLoaded(resId, true) }
        }

    @Implementation(minSdk = 34)
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        played += resources.get(soundID)
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
    }

    companion object {
        val played: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    }
}
