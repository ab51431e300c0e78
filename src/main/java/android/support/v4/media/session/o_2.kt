package android.support.v4.media.session

// item -> editor(key, item)
class o_2(private val editor: (Any?, Any?) -> Any?, private val key: Any?, flag: Boolean) : (Any?) -> Any? {
    override fun invoke(item: Any?) = editor(key, item)
}
