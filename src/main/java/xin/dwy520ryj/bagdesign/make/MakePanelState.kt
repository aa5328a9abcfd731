/*
 * Decodes the make panel's JSON payload into a tree of mutable data classes and offers two
 * formatting helpers for numbers and material amounts. MakePanelState.from is the only public
 * entry. It checks that the input is an object, then hands each top-level section to a private
 * decoder that builds Home, Preflight, the stages, the current Step, Position and Rework. Every
 * decoder uses the small helpers at the end of the file: a missing or wrongly typed value becomes
 * 0, false, an empty string or an empty list, and an entry lacking its required key is dropped
 * from its list or leaves its slot null. title then looks up display titles across the decoded
 * stages, the current step and the rework target.
 */
package xin.dwy520ryj.bagdesign.make

import java.util.Locale

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Root of the decoded panel; from builds it by filling each property from the matching top-level
 * JSON member, and these defaults stay when a member is absent or JSON null. All properties are
 * var, so holders may change them in place, while equality and copy come from the data class.
 */
data class MakePanelState(
    var audience: String = "beginner",
    var stale: Boolean = false,
    var projectRevision: Int = 0,
    var home: Home = Home(),
    var preflight: Preflight = Preflight(),
    var stages: List<Stage> = emptyList(),
    var current: Step? = null,
    var position: Position = Position(),
    var rework: Rework? = null,
) {

    /**
     * A step's checkpoint, decoded only when the JSON has a string key; each failure's returnTo
     * names a step key and is empty when the JSON lacked it.
     */
    data class Checkpoint(
        var key: String = "",
        var kind: String = "",
        var name: String = "",
        var criteria: List<String> = emptyList(),
        var failures: List<Failure> = emptyList(),
    )

    /**
     * label falls back to key when the JSON gives none.
     */
    data class Failure(val key: String, val label: String, val returnTo: String)

    /**
     * Last generated pattern PDF; path is required to decode, name falls back to path, and pages
     * and pieces default to 0.
     */
    data class File(val name: String, val path: String, val pages: Int, val pieces: Int)

    /**
     * A preflight blocker or warning; message is the DisplayName.finding text for code, and count
     * defaults to 0.
     */
    data class Finding(val code: String, val message: String, val count: Int)


    // Overview of the make panel: piece and operation counts, materials, tools and preparation state.
    data class Home(
        var patternPieces: Int = 0,
        var cutPieces: Int = 0,
        var operations: Int = 0,
        var cutOperations: Int = 0,
        var sewOperations: Int = 0,
        var checkpoints: Int = 0,
        var irreversibleOperations: Int = 0,
        var difficulty: Int = 0,
        var skill: String = "",
        var estimatedMinutes: Double = 0.0,
        var materials: List<Material> = emptyList(),
        var materialsKnown: Int = 0,
        var tools: List<Tool> = emptyList(),
        var missingTools: Int = 0,
        var canStart: Boolean = false,
        var primaryAction: String = "start",
        var staleNotice: String? = null,
        var resumeStep: String? = null,
        var session: Production? = null,
        var substitutes: List<Substitute> = emptyList(),
        var patternPdf: PatternPdf = PatternPdf(),
        var makePackage: MakePackage = MakePackage(),
        var preparation: Preparation = Preparation(),
    )

    /**
     * One variant choice of a Substitute; label falls back to the variant string before
     * DisplayName.zh is applied.
     */
    data class Option(
        val variant: String,
        val label: String,
    )

    /**
     * A material row from home.materials; amount is null when the JSON has no amount, which
     * amount() turns into a null display string.
     */
    data class Material(
        val key: String,
        val name: String,
        val amount: Double?,
        val unit: String,
        val purchaseKnown: Boolean,
        val purchaseEditable: Boolean = false,
        val purchaseUnit: String = "",
        val manualPurchase: Boolean = false,
        val buy: String = "",
        val steps: List<PurchaseStep> = emptyList(),
        val ready: Boolean = false,
        val category: String = "",
    )

    /**
     * Wraps the last exported package; last is null when makePackage or its last entry is missing
     * or has no path.
     */
    data class MakePackage(val last: Package? = null) {

        /** Path of the last package, only if it still exists on disk. */
        val filePath: String?
            get() = last?.path?.takeIf { java.io.File(it).exists() }
    }

    /**
     * files keeps only entries that carry a name; name falls back to path.
     */
    data class Package(val name: String, val path: String, val files: List<PackageFile>)

    data class PackageFile(val name: String, val role: String)

    /**
     * The affected counts are the lengths of the matching id arrays, not the ids themselves;
     * needsNewMaterial is read from the nested rework object.
     */
    data class Impact(
        var classification: String = "",
        var recommendation: String = "",
        var resolution: String? = null,
        var affectedPieces: Int = 0,
        var affectedOperations: Int = 0,
        var affectedCompleted: Int = 0,
        var conflicts: Int = 0,
        var needsNewMaterial: Boolean = false,
    )

    /**
     * A part used by a step; its name has gone through DisplayName.zh and quantity defaults to 0.
     */
    data class Part(
        val name: String,
        val quantity: Int,
    )

    /**
     * Mirrors MakePackage: last is null unless patternPdf.last carries a path.
     */
    data class PatternPdf(
        val last: File? = null,
    ) {
        // Path of the last generated PDF, only while it still exists on disk.
        val filePath: String?
            get() = last?.path?.takeIf { java.io.File(it).exists() }
    }

    /**
     * Read from home.preparation; all three values default to 0 or false when that object or one
     * of its members is missing.
     */
    data class Preparation(
        val ready: Int = 0,
        val total: Int = 0,
        val allReady: Boolean = false,
    )

    /**
     * status is empty when absent; findings without a code are dropped from both lists.
     */
    data class Preflight(
        var status: String = "",
        var blockers: List<Finding> = emptyList(),
        var warnings: List<Finding> = emptyList(),
    )

    /**
     * previous and next stay null when absent; index and count default to 0.
     */
    data class Position(
        var index: Int = 0,
        var count: Int = 0,
        var previous: String? = null,
        var next: String? = null,
    )

    /**
     * The session record, decoded only from an object with a string id; finished, actualVariants
     * and passedCheckpoints are derived in production() rather than copied member by member.
     */
    data class Production(
        var id: String = "",
        var status: String = "",
        var sourceRevision: Int = 0,
        var makePlanVersion: Int = 0,
        var completed: Int = 0,
        var total: Int = 0,
        var cutCompleted: Int = 0,
        var sewCompleted: Int = 0,
        var irreversibleCompleted: Int = 0,
        var impact: Impact? = null,
        var finished: Boolean = false,
        var actualVariants: Map<String, String> = emptyMap(),
        var passedCheckpoints: Set<String> = emptySet(),
    )

    /**
     * A step reference inside Rework; title falls back to key.
     */
    data class Ref(val key: String, val index: Int, val title: String)

    /** 纯可购买标准件/外购件一步。 */
    data class PurchaseStep(
        val kind: String,
        val label: String,
        val amount: Double,
        val unitText: String,
    )

    /** 返工说明：出错的步骤、返回点、失效与需重做的步骤及部件。 */
    data class Rework(
        val step: String,
        val failure: String?,
        val returnTo: Ref,
        /** 失效的既有下游。 */
        val undo: List<Ref>,
        /** 改后必须重做的一切。 */
        val redo: List<Ref>,
        /** 返工是否需新采材料。 */
        val needsNewMaterial: Boolean,
        /** 需重做的部件。 */
        val recut: List<String>,
        val leavesMarks: Boolean,
    )

    /** 专业版工序说明。 */
    data class Professional(
        var operationCode: String = "",
        /** 缝份（mm）。 */
        var seamAllowanceMm: Double? = null,
        var stitch: Stitch? = null,
        var workLengthMm: Double? = null,
        /** 对合缝边的 key。 */
        var seamPairs: List<String> = emptyList(),
        /** 涉及的边的 key。 */
        var edgeRefs: List<String> = emptyList(),
        /** 材料行。 */
        var materialLines: List<String> = emptyList(),
        /** 可逆性标识。 */
        var reversibility: String = "",
        var estimatedMinutes: Double = 0.0,
        var difficulty: Int = 0,
        var prerequisiteCodes: List<String> = emptyList(),
        /** 规则来源标识。 */
        var provenance: String = "",
    )

    /**
     * current is true only for a JSON boolean true; steps keeps only summaries that have a key.
     */
    data class Stage(
        val key: String,
        val title: String,
        val current: Boolean,
        val steps: List<StepSummary>
    )

    /**
     * The step now shown; step() fills every field even when the JSON lacks it, so key is empty
     * when the JSON had none.
     */
    data class Step(
        var key: String = "",
        var index: Int = 0,
        var stage: String = "",
        var group: String = "",
        var groupTitle: String = "",
        var title: String = "",
        var goal: String = "",
        var parts: List<Part> = emptyList(),
        var tools: List<Tool> = emptyList(),
        var inputSteps: List<String> = emptyList(),
        var instruction: String = "",
        var irreversible: Boolean = false,
        var checkpoint: Checkpoint? = null,
        var commonMistakes: List<String> = emptyList(),
        var professional: Professional? = null,
        var highlightPartIds: List<String> = emptyList(),
        var status: String = ""
    )

    /**
     * Compact row for a stage's step list; title falls back to key.
     */
    data class StepSummary(
        val key: String,
        val index: Int,
        val title: String,
        val group: String,
        val groupTitle: String,
        val irreversible: Boolean,
        val hasCheckpoint: Boolean,
        val status: String = ""
    )

    /**
     * Every member except kind is nullable and stays null when missing; rows is read through
     * intValue.
     */
    data class Stitch(
        var kind: String = "",
        var stitchesPerInch: Double? = null,
        var edgeOffsetMm: Double? = null,
        var rows: Int? = null,
        var thread: String? = null
    )

    /**
     * componentId and definitionKey are required; version and actualVariant stay null when absent.
     */
    data class Substitute(
        val componentId: String,
        val name: String,
        val definitionKey: String,
        val version: String? = null,
        val actualVariant: String? = null,
        val options: List<Option>
    )

    /**
     * available has three states: it is null when the JSON has no boolean for it, unlike optional,
     * which defaults to false.
     */
    data class Tool(
        val key: String,
        val name: String,
        val optional: Boolean,
        val available: Boolean?
    )

    /** 步骤 key 的友好标题；找不到时回退到 key 本身。 */
    fun title(forStep: String): String {
        // Search order is every stage's step summaries first, then the current step, then the
        // rework return point. For stages [s1: "Cut"] and forStep "s1" the result is "Cut", even
        // if current carries another title for s1.
        for (stage in stages) {
            val s = stage.steps.firstOrNull { it.key == forStep }
            if (s != null) return s.title
        }
        // The current step only counts when its title is non-empty; an empty title falls through
        // to the rework check.
        if (current?.key == forStep) {
            current?.title?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // returnTo.title is used as is, even when empty; ref() substitutes the key only when the
        // title is missing.
        if (rework?.returnTo?.key == forStep) {
            rework?.returnTo?.title?.let { return it }
        }
        // With no match anywhere, the raw key itself is the title, so callers always get a string.
        return forStep
    }

    /**
     * Decoding and formatting helpers; every decoder below is private and reached only through
     * from.
     */
    companion object {
        /** 把 6.0 整数显示成 6；否则显示一位小数。 */
        fun number(value: Double): String =
            if (value == Math.rint(value)) value.toInt().toString() else "%.1f".format(Locale.US, value)

        /** 材料数量 → "600 毫升" / "2.5 米" / "3 件"；数量为 null 时返回 null。 */
        fun amount(amount: Double?, unit: String): String? {
            // A missing amount produces no text rather than a zero.
            if (amount == null) return null
            // sqft is the only unit whose value is converted; every other unit keeps its value.
            if (unit == "sqft") { // 平方英尺换算成平方米
                // Worked example: 20 sqft gives 1.85806, which is under 10, so two decimals yield
                // 1.86 平方米; 200 sqft gives 18.5806, which number() shows as 18.6.
                val m2 = amount * 0.092903
                return (if (m2 >= 10.0) number(m2) else "%.2f".format(Locale.US, m2)) + " 平方米"
            }
            // number() prints whole values without decimals and other values with one decimal in
            // US format, so 2.5 gives 2.5 and 3.0 gives 3.
            val n = number(amount)
            // Known units map to a Chinese suffix; any other non-empty unit is appended raw, so
            // (4.0, "roll") gives "4 roll", and an empty unit leaves just the number.
            return when (unit) {
                "ml" -> "$n 毫升"
                "mm" -> "$n 毫米"
                "cm" -> "$n 厘米"
                "m" -> "$n 米"
                "bottle" -> "$n 瓶"
                "m2" -> "$n 平方米"
                "spool" -> "$n 轴"
                "pcs" -> "$n 件"
                "g" -> "$n 克"
                else -> if (unit.isEmpty()) n else "$n $unit"
            }
        }

        /** 从 JSON 解码；不是对象就返回 null。 */
        fun from(json: JSONValue): MakePanelState? {
            // Anything but a JSON object yields null rather than a default state.
            if (json !is JSONValue.Obj) return null
            // Object sections that are absent or JSON null fall back to empty defaults, while
            // current and rework become null instead; stages drops entries without a key.
            return MakePanelState(
                audience = json["audience"]?.stringValue ?: "beginner",
                stale = flag(json["stale"]),
                projectRevision = int(json["projectRevision"]),
                home = json["home"]?.takeIf { it !is JSONValue.Null }?.let { home(it) } ?: Home(),
                preflight =
                    json["preflight"]?.takeIf { it !is JSONValue.Null }?.let { preflight(it) }
                        ?: Preflight(),
                stages = items(json["stages"]).mapNotNull { stage(it) },
                current = json["current"]?.takeIf { it !is JSONValue.Null }?.let { step(it) },
                position = json["position"]?.takeIf { it !is JSONValue.Null }?.let { position(it) }
                    ?: Position(),
                rework = json["rework"]?.takeIf { it !is JSONValue.Null }?.let { rework(it) },
            )
        }


        /**
         * Each counter is read with int(), so a missing member becomes 0.
         */
        private fun home(value: JSONValue): Home {
            val patternPieces = int(value.get("patternPieces"))
            val cutPieces = int(value.get("cutPieces"))
            val operations = int(value.get("operations"))
            val cutOperations = int(value.get("cutOperations"))
            val sewOperations = int(value.get("sewOperations"))
            val checkpoints = int(value.get("checkpoints"))
            val irreversibleOperations = int(value.get("irreversibleOperations"))
            val difficulty = int(value.get("difficulty"))
            val skill = value.get("skill")?.stringValue ?: ""
            val estimatedMinutes = value.get("estimatedMinutes")?.doubleValue ?: 0.0
            // Materials and tools without a string key are dropped.
            val materials = items(value.get("materials")).mapNotNull(::material)
            val materialsKnown = int(value.get("materialsKnown"))
            val tools = items(value.get("tools")).mapNotNull(::tool)
            val missingTools = int(value.get("missingTools"))
            val canStart = flag(value.get("canStart"))
            // primaryAction defaults to start, matching Home's own default.
            val primaryAction = value.get("primaryAction")?.stringValue ?: "start"
            // The session member is decoded twice. resumeStep accepts a bare string or an object,
            // while production needs an object with an id, so a string session yields a resumeStep
            // but no session record.
            return Home(
                patternPieces = patternPieces,
                cutPieces = cutPieces,
                operations = operations,
                cutOperations = cutOperations,
                sewOperations = sewOperations,
                checkpoints = checkpoints,
                irreversibleOperations = irreversibleOperations,
                difficulty = difficulty,
                skill = skill,
                estimatedMinutes = estimatedMinutes,
                materials = materials,
                materialsKnown = materialsKnown,
                tools = tools,
                missingTools = missingTools,
                canStart = canStart,
                primaryAction = primaryAction,
                // staleNotice 与 resumeStep 相互独立（null = 无警告）
                staleNotice = value.get("staleNotice")?.stringValue,
                resumeStep = resumeStep(value.get("session")),
                session = production(value.get("session")),
                substitutes = items(value.get("substitutes")).mapNotNull(::substitute),
                patternPdf = patternPdf(value.get("patternPdf")),
                makePackage = makePackage(value.get("makePackage")),
                preparation = Preparation(
                    ready = int(value.get("preparation")?.get("ready")),
                    total = int(value.get("preparation")?.get("total")),
                    allReady = flag(value.get("preparation")?.get("allReady")),
                ),
            )
        }

        /**
         * An absent or JSON null patternPdf gives an empty PatternPdf whose filePath is null.
         */
        private fun patternPdf(value: JSONValue?): PatternPdf {
            if (value == null || value is JSONValue.Null) return PatternPdf()
            return PatternPdf(file(value.get("last")))
        }

        /**
         * path is the only required member; without it the file slot stays null.
         */
        private fun file(value: JSONValue?): File? {
            if (value == null || value is JSONValue.Null) return null
            val path = value.get("path")?.stringValue ?: return null
            return File(
                name = value.get("name")?.stringValue ?: path,
                path = path,
                pages = int(value.get("pages")),
                pieces = int(value.get("pieces")),
            )
        }

        /**
         * Same shape as patternPdf, reading the package from the nested last member.
         */
        private fun makePackage(value: JSONValue?): MakePackage {
            if (value == null || value is JSONValue.Null) return MakePackage()
            return MakePackage(pkg(value.get("last")))
        }

        /**
         * A package without a path is discarded even if its file list is present.
         */
        private fun pkg(value: JSONValue?): Package? {
            if (value == null || value is JSONValue.Null) return null
            val path = value.get("path")?.stringValue ?: return null
            return Package(
                name = value.get("name")?.stringValue ?: path,
                path = path,
                files = items(value.get("files")).mapNotNull(::packageFile),
            )
        }

        /**
         * role defaults to empty; files without a name are dropped.
         */
        private fun packageFile(value: JSONValue): PackageFile? {
            val name = value.get("name")?.stringValue ?: return null
            return PackageFile(name = name, role = value.get("role")?.stringValue ?: "")
        }

        /**
         * Returns null for an absent, JSON null or id-less session, so Home.session is null in all
         * three cases.
         */
        private fun production(value: JSONValue?): Production? {
            if (value == null || value is JSONValue.Null) return null
            val id = value.get("id")?.stringValue ?: return null
            // checkpoints map DTO → 通过 result == "pass" 推导 completed 集合
            val completed = mutableSetOf<String>()
            // passedCheckpoints holds the checkpoint map keys whose result is exactly "pass".
            // For {"a":{"result":"pass"},"b":{"result":"fail"}} it is {"a"}. If checkpoints is not
            // an object, the set stays empty. This set is separate from the numeric "completed"
            // count read below, and the two are never reconciled.
            val checkpointsObj = value.get("checkpoints") as? JSONValue.Obj
            // mutableSetOf keeps insertion order, so the set follows the order in which the
            // object's entries are visited.
            checkpointsObj?.value?.forEach { (key, checkpointValue) ->
                if (checkpointValue.get("result")?.stringValue == "pass") {
                    // A checkpoint entry without a result string, or with any other result, is
                    // simply not added.
                    completed.add(key)
                }
            }
            // Maps each member name of substitutionVariants to its chosen variant string.
            val substitutions = mutableMapOf<String, String>()
            val subsObj = value.get("substitutionVariants") as? JSONValue.Obj
            subsObj?.value?.forEach { (componentId, variantValue) ->
                val variant = variantValue.stringValue
                if (variant != null) {
                    substitutions[componentId] = variant
                }
                // 非字符串值被拒（不写入 substitutions）
            }
            // finished is true whenever finishedMake is present and not JSON null, whatever its
            // value or type.
            return Production(
                id = id,
                status = value.get("status")?.stringValue ?: "",
                sourceRevision = int(value.get("sourceRevision")),
                makePlanVersion = int(value.get("makePlanVersion")),
                completed = int(value.get("completed")),
                total = int(value.get("total")),
                cutCompleted = int(value.get("cutCompleted")),
                sewCompleted = int(value.get("sewCompleted")),
                irreversibleCompleted = int(value.get("irreversibleCompleted")),
                // 影响分析（无则 null）
                impact = impact(value.get("impact")),
                finished = value.get("finishedMake")?.let { it !is JSONValue.Null } ?: false,
                actualVariants = substitutions,
                passedCheckpoints = completed,
            )
        }

        /** 影响分析 DTO → 展示记录。classification 缺失则无 impact。 */
        private fun impact(value: JSONValue?): Impact? {
            // An absent impact and a JSON null impact both mean no analysis.
            if (value == null || value is JSONValue.Null) return null
            val classification = value.get("classification")?.stringValue ?: return null
            // Example: affectedOperationIds ["o1","o2"] gives affectedOperations 2, and a
            // non-array member counts as 0.
            return Impact(
                classification = classification,
                recommendation = value.get("recommendation")?.stringValue ?: "",
                resolution = value.get("resolution")?.stringValue,
                affectedPieces = items(value.get("affectedPatternPieceIds")).size,
                affectedOperations = items(value.get("affectedOperationIds")).size,
                affectedCompleted = items(value.get("affectedCompletedOperationIds")).size,
                conflicts = items(value.get("physicalConflictOperationIds")).size,
                needsNewMaterial =
                    flag(value.get("rework")?.get("needsNewMaterial")),
            )
        }

        /**
         * Both ids are required; the display name falls back to componentId before DisplayName.zh
         * is applied.
         */
        private fun substitute(value: JSONValue): Substitute? {
            val componentId = value.get("componentId")?.stringValue ?: return null
            val definitionKey = value.get("definitionKey")?.stringValue ?: return null
            return Substitute(
                componentId = componentId,
                name = DisplayName.zh(value.get("name")?.stringValue ?: componentId),
                definitionKey = definitionKey,
                version = value.get("version")?.stringValue,
                actualVariant = value.get("actualVariant")?.stringValue,
                options = items(value.get("options")).mapNotNull { optionValue ->
                    val variant = optionValue.get("variant")?.stringValue ?: return@mapNotNull null
                    // Options lacking a variant string are skipped; the return@mapNotNull null
                    // drops only that option, not the whole substitute.
                    Option(
                        variant = variant,
                        label = DisplayName.zh(optionValue.get("label")?.stringValue ?: variant),
                    )
                },
            )
        }

        /**
         * Returns null for a missing or JSON null session.
         */
        private fun resumeStep(value: JSONValue?): String? {
            if (value == null || value is JSONValue.Null) return null
            // 既支持字符串直接表示继续步骤，也支持对象携带当前步骤 / 操作键
            val direct = value.stringValue
            // A non-empty string session is the step key itself.
            if (direct != null && direct.isNotEmpty()) return direct
            // Keys are tried in this order and the first non-empty string wins, so
            // {"step":"","currentStep":"s3","operationKey":"o1"} gives s3.
            for (key in listOf("step", "currentStep", "operationKey", "currentOperationKey")) {
                val candidate = value.get(key)?.stringValue ?: continue
                if (candidate.isNotEmpty()) return candidate
            }
            // An object with none of these keys, or only empty ones, has no resume step.
            return null
        }

        /**
         * The purchase unit falls back to unit, then to "". manualPurchase is true only for the
         * exact string "manual". amount stays null when missing, while a step amount defaults to
         * 0.0.
         */
        private fun material(value: JSONValue): Material? {
            // Rows without a string key are dropped; name falls back to the key.
            val key = value.get("key")?.stringValue ?: return null
            return Material(
                key = key,
                name = DisplayName.zh(value.get("name")?.stringValue ?: key),
                amount = value.get("amount")?.doubleValue,
                unit = value.get("unit")?.stringValue ?: "",
                purchaseKnown = flag(value.get("purchaseKnown")),
                purchaseEditable = flag(value.get("purchaseEditable")),
                purchaseUnit = value.get("purchaseUnit")?.stringValue
                    ?: value.get("unit")?.stringValue
                    ?: "",
                manualPurchase = (value.get("calculationMode")?.stringValue) == "manual",
                buy = value.get("buy")?.stringValue ?: "",
                steps = items(value.get("steps")).mapNotNull { step ->
                    val kind = step.get("kind")?.stringValue ?: return@mapNotNull null
                    // Purchase steps need a kind; label falls back to kind and unitText to empty.
                    PurchaseStep(
                        kind = kind,
                        label = step.get("label")?.stringValue ?: kind,
                        amount = step.get("amount")?.doubleValue ?: 0.0,
                        unitText = step.get("unitText")?.stringValue ?: "",
                    )
                },
                ready = flag(value.get("ready")),
                category = value.get("category")?.stringValue ?: "",
            )
        }

        /**
         * Tools without a key are dropped; the same decoder serves home.tools and each step's
         * tools.
         */
        private fun tool(value: JSONValue): Tool? {
            val key = value.get("key")?.stringValue ?: return null
            return Tool(
                key = key,
                name = DisplayName.zh(value.get("name")?.stringValue ?: key),
                optional = flag(value.get("optional")),
                available = value.get("available")?.boolValue,
            )
        }

        /**
         * Stages need a key; title falls back to it.
         */
        private fun stage(value: JSONValue): Stage? {
            val key = value.get("key")?.stringValue ?: return null
            return Stage(
                key = key,
                title = value.get("title")?.stringValue ?: key,
                current = flag(value.get("current")),
                steps = items(value.get("steps")).mapNotNull(::summary),
            )
        }

        /**
         * title() matches summary rows by key, so a row without one is dropped.
         */
        private fun summary(value: JSONValue): StepSummary? {
            val key = value.get("key")?.stringValue ?: return null
            return StepSummary(
                key = key,
                index = int(value.get("index")),
                title = value.get("title")?.stringValue ?: key,
                group = value.get("group")?.stringValue ?: "",
                groupTitle = value.get("groupTitle")?.stringValue ?: "",
                irreversible = flag(value.get("irreversible")),
                hasCheckpoint = flag(value.get("hasCheckpoint")),
                status = value.get("status")?.stringValue ?: "",
            )
        }

        /**
         * Unlike the other decoders this never returns null: every member has a fallback, so a
         * step object with no members still yields a Step of empty strings and zeros. Parts
         * without a name are skipped, and highlightPartIds comes from the nested
         * highlight.componentIds array.
         */
        private fun step(json: JSONValue): Step =
            Step(
                key = json["key"]?.stringValue.orEmpty(),
                index = json["index"].readInt(),
                stage = json["stage"]?.stringValue.orEmpty(),
                group = json["group"]?.stringValue.orEmpty(),
                groupTitle = json["groupTitle"]?.stringValue.orEmpty(),
                title = json["title"]?.stringValue.orEmpty(),
                goal = json["goal"]?.stringValue.orEmpty(),
                parts = json["parts"].items().mapNotNull { part ->
                    part["name"]?.stringValue?.let { Part(DisplayName.zh(it), part["quantity"].readInt()) }
                },
                tools = json["tools"].items().mapNotNull { tool(it) },
                inputSteps = json["inputSteps"].strings(),
                instruction = DisplayName.zh(json["instruction"]?.stringValue.orEmpty()),
                irreversible = json["irreversible"].flag(),
                checkpoint = json["checkpoint"]?.let(::checkpoint),
                commonMistakes = json["commonMistakes"].strings(),
                professional = json["professional"]?.let(::professional),
                highlightPartIds = json["highlight"]?.get("componentIds").strings(),
                status = json["status"]?.stringValue.orEmpty(),
            )

        /**
         * The JSON null case is checked here because step() passes the member through without
         * filtering it.
         */
        private fun checkpoint(json: JSONValue): Checkpoint? {
            if (json is JSONValue.Null) return null
            // A checkpoint without a key is dropped entirely, its failures included.
            val key = json["key"]?.stringValue ?: return null
            return Checkpoint(
                key = key,
                kind = json["kind"]?.stringValue.orEmpty(),
                name = json["name"]?.stringValue.orEmpty(),
                criteria = json["criteria"].strings().map(DisplayName::zh),
                failures = json["failures"].items().mapNotNull { failure ->
                    val failKey = failure["key"]?.stringValue ?: return@mapNotNull null
                    // Failures need a key; label falls back to it and returnTo falls back to
                    // empty.
                    Failure(
                        key = failKey,
                        label = failure["label"]?.stringValue ?: failKey,
                        returnTo = failure["returnTo"]?.stringValue.orEmpty(),
                    )
                },
            )
        }

        /**
         * Also receives JSON null directly from step().
         */
        private fun professional(json: JSONValue): Professional? {
            if (json is JSONValue.Null) return null
            // Either member being present is enough; with only operationKey the record is still
            // built and operationCode stays empty.
            if (json["operationCode"] == null && json["operationKey"] == null) return null
            // A stitch that is absent or JSON null leaves Stitch null; otherwise one is built even
            // if all its members are missing.
            val stitchJson = json["stitch"]
            return Professional(
                operationCode = json["operationCode"]?.stringValue.orEmpty(),
                seamAllowanceMm = json["seamAllowanceMm"]?.doubleValue,
                stitch = if (stitchJson == null || stitchJson is JSONValue.Null) null else Stitch(
                    kind = stitchJson["kind"]?.stringValue.orEmpty(),
                    stitchesPerInch = stitchJson["stitchesPerInch"]?.doubleValue,
                    edgeOffsetMm = stitchJson["edgeOffsetMm"]?.doubleValue,
                    rows = stitchJson["rows"]?.intValue?.toInt(),
                    thread = stitchJson["thread"]?.stringValue,
                ),
                workLengthMm = json["workLengthMm"]?.doubleValue,
                seamPairs = json["seamPairs"].strings().map(DisplayName::zh),
                edgeRefs = json["edgeRefs"].strings().map(DisplayName::zh),
                materialLines = json["materialLines"].strings().map(DisplayName::zh),
                reversibility = json["reversibility"]?.stringValue.orEmpty(),
                estimatedMinutes = json["estimatedMinutes"]?.doubleValue ?: 0.0,
                difficulty = json["difficulty"].readInt(),
                prerequisiteCodes = json["prerequisiteCodes"].strings(),
                provenance = json["provenance"]?.stringValue.orEmpty(),
            )
        }

        /**
         * No null check is needed here, because from() has already filtered out absent and JSON
         * null position members.
         */
        private fun position(json: JSONValue): Position =
            Position(
                index = json["index"].readInt(),
                count = json["count"].readInt(),
                previous = json["previous"]?.stringValue,
                next = json["next"]?.stringValue,
            )

        /**
         * Also called only for non-null members; finding() drops entries without a code from both
         * lists.
         */
        private fun preflight(json: JSONValue): Preflight =
            Preflight(
                status = json["status"]?.stringValue.orEmpty(),
                blockers = json["blockers"].items().mapNotNull { finding(it) },
                warnings = json["warnings"].items().mapNotNull { finding(it) },
            )

        /**
         * The code is required and is passed to DisplayName.finding together with the raw message,
         * or with the code itself when there is no message.
         */
        private fun finding(json: JSONValue): Finding? {
            val code = json["code"]?.stringValue ?: return null
            return Finding(
                code = code,
                message = DisplayName.finding(code, json["message"]?.stringValue ?: code),
                count = json["count"].readInt(),
            )
        }

        private fun rework(json: JSONValue): Rework? {
            // A rework without a step key is not shown.
            val step = json["step"]?.stringValue ?: return null
            // The return null inside returnTo's argument leaves rework() itself, so an
            // unresolvable return point drops the whole Rework.
            return Rework(
                step = step,
                failure = json["failure"]?.stringValue,
                returnTo = ref(json["returnTo"]) ?: return null,
                undo = json["undo"].items().mapNotNull { ref(it) },
                redo = json["redo"].items().mapNotNull { ref(it) },
                needsNewMaterial = json["needsNewMaterial"].flag(),
                recut = json["recut"].strings(),
                leavesMarks = json["leavesMarks"].flag(),
            )
        }

        /**
         * A missing key drops the ref; title uses the key when the JSON has no title string.
         */
        private fun ref(json: JSONValue?): Ref? {
            if (json == null || json is JSONValue.Null) return null
            return Ref(
                key = json["key"]?.stringValue ?: return null,
                index = json["index"].readInt(),
                title = json["title"]?.stringValue ?: json["key"]?.stringValue.orEmpty(),
            )
        }

        /**
         * Only a JSON boolean counts, so a string "true" or a number 1 reads as false.
         */
        private fun JSONValue?.flag(): Boolean = (this as? JSONValue.Bool)?.value ?: false

        /**
         * A null receiver or a null intValue reads as 0.
         */
        private fun JSONValue?.readInt(): Int = this?.intValue?.toInt() ?: 0

        /**
         * Any non-array, including null, reads as an empty list.
         */
        private fun JSONValue?.items(): List<JSONValue> = (this as? JSONValue.Arr)?.value ?: emptyList()

        /**
         * Elements whose stringValue is null are skipped, so the list can be shorter than the
         * array.
         */
        private fun JSONValue?.strings(): List<String> = items().mapNotNull { it.stringValue }

        /**
         * JvmName keeps this plain-argument form apart from the flag() extension, because both
         * would otherwise share the same JVM signature.
         */
        @JvmName("flagOf")
        private fun flag(value: JSONValue?): Boolean = value.flag()

        /**
         * int() needs no JvmName because its name already differs from readInt().
         */
        private fun int(value: JSONValue?): Int = value.readInt()

        /**
         * For the same reason as flagOf, items(value) and value.items() would otherwise clash on
         * the JVM.
         */
        @JvmName("itemsOf")
        private fun items(value: JSONValue?): List<JSONValue> = value.items()
    }
}
