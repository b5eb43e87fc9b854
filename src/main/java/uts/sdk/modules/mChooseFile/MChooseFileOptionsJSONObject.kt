/*
 * The same four option fields in JSON-object form, which onChooseFileByJs copies into
 * MChooseFileOptions.
 */
package uts.sdk.modules.mChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MChooseFileOptionsJSONObject : UTSJSONObject() {
    var maxSelectNumber: Number? = null
    var fileTypes: UTSArray<String>? = null
    var allowedExtensions: UTSArray<String>? = null
    var mimeTypes: UTSArray<String>? = null
}
