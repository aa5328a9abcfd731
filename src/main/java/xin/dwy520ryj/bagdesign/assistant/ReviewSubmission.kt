package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * What the screen hands over when the user sends a review: the project and its revision, the digest, the
 * captured images, and the optional `make` payload.
 */
data class ReviewSubmission(val projectId: String, val revisionId: String? = null, val digest: JSONValue,
                            val images: List<Pair<String, ByteArray>>, val make: JSONValue? = null)
