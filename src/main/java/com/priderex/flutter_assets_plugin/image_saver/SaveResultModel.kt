/*
 * Holds a save outcome: a success flag with an optional file path and error message, which can be
 * turned into a string-keyed map.
 */
package com.priderex.flutter_assets_plugin.image_saver

class SaveResultModel {
    constructor(isSuccess: Boolean, filePath: String? = null, errorMessage: String? = null) {
        this.isSuccess = isSuccess
        this.filePath = filePath
        this.errorMessage = errorMessage
    }

    var isSuccess: Boolean
    var filePath: String? = null
    var errorMessage: String? = null

    /**
     * Keys equal the property names; null fields become null entries.
     */
    fun toHashMap(): HashMap<String, Any?> {
        val hashMap = HashMap<String, Any?>()
        hashMap["isSuccess"] = isSuccess
        hashMap["filePath"] = filePath
        hashMap["errorMessage"] = errorMessage

        return hashMap
    }

}
