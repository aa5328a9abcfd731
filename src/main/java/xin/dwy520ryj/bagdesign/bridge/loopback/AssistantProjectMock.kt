/*
 * Builds a JSON digest of a tote bag project for the loopback bridge, in which only the project
 * id, name, revision fields and body dimensions vary. The other fields are fixed literals. The
 * lifecycle-only overload checks for an open project and then delegates to the full overload. Body
 * width, height and depth are read from `shape.parameters.<name>.mm`, with a default used for each
 * missing value.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Stateless singleton, so both overloads can be called from any caller without setup or ordering.
 */
object AssistantProjectMock {
    /**
     * Returns null only when no project is open. Otherwise the digest uses the lifecycle's `name`,
     * `workingRevision` and `revisionId`, so it reflects the working state rather than a saved
     * revision.
     */
    fun digest(
        lifecycle: ProjectLifecycleParameters,
        shape: JSONValue?,
    ): JSONValue? {
        // No digest is produced until a project has been opened (`openProjectId` is non-null).
        val openId = lifecycle.openProjectId ?: return null
        // Named arguments select the six-parameter overload, which always returns a non-null
        // object.
        return digest(
            lifecycle = lifecycle,
            shape = shape,
            projectId = openId,
            name = lifecycle.name,
            revision = lifecycle.workingRevision,
            revisionId = lifecycle.revisionId,
        )
    }

