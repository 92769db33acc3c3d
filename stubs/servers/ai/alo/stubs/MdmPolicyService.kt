// Stands in for the Galmerio "mdm_policy" system service (device code behind
// com.galmerio.mdm.IMdmPolicyManager): keeps, per user, which app's intent the PTT key is assigned
// to, and whether the camera key sends the custom intent. The host registers it with the service
// manager under "mdm_policy".
package ai.alo.stubs

import android.content.ComponentName
import com.galmerio.mdm.IMdmPolicyManager

class MdmPolicyService : IMdmPolicyManager.Stub() {
    private val assignments = mutableMapOf<Int, Pair<String, String>>()
    private var customCameraKeyIntent = false

    @Synchronized
    override fun getAssignedPttIntentName(admin: ComponentName?, userId: Int) = assignments[userId]?.first

    @Synchronized
    override fun getAssignedPttPackageName(admin: ComponentName?, userId: Int) = assignments[userId]?.second

    /** Back to the device's default: no app holds the PTT key. */
    @Synchronized
    override fun initializeAssignedPttApp(admin: ComponentName?, userId: Int) {
        assignments.remove(userId)
    }

    @Synchronized
    override fun isCustomCameraKeyIntentEnabled() = customCameraKeyIntent

    /** enable assigns the key to the app; disabling releases it if that app holds it. */
    @Synchronized
    override fun setAssignePttApp(admin: ComponentName?, pttAccessIntentName: String, pttPackageAdminName: String, enable: Boolean, userId: Int) {
        if (enable) {
            assignments[userId] = pttAccessIntentName to pttPackageAdminName
        } else if (assignments[userId]?.second == pttPackageAdminName) {
            assignments.remove(userId)
        }
    }

    @Synchronized
    override fun setCustomCameraKeyIntentEnabled(enable: Boolean) {
        customCameraKeyIntent = enable
    }
}
