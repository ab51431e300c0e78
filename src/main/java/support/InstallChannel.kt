/*
 * Reads which installer installed this app and builds platform content payloads.
 * PlatformContentBuilder forwards each setter to ContentInfo.Builder, a class that exists only
 * from API 31, and its build returns the platform ContentInfo.
 */
package support

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import view.ContentBuilder

/**
 * getInstallerPackageName is deprecated since API 30, hence the suppression; it is asked only
 * about this app's own package.
 */
object InstallChannel {
    // null when the installer is unknown
    @Suppress("DEPRECATION")
    fun read(context: Context): String? = context.packageManager.getInstallerPackageName(context.packageName)
}

class PlatformContentBuilder(clip: ClipData, source: Int) : ContentBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): Any = builder.build()
}
