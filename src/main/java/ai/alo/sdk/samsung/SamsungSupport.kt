package ai.alo.sdk.samsung

/**
 * Names for the Knox hard-key broadcast: the action, its two Int extras, and the values those
 * extras carry for the PTT and emergency keys and for press and release.
 */
class SamsungSupport {
    companion object {
        /**
         * Broadcast Action: Notify a hard key received from the device.
         */
        const val KNOX_HARD_KEY_REPORT_ACTION = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT"

        /**
         * Extra Key: Key code value of hard key (Int).
         */
        const val KNOX_KEY_CODE_EXTRA = "com.samsung.android.knox.intent.extra.KEY_CODE"

        /**
         * Extra Key: Type of report for hard key event (Int).
         */
        const val KNOX_KEY_REPORT_TYPE_EXTRA = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE"

        /**
         * KNOX_KEY_CODE_EXTRA value when a PTT key is pressed.
         */
        const val KEYCODE_PTT = 1015

        /**
         * KNOX_KEY_CODE_EXTRA value when the emergency key is pressed.
         */
        const val KEYCODE_EMERGENCY = 1079

        /**
         * KNOX_KEY_REPORT_TYPE_EXTRA value for key down action.
         */
        const val KEY_ACTION_DOWN = 1

        /**
         * KNOX_KEY_REPORT_TYPE_EXTRA value for key up action.
         */
        const val KEY_ACTION_UP = 2
    }
}
