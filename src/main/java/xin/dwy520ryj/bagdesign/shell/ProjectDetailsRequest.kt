/*
 * Bridge request type that ProjectDetailsModel.load sends for details.
 */
package xin.dwy520ryj.bagdesign.shell

/** 只读项目详情（版本/恢复点）的请求类型。 */
object ProjectDetailsRequest {
    const val type = "project.details"
}
