/*
 * Lets an Android app pick files through the system content picker and reports them through a
 * promise. onChooseFile first turns the options into a deduplicated MIME list, taking explicit
 * mimeTypes over fileTypes and expanding fileTypes through TYPE_MIME_MAP. It then builds an
 * ACTION_GET_CONTENT chooser and registers an activity-result listener keyed by a rotating request
 * code from sMChooseFileRequestSeq before starting the picker. The listener resolves with one item
 * per returned URI via createFilePromiseByUri, or rejects with an object from createErrorObject.
 * onChooseFileByJs sends the JSON form of the options down the same path.
 */
package uts.sdk.modules.mChooseFile

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

/**
 * Codes used by createErrorObject; onChooseFile rejects with 9010001 for failures and with 9010002
 * when the picker returns anything other than RESULT_OK.
 */
val MyAPIErrors = Map<Number, String>(_uA(
    _uA(9010001, "文件选择失败"),
    _uA(9010002, "取消文件选择"),
    _uA(9010003, "暂不支持该平台，仅支持app平台"),
    _uA(9010004, "已有文件选择进行中"),
))

val DOC_MIME_TYPES = _uA(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
)

val TEXT_MIME_TYPES = _uA(
    "text/plain",
    "text/rtf",
    "text/html",
    "application/json",
    "application/xml",
    "text/xml",
    "text/css",
    "text/javascript",
    "application/javascript",
)

val ARCHIVE_MIME_TYPES = _uA(
    "application/zip",
    "application/x-rar-compressed",
    "application/x-7z-compressed",
    "application/x-tar",
    "application/gzip",
)

/**
 * Joins the doc, text and archive lists, in that order, for the "file" type; onChooseFile drops
 * entries already collected, so overlap with "doc" or "text" adds nothing twice.
 */
val FILE_MIME_TYPES = run {
    val types = UTSArray<String>()
    for (v in DOC_MIME_TYPES) {
        types.push(v)
    }
    for (v in TEXT_MIME_TYPES) {
        types.push(v)
    }
    for (v in ARCHIVE_MIME_TYPES) {
        types.push(v)
    }
    types
}

/**
 * A wildcard subtype lets one entry cover every image, video or audio format.
 */
val IMAGE_MIME_TYPES = _uA("image/*")
val VIDEO_MIME_TYPES = _uA("video/*")
val AUDIO_MIME_TYPES = _uA("audio/*")
/**
 * Filled by typeMimeMapInit; onChooseFile skips any fileTypes entry that has no key here.
 */
val TYPE_MIME_MAP = Map<String, UTSArray<String>>()

/**
 * "all" maps to an empty list so the lookup in onChooseFile finds it and can drop the MIME types
 * collected so far.
 */
val typeMimeMapInit = run {
    TYPE_MIME_MAP.set("all", UTSArray<String>())
    TYPE_MIME_MAP.set("image", IMAGE_MIME_TYPES)
    TYPE_MIME_MAP.set("video", VIDEO_MIME_TYPES)
    TYPE_MIME_MAP.set("audio", AUDIO_MIME_TYPES)
    TYPE_MIME_MAP.set("file", FILE_MIME_TYPES)
    TYPE_MIME_MAP.set("doc", DOC_MIME_TYPES)
    TYPE_MIME_MAP.set("text", TEXT_MIME_TYPES)
    TYPE_MIME_MAP.set("archive", ARCHIVE_MIME_TYPES)
}

/**
 * 请求体的唯一标志，用来区分具体哪一个具体的方法被成功调用
 */
var sMChooseFileRequestSeq: Number = 9527

/**
 * Looks up the message for a code; an unknown code gets an empty message instead of failing.
 */
fun createErrorObject(errCode: Number): MChooseFileErrorObject {
    var msg = MyAPIErrors.get(errCode) ?: "";
    return MChooseFileErrorObject(errCode, msg);
}

