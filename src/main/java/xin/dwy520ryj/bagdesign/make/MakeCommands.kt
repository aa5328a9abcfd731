/*
 * Builds command payloads for the make workbench as maps from string keys to JSONValue, and every
 * map carries an action key that names the command. Commands without arguments are prebuilt maps
 * shared by all callers. Commands with arguments build a new map on each call. Optional string
 * arguments are left out of the map when null, while a null purchase quantity is sent as an
 * explicit JSON null. The channel and verb constants are both the string make.
 */
package xin.dwy520ryj.bagdesign.make

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** make 工作台提交的命令 payload。 */
public object MakeCommands {
    public const val channel: String = "make"
    public const val verb: String = "make"

    public val next: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("next"))
    public val previous: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("previous"))
    public val start: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("start"))
    /**
     * The property is named resume, but the action value it sends is continue.
     */
    public val resume: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("continue"))
    public val pause: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("pause"))
    public val finish: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("finish"))
    public val analyseUpdate: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("analyseUpdate"))
    public val keepProductionRevision: Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("keepProductionRevision"))
    /**
     * Restart always sends confirmed as true, so an unconfirmed restart cannot be built here.
     */
    public val restart: Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("restart"), "confirmed" to JSONValue.Bool(true))
    public val exportPattern: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("exportPattern"))
    public val exportPackage: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("exportPackage"))

    /**
     * open(null) gives only the action key; a non-null audience adds an audience string entry.
     */
    public fun open(audience: String?): Map<String, JSONValue> = buildMap {
        put("action", JSONValue.Str("open"))
        audience?.let { put("audience", JSONValue.Str(it)) }
    }

    public fun setAudience(audience: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setAudience"),
        "audience" to JSONValue.Str(audience),
    )

    public fun selectStage(stage: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("selectStage"),
        "stage" to JSONValue.Str(stage),
    )

    public fun progress(status: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("progress"),
        "status" to JSONValue.Str(status),
    )

    /**
     * substitute("k", null, "v") yields action, definitionKey and variant only, because version is
     * added only when non-null.
     */
    public fun substitute(
        definitionKey: String,
        version: String?,
        variant: String,
    ): Map<String, JSONValue> = buildMap {
        put("action", JSONValue.Str("substitute"))
        put("definitionKey", JSONValue.Str(definitionKey))
        put("variant", JSONValue.Str(variant))
        version?.let { put("version", JSONValue.Str(it)) }
    }

    /**
     * The failure key appears only when a failure text is given, so a passing checkpoint can omit
     * it.
     */
    public fun checkpoint(result: String, failure: String?): Map<String, JSONValue> = buildMap {
        put("action", JSONValue.Str("checkpoint"))
        put("result", JSONValue.Str(result))
        failure?.let { put("failure", JSONValue.Str(it)) }
    }

    public fun setToolAvailable(available: Boolean): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setToolAvailable"),
        "available" to JSONValue.Bool(available),
    )

    /**
     * A null quantity becomes JSONValue.Null, so the quantity key is always present; 2.5 becomes
     * Double64(2.5).
     */
    public fun setPurchaseQuantity(quantity: Double?): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setPurchaseQuantity"),
        "quantity" to (quantity?.let { JSONValue.Double64(it) } ?: JSONValue.Null),
    )

    public fun setReady(ready: Boolean): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setReady"),
        "ready" to JSONValue.Bool(ready),
    )
}
