package xin.dwy520ryj.bagdesign.shell

/**
 * The shared action (button) sizes, a single cross-screen scale instead of
 * per-screen sizes.
 */
enum class ActionSize {
    /**
     * Declared smallest to largest; reordering changes ordinal values and compareTo results.
     */
    MINI,
    SMALL,
    REGULAR,
    LARGE,
}