fun onChooseFile(options: MChooseFileOptions): UTSPromise<MChooseFileResult> {
    return wrapUTSPromise(suspend w@{
        val maxSelectNumber = options.maxSelectNumber ?: 1
        val fileTypes = options.fileTypes ?: _uA("all")
        val mimeTypes = options.mimeTypes ?: UTSArray<String>()
        val allowedMimeTypes = UTSArray<String>()
        if (mimeTypes.length <= 0) {
            for (type in fileTypes) {
                val mimeType = TYPE_MIME_MAP.get(type) ?: continue
                if (type == "all") {
                    // `all` means "do not restrict by MIME".
                    allowedMimeTypes.clear()
                    break
                }
                for(item in mimeType){
                    // indexOf keeps only the first occurrence, so ["file","doc"] adds each
                    // document type once.
                    if (allowedMimeTypes.indexOf(item) < 0) {
                        allowedMimeTypes.push(item)
                    }
                }
            }
        } else {
            for (item in mimeTypes) {
                if(allowedMimeTypes.indexOf(item)< 0){
                    allowedMimeTypes.push(item)
                }
            }
        }

        return@w UTSPromise<MChooseFileResult> { resolve, reject ->
            val activity = try {
                // A lookup that throws is treated like a missing activity, and both reject with
                // 9010001.
                UTSAndroid.getUniActivity()
            } catch (e: Throwable) {
                null
            }
            if (activity == null) {
                reject(createErrorObject(9010001))
                return@UTSPromise
            }

            val requestCode: Int
            val chooser: Intent
            var handled = false
            // lateinit because the listener passes itself to offAppActivityResult from inside its
            // own body.
            lateinit var listener: (Number, Number, Intent?) -> Unit

            try {
                // Each call takes the current value and advances the counter; once it passes 32000
                // it goes back to 9527, so codes stay within 9527..32000 and calls get distinct
                // codes until the counter wraps.
                requestCode = sMChooseFileRequestSeq as Int
                sMChooseFileRequestSeq++
                if (sMChooseFileRequestSeq > 32000) {
                    sMChooseFileRequestSeq = 9527
                }

                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                if (numberEquals(allowedMimeTypes.length, 0)) {
                    intent.type = "*/*"
                } else if (numberEquals(allowedMimeTypes.length, 1)) {
                    intent.type = allowedMimeTypes[0]
                } else {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedMimeTypes.toTypedArray())
                }
                // Multiple selection is requested only when more than one file is allowed, so the
                // default of 1 leaves it off.
                if(maxSelectNumber > 1){
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                chooser = Intent.createChooser(intent, "选择文件")
                listener = fun(requestCodeFromResult: Number, resultCode: Number, resultData: Intent?) {
                    // The listener receives every activity result the app gets, so results for
                    // other request codes are ignored.
                    if (!numberEquals(requestCodeFromResult, requestCode)) {
                        return
                    }
                    // 这里会判断是否已经执行过一次。
                    if (handled) return
                    // handled is shared with the failure path of startActivityForResult, so the
                    // listener is removed and the promise settled only once.
                    handled = true
                    // The listener is removed before the result is processed, so a later result
                    // cannot reach it; other pending calls keep theirs.
                    UTSAndroid.offAppActivityResult(listener)
                    // Any code but RESULT_OK is treated as a cancel.
                    if (!numberEquals(resultCode, Activity.RESULT_OK)) {
                        reject(createErrorObject(9010002))
                        return
                    }
                    if (resultData == null) {
                        reject(createErrorObject(9010001))
                        return
                    }

                    val contentResolver = UTSAndroid.getAppContext()!!.contentResolver

                    val toFilePromise = fun(uri: Uri): UTSPromise<MChooseFileItem> {
                        return createFilePromiseByUri(uri, contentResolver)
                    }

                    val promises = UTSArray<UTSPromise<MChooseFileItem>>()

                    // Multiple selection (when supported) will be returned via ClipData.
                    val clipData = resultData.getClipData();
                    if (clipData != null) {
                        // A maxSelectNumber of zero or less means no limit; otherwise extra items
                        // are dropped, e.g. 5 picked with a limit of 3 gives 3 promises, and items
                        // without a URI are skipped.
                        var maxSize = if (maxSelectNumber <= 0) clipData.itemCount else maxSelectNumber
                        maxSize = Math.min(clipData.itemCount, maxSize)

                        var index = 0
                        while (index < maxSize) {
                            val uri = clipData.getItemAt(index).getUri()
                            uri?.let { promises.push(toFilePromise(it)) }
                            index++
                        }
                    } else {
                        // A single selection comes back through getData instead of ClipData.
                        val uri = resultData.getData()
                        uri?.let { promises.push(toFilePromise(it)) }
                    }

                    // If any single file promise rejects, the whole call rejects with 9010001.
                    UTSPromise.all(promises).then(fun(list: UTSArray<MChooseFileItem>): Unit {
                        resolve(MChooseFileResult(list));
                    }).catch(fun() {
                        reject(createErrorObject(9010001))
                    })
                }
                UTSAndroid.onAppActivityResult(listener)
            } catch (e: Throwable) {
                // Any failure while building the intent or registering the listener rejects before
                // the picker is started.
                reject(createErrorObject(9010001))
                return@UTSPromise
            }

            try {
                @Suppress("DEPRECATION")
                activity.startActivityForResult(chooser, requestCode)
            } catch (e: Throwable) {
                // startActivity 失败时不会进入回调，需要自行兜底回收监听
                try {
                    if (!handled) {
                        handled = true
                        UTSAndroid.offAppActivityResult(listener)
                    }
                    reject(createErrorObject(9010001))
                } catch (e1: Throwable) {
                    reject(createErrorObject(9010001))
                }
            }
        }
    })
}

/**
 * Copies the JSON options field by field into MChooseFileOptions and hands the promise back as a
 * Deferred for coroutine callers.
 */
suspend fun onChooseFileByJs(options: MChooseFileOptionsJSONObject): Deferred<MChooseFileResult> {

    return onChooseFile(
        MChooseFileOptions(
            options.maxSelectNumber,
            options.fileTypes,
            options.allowedExtensions,
            options.mimeTypes
        )
    ).toDeferred()
}
