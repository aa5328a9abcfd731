package xin.dwy520ryj.bagdesign.tasks

/** LazyColumn 条目的默认 contentType：始终为 null。 */
object TaskListItemNullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(ignored: Any?): Any? = null
}
