/*
 * Keeps the whole make-panel state in memory and answers bridge commands against a fixed Golden
 * Tote plan held in the companion object. apply checks a command, changes the session, rework,
 * tool, readiness, purchase or substitution state, and returns either a refusal text or null.
 * state and operations rebuild the snapshot and the allowed verbs from that same state on every
 * read. Step statuses and checkpoint results live in the Session, so begin resets them. Exports
 * write into dir/make, and the package embeds the current state as plan.json.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Loopback mock of the make panel (`make` channel). It plans the Golden Tote
 * from its parts: pattern pieces, the operations that cut and sew them in four
 * stages, checkpoints, material lines with purchase quantities and the tools
 * each operation needs. A production session tracks progress, checkpoints,
 * pauses, rework and part substitutions. exportPattern writes the pieces at
 * 1:1 into a PDF under [dir]; exportPackage writes a zip with that PDF, the cut
 * list, the material list and the plan.
 */
class MakePanelMock(private val dir: File) {

    /** A pattern piece cut from one of the project's parts. */
    private data class Piece(
        val key: String,
        val name: String,
        val material: String,
        val widthMm: Double,
        val heightMm: Double,
        val quantity: Int,
        val componentId: String,
    )

    /**
     * returnTo names the step work goes back to; recut marks a failure where checkpoint lists the
     * failed step's pieces as needing to be cut again.
     */
    private data class Failure(val key: String, val label: String, val returnTo: String, val recut: Boolean)

    /**
     * Results are stored per operation key in Session.checkpoints, and progress refuses "done" for
     * a step with a checkpoint until that result is "pass".
     */
    private data class Checkpoint(
        val key: String,
        val kind: String,
        val name: String,
        val criteria: List<String>,
        val failures: List<Failure>,
    )

    /** One operation of the plan; `kind` is prepare | cut | sew | finish. */
    private data class Operation(
        val key: String,
        val code: String,
        val kind: String,
        val stage: String,
        val group: String,
        val title: String,
        val goal: String,
        val instruction: String,
        val pieces: List<String> = emptyList(),
        val components: List<String> = emptyList(),
        val tools: List<String> = emptyList(),
        val inputs: List<String> = emptyList(),
        val irreversible: Boolean = false,
        val optional: Boolean = false,
        val minutes: Double,
        val checkpoint: Checkpoint? = null,
        val mistakes: List<String> = emptyList(),
        val seamMm: Double = 0.0,
        val machine: Boolean = false,
    )

    /**
     * missingTools ignores optional tools, so the machine and the beveler cannot block start.
     */
    private data class Tool(val key: String, val name: String, val optional: Boolean)

    /** A part the maker may swap for another variant of the same definition. */
    private data class Component(
        val componentId: String,
        val name: String,
        val definitionKey: String,
        val version: String,
        val options: List<Pair<String, String>>,
        val installedBy: String,
        val quantity: Int,
    )

    /**
     * resolution is mutable so keepProductionRevision can set it to "kept"; analyse sets "updated"
     * when there is no conflict and null when the conflict waits for a decision.
     */
    private data class Impact(
        val classification: String,
        val recommendation: String,
        var resolution: String?,
        val pieces: List<String>,
        val operations: List<String>,
        val completed: List<String>,
        val conflicts: List<String>,
        val needsNewMaterial: Boolean,
    )

    /**
     * plannedVariants is the variant of every substitutable part when the session began; analyse
     * compares the current choices against it.
     */
    private class Session(val id: String, val plannedVariants: Map<String, String>) {
        // Takes the values "active", "paused" or "finished".
        var status = "active"
        val statuses = mutableMapOf<String, String>()
        // Values are "pass" or "fail"; checkpoint removes entries again for steps it sends back
        // for rework.
        val checkpoints = mutableMapOf<String, String>()
        var impact: Impact? = null
    }

    /**
     * Describes the latest checkpoint failure: undo and redo hold step keys, recut holds piece
     * names, and leavesMarks copies the failed step's irreversible flag.
     */
    private data class Rework(
        val step: String,
        val failure: String?,
        val returnTo: String,
        val undo: List<String>,
        val redo: List<String>,
        val needsNewMaterial: Boolean,
        val recut: List<String>,
        val leavesMarks: Boolean,
    )

    /**
     * Either "beginner" or "professional"; stepJSON adds the professional block only for the
     * latter.
     */
    var audience = "beginner"
        private set
    /** The step on screen; null is the home view. */
    var current: String? = null
        private set
    /**
     * Null until the first start; restart replaces it but nothing sets it back to null.
     */
    private var session: Session? = null
    /**
     * Counts begin calls, giving session ids mks_loopback_1, mks_loopback_2 and so on.
     */
    private var sessionCounter = 0
    /**
     * Cleared by begin, and by progress when the step that failed its checkpoint is recorded
     * again.
     */
    private var rework: Rework? = null
    /**
     * A tool with no entry counts as available; only an explicit false blocks start.
     */
    private val toolAvailable = mutableMapOf<String, Boolean>()
    /**
     * Keyed by material line key; a missing entry reads as not ready.
     */
    private val ready = mutableMapOf<String, Boolean>()
    /** Manual purchase quantities by material key, in its purchase unit. */
    private val purchase = mutableMapOf<String, Double>()
    /** Actual variants chosen by the maker, by component id; absent means the planned one. */
    private val actualVariants = mutableMapOf<String, String>()
    /**
     * Stay JSON null until an export succeeds, and then hold that export's description for the
     * snapshot.
     */
    private var lastPattern: JSONValue = JSONValue.Null
    private var lastPackage: JSONValue = JSONValue.Null

    private val String.json: JSONValue get() = JSONValue.Str(this)
    private val Boolean.json: JSONValue get() = JSONValue.Bool(this)
    private val Int.json: JSONValue get() = JSONValue.Int64(this.toLong())
    /**
     * Rounds to two decimals with Math.rint, which rounds halves to even: 0.125 gives 12.5, then
     * 12, then 0.12.
     */
    private val Double.json: JSONValue get() = JSONValue.Double64(Math.rint(this * 100) / 100)
    private fun String?.orNull(): JSONValue = this?.let { JSONValue.Str(it) } ?: JSONValue.Null
    private fun strings(list: List<String>): JSONValue = JSONValue.Arr(list.map { JSONValue.Str(it) })

    // MARK: - Apply

