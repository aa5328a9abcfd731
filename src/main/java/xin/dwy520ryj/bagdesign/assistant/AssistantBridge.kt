/*
 * Defines one shared string constant, projectRequest, for assistant code to reference.
 */
package xin.dwy520ryj.bagdesign.assistant

internal object AssistantBridge {
    const val projectRequest: String = "assistant.project"
}
