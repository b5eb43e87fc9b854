package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * What onChooseFile resolves with: one item per picked file, in the picker's order.
 */
open class MChooseFileResult(
    var list: UTSArray<MChooseFileItem>,
) : UTSObject() {

}

/**
 * One picked file, copied into the app's cache directory.
 */
open class MChooseFileItem(
    /**
     * 文件名
     */
    var name: String,
    /**
     * 文件大小，字节
     */
    var size: Number,
    /**
     * MIME 类型，未知时为空
     */
    var type: String,
    /**
     * 本地副本的绝对路径
     */
    var path: String,
) : UTSObject() {

}

/**
 * Made by createErrorObject and handed to reject; a Throwable so a Deferred can fail with it.
 */
open class MChooseFileErrorObject(
    var errCode: Number,
    var errMsg: String,
) : Exception(errMsg) {

}
