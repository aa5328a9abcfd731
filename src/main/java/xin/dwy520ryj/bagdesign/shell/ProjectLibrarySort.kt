/*
 * Sort orders for the home project list, each with its title.
 */
package xin.dwy520ryj.bagdesign.shell

/** 主页项目排序方式。 */
enum class ProjectLibrarySort(val title: String) {
    RECENT("最近编辑"),
    NAME("名称"),
}
