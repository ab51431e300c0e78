/*
 * A thin wrapper that passes each call straight to the platform InputContentInfo, including its
 * URI permission request.
 */
package content

import android.view.inputmethod.InputContentInfo

class ContentInfoImpl(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()

    fun getInfo() = info

    fun getDescription() = info.description

    fun getContentUri() = info.contentUri

    fun getLinkUri() = info.linkUri
}
