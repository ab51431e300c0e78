/*
 * Builds read-only lists and maps lists through functions. The builder collects items in order,
 * and build snapshots them into an ArrayFixedList. KeyedEditor binds a fixed key to a two-argument
 * editor, so every item goes through the same key; with an editor that joins key and item, key "k"
 * turns 1 into "k1".
 */
package collect

object FixedList {
    fun <T> builder() = FixedListBuilder()
}

class FixedListBuilder {
    private val items = ArrayList<Any?>()

    fun add(item: Any?) {
        items.add(item)
    }

    /**
     * toList copies the items, so adding to the builder afterwards leaves lists that were already
     * built unchanged.
     */
    fun build() = ArrayFixedList(items.toList())
}

// Read-only: from Java, the mutators throw UnsupportedOperationException.
class ArrayFixedList(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size: Int
        get() = items.size

    override fun get(index: Int) = items[index]
}

object ListTransforms {
    fun transform(list: List<*>, f: (Any?) -> Any?): List<Any?> = list.map(f)
}

interface PairFunction {
    fun mapList(key: Any?, values: Any?): Any?
}

// item -> editor(key, item)
class KeyedEditor(private val editor: (Any?, Any?) -> Any?, private val key: Any?, flag: Boolean) : (Any?) -> Any? {
    override fun invoke(item: Any?) = editor(key, item)
}

class TransformContext(@JvmField val editor: (Any?, Any?) -> Any?)