    /** Returns null when the command is accepted, else why it was refused. */
    fun apply(command: EditorCommandPayload): String? {
        // Commands for other channels are refused here even though handles exists for callers to
        // route them.
        if (command.channel != channel) return "unknown channel '${command.channel}'"
        // select is its own verb and needs no args; a null target returns to the home view.
        if (command.verb == "select") return select(command.target)
        if (command.verb != "make") return "unknown make verb '${command.verb}'"
        val args = command.args ?: emptyMap()
        // An empty action counts as missing. "open" without an audience is accepted and changes
        // nothing, while setAudience requires one.
        val action = args["action"]?.stringValue?.takeIf { it.isNotEmpty() } ?: return "action is required"
        return when (action) {
            "open" -> args["audience"]?.stringValue?.let { setAudience(it) }
            "setAudience" -> setAudience(args["audience"]?.stringValue ?: return "audience is required")
            "selectStage" -> {
                val stage = args["stage"]?.stringValue ?: return "stage is required"
                val inStage = steps.filter { it.stage == stage }
                if (inStage.isEmpty()) return "unknown stage"
                current = (inStage.firstOrNull { status(it.key) == "todo" } ?: inStage.first()).key
                null
            }
            "next" -> {
                val index = current?.let { key -> steps.indexOfFirst { it.key == key } }
                    ?: return select(resumeStep ?: steps.first().key)
                // With 14 steps, index 13 is the last and is refused.
                if (index >= steps.size - 1) return "already at the last step"
                current = steps[index + 1].key
                null
            }
            "previous" -> {
                // The home view counts as index -1, so previous is refused there just as at the
                // first step.
                val index = current?.let { key -> steps.indexOfFirst { it.key == key } } ?: -1
                if (index <= 0) return "already at the first step"
                current = steps[index - 1].key
                null
            }
            "start" -> {
                // A second session can only come from restart, which also asks for confirmation.
                if (session != null) return "a production session already exists"
                // Refused while any required tool is marked unavailable.
                if (missingTools.isNotEmpty()) return "tool is required"
                begin()
                null
            }
            "continue" -> {
                // Also resumes a paused session; a finished session cannot be continued.
                val s = session?.takeIf { it.status != "finished" } ?: return "start a production session first"
                // An impact with irreversible finished steps and no resolution blocks continuing
                // until keepProductionRevision is applied.
                if (s.impact?.let { it.conflicts.isNotEmpty() && it.resolution == null } == true) {
                    return "resolve the physical conflict before continuing"
                }
                s.status = "active"
                current = resumeStep ?: current
                null
            }
            "pause" -> {
                // Only an active session can pause; pausing a paused one is refused.
                val s = session?.takeIf { it.status == "active" } ?: return "active session required"
                s.status = "paused"
                null
            }
            "finish" -> {
                val s = session?.takeIf { it.status != "finished" } ?: return "start a production session first"
                // A paused session has to be continued before it can finish.
                if (s.status != "active") return "active session required"
                // Optional steps may be in any status; every required step must be "done", not
                // "skipped".
                if (steps.any { !it.optional && status(it.key) != "done" }) return "finish all required operations first"
                s.status = "finished"
                // Finishing returns to the home view.
                current = null
                null
            }
            "progress" -> progress(command.target, args["status"]?.stringValue)
            "checkpoint" -> checkpoint(command.target, args["result"]?.stringValue, args["failure"]?.stringValue)
            "analyseUpdate" -> {
                // The result may be null when every part is back on its planned variant, which
                // clears an earlier impact.
                val s = session ?: return "start a production session first"
                s.impact = analyse(s)
                null
            }
            "keepProductionRevision" -> {
                // Refused when there is no impact or it is already resolved, whether "updated" or
                // "kept".
                val impact = session?.impact?.takeIf { it.resolution == null } ?: return "the operation changes nothing"
                impact.resolution = "kept"
                null
            }
            "restart" -> {
                session ?: return "start a production session first"
                // Needs confirmed set to true; begin then replaces the session, so all statuses,
                // checkpoints and rework are lost.
                if (args["confirmed"]?.boolValue != true) return "confirm restarting with new material"
                begin()
                null
            }
            "substitute" -> substitute(command.target, args)
            "setToolAvailable" -> {
                val tool = tools.firstOrNull { it.key == command.target } ?: return "unknown tool '${command.target}'"
                // When available is missing, the return leaves the map unchanged.
                toolAvailable[tool.key] = args["available"]?.boolValue ?: return "available is required"
                null
            }
            "setReady" -> {
                val line = materials.firstOrNull { it.key == command.target } ?: return "unknown material '${command.target}'"
                // When ready is missing, the return leaves the map unchanged.
                ready[line.key] = args["ready"]?.boolValue ?: return "ready is required"
                null
            }
            "setPurchaseQuantity" -> {
                // Hardware lines are not editable, so they cannot take a manual purchase quantity.
                val line = materials.firstOrNull { it.key == command.target }?.takeIf { it.editable }
                val quantity = args["quantity"]
                // JSON null clears the override and returns the line to its computed purchase. A
                // string or a non-number reads as 0.0, and that, like NaN, infinity or anything at
                // or below zero, is refused.
                when {
                    line == null || quantity == null -> "valid planned line, material and positive quantity required"
                    quantity is JSONValue.Null -> { purchase.remove(line.key); null }
                    (quantity.doubleValue ?: 0.0).let { !it.isFinite() || it <= 0 } ->
                        "valid planned line, material and positive quantity required"
                    else -> { purchase[line.key] = quantity.doubleValue!!; null }
                }
            }
            "exportPattern" -> exportPattern()
            "exportPackage" -> exportPackage()
            else -> "unknown make action '$action'"
        }
    }

    private fun select(target: String?): String? {
        // Checks the key against the plan; null is allowed and means the home view.
        if (target != null && steps.none { it.key == target }) return "unknown step '$target'"
        current = target
        return null
    }

    private fun setAudience(value: String): String? {
        // Only these two audiences are accepted; any other value leaves audience unchanged.
        if (value != "beginner" && value != "professional") return "audience must be beginner | professional"
        audience = value
        return null
    }

    /** Starts a new session on the current variants; a restart leaves the previous session behind. */
    private fun begin() {
        sessionCounter += 1
        // Records the choices in effect now, including substitutions made before start, so only
        // later swaps count as changes in analyse.
        val planned = substitutes.associate { it.componentId to variant(it) }
        session = Session("mks_loopback_$sessionCounter", planned)
        // Rework from an earlier session no longer applies to the new one.
        rework = null
        current = steps.first().key
    }

    private fun progress(target: String?, value: String?): String? {
        // The checks run in this order, so a finished or paused session is reported before a wrong
        // step or status.
        val s = session?.takeIf { it.status != "finished" } ?: return "start a production session first"
        if (s.status != "active") return "active session required"
        val op = steps.firstOrNull { it.key == target }
        if (op == null || (value != "done" && value != "skipped")) return "valid operation and status required"
        // Recording progress waits for an unresolved physical conflict to be resolved, the same as
        // continue.
        if (s.impact?.let { it.conflicts.isNotEmpty() && it.resolution == null } == true) {
            return "resolve the physical conflict before continuing"
        }
        if (value == "skipped" && !op.optional) return "a required operation cannot be skipped"
        if (op.inputs.any { status(it) == "todo" }) return "complete prerequisite operations first"
        // A step with a checkpoint needs a "pass" recorded before it can be marked done; skipping
        // is not gated here.
        if (value == "done" && op.checkpoint != null && s.checkpoints[op.key] != "pass") return "confirm the checkpoint first"
        // Recording the same status twice is refused, but an optional step may switch between done
        // and skipped.
        if (s.statuses[op.key] == value) return "the operation changes nothing"
        s.statuses[op.key] = value
        // Recording the failed step again ends its rework notice.
        if (rework?.step == op.key) rework = null
        return null
    }

