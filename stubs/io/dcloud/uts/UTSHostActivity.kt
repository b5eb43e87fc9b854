// Stand-in for the host app's activity: it becomes the runtime's activity and forwards its results.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UTSHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.activity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }
}
