// The start: plays the host app under Robolectric and runs the plug-in as its JavaScript bridge would.
// Its command is in the README; -DmimeTypes=... and -Dresult=cancel may be added.
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSHostActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the system picker hands back: one URI as the data, several as ClipData. */
fun pickerResult(uris: List<Uri>): Intent = Intent().apply {
    // One URI goes in the data field with no ClipData; two or more go only in ClipData; an empty
    // list leaves the Intent with neither.
    if (uris.size == 1) {
        data = uris[0]
    } else if (uris.isNotEmpty()) {
        // newRawUri seeds the clip with the first URI, so drop(1) adds the rest: three URIs make
        // three items in list order.
        clipData = ClipData.newRawUri(null, uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class ChooseFileExample {
    /**
     * An unset or blank property gives null rather than an empty array; -DmimeTypes=a/b,c/d gives
     * two entries.
     */
    private fun list(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }?.split(",")?.let { UTSArray(it) }

    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(UTSHostActivity::class.java).setup().get()
        val options = MChooseFileOptionsJSONObject().apply {
            fileTypes = list("fileTypes")
            mimeTypes = list("mimeTypes")
            // A value that does not parse as a number gives null, like leaving it out.
            maxSelectNumber = System.getProperty("maxSelectNumber")?.toDoubleOrNull()
        }
        val outcome = onChooseFileByJs(options)

        // This is read right after onChooseFileByJs returns, so the picker must already have been
        // started by then; the !! stops the run if the started Intent carries no EXTRA_INTENT.
        val started = shadowOf(activity).nextStartedActivityForResult
        val picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("picker: requestCode=${started.requestCode} type=${picker.type}" +
            " EXTRA_MIME_TYPES=${picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList()}" +
            " EXTRA_ALLOW_MULTIPLE=${picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)}")

        if (System.getProperty("result") == "cancel") {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        } else {
            // -Dfiles names local paths that are sent back as file URIs; without it, an OK result
            // with an empty Intent is delivered.
            val uris = list("files").orEmpty().map { Uri.fromFile(File(it)) }
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, pickerResult(uris))
        }
        try {
            outcome.await().list.forEach { println("item: name=${it.name} size=${it.size} type=${it.type} path=${it.path}") }
        } catch (e: MChooseFileErrorObject) {
            println("error: errCode=${e.errCode} errMsg=${e.errMsg}")
        }
    }
}