    private fun checkpoint(target: String?, result: String?, failureKey: String?): String? {
        // Same session guard as progress: a session must exist, must not be finished and must be
        // active.
        val s = session?.takeIf { it.status != "finished" } ?: return "start a production session first"
        if (s.status != "active") return "active session required"
        val op = steps.firstOrNull { it.key == target } ?: return "unknown step '$target'"
        val checkpoint = op.checkpoint ?: return "${op.key} has no checkpoint"
        // A pass just records the result and changes no statuses.
        if (result != "pass" && result != "fail") return "result must be pass | fail"
        if (result == "pass") {
            s.checkpoints[op.key] = "pass"
            return null
        }
        // Without a failure key the failed step is its own return point and nothing is recut.
        val failure = failureKey?.let { key ->
            checkpoint.failures.firstOrNull { it.key == key } ?: return "unknown checkpoint failure '$key'"
        }
        // The failed step, its return point and the steps between that rest on it are done again;
        // finished work downstream of them is undone.
        val returnTo = failure?.returnTo ?: op.key
        // Worked case: sew.body failing with "misaligned" gives from 2 (cut.exterior) and to 8.
        // Redo keeps cut.exterior, sew.body and sew.pocket, which takes cut.exterior as an input,
        // but not cut.straps, cut.lining, sew.handles or sew.strap. dependsOn follows inputs back
        // through the plan, and those inputs point only to earlier steps, so the search ends.
        val from = steps.indexOfFirst { it.key == returnTo }
        val to = steps.indexOfFirst { it.key == op.key }
        // minOf covers a return point placed after the failed step; subList then holds only the
        // failed step.
        val redo = steps.subList(minOf(from, to), to + 1)
            .filter { it.key == returnTo || it.key == op.key || dependsOn(it, listOf(returnTo)) }
            .map { it.key }
        // Continuing the sew.body case: finish.attach-handles, finish.join-lining, finish.edges
        // and finish.inspect are undone if done, since each depends on sew.body; sew.lining rests
        // on cut.lining alone and keeps its status.
        val undo = steps.drop(to + 1)
            .filter { status(it.key) == "done" && dependsOn(it, redo) }
            .map { it.key }
        (redo + undo).forEach { s.statuses.remove(it); s.checkpoints.remove(it) }
        // Written after the statuses were cleared, so the failed step shows "fail" rather than no
        // result.
        s.checkpoints[op.key] = "fail"
        // Only failures flagged recut list the failed step's pieces, by name, for cutting again.
        val recut = if (failure?.recut == true) op.pieces else emptyList()
        rework = Rework(op.key, failure?.key, returnTo, undo, redo, recut.isNotEmpty(),
            recut.mapNotNull { key -> pieces.firstOrNull { it.key == key }?.name }, op.irreversible)
        current = returnTo
        return null
    }

    private fun substitute(target: String?, args: Map<String, JSONValue>): String? {
        val part = substitutes.firstOrNull { it.componentId == target }
        // The definition key must match the part, so a variant cannot be put on a different kind
        // of component.
        if (part == null || args["definitionKey"]?.stringValue != part.definitionKey) {
            return "planned component and definitionKey required"
        }
        val variant = args["variant"]?.stringValue
        val version = args["version"]?.stringValue
        // A null variant matches no option and is refused here, which makes the non-null assertion
        // below hold.
        if (part.options.none { it.first == variant } || (version != null && version != part.version)) {
            return "incompatible actual component"
        }
        // The first option is the planned default and is stored as an absent entry, so choosing it
        // again removes the substitution.
        if (variant == part.options.first().first) actualVariants.remove(part.componentId)
        else actualVariants[part.componentId] = variant!!
        // With a session, every substitution refreshes the impact at once; with none, it only
        // changes the plan.
        session?.let { it.impact = analyse(it) }
        return null
    }

    /** What the substitutions since the session started change in its plan and finished work. */
    private fun analyse(s: Session): Impact? {
        // A part counts as changed when its current variant differs from the snapshot taken at
        // begin.
        val changed = substitutes.filter { variant(it) != s.plannedVariants[it.componentId] }
        if (changed.isEmpty()) return null
        val installers = changed.map { it.installedBy }
        // Worked case: switching cmp-swivel-hooks affects sew.strap, which installs it, and
        // finish.inspect, which takes sew.strap as an input.
        val affected = steps.filter { it.key in installers || dependsOn(it, installers) }
        val completed = affected.filter { status(it.key) == "done" }
        // Irreversible steps already done are conflicts. In that case, with sew.strap done, the
        // class is "physical-conflict" and resolution stays null until keepProductionRevision.
        val conflicts = completed.filter { it.irreversible }
        return Impact(
            classification = if (conflicts.isNotEmpty()) "physical-conflict" else if (completed.isNotEmpty()) "rework" else "plan-only",
            recommendation = if (conflicts.isNotEmpty()) "keep-production-revision" else "continue",
            resolution = if (conflicts.isEmpty()) "updated" else null,
            pieces = affected.flatMap { it.pieces }.distinct(),
            operations = affected.map { it.key },
            completed = completed.map { it.key },
            conflicts = conflicts.map { it.key },
            needsNewMaterial = conflicts.any { it.pieces.isNotEmpty() },
        )
    }

    /** Whether `op` needs any of `keys`, directly or through its inputs. */
    private fun dependsOn(op: Operation, keys: List<String>): Boolean =
        op.inputs.any { input -> input in keys || steps.firstOrNull { it.key == input }?.let { dependsOn(it, keys) } == true }

    private fun status(key: String): String = session?.statuses?.get(key) ?: "todo"

    /**
     * The first option is the default when the maker has chosen nothing.
     */
    private fun variant(part: Component): String = actualVariants[part.componentId] ?: part.options.first().first

    private val resumeStep: String? get() = steps.firstOrNull { status(it.key) == "todo" }?.key

    /**
     * Lists only required tools marked explicitly unavailable.
     */
    private val missingTools: List<Tool> get() = tools.filter { !it.optional && toolAvailable[it.key] == false }

    // MARK: - Materials

    private data class MaterialLine(
        val key: String,
        val name: String,
        val category: String,
        val amount: Double,
        val unit: String,
        val purchaseAmount: Double,
        val purchaseUnit: String,
        val unitText: String,
        val editable: Boolean,
        val waste: Double,
    )

