/*
 * Options for onChooseFile, where null fields get their defaults and a non-empty mimeTypes takes
 * precedence over fileTypes.
 */
package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MChooseFileOptions(
    /**
     * 最多可以选择的文件数，默认1
     */
    var maxSelectNumber: Number? = null,
    /**
     * 文件类型主动筛选，默认["all"]
     */
    var fileTypes:  UTSArray<String>? = null,

    var allowedExtensions: UTSArray<String>? = null,
    var mimeTypes: UTSArray<String>? = null,
) : UTSObject() {

}
