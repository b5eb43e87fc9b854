/*
 * Drives the plug-in through a Robolectric host activity: each test starts a pick, takes the
 * chooser the plug-in started from the shadow activity, delivers a result to it and reads the
 * outcome as a Deferred. Outcomes are read with getCompleted right after delivery, so every test
 * relies on the promise settling inside receiveResult. Picked files are real files in a
 * TemporaryFolder, so the copies can be read back.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSHostActivity
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MChooseFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: UTSHostActivity

    @Before
    fun setUp() {
        // A fresh activity per test, which the stub's onCreate also makes the runtime's activity.
        activity = Robolectric.buildActivity(UTSHostActivity::class.java).setup().get()
    }

    private fun file(name: String, text: String): Uri = Uri.fromFile(folder.newFile(name).apply { writeText(text) })

    private fun picked(vararg uris: Uri) = pickerResult(uris.asList())

    /** Starts the picker and returns its outcome and the chooser that the plug-in started. */
    private fun choose(options: MChooseFileOptions): Pair<Deferred<MChooseFileResult>, Intent> {
        val outcome = onChooseFile(options).toDeferred()
        return outcome to shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(chooser, resultCode, data)

    /**
     * getCompletionExceptionOrNull throws while the outcome is pending, and the cast fails the
     * test when the rejection is anything but MChooseFileErrorObject.
     */
    private fun errorOf(outcome: Deferred<*>) = outcome.getCompletionExceptionOrNull() as MChooseFileErrorObject

    @Test
    fun chooseTwoFilesCopiesEach() {
        val (outcome, chooser) = choose(MChooseFileOptions(maxSelectNumber = 2))
        answer(chooser, Activity.RESULT_OK, picked(file("a.txt", "hello"), file("b.pdf", "%PDF-1")))

        val items = outcome.getCompleted().list
        assertEquals(listOf("a.txt", "b.pdf"), items.map { it.name })
        // Sizes are byte counts of the copies: "hello" is 5 bytes and "%PDF-1" is 6.
        assertEquals(listOf(5L, 6L), items.map { it.size })
        assertEquals(listOf("hello", "%PDF-1"), items.map { File(it.path).readText() })
    }

    @Test
    fun chooseByJsCompletesDeferred() = runBlocking {
        val options = MChooseFileOptionsJSONObject()
        val outcome = onChooseFileByJs(options)
        answer(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked(file("c.txt", "js")))
        assertEquals("c.txt", outcome.await().list[0].name)
    }

    @Test
    fun cancelRejectsWithItsCode() {
        val (outcome, chooser) = choose(MChooseFileOptions())
        answer(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(9010002, errorOf(outcome).errCode)
        assertEquals("取消文件选择", errorOf(outcome).errMsg)
        assertEquals("", createErrorObject(1).errMsg)
    }

    @Test
    fun filterFollowsFileTypesOrMimeTypes() {
        fun picker(options: MChooseFileOptions) = choose(options).second.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

        val all = picker(MChooseFileOptions(fileTypes = _uA("bogus", "all", "image")))
        assertEquals("*/*", all.type)
        assertNull(all.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(all.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))

        // A repeated single type counts once and goes straight into the type field.
        val one = picker(MChooseFileOptions(fileTypes = _uA("image", "image")))
        assertEquals("image/*", one.type)
        assertNull(one.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val mixed = picker(MChooseFileOptions(maxSelectNumber = 3, fileTypes = _uA("archive", "file")))
        assertEquals("*/*", mixed.type)
        // The expected list is the archive, document and text lists joined in that order.
        assertArrayEquals((ARCHIVE_MIME_TYPES + DOC_MIME_TYPES + TEXT_MIME_TYPES).toTypedArray(), mixed.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(mixed.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Explicit mimeTypes replace what "video" would give, keeping first-seen order without the
        // duplicate.
        val mime = picker(MChooseFileOptions(fileTypes = _uA("video"), mimeTypes = _uA("a/b", "c/d", "a/b")))
        assertArrayEquals(arrayOf("a/b", "c/d"), mime.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun clipDataIsCappedAtMaxSelectNumber() {
        // Four files against a cap of 3 keep the first three in picker order; a cap of 0 keeps all
        // four.
        val uris = (1..4).map { file("f$it.txt", "$it") }.toTypedArray()
        val (capped, first) = choose(MChooseFileOptions(maxSelectNumber = 3))
        answer(first, Activity.RESULT_OK, picked(*uris))
        assertEquals(listOf("f1.txt", "f2.txt", "f3.txt"), capped.getCompleted().list.map { it.name })

        val (uncapped, second) = choose(MChooseFileOptions(maxSelectNumber = 0))
        answer(second, Activity.RESULT_OK, picked(*uris))
        assertEquals(4, uncapped.getCompleted().list.size)
    }

    @Test
    fun eachResultReachesOnlyItsOwnCall() {
        val overlapping = onChooseFile(MChooseFileOptions()).toDeferred()
        // The first pick's request code is kept so that its cancel can be delivered at the end;
        // the unrelated request with code 1 must complete neither pick.
        val overlappingCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        val (outcome, chooser) = choose(MChooseFileOptions())
        val other = Intent("other")
        activity.startActivityForResult(other, 1)
        answer(other, Activity.RESULT_CANCELED, null)
        assertFalse(outcome.isCompleted)

        answer(chooser, Activity.RESULT_OK, picked(file("d.txt", "d")))
        assertEquals("d.txt", outcome.getCompleted().list[0].name)
        assertFalse(overlapping.isCompleted)

        shadowOf(activity).callOnActivityResult(overlappingCode, Activity.RESULT_CANCELED, null)
        assertEquals(9010002, errorOf(overlapping).errCode)
    }

    @Test
    fun unreadableFileRejectsTheCall() {
        val (outcome, chooser) = choose(MChooseFileOptions(maxSelectNumber = 2))
        // The second URI points at a file that was never created, and the whole call rejects with
        // 9010001 instead of resolving with the readable item.
        answer(chooser, Activity.RESULT_OK, picked(file("e.txt", "e"), Uri.fromFile(File(folder.root, "missing"))))
        assertEquals(9010001, errorOf(outcome).errCode)
    }
}
