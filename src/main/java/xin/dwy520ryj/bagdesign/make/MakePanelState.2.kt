package xin.dwy520ryj.bagdesign.make

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

class MakePanelState {

    /**
     * This stays null until a Home is built from a JSON value.
     */
    private var home: Home? = null

    // ============ 构造 ============

    companion object {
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
            val materials = items(value.get("materials")).mapNotNull(::material)
            val materialsKnown = int(value.get("materialsKnown"))
            val tools = items(value.get("tools")).mapNotNull(::tool)
            val missingTools = int(value.get("missingTools"))
            val canStart = flag(value.get("canStart"))
            // A missing primaryAction defaults to "start" whatever canStart says.
            val primaryAction = value.get("primaryAction")?.stringValue ?: "start"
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
                production = production(value.get("session")),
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

        private fun patternPdf(value: JSONValue?): PatternPdf {
            // Only the "last" entry is read. A null or absent value gives the default PatternPdf()
            // rather than null, so callers always get an object.
            if (value == null || value is JSONValue.Null) return PatternPdf()
            return PatternPdf(file(value.get("last")))
        }

        private fun file(value: JSONValue?): File? {
            if (value == null || value is JSONValue.Null) return null
            // Without a path the whole record is dropped, not just left unnamed. A missing name
            // falls back to the path, so the display name is never null.
            val path = value.get("path")?.stringValue ?: return null
            return File(
                name = value.get("name")?.stringValue ?: path,
                path = path,
                pages = int(value.get("pages")),
                pieces = int(value.get("pieces")),
            )
        }

        private fun makePackage(value: JSONValue?): MakePackage {
            // Only the "last" entry is read. A null or absent value gives the default
            // MakePackage() rather than null, so callers always get an object.
            if (value == null || value is JSONValue.Null) return MakePackage()
            return MakePackage(pkg(value.get("last")))
        }

        private fun pkg(value: JSONValue?): Package? {
            if (value == null || value is JSONValue.Null) return null
            // As with file(), a missing path drops the package. The name falls back to the path.
            val path = value.get("path")?.stringValue ?: return null
            return Package(
                name = value.get("name")?.stringValue ?: path,
                path = path,
                files = items(value.get("files")).mapNotNull(::packageFile),
            )
        }

        private fun packageFile(value: JSONValue): PackageFile? {
            val name = value.get("name")?.stringValue ?: return null
            return PackageFile(name = name, role = value.get("role")?.stringValue ?: "")
        }

        private fun production(value: JSONValue?): Production? {
            if (value == null || value is JSONValue.Null) return null
            val id = value.get("id")?.stringValue ?: return null
            // checkpoints map DTO → 通过 result == "pass" 推导 completed 集合
            val completed = mutableSetOf<String>()
            // completedOperationIds holds the checkpoint map keys whose result is exactly "pass".
            // For {"a":{"result":"pass"},"b":{"result":"fail"}} it is {"a"}. If checkpoints is not
            // an object, the set stays empty. This set is separate from the numeric "completed"
            // count read below, and the two are never reconciled.
            val checkpointsObj = value.get("checkpoints") as? JSONValue.Obj
            checkpointsObj?.value?.forEach { (key, checkpointValue) ->
                if (checkpointValue.get("result")?.stringValue == "pass") {
                    completed.add(key)
                }
            }
            val substitutions = mutableMapOf<String, String>()
            val subsObj = value.get("substitutionVariants") as? JSONValue.Obj
            // Only string variants are kept. A component whose variant is a number or an object is
            // left out of the map rather than stored as text.
            subsObj?.value?.forEach { (componentId, variantValue) ->
                val variant = variantValue.stringValue
                if (variant != null) {
                    substitutions[componentId] = variant
                }
                // 非字符串值被拒（不写入 substitutions）
            }
            // finishedMake is true whenever the key is present with any non-null value. A value of
            // false or 0 still counts as finished, so {"finishedMake": false} gives true. Only an
            // absent key or JSON null gives false.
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
                finishedMake = value.get("finishedMake")?.let { it !is JSONValue.Null } ?: false,
                substitutionVariants = substitutions,
                completedOperationIds = completed,
            )
        }

        /** 影响分析 DTO → 展示记录。classification 缺失则无 impact。 */
        private fun impact(value: JSONValue?): Impact? {
            if (value == null || value is JSONValue.Null) return null
            // Without a classification there is no impact at all. The affected-id lists are
            // reduced to their sizes, so only the counts reach the display.
            val classification = value.get("classification")?.stringValue ?: return null
            return Impact(
                classification = classification,
                recommendation = value.get("recommendation")?.stringValue ?: "",
                resolution = value.get("resolution")?.stringValue,
                affectedPieces = items(value.get("affectedPatternPieceIds")).size,
                affectedOperations = items(value.get("affectedOperationIds")).size,
                completedOperations = items(value.get("affectedCompletedOperationIds")).size,
                physicalConflicts = items(value.get("physicalConflictOperationIds")).size,
                needsNewMaterial =
                    flag(value.get("rework")?.get("needsNewMaterial")),
            )
        }

        private fun substitute(value: JSONValue): Substitute? {
            // Both componentId and definitionKey are required. If either is missing, the whole
            // entry is dropped from substitutes.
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
                    Option(
                        variant = variant,
                        label = DisplayName.zh(optionValue.get("label")?.stringValue ?: variant),
                    )
                },
            )
        }

        /**
         * This reads the same "session" value that production() parses, but it does not require an
         * id. A step can therefore be shown even when production is null.
         */
        private fun resumeStep(value: JSONValue?): String? {
            if (value == null || value is JSONValue.Null) return null
            // 既支持字符串直接表示继续步骤，也支持对象携带当前步骤 / 操作键
            val direct = value.stringValue
            // An empty string does not end the search; the lookup falls through to the object
            // keys. The keys are tried in this order and the first non-empty one wins. For
            // example, {"step":"","currentStep":"cut-2","operationKey":"x"} gives "cut-2".
            if (direct != null && direct.isNotEmpty()) return direct
            for (key in listOf("step", "currentStep", "operationKey", "currentOperationKey")) {
                val candidate = value.get(key)?.stringValue ?: continue
                if (candidate.isNotEmpty()) return candidate
            }
            return null
        }

        /**
         * The purchase unit falls back to unit, then to "". purchaseManual is true only for the
         * exact string "manual". amount stays null when missing, while a step amount defaults to
         * 0.0.
         */
        private fun material(value: JSONValue): Material? {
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
                purchaseManual = (value.get("calculationMode")?.stringValue) == "manual",
                buy = value.get("buy")?.stringValue ?: "",
                steps = items(value.get("steps")).mapNotNull { step ->
                    val kind = step.get("kind")?.stringValue ?: return@mapNotNull null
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

        private fun tool(value: JSONValue): Tool? {
            val key = value.get("key")?.stringValue ?: return null
            // available stays nullable, so an absent value stays distinct from an explicit false.
            return Tool(
                key = key,
                name = DisplayName.zh(value.get("name")?.stringValue ?: key),
                optional = flag(value.get("optional")),
                available = value.get("available")?.boolValue,
            )
        }

        private fun stage(value: JSONValue): Stage? {
            val key = value.get("key")?.stringValue ?: return null
            return Stage(
                key = key,
                title = value.get("title")?.stringValue ?: key,
                current = flag(value.get("current")),
                steps = items(value.get("steps")).mapNotNull(::summary),
            )
        }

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
    }

}