    /** Material lines from the pieces and seams of the plan, with the purchase each needs. */
    private val materials: List<MaterialLine>
        get() {
            /**
             * Sums width times height times quantity of the pieces in one material, converting mm²
             * to m².
             */
            fun area(material: String) = pieces.filter { it.material == material }
                .sumOf { it.widthMm * it.heightMm * it.quantity } / 1_000_000.0
            /**
             * Leather pieces total 468120 mm², so 0.46812 m², or about 5.04 sq ft; adding 25 %
             * waste gives 6.30, bought as 7 sq ft.
             */
            val leatherSqft = area("leather") / sqftInM2
            /**
             * Lining pieces total 396000 mm², so 0.396 m²; on a 1.4 m wide roll that is about
             * 0.283 m, and with 15 % waste, rounded up to a tenth, 0.4 m.
             */
            val liningMetres = area("lining") / liningWidthM
            // Hand saddle stitching takes about four times the seam length, machine stitching three.
            val threadMetres = steps.sumOf { it.seamMm * (if (it.machine) 3 else 4) } / 1000.0
            /**
             * Hand seams count four times and the machine-sewn lining three times, giving 43.64 m
             * of thread and one 50 m spool. Edge paint counts only hand "sew" seams, 7600 mm, so
             * 76 ml and one bottle.
             */
            val edgeMl = steps.filter { it.kind == "sew" && !it.machine }.sumOf { it.seamMm } * 0.01
            /**
             * Gives one non-editable line per substitutable part, named with the label of its
             * current variant, so a substitution changes the material list.
             */
            val hardware = substitutes.map { part ->
                val label = part.options.first { it.first == variant(part) }.second
                MaterialLine(part.definitionKey, "${part.name}（$label）", "hardware", part.quantity.toDouble(), "pcs",
                    part.quantity.toDouble(), "pcs", "件", editable = false, waste = 0.0)
            }
            /**
             * The line order is leather, lining, hardware, thread, edge paint, and both the
             * snapshot and materials.csv follow it.
             */
            return listOf(
                MaterialLine("leather.exterior", "外皮（黑色荔枝纹牛皮）", "leather", leatherSqft, "sqft",
                    ceil(leatherSqft * 1.25), "sqft", "平方英尺", editable = true, waste = 0.25),
                MaterialLine("lining.primary", "里布（浅米色棉布）", "lining", liningMetres, "m",
                    ceil(liningMetres * 1.15 * 10) / 10, "m", "米", editable = true, waste = 0.15),
            ) + hardware + listOf(
                MaterialLine("thread.waxed", "蜡线 0.6 mm", "thread", threadMetres, "m",
                    ceil(threadMetres / 50.0), "spool", "轴", editable = true, waste = 0.0),
                MaterialLine("finish.edge-paint", "封边油", "finish", edgeMl, "ml",
                    ceil(edgeMl / 100.0), "bottle", "瓶", editable = true, waste = 0.0),
            )
        }

    private fun materialJSON(line: MaterialLine): JSONValue {
        // A manual quantity replaces the computed purchase amount, switching calculationMode to
        // "manual".
        val manual = purchase[line.key]
        val buy = manual ?: line.purchaseAmount
        // Hardware's "pcs" unit falls through to 件.
        val netText = when (line.unit) { "sqft" -> "平方英尺"; "m" -> "米"; "ml" -> "毫升"; else -> "件" }
        // Lists net use, a waste row only for lines with waste above zero, and the purchase. For
        // leather: 5.04 net, 1.26 waste at 25 %, buy 7.
        val rows = buildList {
            add(JSONValue.Obj(mapOf("kind" to "net".json, "label" to "净用量".json, "amount" to line.amount.json, "unitText" to netText.json)))
            if (line.waste > 0) add(JSONValue.Obj(mapOf("kind" to "waste".json, "label" to "损耗 ${(line.waste * 100).toInt()}%".json,
                "amount" to (line.amount * line.waste).json, "unitText" to netText.json)))
            add(JSONValue.Obj(mapOf("kind" to "purchase".json, "label" to (if (manual != null) "自定采购量" else "建议购买").json,
                "amount" to buy.json, "unitText" to line.unitText.json)))
        }
        return JSONValue.Obj(mapOf(
            "key" to line.key.json, "name" to line.name.json, "category" to line.category.json,
            "amount" to line.amount.json, "unit" to line.unit.json,
            "purchaseKnown" to true.json, "purchaseEditable" to line.editable.json,
            "purchaseUnit" to line.purchaseUnit.json,
            "calculationMode" to (if (manual != null) "manual" else "auto").json,
            "buy" to "购买 ${formatted(buy)} ${line.unitText}".json,
            "steps" to JSONValue.Arr(rows),
            "ready" to (ready[line.key] == true).json,
        ))
    }

    /**
     * Whole numbers print without decimals and others with one, using US digits: 7.0 gives "7",
     * 0.4 gives "0.4" and 5.0388 gives "5.0".
     */
    private fun formatted(value: Double): String =
        if (value == Math.rint(value)) value.toLong().toString() else String.format(java.util.Locale.US, "%.1f", value)

    // MARK: - Snapshot

    private fun toolJSON(tool: Tool): JSONValue = JSONValue.Obj(mapOf(
        "key" to tool.key.json, "name" to tool.name.json, "optional" to tool.optional.json,
        "available" to (toolAvailable[tool.key]?.json ?: JSONValue.Null),
    ))

    private fun stepJSON(op: Operation): JSONValue {
        // Indexes in the snapshot start at 1 and follow plan order.
        val index = steps.indexOf(op) + 1
        val checkpoint = op.checkpoint?.let { c ->
            JSONValue.Obj(mapOf(
                "key" to c.key.json, "kind" to c.kind.json, "name" to c.name.json,
                "criteria" to strings(c.criteria),
                "failures" to JSONValue.Arr(c.failures.map {
                    JSONValue.Obj(mapOf("key" to it.key.json, "label" to it.label.json, "returnTo" to it.returnTo.json))
                }),
            ))
        } ?: JSONValue.Null
        // Only the professional audience gets this block. Machine seams get a 10 mm allowance,
        // hand "sew" steps 0, others null. The stitch stays null without seam length. Seam pairs
        // join neighbouring pieces, so sew.body gives front↔side, side↔bottom and bottom↔back.
        val professional = if (audience != "professional") JSONValue.Null else JSONValue.Obj(mapOf(
            "operationCode" to op.code.json,
            "seamAllowanceMm" to (if (op.machine) 10.0.json else if (op.kind == "sew") 0.0.json else JSONValue.Null),
            "stitch" to (if (op.seamMm <= 0) JSONValue.Null else JSONValue.Obj(mapOf(
                "kind" to (if (op.machine) "lockstitch" else "saddle").json,
                "stitchesPerInch" to (if (op.machine) 10.0 else 7.0).json,
                "edgeOffsetMm" to (if (op.machine) 10.0 else 4.0).json,
                "rows" to 1.json,
                "thread" to (if (op.machine) "涤纶线 40#" else "蜡线 0.6 mm").json,
            ))),
            "workLengthMm" to (if (op.seamMm > 0) op.seamMm.json else JSONValue.Null),
            "seamPairs" to strings(if (op.kind == "sew") op.pieces.zipWithNext { a, b -> "$a ↔ $b" } else emptyList()),
            "edgeRefs" to strings(op.pieces),
            "materialLines" to strings(op.pieces.mapNotNull { key -> pieces.firstOrNull { it.key == key }?.material }.distinct()),
            "reversibility" to (if (op.irreversible) "irreversible" else "reversible").json,
            "estimatedMinutes" to op.minutes.json,
            "difficulty" to (if (op.irreversible) 3 else 2).json,
            "prerequisiteCodes" to strings(op.inputs.mapNotNull { key -> steps.firstOrNull { it.key == key }?.code }),
            "provenance" to "loopback-make-rules/1".json,
        ))
        // The full description of the step on screen; the stage lists use the shorter summaryJSON.
        return JSONValue.Obj(mapOf(
            "key" to op.key.json, "index" to index.json, "stage" to op.stage.json,
            "group" to op.group.json, "groupTitle" to (groupTitles[op.group] ?: op.group).json,
            "title" to op.title.json, "goal" to op.goal.json,
            "parts" to JSONValue.Arr(op.pieces.mapNotNull { key -> pieces.firstOrNull { it.key == key } }.map {
                JSONValue.Obj(mapOf("name" to it.name.json, "quantity" to it.quantity.json))
            }),
            "tools" to JSONValue.Arr(op.tools.mapNotNull { key -> tools.firstOrNull { it.key == key } }.map(::toolJSON)),
            "inputSteps" to strings(op.inputs),
            "instruction" to op.instruction.json,
            "irreversible" to op.irreversible.json,
            "checkpoint" to checkpoint,
            "commonMistakes" to strings(op.mistakes),
            "professional" to professional,
            "highlight" to JSONValue.Obj(mapOf("componentIds" to strings(op.components))),
            "status" to status(op.key).json,
        ))
    }

