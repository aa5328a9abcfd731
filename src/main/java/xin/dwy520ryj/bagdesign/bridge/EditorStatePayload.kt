/*
 * Serializable snapshot of editor state: mode, selection, allowed operations, parameters,
 * validation and save status, tagged with a version.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

/**
 * Because lastAppliedSequence defaults to null, decoding input that omits it still succeeds.
 */
@Serializable
data class EditorStatePayload(
    val stateVersion: Long,
    val mode: String,
    val selection: List<String>,
    val availableOperations: List<String>,
    val parameters: Map<String, JSONValue>,
    val validation: List<ValidationIssue>,
    val save: SaveState,
    val lastAppliedSequence: Long? = null
)
