/*
 * Library sections, each carrying the title shown for its tab.
 */
package xin.dwy520ryj.bagdesign.shell

/** 资料库分段。 */
enum class TemplateCenterSection(val title: String) {
    SHORTCUTS("常用"),
    MINE("我的"),
    OFFICIAL("官方"),
    COMMUNITY("社区"),
}