    private fun summaryJSON(op: Operation): JSONValue = JSONValue.Obj(mapOf(
        "key" to op.key.json, "index" to (steps.indexOf(op) + 1).json, "title" to op.title.json,
        "group" to op.group.json, "groupTitle" to (groupTitles[op.group] ?: op.group).json,
        "irreversible" to op.irreversible.json, "hasCheckpoint" to (op.checkpoint != null).json,
        "status" to status(op.key).json,
    ))

    /**
     * Counts come from the current statuses, so skipped steps are not counted as completed.
     */
    private fun sessionJSON(s: Session): JSONValue {
        val done = steps.filter { status(it.key) == "done" }
        // substitutionVariants lists only non-default choices, because actualVariants holds
        // nothing for the planned first option.
        return JSONValue.Obj(mapOf(
            "id" to s.id.json, "status" to s.status.json,
            "sourceRevision" to projectRevision.json, "makePlanVersion" to 1.json,
            "completed" to done.size.json, "total" to steps.size.json,
            "cutCompleted" to done.count { it.kind == "cut" }.json,
            "sewCompleted" to done.count { it.kind == "sew" }.json,
            "irreversibleCompleted" to done.count { it.irreversible }.json,
            "impact" to (s.impact?.let { impact ->
                JSONValue.Obj(mapOf(
                    "classification" to impact.classification.json,
                    "recommendation" to impact.recommendation.json,
                    "resolution" to impact.resolution.orNull(),
                    "affectedPatternPieceIds" to strings(impact.pieces),
                    "affectedOperationIds" to strings(impact.operations),
                    "affectedCompletedOperationIds" to strings(impact.completed),
                    "physicalConflictOperationIds" to strings(impact.conflicts),
                    "rework" to JSONValue.Obj(mapOf("needsNewMaterial" to impact.needsNewMaterial.json)),
                ))
            } ?: JSONValue.Null),
            "finishedMake" to (if (s.status == "finished") true.json else JSONValue.Null),
            "substitutionVariants" to JSONValue.Obj(actualVariants.mapValues { it.value.json }),
            "checkpoints" to JSONValue.Obj(s.checkpoints.mapValues { JSONValue.Obj(mapOf("result" to it.value.json)) }),
            "step" to resumeStep.orNull(),
        ))
    }

    val state: JSONValue
        get() {
            // materials is a getter that recomputes, so it is read once here and reused for the
            // material rows and the preparation counts.
            val lines = materials
            val blockers = missingTools
            val s = session
            // The primary action checks in order: no session, finished, unresolved conflict; a
            // paused session still shows "continue".
            val primary = when {
                s == null -> "start"
                s.status == "finished" -> "finished"
                s.impact?.let { it.conflicts.isNotEmpty() && it.resolution == null } == true -> "resolve"
                else -> "continue"
            }
            val home = JSONValue.Obj(mapOf(
                "patternPieces" to pieces.size.json,
                "cutPieces" to pieces.sumOf { it.quantity }.json,
                "operations" to steps.size.json,
                "cutOperations" to steps.count { it.kind == "cut" }.json,
                "sewOperations" to steps.count { it.kind == "sew" }.json,
                "checkpoints" to steps.count { it.checkpoint != null }.json,
                "irreversibleOperations" to steps.count { it.irreversible }.json,
                "difficulty" to 3.json,
                "skill" to "intermediate".json,
                "estimatedMinutes" to steps.sumOf { it.minutes }.json,
                "materials" to JSONValue.Arr(lines.map(::materialJSON)),
                "materialsKnown" to lines.size.json,
                "tools" to JSONValue.Arr(tools.map(::toolJSON)),
                "missingTools" to blockers.size.json,
                "canStart" to blockers.isEmpty().json,
                "primaryAction" to primary.json,
                "staleNotice" to JSONValue.Null,
                "session" to (s?.let(::sessionJSON) ?: JSONValue.Null),
                "substitutes" to JSONValue.Arr(substitutes.map { part ->
                    JSONValue.Obj(mapOf(
                        "componentId" to part.componentId.json, "name" to part.name.json,
                        "definitionKey" to part.definitionKey.json, "version" to part.version.json,
                        "actualVariant" to variant(part).json,
                        "options" to JSONValue.Arr(part.options.map { (v, label) ->
                            JSONValue.Obj(mapOf("variant" to v.json, "label" to label.json))
                        }),
                    ))
                }),
                "patternPdf" to JSONValue.Obj(mapOf("last" to lastPattern)),
                "makePackage" to JSONValue.Obj(mapOf("last" to lastPackage)),
                "preparation" to JSONValue.Obj(mapOf(
                    "ready" to lines.count { ready[it.key] == true }.json,
                    "total" to lines.size.json,
                    "allReady" to lines.all { ready[it.key] == true }.json,
                )),
            ))
            // A fixed warning whose count is the number of "sew" steps, 5 in this plan.
            val warnings = listOf(JSONValue.Obj(mapOf(
                "code" to "preflight.construction-estimated".json,
                "message" to "construction values are estimated".json,
                "count" to steps.count { it.kind == "sew" }.json,
            )))
            // The status is "blocked" with missing required tools and "warnings" otherwise,
            // because the warning above is present in both cases.
            val preflight = JSONValue.Obj(mapOf(
                "status" to (if (blockers.isEmpty()) "warnings" else "blocked").json,
                "blockers" to JSONValue.Arr(if (blockers.isEmpty()) emptyList() else listOf(JSONValue.Obj(mapOf(
                    "code" to "preflight.tool-missing".json,
                    "message" to "missing ${blockers.joinToString { it.key }}".json,
                    "count" to blockers.size.json,
                )))),
                "warnings" to JSONValue.Arr(warnings),
            ))
            val currentOp = steps.firstOrNull { it.key == current }
            // The home view gives -1, so position reports index 0, previous comes out null through
            // getOrNull, and next points to the resume step.
            val index = currentOp?.let { steps.indexOf(it) } ?: -1
            val position = JSONValue.Obj(mapOf(
                "index" to (index + 1).json,
                "count" to steps.size.json,
                "previous" to steps.getOrNull(index - 1)?.key.orNull(),
                "next" to (if (index < 0) resumeStep ?: steps.first().key else steps.getOrNull(index + 1)?.key).orNull(),
            ))
            // Resolves a step key to its 1-based index and title; a key that is not in the plan
            // gives index 0 and the key as its title.
            fun ref(key: String) = JSONValue.Obj(mapOf(
                "key" to key.json,
                "index" to (steps.indexOfFirst { it.key == key } + 1).json,
                "title" to (steps.firstOrNull { it.key == key }?.title ?: key).json,
            ))
            val rework = rework?.let { r ->
                JSONValue.Obj(mapOf(
                    "step" to r.step.json, "failure" to r.failure.orNull(), "returnTo" to ref(r.returnTo),
                    "undo" to JSONValue.Arr(r.undo.map(::ref)), "redo" to JSONValue.Arr(r.redo.map(::ref)),
                    "needsNewMaterial" to r.needsNewMaterial.json, "recut" to strings(r.recut),
                    "leavesMarks" to r.leavesMarks.json,
                ))
            } ?: JSONValue.Null
            return JSONValue.Obj(mapOf(
                "audience" to audience.json,
                "stale" to false.json,
                "projectRevision" to projectRevision.json,
                "home" to home,
                "preflight" to preflight,
                "stages" to JSONValue.Arr(stages.map { (key, title) ->
                    JSONValue.Obj(mapOf(
                        "key" to key.json, "title" to title.json, "current" to (currentOp?.stage == key).json,
                        "steps" to JSONValue.Arr(steps.filter { it.stage == key }.map(::summaryJSON)),
                    ))
                }),
                "current" to (currentOp?.let(::stepJSON) ?: JSONValue.Null),
                "position" to position,
                "rework" to rework,
            ))
        }