    /**
     * A null `name` becomes "Golden Tote" and a null `revisionId` becomes JSON null, so every key
     * is present whatever the inputs are.
     */
    fun digest(
        lifecycle: ProjectLifecycleParameters,
        shape: JSONValue?,
        projectId: String,
        name: String?,
        revision: Long,
        revisionId: String?,
    ): JSONValue {
        // Any null step in the chain (null `shape`, or a missing `parameters`, dimension or `mm`
        // entry) falls back to the default. For example, `{"parameters":{"width":{"mm":410}}}`
        // gives a width of 410.0, and with no `height` entry the height is 300.0.
        fun mm(path: String, fallback: Double): JSONValue = JSONValue.Double64(
            shape
                ?.get("parameters")
                ?.get(path)
                ?.get("mm")
                ?.doubleValue ?: fallback,
        )

        // Maps the five arguments to fixed keys and wraps `parameters` as a nested object without
        // checking its contents.
        fun part(id: String, definition: String, key: String, nameValue: String, parameters: Map<String, JSONValue>): JSONValue.Obj =
            JSONValue.Obj(
                mapOf(
                    "featureId" to JSONValue.Str(id),
                    "definitionKey" to JSONValue.Str(definition),
                    "part" to JSONValue.Str(key),
                    "name" to JSONValue.Str(nameValue),
                    "parameters" to JSONValue.Obj(parameters),
                ),
            )

        // `componentId` is derived from the role, so "lining" gives "cmp-lining". `slot` is chosen
        // from the role in the `when` below.
        fun material(
            styleGroupId: String,
            role: String,
            displayName: String,
            definition: String,
            material: String,
            family: String,
            color: String,
            components: Long,
        ): JSONValue.Obj = JSONValue.Obj(
            mapOf(
                "styleGroupId" to JSONValue.Str(styleGroupId),
                "role" to JSONValue.Str(role),
                "name" to JSONValue.Str(displayName),
                "definitionKey" to JSONValue.Str(definition),
                "materialName" to JSONValue.Str(material),
                "family" to JSONValue.Str(family),
                "color" to JSONValue.Str(color),
                "components" to JSONValue.Int64(components),
                "componentId" to JSONValue.Str("cmp-$role"),
                "slot" to JSONValue.Str(
                    when {
                        // The exact match on "lining" is tested first, so the lining role goes to
                        // "lining.primary". "hardware-main" matches the prefix test and goes to
                        // "hardware". Any other role, such as "exterior-main", falls through to
                        // "body.primary".
                        role == "lining" -> "lining.primary"
                        role.startsWith("hardware") -> "hardware"
                        else -> "body.primary"
                    },
                ),
            ),
        )

        // Of the body fields, only `widthMm`, `heightMm` and `depthMm` depend on `shape`. The
        // parts, materials and logo are constant, so the logo's size and `centerMm` stay the same
        // even when a different width or height is read.
        return JSONValue.Obj(
            mapOf(
                "schemaVersion" to JSONValue.Int64(1),
                "projectId" to JSONValue.Str(projectId),
                "name" to JSONValue.Str(name ?: "Golden Tote"),
                "revision" to JSONValue.Int64(revision),
                "revisionId" to (revisionId?.let(JSONValue::Str) ?: JSONValue.Null),
                "bagType" to JSONValue.Obj(
                    mapOf(
                        "templateKey" to JSONValue.Str("template.golden-tote.base"),
                        "category" to JSONValue.Str("tote"),
                        "source" to JSONValue.Str("recorded"),
                    ),
                ),
                "purpose" to JSONValue.Null,
                "budget" to JSONValue.Null,
                "difficulty" to JSONValue.Null,
                "body" to JSONValue.Obj(
                    mapOf(
                        "widthMm" to mm("width", 380.0),
                        "heightMm" to mm("height", 300.0),
                        "depthMm" to mm("depth", 120.0),
                        "componentId" to JSONValue.Str("cmp-body"),
                        "parameters" to JSONValue.Obj(mapOf("cornerRoundness" to JSONValue.Double64(0.20))),
                    ),
                ),
                "parts" to JSONValue.Arr(
                    listOf(
                        part("feat-handles", "feature.top-handle-set", "top-handles", "Top Handle Set", mapOf(
                            "handleDrop" to JSONValue.Double64(230.0),
                            "handleWidth" to JSONValue.Double64(22.0),
                        )),
                        part("feat-strap", "feature.detachable-shoulder-strap", "shoulder-strap", "Detachable Shoulder Strap", mapOf(
                            "strapWidth" to JSONValue.Double64(25.0),
                            "strapMinLength" to JSONValue.Double64(900.0),
                            "strapMaxLength" to JSONValue.Double64(1300.0),
                        )),
                        part("feat-pocket", "feature.front-zipper-pocket", "front-pocket", "Front Zipper Pocket", mapOf(
                            "width" to JSONValue.Double64(180.0),
                            "height" to JSONValue.Double64(140.0),
                            "topOffset" to JSONValue.Double64(80.0),
                        )),
                    ),
                ),
                "materials" to JSONValue.Arr(
                    listOf(
                        material("sty-exterior", "exterior-main", "Exterior Main", "material.leather", "Black Pebbled Leather", "leather", "#1A1A1A", 16),
                        material("sty-lining", "lining", "Lining", "material.fabric", "Light Beige Lining", "fabric", "#E8DCC8", 3),
                        material("sty-hardware", "hardware-main", "Main Hardware", "material.metal", "Champagne Gold", "metal", "#D6B36A", 10),
                    ),
                ),
                "logos" to JSONValue.Arr(
                    listOf(
                        JSONValue.Obj(
                            mapOf(
                                "treatmentId" to JSONValue.Str("trt-logo"),
                                "name" to JSONValue.Str("Logo"),
                                "kind" to JSONValue.Str("logo-decal"),
                                "regionKey" to JSONValue.Str("region.front.logo-safe"),
                                "host" to JSONValue.Str("front-panel"),
                                "status" to JSONValue.Str("resolved"),
                                "widthMm" to JSONValue.Double64(65.0),
                                "heightMm" to JSONValue.Double64(32.5),
                                "centerMm" to JSONValue.Arr(listOf(JSONValue.Double64(190.0), JSONValue.Double64(241.8))),
                                "issues" to JSONValue.Arr(emptyList()),
                            ),
                        ),
                    ),
                ),
            ),
        )
    }
}
