/*
 * Delivers received content to a view and defines the builder that makes the payload. On API 31
 * and up the payload is a platform ContentInfo handed to the view. Below that, StateHolder stands
 * in for it, and its build returns the holder itself so the clip, link URI and extras can be read
 * back.
 */
package view

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import widget.EditorView

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

// The pre-31 ContentBuilder (primary = the clip) and a sensor stream handler (primary = the SensorManager).
class StateHolder : ContentBuilder {
    @JvmField var primary: Any? = null
    @JvmField var source = 0
    @JvmField var linkUri: Uri? = null
    @JvmField var extras: Bundle? = null
    @JvmField var sensor: Any? = null
    @JvmField var samplingPeriod = 0
    @JvmField var listener: Any? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): Any = this
}

object ViewContent {
    // Returns what the view did not take, or null.
    fun performReceiveContent(view: View, payload: Any): Any? {
        // Returns the part the platform view left unconsumed, or null when it took everything.
        if (Build.VERSION.SDK_INT >= 31) return view.performReceiveContent(payload as ContentInfo)
        // Below 31 only EditorView takes content; any other view gets the whole payload back.
        if (view !is EditorView) return payload
        // The payload must come from StateHolder.build with a ClipData primary, or these casts
        // throw.
        val holder = payload as StateHolder
        view.keep(holder.primary as ClipData, holder.linkUri, holder.extras)
        return null
    }
}