    /**
     * Each guard mirrors a check in apply, so an operation is listed only when apply could accept
     * it now.
     */
    val operations: List<String>
        get() {
            // These actions appear in every state; apply can still refuse them for bad arguments.
            val ops = mutableListOf("open", "select", "setAudience", "selectStage", "setToolAvailable", "setReady",
                "setPurchaseQuantity", "substitute", "exportPattern", "exportPackage")
            // On the home view the index is -1, so next is offered and previous is not.
            val index = steps.indexOfFirst { it.key == current }
            if (index < steps.size - 1) ops.add("next")
            if (index > 0) ops.add("previous")
            val s = session
            if (s == null) {
                if (missingTools.isEmpty()) ops.add("start")
            } else {
                // Both are offered whenever a session exists, finished or not; restart still
                // requires confirmation in apply.
                ops.addAll(listOf("analyseUpdate", "restart"))
                val conflict = s.impact?.let { it.conflicts.isNotEmpty() && it.resolution == null } == true
                if (s.status != "finished" && !conflict) ops.add("continue")
                if (s.status == "active") {
                    // During an unresolved conflict, checkpoint stays available but progress does
                    // not.
                    ops.addAll(if (conflict) listOf("pause", "checkpoint") else listOf("pause", "progress", "checkpoint"))
                    if (steps.all { it.optional || status(it.key) == "done" }) ops.add("finish")
                }
                // Offered while an impact exists without a resolution, which in practice means an
                // impact with conflicts.
                if (s.impact?.resolution == null && s.impact != null) ops.add("keepProductionRevision")
            }
            // Each action is reported with its channel prefix, such as "make.start".
            return ops.map { "$channel.$it" }
        }

    /** The parts the current step works on, for the canvas highlight. */
    val selectionIds: List<String>
        get() = steps.firstOrNull { it.key == current }?.components ?: emptyList()

    // MARK: - Export

    /**
     * Writes a cover page with the piece list and a 50 mm test square, then every piece at 1:1,
     * tiled over as many A4 pages as it needs. Returns the page count.
     */
    private fun writePattern(file: File): Int {
        val pdf = LoopbackPdf()
        pdf.startPage()
        // The cover page shows the title, a 50 mm calibration square (141.73 pt) with its label,
        // and one line per piece, 14 pt apart.
        pdf.text(margin, margin, 14f, "Golden Tote 纸样：按 1:1 打印，不要缩放")
        pdf.rect(margin, margin + 20, pt(50.0), pt(50.0))
        pdf.text(margin + pt(50.0) + 8, margin + 36, 10f, "校准方块 50 × 50 mm")
        pieces.forEachIndexed { i, p ->
            pdf.text(margin, margin + 40 + pt(50.0) + 14f * (i + 1), 10f,
                "${p.name} × ${p.quantity}  ${formatted(p.widthMm)} × ${formatted(p.heightMm)} mm")
        }
        // Leaves usable areas of 523 × 754 pt, where the height also gives 16 pt to the tile
        // header.
        val usableWidth = LoopbackPdf.width - 2 * margin
        val usableHeight = LoopbackPdf.height - 2 * margin - 16
        for (piece in pieces) {
            // Worked case: the strap, 1300 × 25 mm, is about 3685 × 71 pt, so it takes 8 columns
            // and 1 row. The front, 380 × 300 mm, takes 3 columns and 2 rows, so 6 pages.
            val width = pt(piece.widthMm)
            val height = pt(piece.heightMm)
            val columns = ceil(width / usableWidth).toInt()
            val rows = ceil(height / usableHeight).toInt()
            // Tiles run row by row, and the header numbers them row-column, so "2-3" is the second
            // row, third column.
            for (row in 0 until rows) for (column in 0 until columns) {
                pdf.startPage()
                pdf.text(margin, margin, 10f, "${piece.name} × ${piece.quantity}：第 ${row + 1}-${column + 1} 页，共 $rows × $columns")
                pdf.save()
                // The clip keeps other tiles' parts of the piece off this page.
                pdf.clip(margin, margin + 16, usableWidth, usableHeight)
                // Shifts the piece so the slice for this row and column falls inside the clipped
                // area.
                pdf.translate(margin - column * usableWidth, margin + 16 - row * usableHeight)
                pdf.rect(0f, 0f, width, height)
                // Leather edges are stitched 4 mm in; lining carries a 10 mm seam allowance.
                val inset = pt(if (piece.material == "lining") 10.0 else 4.0)
                pdf.rect(inset, inset, width - 2 * inset, height - 2 * inset, dashed = true)
                // Grain runs along the longer edge.
                if (width >= height) pdf.line(width * 0.3f, height / 2, width * 0.7f, height / 2)
                else pdf.line(width / 2, height * 0.3f, width / 2, height * 0.7f)
                // Restoring undoes the clip and shift, keeping the q/Q pairs balanced within the
                // page.
                pdf.restore()
            }
        }
        pdf.writeTo(file)
        return pdf.pageCount
    }

    private fun exportPattern(): String? {
        // The PDF goes to dir/make/golden-tote-pattern.pdf; writeTo creates the folder when
        // needed.
        val file = File(File(dir, "make"), "golden-tote-pattern.pdf")
        // On a write error, lastPattern keeps the previous export and the message is returned as
        // the refusal.
        val pages = runCatching { writePattern(file) }.getOrElse { return "cannot prepare ${file.path}: ${it.message}" }
        lastPattern = JSONValue.Obj(mapOf(
            "name" to "Golden Tote 纸样.pdf".json, "path" to file.absolutePath.json,
            "pages" to pages.json, "pieces" to pieces.size.json,
        ))
        return null
    }

