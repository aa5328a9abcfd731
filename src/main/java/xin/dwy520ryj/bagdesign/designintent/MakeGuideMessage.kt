/*
 * A chat message tagged AI or USER, whose id defaults to a fresh random UUID per instance.
 */
package xin.dwy520ryj.bagdesign.designintent

import java.util.UUID

data class MakeGuideMessage(
    val role: Role,
    val text: String,
    val id: String = UUID.randomUUID().toString(),
) {
    enum class Role {
        AI,
        USER,
    }
}
