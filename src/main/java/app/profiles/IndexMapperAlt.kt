/*
 * A callable that maps a numeric argument to transform(items[index]). A non-Number argument fails
 * the cast, and an index out of range throws.
 */
package app.profiles

class IndexMapperAlt(
    val transform: (Any?) -> Any?,
    val items: List<Any?>
) : (Any?) -> Any? {
    fun mapIndexed(index: Int) : Any? {
        return transform(items.get(index))
    }

    override fun invoke(index: Any?) : Any? {
        return mapIndexed((index as Number).toInt())
    }
}
