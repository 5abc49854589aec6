/*
 * A callable that casts its argument to Number, reads items at that index and returns the
 * transform of that item.
 */
package app.profiles

class IndexMapper(
    val transform: (Any?) -> Any?,
    val items: List<Any?>
) : (Any?) -> Any? {
    fun mapItemAt(index: Int) : Any? {
        return transform(items.get(index))
    }

    override fun invoke(index: Any?) : Any? {
        return mapItemAt((index as Number).toInt())
    }
}
