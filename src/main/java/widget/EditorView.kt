/*
 * An EditText that stores the clip, link URI and extras of the content it receives. Content
 * arrives either through the platform receive path or through input-method commits. Commits pass
 * through a wrapped input connection to a dispatch handler built for this view. Each new piece of
 * content replaces the fields left by the last one.
 */
package widget

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import app.dispatch.DispatchHandler
import content.ContentInfoImpl
import input.InputContent

// Takes content that an input method commits and keeps it.
class EditorView(context: Context) : EditText(context) {
    @JvmField var clip: ClipData? = null
    @JvmField var linkUri: Uri? = null
    @JvmField var extras: Bundle? = null

    fun keep(clip: ClipData, linkUri: Uri?, extras: Bundle?) {
        this.clip = clip
        this.linkUri = linkUri
        this.extras = extras
    }

    override fun onReceiveContent(payload: ContentInfo): ContentInfo? {
        keep(payload.clip, payload.linkUri, payload.extras)
        // Returning null tells the platform that all of the content was consumed.
        return null
    }

    /**
     * Passing false makes the wrapper's target fixed, so setTarget cannot replace it.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection =
        object : InputConnectionWrapper(super.onCreateInputConnection(outAttrs), false) {
            // A new handler is made for each commit, with the platform info wrapped twice before
            // it reaches that handler.
            override fun commitContent(inputContentInfo: InputContentInfo, flags: Int, opts: Bundle?) =
                DispatchHandler(0, this@EditorView).commitContent(InputContent(ContentInfoImpl(inputContentInfo)), flags, opts)
        }
}
