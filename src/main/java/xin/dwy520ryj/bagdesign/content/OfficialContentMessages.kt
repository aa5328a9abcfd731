/*
 * Holds the message type name for content library requests.
 */
package xin.dwy520ryj.bagdesign.content

object OfficialContentMessages {
    const val type = "content.library"
}
