package xin.dwy520ryj.bagdesign.app

/** What the app should show. `AUTO` means no override — decide from content. */
enum class AppRoute {
    /** Content-based routing. */
    AUTO,

    /** Past-projects list. */
    PROJECTS,

    /** New-design welcome. */
    NEW_DESIGN,

    /** Content library. */
    CONTENT,

    /** Profile. */
    PROFILE,
}
