package xin.dwy520ryj.bagdesign.app

/** A request to open the share center for a project. */
data class ShareCenterRequest(val projectId: String) {
    /**
     * Identity is the project id, so two requests for one project share an id.
     */
    val id: String get() = projectId
}
