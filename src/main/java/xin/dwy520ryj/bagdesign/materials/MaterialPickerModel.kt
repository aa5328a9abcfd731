package xin.dwy520ryj.bagdesign.materials

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost
import xin.dwy520ryj.bagdesign.bridge.loopback.MaterialPanelMock
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Sends material editor commands and exposes the mirrored editor state. [LoopbackPick]
 * selects a fixed component when running against a loopback host.
 */
class MaterialPickerModel private constructor(
    private val session: EngineSession?,
    private val mock: MaterialPanelMock?,
    private val fixedState: MaterialPanelState?,
    private val loopbackPick: LoopbackPick?,
) {
    /**
     * Against a loopback host a default pick is used when none is given; other hosts get none.
     */
    constructor(session: EngineSession, loopbackPick: LoopbackPick? = null) : this(
        session = session,
        mock = null,
        fixedState = null,
        loopbackPick = loopbackPick ?: if (session.host is LoopbackUnityHost) LoopbackPick() else null,
    )

    /** In-memory mock scene; commands are applied to [mock] directly. */
    constructor(mock: MaterialPanelMock, pick: LoopbackPick = LoopbackPick()) : this(
        session = null,
        mock = mock,
        fixedState = null,
        loopbackPick = pick,
    ) {
        // Secondary constructor bodies run after every property initializer, so skipLoopbackPick
        // and scope are already set when this runs.
        refreshState()
    }

    /** Fixed state snapshot; commands are not sent anywhere. */
    constructor(fixedState: MaterialPanelState) : this(
        session = null,
        mock = null,
        fixedState = fixedState,
        loopbackPick = null,
    )

    /** Current state from the fixed snapshot, the mock, or the session's editor state. */
    val state: MaterialPanelState?
        get() {
            // The fixed snapshot wins over the mock, and the mock over the session; with none of
            // these, state is null.
            fixedState?.let { return it }
            mock?.let { return MaterialPanelState.from(it.state) }
            val value = session?.editorState?.parameters?.get("material") ?: return null
            return MaterialPanelState.from(value)
        }

    var lastError: String? by mutableStateOf(null)

    private val targetId: String? get() = state?.target?.componentId
    private var sequence = 0L
    /**
     * SupervisorJob keeps one failed commit from cancelling later ones; Main keeps lastError
     * writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * If a loopback pick is set, no target is resolved and no component was selected
     * manually, select the pick; otherwise send cancelPreview.
     */
    fun refreshState() {
        loopbackPick?.let { pick ->
            if (state?.target == null && !skipLoopbackPick) {
                val args = MaterialCommands.setTarget(
                    pick.componentId,
                    pick.slot,
                    pick.regionKey,
                    pick.componentName,
                )
                send("select", args, pick.componentId)
                return
            }
        }
        send("cancelPreview", null)
    }

    /** Select one resolved Unity component as the material operation target. */
    fun selectComponent(componentId: String, name: String? = null) {
        // Set before sending so a later refreshState does not replace this manual choice with the
        // loopback pick.
        skipLoopbackPick = true
        // The target is passed explicitly because targetId is read from state, which may not yet
        // reflect this select.
        send(
            "select",
            MaterialCommands.setTarget(
            componentId = componentId,
            componentName = name,
        ),
            target = componentId,
        )
        send("select", MaterialCommands.setScope("component"), target = componentId)
    }

    /** Change the apply scope. */
    fun setScope(scope: String) {
        send("select", MaterialCommands.setScope(scope))
    }

    /** Toggle the favorite flag of one material card. */
    fun toggleFavorite(card: MaterialPanelState.Card) {
        send("select", MaterialCommands.toggleFavorite(card.cardId))
    }

    /** Switch to neutral lighting. */
    fun useNeutralLighting() {
        send("select", MaterialCommands.useNeutralLighting)
    }

    /** Tapping the applied card does nothing; custom cards commit a color, others a material. */
    fun apply(card: MaterialPanelState.Card) {
        if (card.cardId == state?.current?.cardId) {
            return
        } else if (card.isCustom) {
            commit(MaterialCommands.applyColor(card.swatch, card.definitionKey))
        } else {
            commit(MaterialCommands.applyMaterial(card.definitionKey, card.variant))
        }
    }

    /** Matching preset -> material path; other visible colors -> editable custom color. */
    fun applySwatch(swatch: ColorSwatch, inColor: MaterialPanelState.Color) {
        val matching = inColor.presets.firstOrNull { ColorSwatchCatalog.matches(it, swatch) }
        if (matching != null) {
            // Preset card ids take the form "definitionKey#variant", for example "leather#black";
            // an already applied preset is not committed again.
            if (state?.current?.cardId != "${inColor.definitionKey}#${matching.variant}") {
                commit(MaterialCommands.applyMaterial(inColor.definitionKey, matching.variant))
            }
        } else if (inColor.hexAllowed) {
            applyHex(swatch.hex)
        }
    }

    /** Normalize and commit a custom color; returns false for an invalid hex value. */
    fun applyHex(text: String): Boolean {
        val normalized = MaterialPanelState.normalizedHex(text) ?: return false
        val definitionKey = state?.color?.definitionKey
        // Custom color card ids take the form "definitionKey#custom:hex"; re-entering the applied
        // color returns true without a commit.
        if (definitionKey != null && state?.current?.cardId == "$definitionKey#custom:$normalized") {
            return true
        }
        commit(MaterialCommands.applyColor(normalized, definitionKey))
        return true
    }

    /** Commit a fabric photo unless it is already applied with the same repeat. */
    fun applyFabric(fabric: Fabric, jpeg: ByteArray) {
        val current = state?.current
        // A null current repeat counts as unchanged, so only a known, different repeat (20 versus
        // 25 mm) forces a re-commit of the same photo.
        val repeatChanged = current?.photoRepeatMm != null && current.photoRepeatMm != fabric.repeatMm
        if (current?.photoHash == fabric.id && !repeatChanged) return
        commit(MaterialCommands.applyPhoto(jpeg, fabric.averageHex, fabric.repeatMm))
    }

    fun cancelPreview() = send("cancelPreview", null)
    fun restoreFollow() = commit(MaterialCommands.restoreFollow)
    fun resetPreset() = commit(MaterialCommands.resetPreset)

    /**
     * With a fixed snapshot there is neither mock nor session, so nothing is sent.
     */
    private fun send(verb: String, args: Map<String, JSONValue>?, target: String? = null) {
        val resolvedTarget = target ?: targetId
        mock?.let {
            applyMock(verb, args, resolvedTarget)
            return
        }
        session?.bridge?.sendEditorCommand(verb, "material", resolvedTarget, args)
    }

    private fun commit(args: Map<String, JSONValue>) {
        mock?.let {
            applyMock("commit", args, targetId)
            return
        }
        val session = session ?: return
        val target = targetId
        // The target is read before launching so the commit goes to the component that was
        // selected when it was issued.
        scope.launch {
            try {
                session.bridge.commitEditorCommand("material", target, args)
                // A successful commit clears an earlier error.
                lastError = null
            } catch (error: BridgeError) {
                lastError = DisplayName.error(error.message)
            } catch (error: Throwable) {
                lastError = DisplayName.error(error.toString())
            }
        }
    }

    private fun applyMock(verb: String, args: Map<String, JSONValue>?, target: String?) {
        val current = mock ?: return
        // Mock commands are numbered from 1, one per command.
        sequence += 1
        // A null result from the mock clears lastError.
        lastError = current.apply(
            EditorCommandPayload(verb, "material", target, sequence, args),
        )?.let { DisplayName.error(it) }
    }

    data class LoopbackPick(
        val componentId: String = "cmp_XC37XJ17FPQGZZ6CV5SQ2K1RQ4",
        val slot: String? = null,
        val regionKey: String? = "region.front.pocket",
        val componentName: String? = null,
    )

    private var skipLoopbackPick = false
}
