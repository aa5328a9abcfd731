/*
 * String ids for project templates; the golden tote id uses hyphens, unlike its property name.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

object ProjectTemplates {
    const val blank = "blank"
    const val goldenTote = "golden-tote"
}