    /** Writes the pattern again, then the zip holding it with the cut list, the material list and the plan. */
    private fun exportPackage(): String? {
        // A failed pattern export stops the package; success also creates the make folder the zip
        // is written into.
        exportPattern()?.let { return it }
        val folder = File(dir, "make")
        val pattern = File(folder, "golden-tote-pattern.pdf")
        val file = File(folder, "golden-tote-make-package.zip")
        // Fields are joined with plain commas and newlines, one row per piece with its dimensions
        // formatted as above.
        val cutList = "piece,name,material,componentId,widthMm,heightMm,quantity\n" + pieces.joinToString("") {
            "${it.key},${it.name},${it.material},${it.componentId},${formatted(it.widthMm)},${formatted(it.heightMm)},${it.quantity}\n"
        }
        // The purchase column uses the manual quantity where one is set, matching what the
        // snapshot shows.
        val materialList = "key,name,amount,unit,purchase,purchaseUnit\n" + materials.joinToString("") {
            "${it.key},${it.name},${formatted(it.amount)},${it.unit},${formatted(purchase[it.key] ?: it.purchaseAmount)},${it.purchaseUnit}\n"
        }
        // The list order sets the zip entry order, and the roles go into lastPackage's file list.
        val files = listOf("pattern.pdf" to "pattern", "cut-list.csv" to "cut-list", "materials.csv" to "materials", "plan.json" to "plan")
        runCatching {
            ZipOutputStream(file.outputStream()).use { zip ->
                for ((name, _) in files) {
                    zip.putNextEntry(ZipEntry(name))
                    when (name) {
                        "pattern.pdf" -> pattern.inputStream().use { it.copyTo(zip) }
                        "cut-list.csv" -> zip.write(cutList.toByteArray())
                        "materials.csv" -> zip.write(materialList.toByteArray())
                        else -> zip.write(state.encodeToString().toByteArray())
                    }
                    zip.closeEntry()
                }
            }
        }.onFailure { return "cannot prepare ${file.path}: ${it.message}" }
        // Set only after the whole zip was written without error.
        lastPackage = JSONValue.Obj(mapOf(
            "name" to "Golden Tote 制作包.zip".json, "path" to file.absolutePath.json,
            "files" to JSONValue.Arr(files.map { (name, role) -> JSONValue.Obj(mapOf("name" to name.json, "role" to role.json)) }),
        ))
        return null
    }

    /**
     * 72 points per inch and 25.4 mm per inch, so 50 mm gives 141.73 pt.
     */
    private fun pt(mm: Double): Float = (mm * 72.0 / 25.4).toFloat()

