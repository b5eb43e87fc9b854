// Stand-in for the host's UTS runtime (io.dcloud.uts): the Android side that the plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Holds the host activity and passes each activity result to every listener, looping over a copy
 * so a listener can unregister itself.
 */
object UTSAndroid {
    internal var activity: Activity? = null
    private val resultListeners = ArrayList<(Number, Number, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    fun onAppActivityResult(listener: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun offAppActivityResult(listener: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        resultListeners.remove(listener)
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
