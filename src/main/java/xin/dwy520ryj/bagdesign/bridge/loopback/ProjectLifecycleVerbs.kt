/*
 * String constants for project lifecycle verbs, where each value is spelled exactly like its
 * property name.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

object ProjectLifecycleVerbs {
    const val new = "new"
    const val save = "save"
    const val open = "open"
    /**
     * Only save, duplicate, rename and delete have template forms, each ending in Template.
     */
    const val saveTemplate = "saveTemplate"
    const val duplicate = "duplicate"
    const val rename = "rename"
    const val delete = "delete"
    const val duplicateTemplate = "duplicateTemplate"
    const val renameTemplate = "renameTemplate"
    const val deleteTemplate = "deleteTemplate"
    const val restoreRevision = "restoreRevision"
}
