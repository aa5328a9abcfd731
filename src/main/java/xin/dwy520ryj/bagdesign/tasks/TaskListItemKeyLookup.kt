package xin.dwy520ryj.bagdesign.tasks

class TaskListItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items or the lookup throws; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