    companion object {
        const val channel = "make"

        // Lets a dispatcher route "make" commands here; apply also refuses other channels itself.
        fun handles(channel: String): Boolean = channel == Companion.channel

        // Reported as both projectRevision and sourceRevision in the snapshot and is never
        // changed.
        private const val projectRevision = 1
        // Square metres in one square foot, used to convert leather area.
        private const val sqftInM2 = 0.092903
        // Dividing the lining area in m² by this roll width gives running metres.
        private const val liningWidthM = 1.4
        // Half an inch on every side of the A4 page.
        private const val margin = 36f

        // Golden Tote body and parts, in millimetres.
        private const val width = 380.0
        private const val height = 300.0
        private const val depth = 120.0
        private const val handleDrop = 230.0
        private const val handleWidth = 22.0
        private const val strapWidth = 25.0
        private const val strapLength = 1300.0
        private const val pocketWidth = 180.0
        private const val pocketHeight = 140.0

        // These component ids are shared by pieces and operations, so a step's highlight names the
        // same parts as the pieces it cuts.
        private const val front = "cmp_J4DB6805F016GDQCCXD5WK36G0"
        private const val pocket = "cmp_XC37XJ17FPQGZZ6CV5SQ2K1RQ4"

        // Each piece's size derives from the body constants: the handle strip is 2 × 230 + 80 =
        // 540 mm long, and the pocket bag is 180 × 280 mm.
        private val pieces = listOf(
            Piece("piece.front", "前片", "leather", width, height, 1, front),
            Piece("piece.back", "后片", "leather", width, height, 1, "cmp-back-panel"),
            Piece("piece.side", "侧片", "leather", depth, height, 2, "cmp-gusset"),
            Piece("piece.bottom", "底片", "leather", width, depth, 1, "cmp-bottom"),
            Piece("piece.handle", "提手条", "leather", 2 * handleDrop + 80, handleWidth, 4, "feat-handles"),
            Piece("piece.strap", "肩带", "leather", strapLength, strapWidth, 2, "feat-strap"),
            Piece("piece.tab", "耳仔", "leather", 60.0, strapWidth, 4, "cmp-d-rings"),
            Piece("piece.pocket-welt", "拉链口贴边", "leather", pocketWidth + 20, 20.0, 1, pocket),
            Piece("piece.pocket-bag", "口袋布", "lining", pocketWidth, 2 * pocketHeight, 1, pocket),
            Piece("piece.lining-main", "里布前后片", "lining", width, height, 2, "cmp-lining"),
            Piece("piece.lining-side", "里布侧片", "lining", depth, height, 2, "cmp-lining"),
            Piece("piece.lining-bottom", "里布底片", "lining", width, depth, 1, "cmp-lining"),
        )

        // Only the machine and the beveler are optional, so they appear in the tool list but never
        // block start.
        private val tools = listOf(
            Tool("knife", "裁皮刀", false),
            Tool("mat", "切割垫", false),
            Tool("ruler", "钢尺", false),
            Tool("chisel", "菱斩", false),
            Tool("needles", "手缝针", false),
            Tool("clips", "固定夹", false),
            Tool("machine", "缝纫机", true),
            Tool("beveler", "削边器", true),
        )

        // The first option of each part is its planned default, and installedBy names the
        // operation analyse treats as fitting it.
        private val substitutes = listOf(
            Component("cmp-d-rings", "D 环", "hardware.d-ring", "1.0.0",
                listOf("brass-25" to "黄铜 25 mm", "nickel-25" to "镍色 25 mm", "gunmetal-25" to "枪色 25 mm"), "finish.attach-handles", 2),
            Component("cmp-swivel-hooks", "龙虾扣", "hardware.swivel-hook", "1.0.0",
                listOf("brass-25" to "黄铜 25 mm", "nickel-25" to "镍色 25 mm"), "sew.strap", 2),
            Component("cmp-pocket-zipper", "拉链", "hardware.zipper", "1.0.0",
                listOf("nylon-3" to "3 号尼龙", "metal-3" to "3 号金属"), "sew.pocket", 1),
        )

        // Stage order for the snapshot; selectStage matches these keys against each operation's
        // stage.
        private val stages = listOf("prepare" to "准备", "cut" to "裁剪", "sew" to "缝制", "finish" to "收尾")

        // A group without an entry falls back to its key as the title.
        private val groupTitles = mapOf(
            "pattern" to "纸样", "materials" to "备料", "body" to "包身", "straps" to "提手与肩带",
            "pocket" to "口袋", "lining" to "里布", "hardware" to "五金", "qa" to "检查",
        )

        // Two front-to-gusset loops of 2 × 300 + 380 mm plus four 120 mm bottom-edge runs: 1960 +
        // 480 = 2440 mm.
        private val bodySeamMm = 2 * (2 * height + width) + 4 * depth

        // The list order is the plan order used for indexes, next and previous, resume and rework
        // ranges; every input names an earlier step.
        private val steps = listOf(
            Operation("prep.print-pattern", "PRP-01", "prepare", "prepare", "pattern", "打印纸样",
                "纸样按 1:1 打印并拼好", "不缩放打印纸样 PDF，先量校准方块，再按页码拼合每片纸样。",
                tools = listOf("ruler"), minutes = 20.0,
                checkpoint = Checkpoint("scale", "measure", "核对比例", listOf("校准方块量得 50 mm", "拼缝处线条对齐"),
                    listOf(Failure("scale-off", "比例不对", "prep.print-pattern", false))),
                mistakes = listOf("打印时勾选了适合页面")),
            Operation("prep.materials", "PRP-02", "prepare", "prepare", "materials", "备料",
                "材料与五金齐全", "对照材料清单清点皮料、里布、五金和缝线。", minutes = 15.0),
            Operation("cut.exterior", "CUT-01", "cut", "cut", "body", "裁包身皮料",
                "裁出前片、后片、侧片和底片", "纸样压在皮面上，沿外轮廓用钢尺引导一刀裁下。",
                pieces = listOf("piece.front", "piece.back", "piece.side", "piece.bottom"),
                components = listOf(front, "cmp-back-panel", "cmp-gusset", "cmp-bottom"),
                tools = listOf("knife", "mat", "ruler"), inputs = listOf("prep.print-pattern", "prep.materials"),
                irreversible = true, minutes = 40.0,
                checkpoint = Checkpoint("cut-body", "measure", "核对裁片", listOf("每片尺寸与纸样一致", "边缘平直无毛边", "纹理方向正确"),
                    listOf(Failure("size-off", "尺寸不对", "prep.print-pattern", true), Failure("rough-edge", "边缘不齐", "cut.exterior", true))),
                mistakes = listOf("刀没有垂直皮面", "避开皮料上的伤痕")),
            Operation("cut.straps", "CUT-02", "cut", "cut", "straps", "裁提手与肩带",
                "裁出提手条、肩带和耳仔", "沿长边顺纹理裁，长条一次裁完不要接刀。",
                pieces = listOf("piece.handle", "piece.strap", "piece.tab", "piece.pocket-welt"),
                components = listOf("feat-handles", "feat-strap", "cmp-d-rings"),
                tools = listOf("knife", "mat", "ruler"), inputs = listOf("prep.print-pattern", "prep.materials"),
                irreversible = true, minutes = 30.0),
            Operation("cut.lining", "CUT-03", "cut", "cut", "lining", "裁里布",
                "裁出里布和口袋布", "里布留 10 mm 缝份，对折裁可保证左右对称。",
                pieces = listOf("piece.lining-main", "piece.lining-side", "piece.lining-bottom", "piece.pocket-bag"),
                components = listOf("cmp-lining", pocket), tools = listOf("knife", "mat", "ruler"),
                inputs = listOf("prep.print-pattern", "prep.materials"), irreversible = true, minutes = 20.0),
            Operation("sew.pocket", "SEW-01", "sew", "sew", "pocket", "缝前拉链袋",
                "前片装好拉链口袋", "在前片开出拉链口，贴边与拉链粘合后一圈缝线，再缝合口袋布。",
                pieces = listOf("piece.front", "piece.pocket-welt", "piece.pocket-bag"), components = listOf(front, pocket, "cmp-pocket-zipper"),
                tools = listOf("chisel", "needles", "clips"), inputs = listOf("cut.exterior", "cut.straps", "cut.lining"),
                irreversible = true, minutes = 60.0, seamMm = 2 * (pocketWidth + 20),
                checkpoint = Checkpoint("pocket", "function", "检查口袋", listOf("拉链来回顺滑", "袋口平整不起皱"),
                    listOf(Failure("zipper-stuck", "拉链卡顿", "sew.pocket", false)))),
            Operation("sew.handles", "SEW-02", "sew", "sew", "straps", "做提手",
                "两条提手粘合缝好", "两层提手条背对背粘合，两侧边 4 mm 打孔手缝。",
                pieces = listOf("piece.handle"), components = listOf("feat-handles"),
                tools = listOf("chisel", "needles", "clips"), inputs = listOf("cut.straps"),
                irreversible = true, minutes = 50.0, seamMm = 4 * (2 * handleDrop + 80)),
            Operation("sew.strap", "SEW-03", "sew", "sew", "straps", "做肩带",
                "肩带装好龙虾扣", "两层肩带粘合缝边，两端穿过龙虾扣回折缝牢。",
                pieces = listOf("piece.strap"), components = listOf("feat-strap", "cmp-swivel-hooks"),
                tools = listOf("chisel", "needles", "clips"), inputs = listOf("cut.straps"),
                irreversible = true, minutes = 45.0, seamMm = 2 * strapLength),
            Operation("sew.body", "SEW-04", "sew", "sew", "body", "合缝包身",
                "前后片与侧片、底片缝合成型", "先用固定夹对齐四角，从底部中点开始向两侧手缝。",
                pieces = listOf("piece.front", "piece.side", "piece.bottom", "piece.back"),
                components = listOf(front, "cmp-back-panel", "cmp-gusset", "cmp-bottom"),
                tools = listOf("chisel", "needles", "clips"), inputs = listOf("sew.pocket"),
                irreversible = true, minutes = 120.0, seamMm = bodySeamMm,
                checkpoint = Checkpoint("body", "visual", "检查包身", listOf("缝线间距均匀", "四角对齐", "包身能立住"),
                    listOf(Failure("uneven-stitch", "缝线歪斜", "sew.body", false), Failure("misaligned", "片对不齐", "cut.exterior", true))),
                mistakes = listOf("缝线拉得太紧导致皱缩")),
            Operation("sew.lining", "SEW-05", "sew", "sew", "lining", "缝里袋",
                "里布缝成内袋", "里布正面相对，留 10 mm 缝份车缝，底部留返口。",
                pieces = listOf("piece.lining-main", "piece.lining-side", "piece.lining-bottom"), components = listOf("cmp-lining"),
                tools = listOf("machine", "clips"), inputs = listOf("cut.lining"),
                minutes = 40.0, seamMm = bodySeamMm, machine = true),
            Operation("finish.attach-handles", "FIN-01", "finish", "finish", "hardware", "装提手与 D 环",
                "提手和 D 环固定在包身上", "耳仔穿过 D 环对折，与提手末端一起缝到包口内侧。",
                pieces = listOf("piece.tab"), components = listOf("feat-handles", "cmp-d-rings"),
                tools = listOf("chisel", "needles"), inputs = listOf("sew.body", "sew.handles"),
                irreversible = true, minutes = 40.0, seamMm = 8 * 60.0),
            Operation("finish.join-lining", "FIN-02", "finish", "finish", "lining", "合里布",
                "里袋装入包身并封好包口", "里袋套入包身，包口一圈对齐手缝，再从返口翻出整理。",
                components = listOf("cmp-lining"), tools = listOf("needles", "clips"),
                inputs = listOf("sew.body", "sew.lining"), irreversible = true, minutes = 45.0,
                seamMm = 2 * (width + depth)),
            Operation("finish.edges", "FIN-03", "finish", "finish", "body", "封边",
                "外露边缘打磨上油", "削边后打磨，薄涂封边油，干透后再涂一遍。",
                tools = listOf("beveler"), inputs = listOf("finish.join-lining"), optional = true, minutes = 60.0),
            Operation("finish.inspect", "FIN-04", "finish", "finish", "qa", "成品检查",
                "包可以交付使用", "挂上肩带试提，检查所有受力点和线头。",
                components = listOf(front, "feat-handles", "feat-strap"),
                inputs = listOf("finish.attach-handles", "finish.join-lining", "sew.strap"), minutes = 15.0,
                checkpoint = Checkpoint("final", "function", "成品检查", listOf("提手受力牢固", "肩带扣合顺畅", "没有线头和胶痕"),
                    listOf(Failure("loose-handle", "提手松动", "finish.attach-handles", false)))),
        )
    }
}
